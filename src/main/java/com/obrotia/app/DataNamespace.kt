/*
 * Appends the build's data namespace to a name, so cache becomes cache-<namespace>.
 */
package com.obrotia.app

fun scopedDataName(name: String): String = "$name-${BuildConfig.DATA_NAMESPACE}"
