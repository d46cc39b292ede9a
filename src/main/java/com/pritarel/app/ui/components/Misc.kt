/*
 * Small stateless Compose pieces that pages combine into screens: rounded white cards, empty and
 * placeholder hints, titles, label-value rows, status pills, dismissable notices, an order
 * progress bar and a locked-feature block. Sizes come from rpx and rpxText and colours from Pal.
 * No piece keeps state of its own: callers pass the data in and receive taps through lambdas such
 * as onClick and onClose.
 */
package com.pritarel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily
import com.pritarel.app.util.Format

/** 白色圆角卡片；modifier 在外层（外边距），内容带内边距。onClick 非空时整卡可点。 */
@Composable
fun CardBox(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier goes first, so its padding acts as an outer margin. Clipping comes
    // before the background, so the white fill takes the 20 rpx rounded corners.
    var m = modifier.fillMaxWidth().clip(RoundedCornerShape(20.rpx)).background(Pal.white)
    // Adding clickable after the clip and before the padding makes the whole rounded card the
    // touch target, and keeps the ripple inside the corners.
    if (onClick != null) m = m.clickable { onClick() }
    // The padding is applied last, so it insets only the content, not the white background.
    Column(m.padding(28.rpx), content = content)
}

/** 居中的灰色提示文字（加载中、暂无数据等）。 */
@Composable
fun EmptyHint(text: String) {
    Text(
        text, color = Pal.ink45, fontSize = 26.rpxText, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.rpx, vertical = 60.rpx),
    )
}

/** 空状态：图标 + 标题，居中。 */
@Composable
fun EmptyState(icon: ImageVector, title: String, modifier: Modifier = Modifier) {
    // The icon has a null contentDescription, so only the title text carries meaning for
    // accessibility.
    Column(modifier.fillMaxWidth().padding(vertical = 24.rpx), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, contentDescription = null, tint = Pal.ink30, modifier = Modifier.size(96.rpx))
        Spacer(Modifier.height(16.rpx))
        Text(title, color = Pal.ink45, fontSize = 26.rpxText)
    }
}

/** 卡片内的一行：左标签、右值。 */
@Composable
fun InfoRow(label: String, value: String, valueColor: Color = Pal.ink) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.rpx), verticalAlignment = Alignment.Top) {
        // A fixed 180 rpx label width makes the values of stacked rows start at the same x.
        Text(label, color = Pal.ink45, fontSize = 26.rpxText, modifier = Modifier.width(180.rpx))
        // The value takes the rest of the row and may wrap; top alignment keeps the label on its
        // first line.
        Text(value, color = valueColor, fontSize = 26.rpxText, modifier = Modifier.weight(1f))
    }
}

/** 卡片之间的分区标题。 */
@Composable
fun SectionTitle(text: String) {
    Text(
        text, color = Pal.ink, fontSize = 30.rpxText, fontWeight = FontWeight.SemiBold, fontFamily = serifFamily,
        modifier = Modifier.fillMaxWidth().padding(start = 32.rpx, end = 32.rpx, top = 28.rpx, bottom = 12.rpx),
    )
}

/** 卡片内的小标题；required 时前面加红色 *。 */
@Composable
fun InnerTitle(text: String, required: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(bottom = 16.rpx), verticalAlignment = Alignment.CenterVertically) {
        if (required) Text("*", color = Pal.danger, fontSize = 28.rpxText)
        Text(text, color = Pal.ink, fontSize = 28.rpxText, fontWeight = FontWeight.SemiBold)
    }
}

/** 细分隔线。 */
@Composable
fun Hairline(modifier: Modifier = Modifier) {
    // A 1 rpx tall box that fills the width, drawn in the faint ink08 colour.
    Box(modifier.fillMaxWidth().height(1.rpx).background(Pal.ink08))
}

