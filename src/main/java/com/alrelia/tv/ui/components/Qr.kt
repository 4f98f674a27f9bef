/*
 * Encodes text into a QR image. qrBitmap turns the ZXing bit matrix into opaque black-and-white
 * ARGB pixels and wraps them as an ImageBitmap. QrImage caches that bitmap per content and shows
 * it scaled to the requested size on a padded white rounded plate.
 */
package com.alrelia.tv.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.foundation.Image
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.alrelia.tv.ui.theme.TvSpace

/**
 * 把文本编码成二维码位图，以 [size] 显示在白色圆角底板上。
 */
@Composable
fun QrImage(content: String, size: Dp, modifier: Modifier = Modifier) {
    // Re-encodes only when content changes; the fixed 600-pixel bitmap is scaled to size by Image.
    val bmp = remember(content) { qrBitmap(content) }
    Image(
        bitmap = bmp,
        contentDescription = "二维码",
        modifier = modifier.size(size).background(Color.White, RoundedCornerShape(TvSpace.radius)).padding(16.dp),
    )
}

/**
 * 文本 → 二维码位图：边距 1 个模块；含非 ASCII 字符时用 [EncodeHintType.CHARACTER_SET] UTF-8。
 */
fun qrBitmap(content: String, sizePx: Int = 600): ImageBitmap {
    val hints = mutableMapOf<EncodeHintType, Any>(EncodeHintType.MARGIN to 1)
    // Any character above code 127 adds the UTF-8 hint, while pure ASCII keeps ZXing's default
    // charset.
    if (content.any { it.code > 127 }) hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
    val m = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
    // Pixel i maps to column i % sizePx and row i / sizePx. For example, i = 601 at 600 px is x =
    // 1, y = 1. Set modules become opaque black and all others opaque white.
    val px = IntArray(sizePx * sizePx) { i -> if (m[i % sizePx, i / sizePx]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }
    return Bitmap.createBitmap(px, sizePx, sizePx, Bitmap.Config.ARGB_8888).asImageBitmap()
}
