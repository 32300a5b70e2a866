/*
 * Holds whether the customer has addresses; the value is fixed at construction.
 */
package session

class LoginSession(private val addresses: Boolean) {
    fun hasAddresses() = addresses
}
