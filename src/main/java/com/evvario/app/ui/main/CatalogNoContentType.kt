package com.evvario.app.ui.main

// Default content type: every item gets none.
object CatalogNoContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item reports the same null type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
