/*
 * Decodes picked images at a reduced size and builds camera output URIs. decodeSampled opens the
 * URI three times: once for bounds, once for pixels, once for EXIF. Any exception inside yields
 * null.
 */
package com.pritarel.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** 相册 / 相机取图的辅助：按尺寸采样解码、生成拍照输出地址。 */
object ImagePicking {
    /** 解码后长边不超过此值（裁剪再缩到目标尺寸）。 */
    private const val MAX_EDGE = 2048

    /** 按采样率解码 uri 指向的图片，并按 EXIF 方向转正；读不出时返回 null。 */
    fun decodeSampled(ctx: Context, uri: Uri): Bitmap? = runCatching {
        val cr = ctx.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (cr.openInputStream(uri) ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
        // Bounds-only decoding fills outWidth and outHeight without pixels. A stream that is not
        // an image leaves them non-positive.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // The sample doubles until the long edge divided by it is at most 2048. For example, 4032
        // needs sample 2, giving 2016.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_EDGE) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
        // A fresh stream is needed because each earlier decode consumed its own.
        val degrees = cr.openInputStream(uri)?.use {
            when (ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f
        // Rotating returns a new bitmap filtered through the matrix. Unrotated images are returned
        // as decoded.
        if (degrees == 0f) bmp
        else Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(degrees) }, true)
    }.getOrNull()

    /** 拍照输出地址：cacheDir/captures/capture_<key>.jpg，经 FileProvider 暴露给相机。 */
    fun createCaptureUri(ctx: Context, key: Long): Uri {
        // mkdirs is harmless when the folder exists. The same key reuses the same file name.
        val dir = File(ctx.cacheDir, "captures").apply { mkdirs() }
        val file = File(dir, "capture_$key.jpg")
        return FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
    }
}
