package com.pritarel.app.ui.verify

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx

// Bottom-sheet content of the verify panel.
@Composable
fun ColumnScope.verifyPanelLambda121(
    item: OrderItem,
    form: AVerifyViewModel.VerifyForm,
    model: AVerifyViewModel,
    state: State<AVerifyViewModel.UiState>,
) {
    // The banner shows only for a positive count. Zero or negative hides it.
    if (item.aiMismatch > 0) {
        CardBox(Modifier.padding(rpx(24), rpx(12))) {
            suspiciousWarning()
        }
    }

    CardBox(Modifier.padding(rpx(24), rpx(12))) {
        InnerTitle("顾客信息（可修正）")
        SimpleFormRow("姓名", true) {
            // remember(model) keeps one callback instance across recompositions until the model
            // changes, so the text field is not handed a new lambda on every pass.
            val cb = remember(model) { { v: String -> model.onForm("customerName", v) } }
            SimpleTextField(form.customerName, "顾客姓名", cb, modifier = Modifier.weight(1f))
        }
        SimpleFormRow("手机号", true) {
            val cb = remember(model) { { v: String -> model.onForm("customerPhone", v) } }
            SimpleTextField(
                form.customerPhone,
                "顾客手机号",
                cb,
                keyboardType = KeyboardType.Phone,
                modifier = Modifier.weight(1f),
            )
        }
        SimpleFormRow("微信号", false) {
            val cb = remember(model) { { v: String -> model.onForm("customerWechat", v) } }
            SimpleTextField(form.customerWechat, "选填", cb, modifier = Modifier.weight(1f))
        }
        SimpleFormRow("备用手机号", false) { CustomerBackupPhoneField(form, model) }
    }

    CardBox(Modifier.padding(rpx(24), rpx(12))) { CardBody(item, form, model) }

    // With no assign options the whole card is left out.
    if (panelState(state).assignOptions.isNotEmpty()) {
        CardBox(Modifier.padding(rpx(24), rpx(12))) { cardBoxContent(model, state) }
    }

    // The makeup card shows only with at least two options. One option, or none, hides it.
    if (panelState(state).makeupOptions.size > 1) {
        val selectedMakeup = panelState(state).makeupOptions.getOrNull(panelState(state).makeupIndex)
        // An index past the list gives null, and null or an id of zero or below counts as not
        // real, so the border turns Danger. With two options and makeupIndex 2, the selection is
        // null and the border is Danger.
        val isRealMakeup = (selectedMakeup?.id ?: 0L) > 0L
        CardBox(
            Modifier.padding(rpx(24), rpx(12)).border(
                rpx(2),
                if (isRealMakeup) Pal.Teal else Pal.Danger,
                RoundedCornerShape(rpx(24)),
            ),
        ) {
            makeupSection(model, isRealMakeup, state)
        }
    }

    // The shots card is left out while the list is empty.
    if (panelState(state).shots.isNotEmpty()) {
        CardBox(Modifier.padding(rpx(24), rpx(12))) { ShotRows(state, model) }
    }

    Spacer(Modifier.height(rpx(24)))
}
