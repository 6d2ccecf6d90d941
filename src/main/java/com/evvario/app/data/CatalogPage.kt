package com.evvario.app.data

/** Страница результатов каталога плюс метаданные для постраничной навигации. */
data class CatalogPage(
    val items: List<Anime>,
    val page: Int,
    val totalPages: Int,
    val total: Int,
)
