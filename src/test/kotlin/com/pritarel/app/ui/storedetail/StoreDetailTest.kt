package com.pritarel.app.ui.storedetail

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.pritarel.app.AppTest
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** 摄影店详情, opened from 合作管理 → 商家合作. */
class StoreDetailTest : AppTest() {

    @Test
    fun showsStudioAndItsActions() {
        onMain { ServiceLocator.navigator.push(Route.Cooperation) }
        click("商家合作")
        click("光影摄影馆")
        waitText("光影摄影馆：专注人像写真与形象照。")
        waitText("刘光")
        // Packages: the lowest item price, contract prices, the first item's duration.
        waitText("¥399")
        waitText("合约价 ¥299")
        waitText("顾客价 ¥599")
        waitText("合约价 ¥459")
        waitText("2小时")
        waitText("职业形象照")
        // Reviews: studio and photographer groups with per-dimension stars; store A's own review is not here.
        waitText("摄影评价（1）")
        waitText("摄影师评价（1）")
        waitText("摄影师：林摄影")
        waitText("拍摄质量")
        assertEquals(0, compose.onAllNodesWithText("妆面自然，化妆师很细心。").fetchSemanticsNodes().size)

        click("拨打")
        val dial = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:13900000011", dial.action to dial.dataString)
        click("复制")
        waitText("客服微信已复制")
        assertEquals("wx_13900000011", clipboard())

        // The review thumbnail (in the LazyRow) has no text: its click action is invoked directly.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollToIndexAction()))[0].performSemanticsAction(SemanticsActions.OnClick)
        click("关闭")
        gone("关闭")

        click("导航")
        waitFor { top is Route.LocationPreview }
        assertEquals(Route.LocationPreview("光影摄影馆", 30.2550, 120.1800), top)
    }
}