/** 状态小标签：按状态族着色（待处理琥珀、完成 / 通过青绿、取消灰、拒绝红，其余品牌色）。 */
@Composable
fun StatusTag(status: String, text: String) {
    // The branches are checked in order. Any status starting with "pending", such as
    // "pending_verify", is amber. Unknown statuses fall through to the brand colour.
    val color = when {
        status.startsWith("pending") -> Pal.amber
        status == "completed" || status == "approved" || status == "paid" -> Pal.teal
        status == "cancelled" -> Pal.ink45
        status == "rejected" -> Pal.danger
        else -> Pal.brand
    }
    // A 999 rpx corner radius turns the tag into a pill at any height. The fill is the same colour
    // at 12% alpha behind full-colour text.
    Box(
        Modifier.clip(RoundedCornerShape(999.rpx)).background(color.copy(alpha = 0.12f))
            .padding(horizontal = 16.rpx, vertical = 4.rpx),
    ) {
        // The label is held to one line so a long status cannot stretch the tag vertically.
        Text(text, color = color, fontSize = 22.rpxText, maxLines = 1)
    }
}

/** 首页通知的一条：id 用于关闭。 */
data class NoticeItem(val id: Long, val text: String)

/** 可关闭的通知条；onBrand 时画在品牌色头图上（白字、半透明底）。 */
@Composable
fun NoticeBar(notices: List<NoticeItem>, onClose: (Long) -> Unit, modifier: Modifier = Modifier, onBrand: Boolean = false) {
    /**
     * With no notices, nothing is emitted at all, so the caller's layout gets no empty column or
     * spacing.
     */
    if (notices.isEmpty()) return
    val fg = if (onBrand) Pal.onBrand else Pal.amber
    /**
     * On a brand header the background is translucent white; elsewhere it is a faint amber tint
     * matching the amber text.
     */
    val bg = if (onBrand) Pal.white.copy(alpha = 0.16f) else Pal.amber.copy(alpha = 0.08f)
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.rpx)) {
        notices.forEach { n ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.rpx)).background(bg).padding(horizontal = 20.rpx, vertical = 14.rpx),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(n.text, color = fg, fontSize = 24.rpxText, modifier = Modifier.weight(1f))
                // Because clickable comes before padding, the 16 rpx start gap is also tappable.
                // Only the id is passed back, and removing the notice from the list is left to the
                // caller.
                Text("×", color = fg, fontSize = 30.rpxText, modifier = Modifier.clickable { onClose(n.id) }.padding(start = 16.rpx))
            }
        }
    }
}

/** 订单进度条：每步一个圆点 + 文字，完成 / 当前 / 未到三种颜色。 */
@Composable
fun OrderProgressBar(steps: List<Format.Step>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        steps.forEachIndexed { i, step ->
            val color = when (step.state) {
                Format.StepState.Done -> Pal.brand
                Format.StepState.Active -> Pal.amber
                Format.StepState.Todo -> Pal.ink14
            }
            // Every step gets an equal share of the width. Its left line, dot and right line
            // therefore line up, and the lines of neighbouring steps meet.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // 左右连线：首尾两步各少一边
                    Box(Modifier.weight(1f).height(3.rpx).background(if (i == 0) Color.Transparent else color))
                    Box(Modifier.size(20.rpx).clip(CircleShape).background(color))
                    val next = steps.getOrNull(i + 1)
                    val lineAfter = when {
                        next == null -> Color.Transparent
                        next.state == Format.StepState.Todo -> Pal.ink14
                        else -> Pal.brand
                    }
                    Box(Modifier.weight(1f).height(3.rpx).background(lineAfter))
                }
                Spacer(Modifier.height(10.rpx))
                Text(
                    step.label, fontSize = 22.rpxText,
                    color = if (step.state == Format.StepState.Todo) Pal.ink45 else Pal.ink,
                    fontWeight = if (step.state == Format.StepState.Active) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

/** 未开放功能的提示块。 */
@Composable
fun CdLocked(title: String) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.rpx)).background(Pal.ink06).padding(24.rpx),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("🔒", fontSize = 28.rpxText)
        Spacer(Modifier.width(12.rpx))
        // The title takes the width left after the lock icon and wraps if it is long.
        Text(title, color = Pal.ink45, fontSize = 24.rpxText, modifier = Modifier.weight(1f))
    }
}
