package com.pritarel.app.ui.orderdetail

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.InfoRow
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.OrderProgressBar
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.util.Format

@Composable
internal fun ColumnScope.pageContent(
    context: Context,
    state: State<OrderDetailViewModel.UiState>,
    model: OrderDetailViewModel,
) {
    val order = state.value.order
    // With no order, a hint shows only while loading; otherwise the page stays empty. The early
    // return keeps everything below from reading a null order.
    if (order == null) {
        if (state.value.loading) EmptyHint("加载中...")
        return
    }

    StatusHeader(
        Format.orderStatusText(order),
        order.orderNo,
        { copyOrder(context, order) },
    )

    // 拍摄进度
    val steps = Format.orderProgressSteps(order.status)
    // Statuses with no progress steps get no progress card.
    if (steps.isNotEmpty()) {
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(24))) {
            InnerTitle("拍摄进度")
            OrderProgressBar(steps)
        }
    }

    CardBox(Modifier.padding(horizontal = rpx(24)).padding(bottom = rpx(24))) {
        InnerTitle("基本信息")
        InfoRow(label = "摄影店", value = order.storeBName)
        InfoRow(label = "套餐", value = order.packageName)
        InfoRow(
            label = "套餐内容",
            value = order.packageItemName.ifBlank { state.value.packageInfo?.includes ?: "" }.ifBlank { "-" },
        )
        InfoRow(
            label = "拍摄时长",
            value = (state.value.packageInfo?.duration ?: "").ifBlank { "-" },
        )
        InfoRow(
            label = "顾客",
            value = (order.customerName + " " + order.customerPhone).trim(),
        )
        if (order.customerWechat.isNotEmpty()) InfoRow("顾客微信号", order.customerWechat)
        if (order.customerBackupPhone.isNotEmpty()) InfoRow("备用手机号", order.customerBackupPhone)
        InfoRow(label = "备注", value = order.remark.ifBlank { "无" })
    }

    CardBox(Modifier.padding(horizontal = rpx(24)).padding(bottom = rpx(24))) {
        InnerTitle("拍摄信息")
        if (order.makeupTime.isNotEmpty()) InfoRow("化妆时间", order.makeupTime)
        if (order.serviceType != "makeup") InfoRow("拍摄时间", Format.shootTimeText(order.shootTime))
        if (order.expireAt.isNotEmpty()) InfoRow("有效期至", order.expireAt)
    }

    CardBox(Modifier.padding(horizontal = rpx(24)).padding(bottom = rpx(24))) {
        AmountSection(order)
    }

    // 总店直派单：有 storeAPackageId 且 storeBId 仍为 0
    val isStoreADispatchPendingOrder =
        order.storeAPackageId != null && (order.storeBId ?: 0L) == 0L
    // Treated as a head-store dispatch still waiting for store B: storeAPackageId is set and
    // storeBId is null or 0, both meaning unassigned.
    if (isStoreADispatchPendingOrder) {
        val serviceRequiresStoreB = order.serviceType != "makeup"
        // Makeup-only orders never get the action buttons because they need no store B; the extra
        // section ignores service type.
        val showAction = serviceRequiresStoreB &&
            (order.status == "pending_dispatch" || order.status == "pending_shoot" || order.status == "arrived")
        val showExtra = listOf("pending_shoot", "pending_select", "pending_retouch").contains(order.status)
        if (showAction || showExtra) {
            CardBox(Modifier.padding(horizontal = rpx(24)).padding(bottom = rpx(24))) {
                ContractSection(order, state, model, canDispatch = showAction, canComplete = showExtra)
            }
        }
    }

    CardBox(Modifier.padding(horizontal = rpx(24)).padding(bottom = rpx(24))) {
        PhotographerSection(order, state)
    }

    // === 分配化妆师 ===
    val currentMakeupArtistId = order.makeupArtistId ?: 0L
    // A null artist id counts as 0, meaning none assigned. The card appears if dispatch is allowed
    // or an artist is already set.
    if (state.value.canDispatchMakeup || currentMakeupArtistId > 0) {
        CardBox(Modifier.padding(horizontal = rpx(24)).padding(bottom = rpx(24))) {
            MakeupSection(model, state, order, currentMakeupArtistId)
        }
    }

    CardBox(Modifier.padding(horizontal = rpx(24)).padding(bottom = rpx(24))) {
        photosContent(state.value)
    }

    CardBox(Modifier.padding(horizontal = rpx(24)).padding(bottom = rpx(24))) {
        reviewContent(model, state.value)
    }
    Spacer(Modifier.height(rpx(160)))
}
