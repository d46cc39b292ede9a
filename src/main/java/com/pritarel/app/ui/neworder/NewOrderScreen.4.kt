package com.pritarel.app.ui.neworder

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

/**
 * Renders one store as a row; clickable is applied before padding, so the vertical padding is also
 * part of the tap area.
 */
@Composable
private fun storeCardContent(
  onClick: () -> Unit,
  imageUrl: String,
  title: String,
  subtitle: String,
  cardBox: ColumnScope,
) {
  // 整卡点选门店，remember 一次回调。
  val onClickAction = remember(onClick) { { onClick() } }

  // 门店卡：一行 图 + 标题 + 副标 + 箭头
  Row(
    modifier =
      Modifier.fillMaxWidth().clickable(
        onClick = onClickAction,
      ).padding(vertical = rpx(20)),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    RemoteImage(
      url = imageUrl,
      size = rpx(96),
      shape = RoundedCornerShape(rpx(16)),
    )
    Spacer(Modifier.width(rpx(20)))
    // Weight 1 gives the text column all the width left after the image, spacer and arrow, so the
    // arrow stays at the right edge.
    Column(modifier = Modifier.weight(1f)) {
      // A long title is cut to one line with an ellipsis; the subtitle below has no line limit and
      // can wrap.
      Text(
        title,
        color = Pal.ink,
        fontSize = rpxText(30),
        fontFamily = serifFamily,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      Spacer(Modifier.height(rpx(6)))
      Text(subtitle, color = Pal.ink45, fontSize = rpxText(22))
    }
    // 箭头示意点卡进入详情
    Text(
      "›",
      color = Pal.ink30,
      fontSize = rpxText(36),
    )
  }
}
