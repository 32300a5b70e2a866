/*
 * Reports an email's state through a listener, making exactly one call per validate.
 */
package emailvalidation

import android.util.Patterns

interface EmailValidationListener {
    fun isValid()

    fun isEmpty()

    fun isInvalid()
}

class EmailValidator(private val listener: EmailValidationListener) {
    fun validate(email: String?) = when {
        email.isNullOrBlank() -> listener.isEmpty()
        // Trimmed first, so surrounding spaces don't fail a valid address.
        Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() -> listener.isValid()
        else -> listener.isInvalid()
    }
}
