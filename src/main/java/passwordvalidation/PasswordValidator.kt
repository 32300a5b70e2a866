/*
 * Checks a password against a PasswordConfig and reports the result through a listener. Every
 * failed rule sets its own bit in a single Int, so several failures are reported together in one
 * isInvalid call.
 */
package passwordvalidation

import com.jd.vallario.config.password.PasswordConfig

interface PasswordValidationListener {
    fun isValid()

    /**
     * @param errors the failed rules, PasswordValidator's flags or-ed together
     */
    fun isInvalid(errors: Int)
}

class PasswordValidator(private val listener: PasswordValidationListener, private val config: PasswordConfig) {
    fun validate(password: String?) {
        // A null password is checked as an empty string, so it fails the length check whenever
        // minLength is above zero.
        val value = password.orEmpty()
        var errors = 0
        if (value.length < config.minLength) errors = errors or TOO_SHORT
        if (value.length > config.maxLength) errors = errors or TOO_LONG
        // Only ASCII letters and digits count toward these two rules.
        if (config.requiresLetter && value.none { it in 'a'..'z' || it in 'A'..'Z' }) errors = errors or NO_LETTER
        if (config.requiresDigit && value.none { it in '0'..'9' }) errors = errors or NO_DIGIT
        if (errors == 0) listener.isValid() else listener.isInvalid(errors)
    }

    /**
     * The flags are distinct powers of two, so they can be or-ed together and tested with and; for
     * example, TOO_SHORT or NO_DIGIT is 9.
     */
    companion object {
        const val TOO_SHORT = 1
        const val TOO_LONG = 2
        const val NO_LETTER = 4
        const val NO_DIGIT = 8
    }
}
