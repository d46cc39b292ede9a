/*
 * Forwards a notice id to the home view model's closeNotice as a plain callback.
 */
package com.pritarel.app.ui.home

private class HomeCloseNotice(
    private val viewModel: HomeViewModel,
) : (Long) -> Unit {
    override fun invoke(noticeId: Long) {
        viewModel.closeNotice(noticeId)
    }
}
