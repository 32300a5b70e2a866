/*
 * Reads accessToken, which must be present, and a refreshToken that becomes null when absent or
 * empty.
 */
package com.vallario.domain.entities.customer

import org.json.JSONObject

data class CustomerAccessToken(val accessToken: String, val refreshToken: String?) {
    companion object {
        fun fromJson(json: JSONObject) =
            CustomerAccessToken(json.getString("accessToken"), json.optString("refreshToken").ifEmpty { null })
    }
}
