package com.pritarel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** 表单一行：左侧标签（required 时带红色 *），右侧 RowScope 内容。 */
@Composable
fun SimpleFormRow(label: String, required: Boolean = false, content: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 14.rpx), verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.width(180.rpx), verticalAlignment = Alignment.CenterVertically) {
            if (required) Text("*", color = Pal.danger, fontSize = 26.rpxText)
            Text(label, color = Pal.ink65, fontSize = 26.rpxText)
        }
        content()
    }
}

/** 输入框：纸色圆角底，空值时显示 placeholder；超过 maxLength 的部分被截掉。 */
@Composable
fun SimpleTextField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    maxLength: Int = Int.MAX_VALUE,
    singleLine: Boolean = true,
    minLines: Int = 1,
) {
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(it.take(maxLength)) },
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(12.rpx)).background(Pal.paper)
            .padding(horizontal = 20.rpx, vertical = 18.rpx),
        textStyle = TextStyle(color = Pal.ink, fontSize = 28.rpxText),
        singleLine = singleLine,
        minLines = minLines,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(Pal.brand),
        decorationBox = { inner ->
            Box {
                if (value.isEmpty()) Text(placeholder, color = Pal.ink30, fontSize = 28.rpxText, maxLines = if (singleLine) 1 else Int.MAX_VALUE)
                inner()
            }
        },
    )
}

/** 选择框的外观：显示值或灰色占位 + 右侧 ▾。 */
@Composable
private fun PickBox(text: String, placeholder: String, modifier: Modifier, onClick: () -> Unit) {
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(12.rpx)).background(Pal.paper).clickable { onClick() }
            .padding(horizontal = 20.rpx, vertical = 18.rpx),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text.ifEmpty { placeholder }, color = if (text.isEmpty()) Pal.ink30 else Pal.ink, fontSize = 28.rpxText,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
        )
        Text("▾", color = Pal.ink45, fontSize = 24.rpxText)
    }
}

/** 下拉选择：点击展开 options，选中回调下标。display 是当前显示的文字。 */
@Composable
fun PickerField(
    options: List<String>,
    selectedIndex: Int,
    display: String,
    onSelect: (Int) -> Unit,
    placeholder: String = "请选择",
    modifier: Modifier = Modifier,
) {
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        PickBox(display, placeholder, Modifier) { open = true }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEachIndexed { i, opt ->
                DropdownMenuItem(
                    text = { Text(opt, color = if (i == selectedIndex) Pal.brand else Pal.ink, fontSize = 26.rpxText) },
                    onClick = { open = false; onSelect(i) },
                )
            }
        }
    }
}

private fun dayFormat() = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

/** 日期选择：值为 "yyyy-MM-dd"，点击弹出日期选择器，确定后回传格式化的日期。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DatePickField(value: String, placeholder: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    var open by remember { mutableStateOf(false) }
    PickBox(value, placeholder, modifier) { open = true }
    if (open) {
        // DatePicker 的毫秒值按 UTC 零点计，解析与格式化都用 UTC。
        val initial = runCatching { dayFormat().parse(value)?.time }.getOrNull()
        val state = rememberDatePickerState(initialSelectedDateMillis = initial)
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = {
                    open = false
                    state.selectedDateMillis?.let { onValueChange(dayFormat().format(it)) }
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { open = false }) { Text("取消") } },
        ) {
            DatePicker(state = state)
        }
    }
}

/** 时间选择：值为 "HH:mm"，点击弹出 24 小时制时间选择器。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimePickField(value: String, placeholder: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    var open by remember { mutableStateOf(false) }
    PickBox(value, placeholder, modifier) { open = true }
    if (open) {
        val parts = value.split(":")
        val state = rememberTimePickerState(
            initialHour = parts.getOrNull(0)?.toIntOrNull()?.coerceIn(0, 23) ?: 10,
            initialMinute = parts.getOrNull(1)?.toIntOrNull()?.coerceIn(0, 59) ?: 0,
            is24Hour = true,
        )
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = {
                    open = false
                    onValueChange("%02d:%02d".format(state.hour, state.minute))
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { open = false }) { Text("取消") } },
            text = { TimePicker(state = state) },
        )
    }
}

/** 订单搜索框：放大镜 + 输入 + 有内容时的清除按钮。 */
@Composable
fun SearchOrderField(
    query: String,
    onQueryChange: (String) -> Unit,
    onClear: () -> Unit,
    placeholder: String = "搜索订单号 / 顾客 / 手机号 / 摄影店",
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 24.rpx, vertical = 16.rpx).clip(RoundedCornerShape(999.rpx))
            .background(Pal.white).padding(horizontal = 24.rpx, vertical = 16.rpx),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Search, contentDescription = null, tint = Pal.ink45, modifier = Modifier.size(36.rpx))
        Spacer(Modifier.width(12.rpx))
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(color = Pal.ink, fontSize = 26.rpxText),
            singleLine = true,
            cursorBrush = SolidColor(Pal.brand),
            decorationBox = { inner ->
                Box {
                    if (query.isEmpty()) Text(placeholder, color = Pal.ink30, fontSize = 26.rpxText, maxLines = 1)
                    inner()
                }
            },
        )
        if (query.isNotEmpty()) {
            Text("×", color = Pal.ink45, fontSize = 32.rpxText, modifier = Modifier.clickable { onClear() }.padding(start = 12.rpx))
        }
    }
}

/** 分段选择的样式：Box 为圆角块，Underline 为下划线标签（可横向滚动）。 */
enum class SegmentedStyle { Box, Underline }

/** 分段选择：options 中 active 高亮，点击回调所选项。 */
@Composable
fun <T> Segmented(
    options: List<T>,
    active: T,
    label: (T) -> String,
    onChange: (T) -> Unit,
    style: SegmentedStyle = SegmentedStyle.Box,
    modifier: Modifier = Modifier,
) {
    when (style) {
        SegmentedStyle.Box -> Row(
            modifier.clip(RoundedCornerShape(12.rpx)).border(2.rpx, Pal.ink14, RoundedCornerShape(12.rpx)),
        ) {
            options.forEach { o ->
                val on = o == active
                Box(
                    Modifier.background(if (on) Pal.brand else Pal.white).clickable { onChange(o) }
                        .padding(horizontal = 24.rpx, vertical = 12.rpx),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(label(o), color = if (on) Pal.onBrand else Pal.ink65, fontSize = 24.rpxText)
                }
            }
        }
        SegmentedStyle.Underline -> Row(
            modifier.fillMaxWidth().background(Pal.paper).horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.rpx),
        ) {
            options.forEach { o ->
                val on = o == active
                Column(
                    Modifier.clickable { onChange(o) }.padding(horizontal = 20.rpx, vertical = 16.rpx),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        label(o), color = if (on) Pal.brand else Pal.ink55, fontSize = 26.rpxText,
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                    )
                    Spacer(Modifier.height(8.rpx))
                    Box(Modifier.size(width = 40.rpx, height = 4.rpx).background(if (on) Pal.brand else Pal.paper))
                }
            }
        }
    }
}
