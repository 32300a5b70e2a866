package com.jd.vallario.config.password

/**
 * The password rules in force: at least one letter, at least one digit, 8 to 64 characters.
 */
data class PasswordConfig(
    val minLength: Int = 8,
    val maxLength: Int = 64,
    val requiresLetter: Boolean = true,
    val requiresDigit: Boolean = true
)
