/*
 * Four fixed sign-in options, each pairing a provider label with a preset display name and email
 * address.
 */
package com.evvario.app.data

enum class AuthProvider(val label: String, val displayName: String, val email: String) {
    YANDEX("Яндекс", "Демо-пользователь", "demo.yandex@mail.example"),
    VK("ВКонтакте", "Демо-пользователь", "demo.vk@mail.example"),
    TELEGRAM("Telegram", "Демо-пользователь", "demo.telegram@mail.example"),
    GOOGLE("Google", "Demo User", "demo.google@mail.example"),
}
