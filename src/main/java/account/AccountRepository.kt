/*
 * Sends the customer's account calls through the shared ApiClient and, after a login or
 * registration, writes the answer's tokens and customer into that client's own CustomerDataStore.
 * That is the same store whose access token ApiClient sends as the bearer header. isSignedIn,
 * getMemberId and getCustomer answer from the store with no network call.
 */
package account

import android.content.Context
import callback.ResultCallback
import com.vallario.data.api.ApiClient
import com.vallario.domain.entities.customer.CustomerAccessToken
import customer.AuthResult
import customer.Customer
import org.json.JSONObject
import page.PageResult
import request.RequestContext
import request.RequestTag

/**
 * The customer's account at the retailer's API, and what the device keeps of the signed-in customer.
 */
class AccountRepository(context: Context) {
    private val api = ApiClient.getInstance(context)
    private val customerDataStore = api.customerDataStore
    private var pendingCustomer: Customer? = null

    /**
     * A missing exists field makes getBoolean throw inside parse, and ApiClient turns that into
     * onError.
     */
    fun checkEmail(tag: RequestTag, email: String, callback: ResultCallback<AuthResult>) =
        api.send(tag, "POST", "auth/check", JSONObject().put("email", email), callback) { AuthResult(it.getBoolean("exists")) }

    fun register(tag: RequestContext, context: Context, customer: Customer, callback: ResultCallback<Customer>) =
        api.send(tag, "POST", "customers", customer.toJson(), callback, parse = ::signIn)

    fun login(tag: RequestContext, context: Context, email: String, password: String, callback: ResultCallback<Customer>) =
        api.send(tag, "POST", "auth/login", JSONObject().put("email", email).put("password", password), callback, parse = ::signIn)

    /**
     * Keeps the tokens and the customer that a login or registration answered with.
     */
    private fun signIn(json: JSONObject): Customer {
        // Runs as parse on OkHttp's thread, before the callback is posted, so the store already
        // holds the new tokens when onSuccess runs.
        customerDataStore.saveAccessToken(CustomerAccessToken.fromJson(json), System.currentTimeMillis())
        val customer = json.getJSONObject("customer")
        customerDataStore.saveCustomer(customer)
        return Customer.fromJson(customer)
    }

    fun getMemberId(context: Context): String? = customerDataStore.getMemberId()

    /**
     * Gives the stored customer only when its id equals memberId. A null memberId never matches,
     * since saveCustomer keeps a customer only with an id.
     */
    fun getCustomer(memberId: String?): Customer? =
        customerDataStore.getCustomer()?.let { Customer.fromJson(it) }?.takeIf { it.id == memberId }

    fun setPendingCustomer(customer: Customer) {
        pendingCustomer = customer
    }

    /**
     * Tests the refresh token, not the access token. saveAccessToken keeps an earlier refresh
     * token when a new answer carries none.
     */
    fun isSignedIn(context: Context) = customerDataStore.getRefreshToken() != null

    fun getAccountPage(tag: RequestTag, context: Context, callback: ResultCallback<PageResult>) =
        api.send(tag, "GET", "account/page", null, callback) { PageResult(it.getString("url")) }

    fun loadAccount(context: Context, accountCode: String, callback: ResultCallback<Customer>, tag: RequestTag) =
        api.send(tag, "GET", "account/$accountCode", null, callback) { Customer.fromJson(it) }
}
