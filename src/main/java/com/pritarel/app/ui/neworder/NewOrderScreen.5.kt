package com.pritarel.app.ui.neworder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pritarel.app.data.model.CatalogStore
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/**
 * Stateless. The caller owns the keyword, and typing only reports changes; filtering runs only
 * when the button is tapped.
 */
@Composable
private fun SearchBar(keyword: String, onKeywordChange: (String) -> Unit, onSearch: () -> Unit) {
  Row(
    Modifier.fillMaxWidth().padding(horizontal = rpx(24), vertical = rpx(16)),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The field takes all the width left beside the fixed-size button.
    Box(
      modifier = Modifier.weight(1f).clip(RoundedCornerShape(rpx(12))).background(Pal.white)
        .padding(horizontal = rpx(24), vertical = rpx(18))
    ) {
      SimpleTextField(
        value = keyword,
        hint = "输入店名/地址/手机号筛选，留空浏览全部",
        onValueChange = onKeywordChange,
      )
    }
    Spacer(Modifier.width(rpx(16)))
    Box(
      modifier = Modifier.clip(RoundedCornerShape(rpx(12))).background(Pal.brand)
        .clickable { onSearch() }.padding(horizontal = rpx(32), vertical = rpx(18))
    ) { Text("筛选", color = Pal.onBrand, fontSize = rpxText(26)) }
  }
}

/**
 * One card per store. It has a select action and an apply action whose state comes from the
 * `applying` flag and the store type.
 */
@Composable
private fun AllStoreCard(
  store: CatalogStore, applying: Boolean, isCs: Boolean, onSelect: () -> Unit,
  onApply: () -> Unit,
) {
  CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
    // cs-only 卡片显示「店铺提报」角标，cs-yinda 不显示
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
      Icon(Icons.Filled.Storefront, null, tint = Pal.brand, modifier = Modifier.size(rpx(36)))
      Spacer(Modifier.width(rpx(8)))
      Text(store.storeName, fontSize = rpxText(30), color = Pal.text, fontWeight = FontWeight.SemiBold)
      // The badge appears only for TYPE_CS stores.
      if (store.type == CatalogStore.TYPE_CS) {
        Spacer(Modifier.width(rpx(8)))
        Text(
          "店铺提报", fontSize = rpxText(20), color = Pal.warning,
          modifier =
            Modifier.clip(RoundedCornerShape(4.dp)).background(Pal.warning.copy(alpha = 0.12f))
              .padding(horizontal = 6.dp, vertical = 2.dp),
        )
      }
    }
    // A blank address drops the line and its spacer, so the card doesn't keep an empty gap.
    if (store.address.isNotBlank()) {
      Spacer(Modifier.height(rpx(4)))
      Text(store.address, fontSize = rpxText(24), color = Pal.textMuted)
    }
    Spacer(Modifier.height(rpx(6)))
    Row(verticalAlignment = Alignment.CenterVertically) {
      // 起送金额与距离使用固定默认值（CatalogStore 没有这两个字段）
      Text("起送金额 ¥100", fontSize = rpxText(22), color = Pal.danger)
      Spacer(Modifier.width(rpx(16)))
      Text("距离 --km", fontSize = rpxText(22), color = Pal.textMuted)
      Spacer(Modifier.width(rpx(16)))
      Text("◎ ${store.contactPerson} ${store.contactMobile}", fontSize = rpxText(22), color = Pal.textMuted)
      // The weighted spacer pushes the button group to the right edge.
      Spacer(Modifier.weight(1f))
      Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
          modifier = Modifier.clip(RoundedCornerShape(4.dp))
            .background(Pal.brand)
            .clickable(onClick = onSelect).padding(horizontal = rpx(14), vertical = rpx(8))
        ) { Text("选择", color = Pal.onBrand, fontSize = rpxText(22)) }
        Spacer(Modifier.width(rpx(8)))
        // 已挂靠状态时隐藏"提交申请"按钮，改显示"已挂靠"标识且不可点击
        val alreadyLinked = store.type == CatalogStore.TYPE_YINDA
        // Clicks are attached only while neither applying nor linked, so a request in flight can't
        // be sent twice and a linked store can't be applied to. Linked cards use the divider
        // background to look disabled.
        Box(
          modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(
            if (alreadyLinked) Pal.divider else Pal.brand,
          ).let { mod ->
            if (applying || alreadyLinked) mod else mod.clickable(onClick = onApply)
          }.padding(horizontal = rpx(14), vertical = rpx(8)),
        ) {
          Text(
            when {
              alreadyLinked -> "已挂靠"
              applying -> "提交中…"
              isCs -> "提交申请"
              else -> "联系管理员挂靠"
            },
            color = if (alreadyLinked) Pal.textMuted else Pal.onBrand,
            fontSize = rpxText(22),
          )
        }
      }
    }
  }
}
