/*
 * Fetches the user agreement or privacy policy text from commonApi and shows it. A null content
 * means loading and an empty string means nothing to show. Both the title and the text are
 * replaced by the server's values once they arrive.
 */
package com.pritarel.app.ui.agreement

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 协议页：按 kind（user 用户协议 / privacy 隐私政策）向服务器取正文。 */
@Composable
fun AgreementScreen(kind: String) {
    // Starts with a local title so the bar is not blank while loading; any kind other than
    // "privacy" is titled as the user agreement.
    var title by remember { mutableStateOf(if (kind == "privacy") "隐私政策" else "用户协议") }
    // null means the request has not returned yet.
    var content by remember { mutableStateOf<String?>(null) }
    // Keyed on kind, so the fetch runs again if the same screen is shown with a different kind.
    LaunchedEffect(kind) {
        try {
            val r = withContext(Dispatchers.Main) { ServiceLocator.commonApi.agreement(kind) }  // 取回后在主线程上继续，页面状态只在主线程写
            title = r.title
            content = r.content
        } catch (_: Exception) {
            // A failed request becomes an empty string, which shows "暂无内容" instead of staying on
            // "加载中..." forever.
            content = ""
        }
    }
    PageScaffold(title = title, showBack = true, onBack = { ServiceLocator.navigator.pop() }) {
        // Three states: null shows loading, an empty string (a failure or empty text) shows the
        // empty hint, and anything else shows the text.
        when (val c = content) {
            null -> EmptyHint("加载中...")
            "" -> EmptyHint("暂无内容")
            else -> Text(c, color = Pal.ink, fontSize = 28.rpxText, modifier = Modifier.padding(32.rpx))
        }
    }
}
