package com.pritarel.app.ui.verify

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.PickerField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/** 改派套餐选择；自营套餐（非化妆）时再选履约方及承接摄影店 */
@Composable
internal fun ColumnScope.cardBoxContent(model: AVerifyViewModel, state: State<AVerifyViewModel.UiState>) {
                    InnerTitle("改派套餐")
                    PickerField(
                        options = state.value.assignOptions.map { it.label },
                        selectedIndex = state.value.assignIndex,
                        display = state.value.assignOptions.getOrNull(state.value.assignIndex)
                            ?.label ?: "",
                        onSelect = { pickAssignAction(model, it) },
                    )
                    val selAssign = state.value.assignOptions.getOrNull(state.value.assignIndex)
                    // The fulfilment section appears only for a "self" option whose serviceType is
                    // not "makeup". It is hidden when assignIndex is out of range. If option is
                    // null, the section still shows, because null differs from "makeup", but
                    // neither button does.
                    if (selAssign != null && selAssign.type == "self"
                        && selAssign.option?.serviceType != "makeup") {
                        Spacer(Modifier.height(rpx(16)))
                        Text(
                            "履约方",
                            color = Pal.ink55, fontSize = rpxText(26),
                            modifier = Modifier.padding(bottom = rpx(10)),
                        )
                        Row(horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top) {
                            // Each button appears only when its option flag is exactly true; a
                            // null option or flag hides it. Both buttons use weight 1f, so two
                            // split the row evenly and one fills it.
                            if (selAssign.option?.fulfillStoreB == true) {
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .background(
                                            if (state.value.fulfillType == "storeB") Pal.brand else Pal.white,
                                            RoundedCornerShape(rpx(999)),
                                        )
                                        .clickable { fulfillStoreBAction(model) }
                                        .padding(vertical = rpx(14)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text("承接摄影店", color =
                                        if (state.value.fulfillType == "storeB") Pal.onBrand else Pal.ink65,
                                        fontSize = rpxText(26))
                                }
                            }
                            if (selAssign.option?.fulfillPhotographer == true) {
                                // This gap sits inside the photographer branch, so a lone
                                // photographer button gets no leading space.
                                Spacer(Modifier.width(rpx(12)))
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .background(
                                            if (state.value.fulfillType == "photographer") Pal.brand else Pal.white,
                                            RoundedCornerShape(rpx(999)),
                                        )
                                        .clickable { fulfillPhotographerAction(model) }
                                        .padding(vertical = rpx(14)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text("直派摄影师", color =
                                        if (state.value.fulfillType == "photographer") Pal.onBrand else Pal.ink65,
                                        fontSize = rpxText(26))
                                }
                            }
                        }
                        // The shop picker shows only while "storeB" is chosen and at least one
                        // binding exists. An empty binding list hides it rather than showing an
                        // empty picker.
                        if (state.value.fulfillType == "storeB"
                            && state.value.storeBindings.isNotEmpty()) {
                            Spacer(Modifier.height(rpx(16)))
                            PickerField(
                                options = state.value.storeBindings.map { it.display },
                                selectedIndex = state.value.storeBindingIndex,
                                display = state.value.storeBindings
                                    .getOrNull(state.value.storeBindingIndex)?.display
                                    ?: "",
                                onSelect = { pickStoreBindingAction(model, it) },
                                placeholder = "选择承接摄影店",
                            )
                        }
                    }
}
