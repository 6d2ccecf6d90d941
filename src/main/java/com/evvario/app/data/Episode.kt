package com.evvario.app.data

data class Episode(
    val number: Int,
    val title: String,
    val durationMin: Int,
    val streamUrl: String,
    val hls480: String? = null,
    val hls720: String? = null,
    val hls1080: String? = null,
) {
    /** Возвращает ссылку на HLS для выбранного качества, либо streamUrl, если такого HLS нет. */
    fun urlFor(quality: VideoQuality): String = when (quality) {
        // AUTO takes the highest available HLS link, then falls back to streamUrl.
        VideoQuality.AUTO -> hls1080 ?: hls720 ?: hls480 ?: streamUrl
        VideoQuality.FHD -> hls1080 ?: streamUrl
        VideoQuality.HD -> hls720 ?: streamUrl
        VideoQuality.SD -> hls480 ?: streamUrl
    }

    /** Доступно ли точное качество без подмены. */
    fun hasQuality(quality: VideoQuality): Boolean = when (quality) {
        // AUTO is there whenever urlFor(AUTO) has a link, HLS or streamUrl.
        VideoQuality.AUTO -> urlFor(quality).isNotBlank()
        VideoQuality.FHD -> !hls1080.isNullOrBlank()
        VideoQuality.HD -> !hls720.isNullOrBlank()
        VideoQuality.SD -> !hls480.isNullOrBlank()
    }
}
