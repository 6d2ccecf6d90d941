/*
 * Wraps the view model's quality setter as a one-argument function object that passes each quality
 * on unchanged.
 */
package com.evvario.app.ui

import com.evvario.app.data.AppViewModel
import com.evvario.app.data.VideoQuality

class SetQualityFunction(
    private val viewModel: AppViewModel,
) : Function1<VideoQuality, Unit> {
    override fun invoke(quality: VideoQuality) {
        viewModel.setQuality(quality)
    }
}
