package com.evvario.app.ui

import com.evvario.app.data.AppViewModel

/**
 * Same as SignOutFunction; also calls signOut with no extra steps.
 */
class SignOutFunction2(
    private val viewModel: AppViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.signOut()
    }
}
