/*
 * Shows this store's messages as cards above a bottom tab bar. MessagesViewModel fetches the list
 * through ServiceLocator.commonApi and publishes it as a StateFlow. MessagesScreen collects that
 * flow, calls load again each time entryRoute changes, and draws a loading hint, an empty hint or
 * one card per message. Only cards whose orderId is above 0 respond to taps.
 */
package com.pritarel.app.ui.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.MessageItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MessagesViewModel : ViewModel() {
    /**
     * Loading starts as true, so the first frame shows the loading hint rather than the empty
     * hint.
     */
    data class UiState(val loading: Boolean = true, val list: List<MessageItem> = emptyList())

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun load() {
        /**
         * Only the flag is set here, so a reload keeps the previous list on screen until the new
         * one arrives.
         */
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            try {
                // If the call throws, the exception is swallowed and the old list is left
                // unchanged.
                val r = ServiceLocator.commonApi.messages()
                // The list is sorted by createdAt in descending order before it is stored, so the
                // screen draws it as given.
                _state.update { it.copy(list = r.list.sortedByDescending { m -> m.createdAt }) }
            } catch (_: Exception) {
            } finally {
                // Runs on success and on failure alike, so the loading flag always clears.
                _state.update { it.copy(loading = false) }
            }
        }
    }
}

/** 消息：本店的订单动态，新的在前；关于订单的消息点开即进订单详情。 */
@Composable
fun MessagesScreen(
    storeId: Long,
    onOpenOrder: (Long) -> Unit,
    entryRoute: Route,
    tabBar: @Composable () -> Unit,
) {
    // The key includes storeId, so each store gets its own ViewModel and its own list.
    val vm: MessagesViewModel = viewModel(key = "messages-$storeId")
    val s by vm.state.collectAsState()
    // Keyed on entryRoute, so the list reloads on each new entry route and not on every
    // recomposition.
    LaunchedEffect(entryRoute) { vm.load() }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) { PageScaffold(title = "消息", showBack = false) {
            when {
                // The loading hint appears only while no list is shown yet; a refresh over
                // existing messages keeps the cards visible.
                s.loading && s.list.isEmpty() -> EmptyHint("加载中...")
                s.list.isEmpty() -> EmptyHint("暂无消息")
                else -> s.list.forEach { m ->
                    CardBox(
                        Modifier.fillMaxWidth().padding(horizontal = 24.rpx, vertical = 10.rpx)
                            .clickable(enabled = m.orderId > 0) { onOpenOrder(m.orderId) }
                    ) {
                        Row { Text(m.title, fontWeight = FontWeight.Bold, color = Pal.ink, fontSize = 28.rpxText) }
                        Text(m.content, color = Pal.ink65, fontSize = 26.rpxText, modifier = Modifier.padding(top = 8.rpx))
                        Text(m.createdAt, color = Pal.ink45, fontSize = 22.rpxText, modifier = Modifier.padding(top = 8.rpx))
                    }
                }
            }
        } }
        tabBar()
    }
}
