/*
 * Sorts a telephone string into empty, valid or invalid and reports the result through its
 * listener.
 */
package telephonevalidation

interface TelephoneValidationListener {
    fun isEmpty()

    fun isInvalid()

    fun isValid()
}

/**
 * A telephone number is 10 to 15 digits, with an optional leading + and spaces between.
 */
class TelephoneValidator(private val listener: TelephoneValidationListener) {
    fun validate(telephone: String?) = when {
        telephone.isNullOrBlank() -> listener.isEmpty()
        // Spaces are removed first, so "07700 900789" becomes 11 digits and matches; any other
        // separator, such as a dash, makes the number invalid.
        Regex("\\+?[0-9]{10,15}").matches(telephone.replace(" ", "")) -> listener.isValid()
        else -> listener.isInvalid()
    }
}
