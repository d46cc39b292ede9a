package com.pritarel.app.ui.verify

import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OrderItem
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject

/** AVerifyViewModel.approveSubmit：核验通过，成功后关闭面板，失败时复位提交状态。 */
internal class AVerifyViewModelApproveSubmit(
    private val detail: OrderItem,
    private val payload: JsonObject,
    private val viewModel: AVerifyViewModel
) {
    suspend operator fun invoke() {
        try {
            // The toast and closePanel run only if verifyPass returns without throwing.
            ServiceLocator.storeAApi.verifyPass(detail.id, payload)
            AppEvents.toast("核验通过，已进入待派单")
            viewModel.closePanel()
        } catch (_: Exception) {
            // Any failure leaves the panel open and only clears isSubmitting, so the user can
            // submit again.
            viewModel._state.update { it.copy(isSubmitting = false) }
        }
    }
}
