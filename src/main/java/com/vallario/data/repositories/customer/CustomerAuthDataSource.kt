/*
 * Renews a customer's tokens by posting the refresh token to auth/refresh with a blocking call,
 * and reports a token or an error code as a Result.
 */
package com.vallario.data.repositories.customer

import com.vallario.data.api.ApiClient
import com.vallario.domain.common.Result
import com.vallario.domain.entities.customer.CustomerAccessToken
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException

/**
 * @param client a client that signs its requests but does not renew tokens itself
 */
class CustomerAuthDataSource(private val client: OkHttpClient, private val baseUrl: HttpUrl) {

    /**
     * execute blocks the calling thread, so this must not run on the main thread.
     */
    fun loginWithRefreshToken(refreshToken: String): Result<CustomerAccessToken> {
        val body = JSONObject().put("refreshToken", refreshToken).toString().toRequestBody(ApiClient.JSON)
        val request = Request.Builder().url(baseUrl.resolve("auth/refresh")!!).post(body).build()
        return try {
            client.newCall(request).execute().use { response ->
                val json = JSONObject(response.body!!.string())
                // An answer without a refreshToken yields a token whose refreshToken is null.
                if (response.isSuccessful) Result.Success(CustomerAccessToken.fromJson(json))
                else Result.Error(json.optInt("error", ApiClient.SERVER_ERROR))
            }
        } catch (e: IOException) {
            // This is the same code ApiClient.send uses when the server can't be reached.
            Result.Error(ApiClient.NO_NETWORK)
        }
    }
}
