/*
 * Holds two lambdas with a LazyItemScope receiver, so each can be passed as item content to a lazy
 * list. One is a grey hint about pending orders whose shoot date is not today, and the other is a
 * spacer after the last list item.
 */
package com.pritarel.app.ui.neworders

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

public object ANewOrdersSingletons {

    /**
     * Text describes the same rule that ANewOrdersViewModel.load applies, so the two must change
     * together.
     */
    private var overdueHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            "以下订单拍摄日期不是今天，但仍在待处理中（待支付/待核验/待派单），请及时跟进。",
            modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(12)),
            color = Pal.ink45,
            fontSize = rpxText(22),
        )
    }

    /**
     * Space after the last list item.
     */
    private var bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(rpx(40)))
    }

    /**
     * Each call returns the same stored instance, and only code inside this object can reassign
     * it.
     */
    internal fun getOverdueHint(): @Composable LazyItemScope.() -> Unit {
        return overdueHint
    }

    /**
     * Returns the stored spacer lambda unchanged, so repeated calls hand back one instance.
     */
    internal fun getBottomSpacer(): @Composable LazyItemScope.() -> Unit {
        return bottomSpacer
    }
}
