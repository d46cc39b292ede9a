/*
 * Crops a picked bitmap to a centered frame of a given aspect ratio and returns it as a JPEG data
 * URI. centerCropRect computes the frame once, and both the preview overlay and cropToDataUri use
 * it, so what the user sees framed is what gets encoded. The dialog only draws the fixed frame;
 * there is no dragging or zooming. Tapping "确定" crops, scales, encodes, hands the string to
 * onCropped, and then closes the dialog.
 */
package com.pritarel.app.ui.components

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Base64
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 一次裁剪请求：原图、裁剪比例（宽 / 高，null 为保持原比例）、输出长边上限、提示文字，
 * 以及拿到 "data:image/jpeg;base64,…" 结果后的回调。
 */
class CropRequest(
    val bitmap: Bitmap,
    val aspectRatio: Float?,
    val targetLongEdge: Int,
    val hint: String,
    val onCropped: (String) -> Unit,
)

/** 按比例在图片中央取最大的裁剪框；ratio 为 null 时取整张图。 */
private fun centerCropRect(w: Int, h: Int, ratio: Float?): Rect {
    /**
     * A missing or non-positive ratio keeps the whole image.
     */
    if (ratio == null || ratio <= 0f) return Rect(0, 0, w, h)
    /**
     * When the image is wider than the ratio, the height is kept and the width is trimmed. For
     * example, w = 4000, h = 3000, ratio 1 gives cw = 3000 and x = 500, so Rect(500, 0, 3500,
     * 3000).
     */
    return if (w.toFloat() / h > ratio) {
        val cw = (h * ratio).roundToInt().coerceIn(1, w)
        val x = (w - cw) / 2
        Rect(x, 0, x + cw, h)
    } else {
        // Otherwise the width is kept and the height is trimmed. For example, w = 3000, h = 4000,
        // ratio 1 gives ch = 3000 and y = 500. coerceIn keeps the size between 1 and the image
        // edge despite rounding.
        val ch = (w / ratio).roundToInt().coerceIn(1, h)
        val y = (h - ch) / 2
        Rect(0, y, w, y + ch)
    }
}

/** 居中裁剪，长边缩到 targetLongEdge 以内，JPEG 编码成 data URI。 */
private fun cropToDataUri(req: CropRequest): String {
    val src = req.bitmap
    val r = centerCropRect(src.width, src.height, req.aspectRatio)
    // The longer side of the crop frame, which is compared with the output limit.
    val long = max(r.width(), r.height())
    // The image only shrinks, never grows: the scale applies when targetLongEdge is at least 1 and
    // below the long side. For example, 1200 / 3000 = 0.4; a target of 0 or of 3000 or more keeps
    // 1.
    val scale = if (req.targetLongEdge in 1 until long) req.targetLongEdge.toFloat() / long else 1f
    // Copies the frame region out of the source bitmap; the frame always lies inside the source,
    // so the bounds are valid.
    val cropped = Bitmap.createBitmap(src, r.left, r.top, r.width(), r.height())
    val out = if (scale < 1f) {
        // max(1, …) stops a very thin frame from scaling to a zero size; true enables filtering
        // while scaling.
        Bitmap.createScaledBitmap(cropped, max(1, (r.width() * scale).roundToInt()), max(1, (r.height() * scale).roundToInt()), true)
    } else cropped
    // JPEG quality 85; use closes the stream after the bytes are taken.
    val bytes = ByteArrayOutputStream().use { os ->
        out.compress(Bitmap.CompressFormat.JPEG, 85, os)
        os.toByteArray()
    }
    // NO_WRAP keeps the Base64 output on one line, so the data URI has no line breaks.
    return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
}

/**
 * 裁剪窗口（窗口级）：显示原图和按比例居中的裁剪框；「确定」裁剪并回传 data URI，然后关闭。
 */
@Composable
fun ImageCropOverlay(request: CropRequest, onDismiss: () -> Unit) {
    // Remembered per request, so the same bitmap is not converted again on every recomposition.
    val image = remember(request) { request.bitmap.asImageBitmap() }
    // Computed with the same function cropToDataUri uses, so the drawn frame matches the output.
    val frame = remember(request) { centerCropRect(request.bitmap.width, request.bitmap.height, request.aspectRatio) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            if (request.hint.isNotBlank()) {
                Text(
                    request.hint, color = Pal.white, fontSize = 26.rpxText,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 32.rpx, vertical = 28.rpx),
                )
            }
            Box(Modifier.fillMaxWidth().weight(1f).padding(24.rpx), contentAlignment = Alignment.Center) {
                Image(image, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                // 裁剪框：按 Fit 后图片在画布上的位置换算，框外压暗
                Canvas(Modifier.fillMaxSize()) {
                    val bw = request.bitmap.width.toFloat()
                    val bh = request.bitmap.height.toFloat()
                    // s is the ContentScale.Fit factor and ox and oy are the letterbox offsets.
                    // For example, a 1000×800 canvas showing a 4000×3000 image gives s = 0.25, ox
                    // = 0 and oy = 25.
                    val s = min(size.width / bw, size.height / bh)
                    val ox = (size.width - bw * s) / 2
                    val oy = (size.height - bh * s) / 2
                    val left = ox + frame.left * s
                    val top = oy + frame.top * s
                    val right = ox + frame.right * s
                    val bottom = oy + frame.bottom * s
                    val dim = Color.Black.copy(alpha = 0.5f)
                    // Four strips (above, below, left and right of the frame) darken everything
                    // outside the crop inside the image area; the letterbox bars are left
                    // untouched.
                    drawRect(dim, Offset(ox, oy), Size(bw * s, top - oy))
                    drawRect(dim, Offset(ox, bottom), Size(bw * s, oy + bh * s - bottom))
                    drawRect(dim, Offset(ox, top), Size(left - ox, bottom - top))
                    drawRect(dim, Offset(right, top), Size(ox + bw * s - right, bottom - top))
                    // A white outline marks the frame edge on top of the dimmed strips.
                    drawRect(Color.White, Offset(left, top), Size(right - left, bottom - top), style = Stroke(width = 2.rpx.toPx()))
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 32.rpx, vertical = 24.rpx),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                TextButton(onClick = onDismiss) { Text("取消", color = Pal.white, fontSize = 30.rpxText) }
                // The crop runs on the click, then onCropped gets the URI, and only after that
                // does onDismiss close the dialog.
                TextButton(onClick = {
                    request.onCropped(cropToDataUri(request))
                    onDismiss()
                }) {
                    Text("确定", color = Pal.white, fontSize = 30.rpxText, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
