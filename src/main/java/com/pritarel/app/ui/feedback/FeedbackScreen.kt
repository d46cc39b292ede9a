/*
 * Lets the user type up to 500 characters of feedback and send it through commonApi.feedback, then
 * shows a thank-you toast and pops the page. Two remembered states drive it: the text being edited
 * and a sending flag that disables the button while the request runs.
 */
package com.pritarel.app.ui.feedback

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.theme.rpx
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 意见反馈：提交一段文字，空内容不提交。 */
@Composable
fun FeedbackScreen() {
    var text by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope { Dispatchers.Main }  // 请求回来后在主线程上继续
    PageScaffold(title = "意见反馈", showBack = true, onBack = { ServiceLocator.navigator.pop() }) {
        CardBox(Modifier.padding(24.rpx)) {
            SimpleTextField(text, "请描述您遇到的问题或建议", { text = it }, Modifier.fillMaxWidth(), maxLength = 500, singleLine = false)
        }
        PrimaryButton("提交", Modifier.fillMaxWidth().padding(horizontal = 24.rpx), enabled = !sending) {
            // The check uses isBlank, so whitespace-only text shows the prompt and nothing is
            // sent. Text that does go out is trimmed first.
            if (text.isBlank()) return@PrimaryButton AppEvents.toast("请填写反馈内容")
            // sending is set before the launch, so the button is already disabled for any tap that
            // follows.
            sending = true
            scope.launch {
                try {
                    // On success the toast is shown before the pop. When an exception is thrown,
                    // the page stays open and the typed text is kept.
                    ServiceLocator.commonApi.feedback(text.trim())
                    AppEvents.toast("感谢反馈")
                    ServiceLocator.navigator.pop()
                } catch (_: Exception) {
                } finally {
                    // This runs on success, failure and cancellation alike, so the button is
                    // always re-enabled.
                    sending = false
                }
            }
        }
    }
}
