package com.pritarel.app.ui.verify

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

// 核验订单卡：套餐名 + 状态胶囊、顾客与金额、拍摄时间、识别异常提示、渠道信息
@Composable internal fun VerifyOrderCard(order: OrderItem, unpassed: Boolean, onClick: () -> Unit) {
  CardBox(onClick = { onClick() }) {
    // 第一行：套餐名（左，省略）+ 状态胶囊（右）
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
      // A blank packageName falls back to onlinePackageName. If both are blank, the title row
      // shows only the chip.
      val pkgName = order.packageName.ifBlank { order.onlinePackageName }
      // fill = false lets the name shrink and ellipsize, so the chip always stays visible on the
      // right.
      Text(pkgName, color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
      Spacer(Modifier.width(rpx(16)))
      if (unpassed) RedChip("未通过") else RedChip("待核验")
    }
    Spacer(Modifier.height(rpx(14)))
    // 第二行：顾客 + 电话（左）+ 价格（右）
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
      // trim drops the trailing space when customerPhone is empty.
      val custInfo = "顾客：${order.customerName} ${order.customerPhone}".trim()
      Text(custInfo, color = Pal.ink45, fontSize = rpxText(24), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
      Spacer(Modifier.width(rpx(16)))
      Text(Format.formatMoney(order.amount), color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold)
    }
    Spacer(Modifier.height(rpx(10)))
    // 第三行：拍摄时间
    Text("拍摄时间：${Format.shootTimeText(order.shootTime)}", color = Pal.ink45, fontSize = rpxText(24))
    // aiMismatch>0：识别异常提示
    if (order.aiMismatch > 0) {
      // The gap sits inside the if, so no blank space is left when the hint is hidden.
      Spacer(Modifier.height(rpx(10)))
      Text("识别异常，注意仔细核对！", color = Pal.frozenRed, fontSize = rpxText(24), fontWeight = FontWeight.SemiBold)
    }
    // 第四行（按需）：渠道 · 套餐名 · 团购价 — 仅渠道非空才显示
    if (order.onlineChannel.isNotBlank()) {
      // Unrecognised channel codes are shown as they are.
      val chLabel = when (order.onlineChannel) { "douyin" -> "抖音"; "meituan" -> "美团"; "other" -> "其他"; else -> order.onlineChannel }
      // Blank package names and null prices are dropped. For example, "渠道：抖音 · 套餐A" has no price
      // part.
      val parts = listOfNotNull(
        "渠道：$chLabel",
        order.onlinePackageName.takeIf { it.isNotBlank() },
        order.onlinePrice?.let { "团购价 ${Format.formatMoney(it)}" },
      )
      Text(parts.joinToString(" · "), color = Pal.ink45, fontSize = rpxText(24), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
  }
}
