/*
 * Playback quality choices, each with a display label.
 */
package com.evvario.app.data

enum class VideoQuality(val label: String) {
    AUTO("Авто"),
    FHD("1080p"),
    HD("720p"),
    SD("480p");

    companion object {
        /**
         * Needs an exact label match; null or unknown labels give AUTO.
         */
        fun fromLabel(label: String?): VideoQuality =
            entries.firstOrNull { it.label == label } ?: AUTO
    }
}
