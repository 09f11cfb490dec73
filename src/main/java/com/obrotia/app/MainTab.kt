/*
 * Fixed set of four tab identifiers, ordered as declared.
 */
package com.obrotia.app

enum class MainTab { ALBUMS, LIVE, SETTINGS, PROFILE }
