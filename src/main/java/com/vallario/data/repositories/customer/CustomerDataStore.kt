/*
 * Keeps the tokens, member id and customer JSON in the customer preferences file. ApiClient reads
 * that file for the bearer header, and AccountRepository writes it after a login.
 */
package com.vallario.data.repositories.customer

import android.content.Context
import com.vallario.domain.entities.customer.CustomerAccessToken
import org.json.JSONObject

/**
 * What the device keeps of the signed-in customer: the tokens, the member id and the customer.
 */
class CustomerDataStore(context: Context) {
    /**
     * This file is separate from the login screen's, so reset leaves the stored login email.
     */
    private val prefs = context.getSharedPreferences("customer", Context.MODE_PRIVATE)

    fun getAccessToken(): String? = prefs.getString(ACCESS_TOKEN, null)

    fun getRefreshToken(): String? = prefs.getString(REFRESH_TOKEN, null)

    /**
     * Keeps the access token with the time it was saved, and the refresh token when one came with it.
     */
    fun saveAccessToken(token: CustomerAccessToken, timeMillis: Long) {
        val editor = prefs.edit().putString(ACCESS_TOKEN, token.accessToken).putLong(SAVED_AT, timeMillis)
        // Without a new refresh token the old one stays, keeping isSignedIn true.
        token.refreshToken?.let { editor.putString(REFRESH_TOKEN, it) }
        editor.apply()
    }

    fun getMemberId(): String? = prefs.getString(MEMBER_ID, null)

    fun getCustomer(): JSONObject? = prefs.getString(CUSTOMER, null)?.let { JSONObject(it) }

    fun saveCustomer(customer: JSONObject) {
        // getString throws before anything is written if the customer has no id, so the member id
        // and the customer are stored together or not at all.
        prefs.edit().putString(MEMBER_ID, customer.getString("id")).putString(CUSTOMER, customer.toString()).apply()
    }

    /**
     * Signs the customer out.
     */
    fun reset() {
        // Removes every key of this file, the timestamp included.
        prefs.edit().clear().apply()
    }

    companion object {
        private const val ACCESS_TOKEN = "access_token"
        private const val SAVED_AT = "access_token_saved_at"
        private const val REFRESH_TOKEN = "refresh_token"
        private const val MEMBER_ID = "member_id"
        private const val CUSTOMER = "customer"
    }
}
