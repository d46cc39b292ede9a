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
internal fun SearchBar(keyword: String, onKeywordChange: (String) -> Unit, onSearch: () -> Unit) {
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
        placeholder = "输入店名/地址/手机号筛选，留空浏览全部",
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
 * `applying` flag, the cooperation tag and the role.
 */
@Composable
internal fun AllStoreCard(
  store: CatalogStore, applying: Boolean, isCs: Boolean, onSelect: () -> Unit,
  onApply: () -> Unit,
) {
  CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
    AllStoreCardContent(store, onSelect, isPending = applying, isContactOwner = isCs, onApply)
  }
}
