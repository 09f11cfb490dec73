/*
 * Keeps a set of known handles; unseen returns new handles without duplicates until acknowledge
 * records them.
 */
package com.obrotia.app

class UsbHandleTracker(initial: Collection<Int>) {
    private val known = initial.toMutableSet()

    fun unseen(handles: IntArray): List<Int> =
        handles.distinct().filter { it !in known }

    fun acknowledge(handle: Int) {
        known += handle
    }
}
