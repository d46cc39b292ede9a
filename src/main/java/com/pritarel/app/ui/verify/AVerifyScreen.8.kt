package com.pritarel.app.ui.verify

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/**
 * The LazyItemScope receiver means this fits only as the content of a lazy list item.
 */
internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    EmptyHint("加载中...")
}

internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    // 底部留白。
    Spacer(Modifier.height(rpx(40)))
}

/**
 * The ColumnScope receiver means this can only be invoked inside a Column. The 0x14 alpha tints
 * the box with the danger red at about 8% opacity.
 */
internal val suspiciousWarning: @Composable ColumnScope.() -> Unit = {
    // 识别异常告警：提示店员核对套餐后再核验。
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0x14C0392B), RoundedCornerShape(rpx(16)))
            .padding(rpx(20)),
    ) {
        // The Row centers the icon vertically against both text lines.
        Text("⚠", fontSize = rpxText(32), color = Pal.danger, modifier = Modifier.padding(end = rpx(14)))
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text("识别异常，注意仔细核对！", fontSize = rpxText(28), color = Pal.danger, fontWeight = FontWeight.SemiBold)
            // A 36 line height on 24 text gives 1.5× spacing, which keeps this long paragraph
            // readable.
            Text(
                "AI 未能可靠识别顾客购买的套餐（识别失败或仅按套餐名模糊命中），该订单的套餐由顾客手动选择。请仔细比对团购截图中的门店、套餐名称、价格与订单套餐是否一致，再决定是否核验通过",
                fontSize = rpxText(24),
                color = Pal.ink55,
                lineHeight = rpxText(36f),
            )
        }
    }
}
