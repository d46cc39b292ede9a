package com.pritarel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pritarel.app.core.AppEvents
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

/** 弹窗卡片：标题 + 内容 + 右下角的文字按钮。 */
@Composable
private fun DialogCard(
    title: String,
    onDismiss: () -> Unit,
    buttons: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // 宽度由左右留白决定，不用平台默认宽度：平台宽度的弹窗里放输入框（ModalInput）时，Robolectric 下布局不停重排、测试无法空闲。
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.padding(horizontal = 48.rpx).fillMaxWidth().clip(RoundedCornerShape(24.rpx)).background(Pal.white).padding(36.rpx)) {
            Text(title, color = Pal.ink, fontSize = 32.rpxText, fontWeight = FontWeight.SemiBold, fontFamily = serifFamily)
            Spacer(Modifier.height(20.rpx))
            content()
            Spacer(Modifier.height(16.rpx))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) { buttons() }
        }
    }
}

/** 确认弹窗。dangerConfirm 时确认按钮为红色。 */
@Composable
fun ModalConfirm(
    title: String,
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmText: String = "确定",
    cancelText: String = "取消",
    dangerConfirm: Boolean = false,
) {
    DialogCard(title, onDismiss, buttons = {
        TextButton(onClick = onDismiss) { Text(cancelText, color = Pal.ink55, fontSize = 28.rpxText) }
        TextButton(onClick = onConfirm) {
            Text(confirmText, color = if (dangerConfirm) Pal.danger else Pal.brand, fontSize = 28.rpxText, fontWeight = FontWeight.SemiBold)
        }
    }) {
        Text(message, color = Pal.ink65, fontSize = 28.rpxText, lineHeight = 42.rpxText)
    }
}

/**
 * 输入弹窗。required 时空输入不提交，改为提示 emptyHint；提交的是去掉首尾空白的文字。
 * keyboardNumber 打开数字键盘，multiline 允许多行。
 */
@Composable
fun ModalInput(
    title: String,
    message: String = "",
    placeholder: String = "",
    onConfirm: (String) -> Unit,
    onCancel: () -> Unit,
    required: Boolean = true,
    emptyHint: String = "请输入内容",
    confirmText: String = "确定",
    keyboardNumber: Boolean = false,
    multiline: Boolean = false,
) {
    var text by remember { mutableStateOf("") }
    DialogCard(title, onCancel, buttons = {
        TextButton(onClick = onCancel) { Text("取消", color = Pal.ink55, fontSize = 28.rpxText) }
        TextButton(onClick = {
            val v = text.trim()
            if (required && v.isEmpty()) AppEvents.toast(emptyHint) else onConfirm(v)
        }) {
            Text(confirmText, color = Pal.brand, fontSize = 28.rpxText, fontWeight = FontWeight.SemiBold)
        }
    }) {
        if (message.isNotEmpty()) {
            Text(message, color = Pal.ink65, fontSize = 26.rpxText, lineHeight = 40.rpxText)
            Spacer(Modifier.height(20.rpx))
        }
        SimpleTextField(
            text, placeholder, { text = it },
            keyboardType = if (keyboardNumber) KeyboardType.Number else KeyboardType.Text,
            singleLine = !multiline,
            minLines = if (multiline) 3 else 1,
        )
    }
}

/**
 * 底部弹层（窗口级）：标题栏、可滚动内容、可选底栏。点遮罩或返回键关闭。
 */
@Composable
fun BottomSheet(
    title: String,
    onDismiss: () -> Unit,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val maxHeight = (LocalConfiguration.current.screenHeightDp * 0.88f).dp
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val noRipple = remember { MutableInteractionSource() }
        Box(
            Modifier.fillMaxSize().clickable(noRipple, indication = null) { onDismiss() },
            contentAlignment = Alignment.BottomCenter,
        ) {
            Column(
                Modifier.fillMaxWidth().heightIn(max = maxHeight)
                    .clip(RoundedCornerShape(topStart = 28.rpx, topEnd = 28.rpx)).background(Pal.white)
                    // 吞掉面板上的点击，避免穿透到遮罩关闭
                    .clickable(noRipple, indication = null) {},
            ) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 32.rpx, vertical = 28.rpx), verticalAlignment = Alignment.CenterVertically) {
                    Text(title, color = Pal.ink, fontSize = 32.rpxText, fontWeight = FontWeight.SemiBold, fontFamily = serifFamily, modifier = Modifier.weight(1f))
                    Text("×", color = Pal.ink45, fontSize = 40.rpxText, modifier = Modifier.clickable { onDismiss() }.padding(horizontal = 8.rpx))
                }
                Column(
                    Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState())
                        .padding(horizontal = 32.rpx),
                    content = content,
                )
                footer?.invoke()
            }
        }
    }
}

/** 弹层底栏：取消 + 确认两个按钮。 */
@Composable
fun SheetFooter(
    cancelText: String = "取消",
    confirmText: String = "确定",
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    confirmEnabled: Boolean = true,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 32.rpx, vertical = 20.rpx), horizontalArrangement = Arrangement.spacedBy(20.rpx)) {
        PlainButton(cancelText, Modifier.weight(1f), onClick = onCancel)
        PrimaryButton(confirmText, Modifier.weight(1f), enabled = confirmEnabled, onClick = onConfirm)
    }
}

/** 选择图片来源：拍照（onChoose）或从相册选择（onGalleryPick）。 */
@Composable
fun UploadSourceSheet(
    title: String,
    onDismiss: () -> Unit,
    onChoose: () -> Unit,
    onGalleryPick: () -> Unit,
) {
    BottomSheet(title, onDismiss, footer = {
        TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth().padding(bottom = 16.rpx)) {
            Text("取消", color = Pal.ink55, fontSize = 28.rpxText)
        }
    }) {
        TextButton(onClick = onChoose, modifier = Modifier.fillMaxWidth()) {
            Text("拍照", color = Pal.ink, fontSize = 30.rpxText)
        }
        Hairline()
        TextButton(onClick = onGalleryPick, modifier = Modifier.fillMaxWidth()) {
            Text("从相册选择", color = Pal.ink, fontSize = 30.rpxText)
        }
    }
}
