/*
 * Exposes the view model's onPreset as a Boolean-to-Unit function, forwarding each invoke argument
 * to it.
 */
package com.pritarel.app.ui.selfpackages

internal class OnPresetReference(
    private val receiver: ASelfPackagesViewModel
) : Function1<Boolean, Unit> by receiver::onPreset
