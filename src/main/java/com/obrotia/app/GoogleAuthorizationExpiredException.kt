/*
 * Error for an expired authorization, carrying only its message.
 */
package com.obrotia.app

class GoogleAuthorizationExpiredException(message: String) : IllegalStateException(message)
