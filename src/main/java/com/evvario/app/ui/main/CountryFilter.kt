/*
 * Pairs each shown label with a ShikimoriApi country, so the UI can filter titles by origin.
 */
package com.evvario.app.ui.main

import com.evvario.app.data.ShikimoriApi

/** Фильтр по стране происхождения. */
internal enum class CountryFilter(val label: String, val country: ShikimoriApi.Country?) {
    /**
     * A null country means no restriction by origin.
     */
    ANY("Все", null),
    JAPAN("🇯🇵 Япония", ShikimoriApi.Country.JAPAN),
    CHINA("🇨🇳 Китай", ShikimoriApi.Country.CHINA),
    KOREA("🇰🇷 Корея", ShikimoriApi.Country.KOREA),
}
