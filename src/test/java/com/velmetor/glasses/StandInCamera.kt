package com.velmetor.glasses

import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera

/**
 * Host stand-in for the glasses' camera, a device these machines lack. Once the preview starts
 * it delivers plain generated NV21 frames (a moving gradient) to the preview callback at 30 fps
 * on the main looper, as a device's camera would; Robolectric's own camera delivers none.
 */
@Suppress("DEPRECATION")
@Implements(Camera::class)
class StandInCamera : ShadowCamera() {
    @RealObject private lateinit var real: Camera
    private val main = Handler(Looper.getMainLooper())
    private var count = 0

    private val deliver = object : Runnable {
        override fun run() {
            val p = real.parameters
            invokePreviewCallback(frame(p.previewSize.width, p.previewSize.height, count++))
            main.postDelayed(this, 33)
        }
    }

    @Implementation
    override fun startPreview() { super.startPreview(); main.postDelayed(deliver, 33) }

    @Implementation
    override fun stopPreview() { main.removeCallbacks(deliver); super.stopPreview() }

    @Implementation
    override fun release() { main.removeCallbacks(deliver); super.release() }

    companion object {
        /** NV21: a luma gradient that slides with [n], neutral chroma. */
        fun frame(w: Int, h: Int, n: Int): ByteArray {
            val out = ByteArray(w * h * 3 / 2) { 128.toByte() }
            for (y in 0 until h) for (x in 0 until w) out[y * w + x] = ((x + y + n * 8) and 0xFF).toByte()
            return out
        }
    }
}

/**
 * Host stand-in for the JPEG encoder behind YuvImage, which Robolectric lacks: NV21 to RGB, then
 * the JVM's own JPEG writer.
 */
@Implements(YuvImage::class)
class StandInYuvImage {
    @RealObject private lateinit var real: YuvImage

    @Implementation
    fun compressToJpeg(rect: Rect, quality: Int, stream: OutputStream): Boolean {
        val w = real.width; val yuv = real.yuvData; val frame = w * real.height
        val img = BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB)
        for (y in 0 until rect.height()) for (x in 0 until rect.width()) {
            val sx = x + rect.left; val sy = y + rect.top
            val lum = (yuv[sy * w + sx].toInt() and 0xFF).toDouble()
            val uv = frame + (sy / 2) * w + (sx and 1.inv())
            val v = (yuv[uv].toInt() and 0xFF) - 128.0; val u = (yuv[uv + 1].toInt() and 0xFF) - 128.0
            fun c(d: Double) = d.toInt().coerceIn(0, 255)
            img.setRGB(x, y, (c(lum + 1.402 * v) shl 16) or (c(lum - 0.344 * u - 0.714 * v) shl 8) or c(lum + 1.772 * u))
        }
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val param = writer.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT; compressionQuality = quality / 100f
        }
        ImageIO.createImageOutputStream(stream).use { ios ->
            writer.output = ios
            writer.write(null, IIOImage(img, null, null), param)
        }
        writer.dispose()
        return true
    }
}
