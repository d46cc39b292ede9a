/*
 * Draws the review photo at a given list index as a clickable image with rounded corners. Tapping
 * the image passes its URL to onPreview. The index must lie within items, or the lookup fails.
 */
package com.pritarel.app.ui.storedetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.theme.rpx

class ReviewCardItemContent(
  private val items: List<String>,
  private val onPreview: (String) -> Unit,
) {

  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // The same url feeds both the image and the click handler, so the preview always matches the
    // photo shown.
    val url = items[index]
    RemoteImage(
      url = url,
      size = rpx(160),
      modifier = Modifier.clickable(onClick = { onPreview(url) }),
      shape = RoundedCornerShape(rpx(12)),
    )
  }
}
