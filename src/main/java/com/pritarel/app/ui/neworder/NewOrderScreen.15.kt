package com.pritarel.app.ui.neworder

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// Last part of the NewOrderScreen screen: the pay dialog's button labels.

/* ===================== 支付弹窗 ===================== */

// Confirm label; it can't be tapped again while the order is being submitted.
@Composable
internal fun payModalConfirmButton(loading: Boolean, onConfirm: () -> Unit) {
                    // The Brand30 color is the only visible sign the tap is off. clickable comes
                    // before padding, so the padded area is part of the tap target.
                    Text(
                        if (loading) "提交中..." else "确认收款",
                        color = if (loading) Pal.Brand30 else Pal.Brand,
                        fontSize = rpxText(28),
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clickable(enabled = !loading) { onConfirm() }
                            .padding(horizontal = rpx(20), vertical = rpx(10)),
                    )
}

/**
 * It takes no loading flag, so cancel stays tappable while the order is submitting.
 */
@Composable
internal fun payModalDismissButton(onCancel: () -> Unit) {
                    // Same text size and padding as the confirm label, so both tap targets match.
                    Text(
                        "取消",
                        color = Pal.Ink45,
                        fontSize = rpxText(28),
                        modifier = Modifier
                            .clickable { onCancel() }
                            .padding(horizontal = rpx(20), vertical = rpx(10)),
                    )
}
