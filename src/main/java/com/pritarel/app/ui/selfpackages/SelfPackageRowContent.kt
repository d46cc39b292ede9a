/*
 * Renders one self-package entry inside the caller's Column: a row with the cover image and a text
 * column, then an optional row of three equal-width buttons. The item's status string drives the
 * status label, its colour and the toggle button's text. The price line is built from the
 * formatted price, a service label and makeup extras. The buttons only forward clicks to the
 * callbacks.
 */
package com.pritarel.app.ui.selfpackages

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.pritarel.app.data.model.SelfPackageItem
import com.pritarel.app.ui.components.PlainButton
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

// Content of one self-package row: cover, name, status, price and the action buttons.
@Composable
internal fun ColumnScope.SelfPackageRowContent(
  item: SelfPackageItem,
  hideActions: Boolean,
  onEdit: () -> Unit,
  onToggle: () -> Unit,
  onDelete: () -> Unit,
) {
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
    RemoteImage(item.cover, width = rpx(120), height = rpx(90), shape = RoundedCornerShape(rpx(14)))
    Spacer(Modifier.width(rpx(20)))
    // Weight 1 gives the text column all width left after the fixed cover and spacer.
    Column(Modifier.weight(1f)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // fill = false lets a long name shrink and ellipsize to make room for the badge and
        // status, while a short name stays narrow so the status sits right after it.
        Text(
          item.name,
          color = Pal.ink,
          fontSize = rpxText(30),
          fontWeight = FontWeight.SemiBold,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          modifier = Modifier.weight(1f, fill = false),
        )
        Spacer(Modifier.width(rpx(12)))
        // Only the exact value 1 shows the badge.
        if (item.isPreset == 1) {
          Text(
            "预设",
            color = Pal.ink,
            fontSize = rpxText(20),
            modifier = Modifier
              .clip(RoundedCornerShape(rpx(999)))
              .background(Pal.ink06)
              .padding(horizontal = rpx(12), vertical = rpx(2)),
          )
          Spacer(Modifier.width(rpx(8)))
        }
        // Any status other than "off", blank included, reads as listed.
        Text(
          if (item.status == "off") "已下架" else "已上架",
          color = if (item.status == "off") Pal.ink45 else Pal.ink65,
          fontSize = rpxText(22),
        )
      }
      Spacer(Modifier.height(rpx(8)))
      val money = Format.formatMoney(item.price)
      // A blank serviceTypeText falls back to serviceText of the raw serviceType.
      val serviceLabel = item.serviceTypeText.ifBlank { serviceText(item.serviceType) }
      // Duration and wage parts apply only to "makeup" or "both"; a wage of 0.0 or a blank
      // duration drops that part entirely.
      val durPart = if (item.serviceType in listOf("makeup", "both") && item.makeupDuration.isNotBlank())
        " · 妆造 ${item.makeupDuration}" else ""
      val wagePart = if (item.serviceType in listOf("makeup", "both") && item.makeupWage > 0.0)
        " · 化妆师工资 ${Format.formatMoney(item.makeupWage)}" else ""
      Text(
        "$money · $serviceLabel$durPart$wagePart",
        color = Pal.ink45,
        fontSize = rpxText(24),
      )
      val bindText = bindTextOf(item)
      // A blank bind text also skips its spacer, so no empty gap is left.
      if (bindText.isNotBlank()) {
        Spacer(Modifier.height(rpx(6)))
        Text(
          bindText,
          color = Pal.ink45,
          fontSize = rpxText(22),
          lineHeight = rpxText(33f),
        )
      }
    }
  }
  // Via the ColumnScope receiver this row stacks below the main row in the caller's Column.
  if (!hideActions) {
    Spacer(Modifier.height(rpx(16)))
    Row(verticalAlignment = Alignment.Top) {
      PlainButton("编辑", Modifier.weight(1f).padding(horizontal = rpx(6)), onEdit)
      // The label offers the opposite of the current status.
      PlainButton(if (item.status == "off") "上架" else "下架", Modifier.weight(1f).padding(horizontal = rpx(6)), onToggle)
      PlainButton("删除", Modifier.weight(1f).padding(horizontal = rpx(6)), onDelete)
    }
  }
}
