package com.pritarel.app.ui.verify

import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import kotlinx.coroutines.flow.update

/** AVerifyViewModel.reject：驳回核验，成功后关闭输入与面板，失败时复位驳回状态。 */
internal class AVerifyViewModelReject(
    private val orderId: Long,
    private val reason: String,
    private val viewModel: AVerifyViewModel
) {
    suspend operator fun invoke() {
        try {
            ServiceLocator.storeAApi.verifyReject(orderId, reason)
            AppEvents.toast("已驳回，顾客可修改后重提")
            viewModel.closeRejectInput()
            viewModel.closePanel()
        } catch (_: Exception) {
            // Only a failed call lands here. The input and panel stay open and isRejecting is
            // cleared so the reject can be retried.
            viewModel._state.update { it.copy(isRejecting = false) }
        }
    }
}
