/*
 * Carries a customer both ways: toJson builds the registration body, and fromJson reads the API's
 * answer.
 */
package customer

import org.json.JSONObject
import session.LoginSession

/**
 * A customer as the API sends it, or as the registration form builds it.
 */
class Customer {
    var id: String? = null
    var registered: Boolean? = null
    var guest: Boolean? = null
    var email: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var telephone: String? = null
    var password: String? = null
    var loginSession: LoginSession? = null

    /**
     * org.json drops a key put with null, so a null password or name is left out of the body. id
     * and loginSession are never sent.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("email", email).put("password", password).put("firstName", firstName)
        .put("lastName", lastName).put("telephone", telephone)
        .put("registered", registered).put("guest", guest)

    companion object {
        // Only id is required. optString gives an empty string and optBoolean gives false for
        // absent keys, so email, names, telephone, registered and guest are never null here.
        fun fromJson(json: JSONObject) = Customer().apply {
            id = json.getString("id")
            email = json.optString("email")
            firstName = json.optString("firstName")
            lastName = json.optString("lastName")
            telephone = json.optString("telephone")
            registered = json.optBoolean("registered")
            guest = json.optBoolean("guest")
            loginSession = json.optJSONObject("loginSession")?.let { LoginSession(it.optBoolean("hasAddresses")) }
        }
    }
}
