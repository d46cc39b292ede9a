package com.pritarel.app.ui.verify

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.PickerField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

internal fun pickAssignAction(model: AVerifyViewModel, i: Int) { model.onPickAssign(i) }
/**
 * onFulfill takes the role as a string key, so these two literals must match what the model
 * expects.
 */
internal fun fulfillStoreBAction(model: AVerifyViewModel) = model.onFulfill("storeB")
internal fun fulfillPhotographerAction(model: AVerifyViewModel) = model.onFulfill("photographer")
internal fun pickStoreBindingAction(model: AVerifyViewModel, i: Int) { model.onPickStoreBinding(i) }

/**
 * hasMakeup comes from the caller, not from state, so the badge and warning follow whatever the
 * caller decides counts as assigned.
 */
@Composable
internal fun ColumnScope.makeupSection(
    model: AVerifyViewModel,
    hasMakeup: Boolean,
    state: State<AVerifyViewModel.UiState>,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        InnerTitle("指派化妆师")
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(rpx(999)))
                .background(if (hasMakeup) Pal.teal.copy(alpha = 0.12f) else Pal.danger.copy(alpha = 0.12f))
                .padding(horizontal = rpx(14), vertical = rpx(6)),
        ) {
            Text(if (hasMakeup) "已选" else "必选", color = if (hasMakeup) Pal.teal else Pal.danger, fontSize = rpxText(20), fontWeight = FontWeight.SemiBold)
        }
    }
    // An option with id 0 stands for "don't assign"
    val options = state.value.makeupOptions.map { o ->
        if (o.id == 0L) "不指派" else "${o.name} · ${o.roleText} · ${if (o.idle) "空闲" else "今日 ${o.todayCount} 单"}"
    }
    // getOrElse shows an empty field when makeupIndex falls outside the options, such as before
    // they load, instead of throwing. remember(model) keeps the same select callback across
    // recompositions until the model changes.
    PickerField(options = options, selectedIndex = state.value.makeupIndex, display = options.getOrElse(state.value.makeupIndex) { "" }, onSelect = remember(model) { { i: Int -> model.onPickMakeup(i) } })
    // The warning appears only while hasMakeup is false.
    if (!hasMakeup) Text("未指派化妆师：核验通过后订单将停留在「待派化妆师」", color = Pal.danger, fontSize = rpxText(20), modifier = Modifier.padding(top = rpx(10)))
}
