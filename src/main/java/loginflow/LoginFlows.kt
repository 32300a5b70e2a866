/*
 * Two login flows whose getName gives strings such as account_login.
 */
package loginflow

class LoginFlows {
    enum class Flow(private val flowName: String) {
        ACCOUNT_LOGIN("account_login"),
        CHECKOUT_LOGIN("checkout_login");

        fun getName() = flowName
    }
}
