/*
 * Shows a guide page with a back arrow, listing one card of steps per topic for the given role.
 * Only role "A" has content, four title and body pairs. Any other role gets an empty list, so the
 * page shows just its top bar.
 */
package com.pritarel.app.ui.guide

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/** 使用指南：按端（role）列出常用操作的步骤。 */
@Composable
fun GuideScreen(role: String) {
    // The comparison is exact and case-sensitive; for example, "a" gets the empty list.
    val steps = if (role == "A") listOf(
        "新建约拍" to "首页点「新建约拍」，依次选择合作摄影店、套餐、填写拍摄信息并下单。",
        "核验提单" to "线上平台的订单在「我的 › 核验提单」中核对信息后通过或驳回。",
        "订单跟进" to "「订单」页按状态查看订单，进入详情可确认收款、修改或取消。",
        "合作管理" to "「我的 › 合作管理」中寻找摄影店与摄影师、化妆师并发起合作。",
    ) else emptyList()
    PageScaffold(title = "使用指南", showBack = true, onBack = { ServiceLocator.navigator.pop() }) {
        // Each pair becomes its own card, in list order.
        steps.forEach { (title, body) ->
            CardBox(Modifier.padding(horizontal = 24.rpx, vertical = 10.rpx)) {
                Text(title, fontWeight = FontWeight.Bold, color = Pal.ink, fontSize = 28.rpxText)
                Text(body, color = Pal.ink65, fontSize = 26.rpxText, modifier = Modifier.padding(top = 8.rpx))
            }
        }
    }
}
