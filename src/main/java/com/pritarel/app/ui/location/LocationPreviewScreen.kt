// A stand-in for a map renderer, which is not available here: the place is shown as its name and coordinates.
package com.pritarel.app.ui.location

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.InfoRow
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/**
 * 位置预览。地图渲染在此不可用：这是一个简单的替身，展示地点名与坐标。
 */
@Composable
fun LocationPreviewScreen(name: String, lat: Double, lng: Double) {
    PageScaffold(title = "位置", showBack = true, onBack = { ServiceLocator.navigator.pop() }) {
        CardBox(Modifier.padding(24.rpx)) {
            Text("地图暂不可用", color = Pal.ink45, fontSize = 24.rpxText)
            InfoRow("地点", name)
            InfoRow("纬度", lat.toString())
            InfoRow("经度", lng.toString())
        }
    }
}
