package com.pritarel.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// Forwards the clicked order item's id.
fun homeContentItemClick(function: (Long) -> Unit, item: OrderItem) {
    function(item.id)
}

// ============================================================================
//  公告
// ============================================================================

@Composable
internal fun CdNotice() {
    // Keep this 38.4 value in step with contentMax below, which reuses it so the scroll cap equals
    // four body lines.
    val bodyLh = rpxText(38.4f)
    // Example: 38.4 × 4 = 153.6 rpx. A longer notice scrolls inside the Column instead of pushing
    // the page down.
    val contentMax = rpx(38.4f) * 4f   // 公告正文最多展示 4 行
    // The padding before background acts as an outer margin, and the padding after border insets
    // the content. Top alignment keeps the tag level with the first body line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = rpx(24), end = rpx(24), top = rpx(24))
            .background(Color(0x14A04840), RoundedCornerShape(rpx(20)))
            .border(rpx(1), Color(0x2EA04840), RoundedCornerShape(rpx(20)))
            .padding(horizontal = rpx(26), vertical = rpx(22)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The tag's line height is 1.5 × its font size (33 / 22).
        val s = rpxText(22); val lh = rpxText(33f)
        Text(
            "公告",
            color = Pal.danger,
            fontSize = s, lineHeight = lh,
            modifier = Modifier
                .border(rpx(1), Color(0x66A04840), RoundedCornerShape(rpx(8)))
                .padding(horizontal = rpx(10), vertical = rpx(2))
        )
        // 正文过长时滚动
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = rpx(14))
                .heightIn(max = contentMax)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val bodyS = rpxText(24)
            Text(
                "摄影师请使用独立的「逐梦摄影师端」App 接单与上传照片；" +
                "顾客端（选片、评价）功能暂未开放，当前可正常下单、支付与管理订单。",
                color = Pal.ink60, fontSize = bodyS, lineHeight = bodyLh
            )
        }
    }
}
