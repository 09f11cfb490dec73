/*
 * Converts a pixel's RGB to chroma values and skips any pixel that fails a red-dominant RGB test.
 * Other pixels have all three channels moved toward white for positive strength or toward black
 * for negative strength, scaled by how far the pixel sits inside a chroma box.
 */
package com.obrotia.app

import kotlin.math.roundToInt

/** Skin-tone enhancement for a single ARGB pixel; alpha is kept. */
object SkinToneAdjustment {
    fun pixel(pixel: Int, strength: Int): Int {
        if (strength == 0) return pixel
        val red = pixel ushr 16 and 255
        val green = pixel ushr 8 and 255
        val blue = pixel and 255
        // Cb and Cr use the BT.601 full-range formulas; for example, (200,150,120) gives about
        // 104.6 and 155.4.
        val chromaBlue = 128.0 - .168736 * red - .331264 * green + .5 * blue
        val chromaRed = 128.0 + .5 * red - .418688 * green - .081312 * blue
        val chromaDistance = minOf(
            chromaBlue - 75.0,
            135.0 - chromaBlue,
            chromaRed - 135.0,
            180.0 - chromaRed,
        )
        // The weight is 0 at the edge of the box Cb 75..135, Cr 135..180 and reaches 1 ten units
        // inside it. The example pixel is at least 20.4 units inside, so its weight is 1.
        val chromaWeight = minOf(1.0, chromaDistance / 10.0).coerceAtLeast(0.0)
        val isSkinRgb = red > 60 && green > 35 && blue > 20 &&
            red > green && red > blue && red - green > 10 &&
            maxOf(red, green, blue) - minOf(red, green, blue) > 15
        if (!isSkinRgb) return pixel
        // Strength is clamped to ±30, so at most 22% of the remaining distance is applied.
        // Strength 15 with weight 1 gives .11, which turns red 200 into 206.
        val amount = strength.coerceIn(-30, 30) / 30.0 * .22 * chromaWeight
        fun channel(value: Int) = (if (amount > 0) {
            value + amount * (255 - value)
        } else {
            value * (1 + amount)
        }).roundToInt().coerceIn(0, 255)
        val adjustedRed = channel(red)
        val adjustedGreen = channel(green)
        val adjustedBlue = channel(blue)
        return pixel and 0xFF000000.toInt() or
            (adjustedRed shl 16) or (adjustedGreen shl 8) or adjustedBlue
    }
}
