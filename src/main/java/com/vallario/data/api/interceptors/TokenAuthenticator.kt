/*
 * Recovers from an authentication challenge on an OkHttp call by trading the stored refresh token
 * for a new access token, saving it, and rebuilding the failed request with fresh bearer and Hawk
 * headers. The rebuilt request carries a retry marker, so a second challenge on it clears the
 * stored session instead of refreshing again.
 */
package com.vallario.data.api.interceptors

import com.vallario.data.repositories.customer.CustomerAuthDataSource
import com.vallario.data.repositories.customer.CustomerDataStore
import com.vallario.domain.common.Result
import com.vallario.domain.repositories.FasciaConfigRepository
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

internal class TokenAuthenticator(
    val fasciaConfigRepository: FasciaConfigRepository,
    val customerDataStore: CustomerDataStore,
    val customerAuthDataSource: CustomerAuthDataSource
) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // A request already marked retry=false was itself a refreshed retry, so returning null
        // stops OkHttp from retrying.
        if (response.request.header(RETRY) != null && response.request.header(RETRY) == FALSE) {
            customerDataStore.reset()
            return null
        }

        // runBlocking holds the OkHttp calling thread until the suspend calls below finish.
        return runBlocking {
            val refreshToken = customerDataStore.getRefreshToken()

            // Without a refresh token no login is possible, so the session is cleared and the
            // challenge fails.
            if (refreshToken == null) {
                customerDataStore.reset()
                return@runBlocking null
            }

            return@runBlocking when (val result =
                customerAuthDataSource.loginWithRefreshToken(refreshToken)) {
                is Result.Success -> {
                    val customerAccessToken = result.data
                    customerDataStore.saveAccessToken(customerAccessToken, System.currentTimeMillis())

                    val credentials = fasciaConfigRepository.getCredentials()

                    // Each header is removed before it is added so the retry carries a single
                    // value. The Hawk value is computed from the failed request, not from the
                    // rebuilt one.
                    response.request.newBuilder()
                        .removeHeader(AUTHORIZATION)
                        .addHeader(
                            AUTHORIZATION,
                            BEARER + result.data.accessToken
                        )
                        .removeHeader(X_REQUEST_AUTH)
                        .addHeader(
                            X_REQUEST_AUTH, HawkInterceptor.getHawkHeader(
                                credentials.identifier,
                                credentials.key,
                                response.request
                            )
                        )
                        .addHeader(RETRY, FALSE)
                        .build()
                }
                is Result.Error -> null
            }
        }
    }

    companion object {
        private const val AUTHORIZATION = "Authorization"
        private const val BEARER = "Bearer "
        private const val FALSE = "false"
        private const val RETRY = "retry"
        private const val X_REQUEST_AUTH = "X-Request-Auth"
    }
}
