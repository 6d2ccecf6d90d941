/*
 * Wraps the view model's sign-out as a no-argument function object for use as a callback.
 */
package com.evvario.app.ui

import com.evvario.app.data.AppViewModel

class SignOutFunction(
    private val viewModel: AppViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.signOut()
    }
}
