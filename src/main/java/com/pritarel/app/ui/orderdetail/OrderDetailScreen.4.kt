package com.pritarel.app.ui.orderdetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.core.AppEvents
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.ModalInput
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// Card body: photos uploaded for the order, shown in a horizontally scrolling row.
@Composable
internal fun ColumnScope.photosContent(state: OrderDetailViewModel.UiState) {
    InnerTitle("顾客到达的照片")
    if (state.photos.isEmpty()) {
        Text(
            text = "摄影师尚未上传照片",
            modifier = Modifier.padding(vertical = rpx(8)),
            color = Pal.ink45,
            fontSize = rpxText(24),
        )
    } else {
        // Scrolls horizontally, so any number of fixed-size thumbnails fits one row.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(rpx(12)),
            verticalAlignment = Alignment.Top,
        ) {
            state.photos.forEach { url ->
                RemoteImage(
                    url = url,
                    size = rpx(160),
                    shape = RoundedCornerShape(rpx(12)),
                )
            }
        }
        Spacer(Modifier.height(rpx(10)))
        Text("共 ${state.photos.size} 张", color = Pal.ink45, fontSize = rpxText(22))
    }
}

// Card body: the customer's review, its merchant reply, and the reply dialog when none exists yet.
@Composable
internal fun ColumnScope.reviewContent(
    model: OrderDetailViewModel,
    state: OrderDetailViewModel.UiState,
) {
    InnerTitle("顾客评价")
    // Plain remember keeps the dialog flag across recompositions only, so it resets when the
    // composable leaves composition or the screen is recreated.
    var replyOpen by remember { mutableStateOf(false) }
    val review = state.review
    if (review == null) {
        Text(
            text = "顾客暂未评价",
            modifier = Modifier.padding(vertical = rpx(8)),
            color = Pal.ink45,
            fontSize = rpxText(24),
        )
    } else {
        // Clamped to 0..5 because String.repeat throws on a negative count: 7 stars draws five
        // filled and none empty, -1 draws five empty.
        val rendered = review.stars.coerceIn(0, 5)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "★".repeat(rendered) + "☆".repeat(5 - rendered),
                color = Pal.amber,
                fontSize = rpxText(26),
            )
            Spacer(Modifier.width(rpx(12)))
            // Shows the clamped integer, so a raw 7 reads "5.0". The ".0" is fixed text because
            // stars is whole.
            Text("$rendered.0", color = Pal.ink65, fontSize = rpxText(24))
        }
        // Blank content skips its spacer too, so no empty gap is left.
        if (review.content.isNotBlank()) {
            Spacer(Modifier.height(rpx(10)))
            Text(
                text = review.content,
                color = Pal.ink,
                fontSize = rpxText(24),
                lineHeight = rpxText(36f),
            )
        }
        Spacer(Modifier.height(rpx(10)))
        // Only target types "B" and "C" add a suffix; any other value adds nothing. A blank
        // customer name falls back to a generic label.
        Text(
            "${review.customerName.ifBlank { "顾客" }} · ${review.createdAt}" +
                when (review.targetType) {
                    "B" -> " · 对摄影店的评价"
                    "C" -> " · 对摄影师的评价"
                    else -> ""
                },
            color = Pal.ink45,
            fontSize = rpxText(22),
        )
        if (review.reply.isNotBlank()) {
            Spacer(Modifier.height(rpx(12)))
            Text(
                text = "商家回复：${review.reply}",
                color = Pal.ink65,
                fontSize = rpxText(23),
                lineHeight = rpxText(35f),
            )
        } else {
            Spacer(Modifier.height(rpx(12)))
            Text(
                text = "回复该评价",
                modifier = Modifier
                    .clickable { replyOpen = true }
                    .padding(top = rpx(6), bottom = rpx(6)),
                color = Pal.amber,
                fontSize = rpxText(24),
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
    if (replyOpen) {
        // The dialog closes as soon as replyReview is called, without waiting for any result from
        // it.
        ModalInput(
            title = "回复顾客评价",
            message = "回复将展示在顾客评价下方，提交后不可修改。",
            placeholder = "写下你的回复",
            onConfirm = { v -> model.replyReview(v) { _, msg -> AppEvents.toast(msg) }; replyOpen = false },
            onCancel = { replyOpen = false },
            required = true,
            emptyHint = "请填写回复内容",
            confirmText = "发送",
        )
    }
}
