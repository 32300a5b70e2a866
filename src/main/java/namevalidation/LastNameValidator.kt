/*
 * Checks a name and reports the first rule it breaks to a listener.
 */
package namevalidation

interface NameValidationListener {
    fun isValid()

    fun isMissing()

    fun isInvalid()

    fun isInvalidLength()
}

/**
 * A name holds letters, spaces, hyphens and apostrophes, at most MAX_LENGTH of them.
 */
open class LastNameValidator(private val listener: NameValidationListener) {
    /**
     * Order matters: a 60-character name with a digit reports isInvalid, not isInvalidLength.
     * Length is counted after trimming, so exactly 50 letters pass.
     */
    fun validate(name: String?) = when {
        name.isNullOrBlank() -> listener.isMissing()
        !name.trim().all { it.isLetter() || it == ' ' || it == '-' || it == '\'' } -> listener.isInvalid()
        name.trim().length > MAX_LENGTH -> listener.isInvalidLength()
        else -> listener.isValid()
    }

    companion object {
        const val MAX_LENGTH = 50
    }
}
