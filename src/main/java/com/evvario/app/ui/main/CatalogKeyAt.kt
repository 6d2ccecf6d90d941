/*
 * Maps a grid position to an item key by applying the key function to the list entry at that
 * position.
 */
package com.evvario.app.ui.main

import com.evvario.app.data.Anime

class CatalogKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Anime>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
