/*
 * Immutable signed-in identity; isGuest defaults to false.
 */
package com.evvario.app.data

data class Session(
    val name: String,
    val email: String,
    val provider: String,
    val isGuest: Boolean = false,
)
