/*
 * Holds module-internal composable slots for order-detail pickers, kept as vars so they can be
 * reassigned at runtime.
 */
package com.pritarel.app.ui.orderdetail

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpxText

object OrderDetailSingletons {
    /**
     * Default title draws a fixed string in Pal.ink, semibold, sized by rpxText(32).
     */
    internal var dispatchPickerTitle: @Composable () -> Unit = {
        Text(
            "\u9009\u62e9\u9a7b\u5e97\u6444\u5f71\u5e08",
            color = Pal.ink,
            fontSize = rpxText(32),
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Confirm slots default to empty lambdas and render nothing until reassigned.
     */
    internal var dispatchPickerConfirm: @Composable () -> Unit = {
    }

    internal var makeupPickerConfirm: @Composable () -> Unit = {
    }
}
