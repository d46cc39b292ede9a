/*
 * Holds one composable lambda that draws the bold serif payment-confirmation title.
 */
package com.pritarel.app.ui.neworder

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

public object NewOrderSingletons {

    /**
     * Held in a field so each call of getConfirmTitle returns the same lambda instance.
     */
    private var confirmTitle: @Composable () -> Unit = {
        Text(
            "确认收款",
            color = Pal.ink,
            fontSize = rpxText(32),
            fontWeight = FontWeight.SemiBold,
            fontFamily = serifFamily,
        )
    }

    /**
     * Returns the stored field, so every call gets the same lambda instance.
     */
    internal fun getConfirmTitle(): @Composable () -> Unit {
        return confirmTitle
    }
}
