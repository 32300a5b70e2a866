/*
 * Makes one OkHttp client per application that Hawk-signs every call. send turns a JSON call into
 * a ResultCallback answer, running the caller's parse on OkHttp's thread and posting both outcomes
 * to the main looper.
 */
package com.vallario.data.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import callback.ResultCallback
import co.uk.tessuti.R
import com.vallario.data.api.interceptors.HawkInterceptor
import com.vallario.data.api.interceptors.TokenAuthenticator
import com.vallario.data.repositories.customer.CustomerAuthDataSource
import com.vallario.data.repositories.customer.CustomerDataStore
import com.vallario.domain.repositories.FasciaConfigRepository
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * The app's one HTTP client for the retailer's API: every request is Hawk-signed, a signed-in
 * customer's requests carry the access token, and a 401 renews it once.
 */
class ApiClient private constructor(private val app: Context) {
    private val baseUrl = app.getString(R.string.api_base_url).toHttpUrl()
    private val fasciaConfigRepository = FasciaConfigRepository(app)
    val customerDataStore = CustomerDataStore(app)
    /**
     * With no authenticator set, a 401 on a call made through this client, such as the token
     * refresh, comes back as it is.
     */
    private val signing = OkHttpClient.Builder().addInterceptor(HawkInterceptor(fasciaConfigRepository)).build()
    val client: OkHttpClient = signing.newBuilder()
        .authenticator(TokenAuthenticator(fasciaConfigRepository, customerDataStore, CustomerAuthDataSource(signing, baseUrl)))
        .build()
    private val mainThread = Handler(Looper.getMainLooper())

    /**
     * Sends the request; parse turns a successful answer into the result. Both the result and the
     * error code (NO_NETWORK when the server can't be reached, else the code the server sends)
     * reach the callback on the main thread.
     */
    fun <T> send(
        tag: Any?, method: String, path: String, body: JSONObject?, callback: ResultCallback<T>,
        query: Map<String, String> = emptyMap(), parse: (JSONObject) -> T
    ) {
        // Resolved like a relative link: with a base ending in /v1/, customers becomes
        // /v1/customers. Without the trailing slash, the base's last segment is replaced.
        val url = baseUrl.resolve(path)!!.newBuilder()
        query.forEach { (name, value) -> url.addQueryParameter(name, value) }
        // OkHttp rejects a GET with a body and a POST without one, so GETs pass null and POSTs
        // pass an object.
        val request = Request.Builder().url(url.build()).tag(tag).method(method, body?.toString()?.toRequestBody(JSON))
        // Read per request, so a token saved by a login goes out from the next call on.
        customerDataStore.getAccessToken()?.let { request.header("Authorization", "Bearer $it") }
        client.newCall(request.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainThread.post { callback.onError(NO_NETWORK) }
            }

            override fun onResponse(call: Call, response: Response) {
                // Closes the body. An empty or non-JSON body leaves json null instead of throwing.
                val json = runCatching { JSONObject(response.use { it.body!!.string() }) }.getOrNull()
                // parse runs here on OkHttp's thread; its result counts only for a 2xx status.
                val result = runCatching { parse(json!!) }.takeIf { response.isSuccessful }
                mainThread.post {
                    // Otherwise the answer's error field is used, or else SERVER_ERROR. A 404 with
                    // {"error":17} gives 17, and a 500 with an HTML page gives 2.
                    if (result?.isSuccess == true) callback.onSuccess(result.getOrThrow())
                    else callback.onError(json?.optInt("error", SERVER_ERROR) ?: SERVER_ERROR)
                }
            }
        })
    }

    companion object {
        const val NO_NETWORK = 1
        const val SERVER_ERROR = 2
        val JSON = "application/json".toMediaType()
        private var instance: ApiClient? = null

        /**
         * The client of this application; one is made when the application is new.
         */
        @JvmStatic
        fun getInstance(context: Context): ApiClient {
            // Keying on the application context holds no activity, and a different application
            // context replaces the client.
            val app = context.applicationContext
            return instance?.takeIf { it.app === app } ?: ApiClient(app).also { instance = it }
        }
    }
}
