// Stands in for the host's part of android.graphics.Movie (a Robolectric shadow): Robolectric has no
// Movie decoder, so decodeByteArray read nothing. This one reads the GIF itself: width and height
// from the logical screen descriptor, duration as the sum of the frames' delays (graphic control
// extensions, in 1/100 s). Bytes that aren't a whole GIF give null, as on Android. Only the members
// the app calls are here; ObrotiaTestRunner applies it to every run.
package com.obrotia.stubs

import android.graphics.Movie
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(Movie::class)
class ShadowMovie {
    private var width = 0
    private var height = 0
    private var duration = 0

    @Implementation fun width() = width

    @Implementation fun height() = height

    @Implementation fun duration() = duration

    companion object {
        @JvmStatic @Implementation
        fun decodeByteArray(data: ByteArray, offset: Int, length: Int): Movie? {
            val gif = data.copyOfRange(offset, offset + length)
            val delays = runCatching { frameDelays(gif) }.getOrNull() ?: return null
            // Movie's constructor only asks for a non-zero native handle; nothing native is behind it.
            val movie = ReflectionHelpers.callConstructor(Movie::class.java, ClassParameter.from(Long::class.javaPrimitiveType, 1L))
            Shadow.extract<ShadowMovie>(movie).apply {
                width = u16(gif, 6)
                height = u16(gif, 8)
                duration = delays.sum() * 10
            }
            return movie
        }

        private fun u16(bytes: ByteArray, at: Int) = (bytes[at].toInt() and 0xff) or ((bytes[at + 1].toInt() and 0xff) shl 8)

        /** Each frame's delay in 1/100 s; throws for bytes that aren't a GIF or end before its trailer. */
        private fun frameDelays(gif: ByteArray): List<Int> {
            require(String(gif.copyOfRange(0, 6), Charsets.US_ASCII) in setOf("GIF87a", "GIF89a"))
            fun colorTable(packed: Int) = if (packed and 0x80 != 0) 3 shl ((packed and 7) + 1) else 0
            var at = 13 + colorTable(gif[10].toInt())
            fun subBlocks() { while (true) { val size = gif[at++].toInt() and 0xff; if (size == 0) return; at += size } }
            val delays = ArrayList<Int>()
            var delay = 0
            while (true) {
                when (gif[at++].toInt() and 0xff) {
                    0x21 -> {
                        if (gif[at++].toInt() and 0xff == 0xF9) delay = u16(gif, at + 2)
                        subBlocks()
                    }
                    0x2C -> {
                        at += 9
                        at += colorTable(gif[at - 1].toInt())
                        at++ // LZW minimum code size
                        subBlocks()
                        delays += delay
                        delay = 0
                    }
                    0x3B -> return delays.also { require(it.isNotEmpty()) }
                    else -> throw IllegalArgumentException("not a GIF block")
                }
            }
        }
    }
}
