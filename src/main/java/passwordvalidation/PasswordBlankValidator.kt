/*
 * Reports through its listener whether a password is null or empty (isEmpty) or has any
 * characters, whitespace included (isValid).
 */
package passwordvalidation

interface PasswordBlankValidationListener {
    fun isValid()

    fun isEmpty()
}

class PasswordBlankValidator(private val listener: PasswordBlankValidationListener) {
    fun validate(password: String?) = if (password.isNullOrEmpty()) listener.isEmpty() else listener.isValid()
}
