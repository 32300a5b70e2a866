/*
 * Runs as an OkHttp interceptor: for each request it reads the fascia's credentials, computes the
 * header with getHawkHeader, and passes on a copy of the request carrying it.
 */
package com.vallario.data.api.interceptors

import com.vallario.domain.repositories.FasciaConfigRepository
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signs every request with a Hawk 1.0 header for the fascia's credentials.
 */
class HawkInterceptor(private val fasciaConfigRepository: FasciaConfigRepository) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // Read per request, so the credentials in effect at send time are used.
        val credentials = fasciaConfigRepository.getCredentials()
        val request = chain.request()
        return chain.proceed(
            request.newBuilder()
                .header(X_REQUEST_AUTH, getHawkHeader(credentials.identifier, credentials.key, request))
                .build()
        )
    }

    companion object {
        /**
         * Kept apart from Authorization, which ApiClient.send fills with the bearer token, so both
         * headers travel together.
         */
        private const val X_REQUEST_AUTH = "X-Request-Auth"

        /**
         * mac is the base64 HMAC-SHA256 of Hawk's normalized string: the timestamp, nonce, method,
         * path and query, host and port, with no payload hash or ext.
         */
        fun getHawkHeader(identifier: String, key: String, request: Request): String {
            // Seconds, not milliseconds.
            val ts = System.currentTimeMillis() / 1000
            // The first UUID group: eight hex characters.
            val nonce = UUID.randomUUID().toString().substring(0, 8)
            val url = request.url
            // For example /v1/addresses?page=2, or just the path when there is no query.
            val resource = url.encodedPath + (url.encodedQuery?.let { "?$it" } ?: "")
            // For https with no explicit port, url.port is 443, so the default port still appears.
            val normalized = "hawk.1.header\n$ts\n$nonce\n${request.method}\n$resource\n${url.host}\n${url.port}\n\n\n"
            val hmac = Mac.getInstance("HmacSHA256")
            hmac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
            val mac = Base64.getEncoder().encodeToString(hmac.doFinal(normalized.toByteArray()))
            return "Hawk id=\"$identifier\", ts=\"$ts\", nonce=\"$nonce\", mac=\"$mac\""
        }
    }
}
