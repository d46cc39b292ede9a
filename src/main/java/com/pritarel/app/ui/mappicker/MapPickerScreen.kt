// A stand-in for a map renderer, which is not available here: the place is picked by editing its name, address and coordinates as text.
package com.pritarel.app.ui.mappicker

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/**
 * 地图选点。地图渲染在此不可用：这是一个简单的替身，直接展示并编辑地点名、地址与坐标，
 * 确认后经 [MapPickHub] 交回发起页。
 */
@Composable
fun MapPickerScreen(initialJson: String) {
    // parse runs on every recomposition, but rememberSaveable keeps only the values from the first
    // composition.
    val init = MapPickHub.parse(initialJson)
    var name by rememberSaveable { mutableStateOf(init.name) }
    var address by rememberSaveable { mutableStateOf(init.address) }
    // A coordinate of exactly 0.0 shows as an empty field, the same as a missing one.
    var lat by rememberSaveable { mutableStateOf(if (init.lat == 0.0) "" else init.lat.toString()) }
    var lng by rememberSaveable { mutableStateOf(if (init.lng == 0.0) "" else init.lng.toString()) }
    val navigator = ServiceLocator.navigator
    // Cancelling always delivers null before popping, so the opener's callback is released.
    val cancel = {
        MapPickHub.deliver(null)
        navigator.pop()
    }
    // The system back gesture also goes through cancel, so it does not leave without a result.
    BackHandler { cancel() }
    PageScaffold(title = "选择位置", showBack = true, onBack = cancel) {
        CardBox(Modifier.padding(24.rpx)) {
            Text("地图暂不可用，请直接填写地点信息", color = Pal.ink45, fontSize = 24.rpxText)
            SimpleFormRow("地点名称", true) {
                SimpleTextField(name, "如：某某大厦", { name = it }, Modifier.weight(1f))
            }
            SimpleFormRow("详细地址", true) {
                SimpleTextField(address, "请输入详细地址", { address = it }, Modifier.weight(1f))
            }
            // The coordinate rows are not marked as required; an empty field is sent as 0.0.
            SimpleFormRow("纬度", false) {
                SimpleTextField(lat, "如 31.23", { lat = it }, Modifier.weight(1f), keyboardType = KeyboardType.Decimal)
            }
            SimpleFormRow("经度", false) {
                SimpleTextField(lng, "如 121.47", { lng = it }, Modifier.weight(1f), keyboardType = KeyboardType.Decimal)
            }
        }
        Spacer(Modifier.height(24.rpx))
        PrimaryButton("确认位置", Modifier.fillMaxWidth().padding(horizontal = 24.rpx)) {
            // An empty field becomes "0", giving 0.0, while non-numeric text gives null. For
            // example, "" gives 0.0 and "31.2x" gives null.
            val la = lat.trim().ifEmpty { "0" }.toDoubleOrNull()
            val ln = lng.trim().ifEmpty { "0" }.toDoubleOrNull()
            when {
                // Only the address is required here; a blank name is delivered as an empty string.
                address.isBlank() -> AppEvents.toast("请填写详细地址")
                // The coordinates must parse and lie in range. For example, a latitude of "95" or
                // a longitude of "181" shows the toast and the page stays open.
                la == null || ln == null || la !in -90.0..90.0 || ln !in -180.0..180.0 -> AppEvents.toast("请填写正确的经纬度")
                else -> {
                    // The trimmed values are delivered before the pop, so the opener's callback
                    // runs while this page is still on the stack.
                    MapPickHub.deliver(MapPickHub.Picked(name.trim(), address.trim(), la, ln))
                    navigator.pop()
                }
            }
        }
    }
}
