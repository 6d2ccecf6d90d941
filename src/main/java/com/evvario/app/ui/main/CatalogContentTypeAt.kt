/*
 * Turns a content-type function for one anime into one that takes a position and looks the item up
 * in the list.
 */
package com.evvario.app.ui.main

import com.evvario.app.data.Anime

class CatalogContentTypeAt(
    private val contentType: (Anime) -> Any?,
    private val items: List<Anime>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
