/*
 * Wraps the exists flag that checkEmail reads from the answer.
 */
package customer

/**
 * The answer to an email check: whether an account has that email.
 */
class AuthResult(private val found: Boolean) {
    fun exists() = found
}
