package com.telsaria.ampintellij.licensing.su

/**
 * The premium features whose uses PftService counts.
 */
enum class PremPlace {
    DTO,
    DELEGATE,
    CRUD,
    CHANGE_LOG,
    CONNECT,
    OTHER
}
