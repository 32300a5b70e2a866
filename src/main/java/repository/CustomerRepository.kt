/*
 * Keeps the server's session id and cart id in the private "session" preferences and reads them
 * back as a Session. Both network calls send JSON through ApiClient and name keep as the parser of
 * the response. keep builds the Session from the reply and writes its ids back to the preferences,
 * so a later getSession returns what the server last sent through it.
 */
package repository

import android.content.Context
import callback.ResultCallback
import com.vallario.data.api.ApiClient
import customer.Customer
import model.Session
import org.json.JSONObject
import request.RequestTag

/**
 * The shopping session at the retailer's API, kept on the device.
 */
class CustomerRepository(context: Context) {
    private val api = ApiClient.getInstance(context)
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    /**
     * Returns null when no session id is stored; a stored cart id alone does not make a Session.
     */
    fun getSession(): Session? =
        prefs.getString(SESSION_ID, null)?.let { Session(it, prefs.getString(CART_ID, null)) }

    /**
     * Ties the signed-in customer to the session (the server opens one where there is none).
     *
     * @param cartId a cart to put on the session; null keeps its own
     */
    fun updateSession(
        context: Context, tag: RequestTag, guest: Boolean, cartId: String?, session: Session?, customer: Customer,
        callback: ResultCallback<Session>
    ) = api.send(
        tag, "PUT", "session",
        JSONObject().put("sessionId", session?.sessionId).put("guest", guest).put("cartId", cartId), callback, parse = ::keep
    )

    /**
     * Carries the session and its cart over to the signed-in customer.
     */
    fun transferSession(context: Context, tag: RequestTag, callback: ResultCallback<Session>, sessionId: String) =
        api.send(tag, "POST", "session/transfer", JSONObject().put("sessionId", sessionId), callback, parse = ::keep)

    /**
     * Parses a session reply and persists it as a side effect.
     */
    private fun keep(json: JSONObject): Session {
        // A cartId that is missing or empty becomes null, so a session without a cart has no cart
        // id.
        val session = Session(json.getString("sessionId"), json.optString("cartId").ifEmpty { null })
        // Writing a null cart id removes the stored one, so getSession then returns a Session with
        // a null cart.
        prefs.edit().putString(SESSION_ID, session.sessionId).putString(CART_ID, session.cartId).apply()
        return session
    }

    companion object {
        private const val SESSION_ID = "session_id"
        private const val CART_ID = "cart_id"
    }
}
