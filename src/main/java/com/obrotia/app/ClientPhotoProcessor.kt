/*
 * Turns a source photo into graded JPEG output returned as JSON. prepare sends "local_" ids to
 * DirectCloudUpload; for other ids it downloads the file bytes from the Drive files API with a
 * bearer token, capped at 30 MB, and passes them to prepareBytes. prepareBytes decodes the image
 * with power-of-two subsampling, applies EXIF orientation and scales it to the requested edge. It
 * then applies skin tone, a colour matrix and sharpening, and encodes a full image and a preview
 * of at most 1200 pixels. Each intermediate bitmap is recycled once the next stage has produced
 * its own copy.
 */
package com.obrotia.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONObject

object ClientPhotoProcessor {
    fun prepare(fileId: String, token: String, look: JSONObject, edge: Int, qualityLevel: String = ""): JSONObject {
        // fileId is limited to 10–200 letters, digits, underscores or hyphens, which restricts
        // what goes into the URL path; edge must be one of five sizes.
        require(fileId.matches(Regex("[-\\w]{10,200}")) && edge in listOf(2000, 2400, 3000, 4000, 8000))
        if (fileId.startsWith("local_")) return DirectCloudUpload.prepare(fileId, look, edge, qualityLevel)
        val bytes = (URL("https://www.googleapis.com/drive/v3/files/$fileId?alt=media").openConnection() as HttpURLConnection).run {
            try {
                // Redirects are not followed, so a 3xx response fails the 200 check below like any
                // other status.
                instanceFollowRedirects = false; connectTimeout = 30000; readTimeout = 60000
                setRequestProperty("Authorization", "Bearer $token")
                check(responseCode == 200) { "อ่านต้นฉบับจาก Drive ไม่สำเร็จ" }
                inputStream.use { stream ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(65536)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        // The check runs before each write, so the buffer never passes 30 MiB; a
                        // read that would cross the limit aborts the whole download.
                        require(output.size() + read <= 30 * 1024 * 1024) { "ภาพใหญ่เกิน 30 MB" }
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
            } finally { disconnect() }
        }
        return prepareBytes(bytes, look, edge, qualityLevel)
    }

    internal fun prepareBytes(bytes: ByteArray, look: JSONObject, edge: Int, qualityLevel: String = ""): JSONObject {
        require(edge in listOf(2000, 2400, 3000, 4000, 8000))
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // The bounds-only decode reads just the header. Undecodable data leaves the sizes
        // non-positive and fails here, as do images over 50 megapixels, and the multiplication is
        // done as Long.
        require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth.toLong() * bounds.outHeight <= 50_000_000)
        var sample = 1
        // Halves until the longer side is at most twice the edge; 6000 px with edge 2000 stops at
        // sample 2, giving 3000.
        while (max(bounds.outWidth, bounds.outHeight) / sample > edge * 2) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888 }) ?: error("อ่าน JPEG ไม่ได้")
        // A missing or unreadable EXIF block falls back to normal orientation.
        val orientation = runCatching { ExifInterface(bytes.inputStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix().apply { when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f,1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f,-1f)
            // Transpose and transverse are rotations followed by a horizontal mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> { setRotate(90f); postScale(-1f,1f) }
            ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> { setRotate(270f); postScale(-1f,1f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(270f) } }
        // Normal orientation and any unlisted tag value leave the matrix as identity, so no
        // rotated copy is made.
        val upright = if (matrix.isIdentity) decoded else Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true).also { decoded.recycle() }
        // Capped at 1.0 so smaller images are never enlarged; 3000x2000 with edge 2000 gives 0.667
        // and 2000x1333.
        val ratio = minOf(1.0, edge.toDouble() / max(upright.width, upright.height))
        val source = Bitmap.createScaledBitmap(upright, max(1, (upright.width * ratio).roundToInt()), max(1, (upright.height * ratio).roundToInt()), true)
        // createScaledBitmap can return the same instance when the size is unchanged, so the
        // identity check keeps the bitmap in use from being recycled.
        if (source !== upright) upright.recycle()

        val graded = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        // Clamped to ±30; zero skips the per-pixel pass.
        val tone = look.optInt("skinTone").coerceIn(-30, 30)
        // An immutable source is copied into a mutable ARGB_8888 bitmap and then recycled. Rows
        // are read, passed through SkinToneAdjustment.pixel and written back one at a time.
        val adjusted = if (tone == 0) source else (if (source.isMutable) source else source.copy(Bitmap.Config.ARGB_8888, true) ?: error("เตรียมภาพแต่งสีไม่สำเร็จ")).also { working ->
            if (!source.isMutable) source.recycle()
            val row = IntArray(working.width)
            for (y in 0 until working.height) {
                working.getPixels(row, 0, working.width, 0, y, working.width, 1)
                for (x in row.indices) row[x] = SkinToneAdjustment.pixel(row[x], tone)
                working.setPixels(row, 0, working.width, 0, y, working.width, 1)
            }
        }
        // Brightness and contrast share one matrix: scale by both, offset around mid-grey by contrast only
        val contrast = 1f + look.optInt("contrast") / 100f
        // Contrast 20 and brightness 10 give a scale of 1.32 and an offset of -25.6.
        val brightness = 1f + look.optInt("brightness") / 100f
        val scale = brightness * contrast
        val offset = (1f - contrast) * 128f
        // Saturation is set first and the brightness/contrast matrix is post-concatenated onto it;
        // saturation -100 yields grey.
        val colorMatrix = ColorMatrix().apply { setSaturation(1f + look.optInt("saturation") / 100f); postConcat(ColorMatrix(floatArrayOf(scale,0f,0f,0f,offset,0f,scale,0f,0f,offset,0f,0f,scale,0f,offset,0f,0f,0f,1f,0f))) }
        // Drawing through the filter into a fresh bitmap produces the graded copy, and the
        // pre-grade bitmap is recycled right after.
        Canvas(graded).drawBitmap(adjusted, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { colorFilter = ColorMatrixColorFilter(colorMatrix) }); adjusted.recycle()
        // Sharpening edits graded in place.
        adjustSharpness(graded, look.optInt("sharpness"))
        try {
            val previewRatio = minOf(1.0, 1200.0 / max(graded.width, graded.height))
            val previewBitmap = Bitmap.createScaledBitmap(graded, max(1, (graded.width * previewRatio).roundToInt()), max(1, (graded.height * previewRatio).roundToInt()), true)
            // A blank level uses the fixed quality ladder with a 4 MiB limit. Any other level goes
            // to encodeBudget, and an unrecognised name also gets 4 MiB.
            val maxBytes = when (qualityLevel) { "high" -> 600_000; "medium" -> 400_000; "low" -> 200_000; else -> 4 * 1024 * 1024 }
            val imageBytes = if (qualityLevel.isBlank()) encode(graded, maxBytes) else encodeBudget(graded, maxBytes)
            // The preview budget never exceeds 200,000 bytes.
            val previewBytes = try { encodeBudget(previewBitmap, minOf(maxBytes, 200_000)) } finally { if (previewBitmap !== graded) previewBitmap.recycle() }
            // qualityScore is measured on the full-size graded bitmap before the finally block
            // recycles it.
            return JSONObject().put("clientProcessed", true).put("image", Base64.encodeToString(imageBytes, Base64.NO_WRAP)).put("preview", Base64.encodeToString(previewBytes, Base64.NO_WRAP)).put("qualityScore", quality(graded))
        } finally { graded.recycle() }
    }

    /**
     * A failed compress throws through check instead of returning empty bytes.
     */
    private fun jpeg(bitmap: Bitmap, quality: Int): ByteArray = ByteArrayOutputStream().use { it.also { check(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)) }.toByteArray() }

    private fun encodeBudget(bitmap: Bitmap, maxBytes: Int): ByteArray {
        var current = bitmap
        try {
            while (true) {
                // Quality 94 is tried first. If it is too big, a binary search over 72–93 keeps
                // the highest quality that fits; when none fits, the image shrinks to 85% and the
                // loop repeats.
                jpeg(current, 94).let { if (it.size <= maxBytes) return it }
                var low = 72; var high = 93; var best: ByteArray? = null
                while (low <= high) { val quality = (low + high) / 2; val encoded = jpeg(current, quality); if (encoded.size <= maxBytes) { best = encoded; low = quality + 1 } else high = quality - 1 }
                best?.let { return it }
                // Gives up once a 1x1 image still cannot fit.
                if (current.width <= 1 && current.height <= 1) error("ย่อภาพไม่สำเร็จ")
                val smaller = Bitmap.createScaledBitmap(current, max(1, (current.width * 0.85).roundToInt()), max(1, (current.height * 0.85).roundToInt()), true)
                // Only intermediate scaled copies are recycled, never the caller's bitmap.
                if (current !== bitmap) current.recycle()
                current = smaller
            }
        } finally { if (current !== bitmap) current.recycle() }
    }

    private fun encode(bitmap: Bitmap, maxBytes: Int): ByteArray {
        // Quality steps down from 88 to 50 and the first size within budget wins. There is no
        // resizing, so an image still too large at 50 ends in the error.
        for (quality in listOf(88, 82, 76, 70, 64, 58, 50)) {
            val output = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
            if (output.size() <= maxBytes) return output.toByteArray()
        }
        error("ภาพเกินขนาดเว็บ กรุณาเลือกความละเอียดต่ำลง")
    }

    private fun adjustSharpness(bitmap: Bitmap, value: Int) {
        // Border pixels lack four neighbours and stay unchanged, so anything under 3x3 is skipped.
        if (value == 0 || bitmap.width < 3 || bitmap.height < 3) return
        val width=bitmap.width
        // Three input rows form a sliding window beside a separate output row, so only four rows
        // are held at once.
        var top=IntArray(width);var middle=IntArray(width);var bottom=IntArray(width);val output=IntArray(width)
        bitmap.getPixels(top,0,width,0,0,width,1)
        bitmap.getPixels(middle,0,width,0,1,width,1)
        // Amount runs from -1 to 1: positive values push a pixel away from its four-neighbour
        // mean, and negative values pull it toward it.
        val amount=value.coerceIn(-30,30)/30.0
        val shifts=intArrayOf(16,8,0)
        for(y in 1 until bitmap.height-1){
            bitmap.getPixels(bottom,0,width,0,y+1,width,1)
            val row=bottom
            // Copying the middle row first keeps its first and last pixels as they were.
            middle.copyInto(output)
            for(x in 1 until width-1){
                val pixel=middle[x]
                // Alpha is forced to opaque.
                var out=0xff shl 24
                for(shift in shifts){
                    // An original of 100 with a neighbour mean of 90 and amount 0.5 becomes 105.
                    val blur=(((top[x] ushr shift) and 255)+((row[x] ushr shift) and 255)+((middle[x-1] ushr shift) and 255)+((middle[x+1] ushr shift) and 255))/4.0
                    val original=((pixel ushr shift) and 255).toDouble()
                    out = out or ((original+(original-blur)*amount).roundToInt().coerceIn(0,255) shl shift)
                }
                output[x]=out
            }
            // Writes go to the bitmap while top and middle keep their unsharpened values, so later
            // rows are computed from original pixels.
            bitmap.setPixels(output,0,width,0,y,width,1)
            // Shift the three-row window down by one row, reusing the old top buffer
            bottom=top
            top=middle
            middle=row
        }
    }

    private fun quality(bitmap: Bitmap): Double {
        // Samples about 80 points along the longer side; 4000 px gives a step of 50.
        val step=max(1,max(bitmap.width,bitmap.height)/80); var bright=0.0; var edge=0.0; var count=0
        // Edge sums the absolute luminance difference to the pixel one step left; starting at step
        // keeps x-step in range.
        for(y in step until bitmap.height step step) for(x in step until bitmap.width step step) { val pixel=bitmap.getPixel(x,y); val luminance=(Color.red(pixel)+Color.green(pixel)+Color.blue(pixel))/3.0; bright+=luminance; edge+=abs(luminance-(Color.red(bitmap.getPixel(x-step,y))+Color.green(bitmap.getPixel(x-step,y))+Color.blue(bitmap.getPixel(x-step,y)))/3.0); count++ }
        if(count==0) return 0.0
        // Exposure gives up to 60 points, peaking at mean luminance 128, and sharpness up to 40 at
        // a mean edge of 20. An average of 128 with a mean edge of 10 scores 60+20=80.
        val average=bright/count; val exposure=(1.0-abs(average-128.0)/128.0)*60.0; val sharp=min(40.0,edge/count*2.0); return (exposure+sharp).coerceIn(0.0,100.0)
    }
}
