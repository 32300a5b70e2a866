/*
 * Runs the app's ApiClient against a StubServer whose access tokens last tokenTtl seconds, to
 * check how an expired token is renewed and what happens when renewal fails. signInAndGetAddresses
 * logs in, sleeps past the lifetime, fetches addresses, and requires the stored access token to
 * have changed. The last test calls the server directly, to show it answers only requests that
 * carry the expected signature header.
 */
package com.vallario.data.api.interceptors

import account.AccountRepository
import address.AddressRepository
import callback.ResultCallback
import co.uk.tessuti.R
import com.vallario.data.api.ApiClient
import model.Address
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import request.RequestContext
import stubs.StubServer
import stubs.waitUntil

@RunWith(RobolectricTestRunner::class)
class TokenAuthenticatorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val tag = RequestContext(context)
    /**
     * The client's customerDataStore holds the access token that is compared before and after
     * expiry.
     */
    private val store = ApiClient.getInstance(context).customerDataStore
    private var server: StubServer? = null

    @After
    fun stopServer() {
        server?.stop()
    }

    /**
     * Records whichever callback arrives; call uses this to know when to stop waiting.
     */
    private class Answer<T> : ResultCallback<T> {
        var result: T? = null
        var error: Int? = null
        override fun onSuccess(result: T) {
            this.result = result
        }

        override fun onError(error: Int) {
            this.error = error
        }
    }

    /**
     * send starts the request with a fresh Answer; the main looper then runs until a result or an
     * error arrives, or waitUntil times out after 10 seconds.
     */
    private fun <T> call(send: (Answer<T>) -> Unit): Answer<T> {
        val answer = Answer<T>()
        send(answer)
        waitUntil { answer.result != null || answer.error != null }
        return answer
    }

    private fun signInAndGetAddresses(tokenTtl: Double): Answer<List<Address>> {
        server = StubServer(context, tokenTtl)
        call<customer.Customer> { AccountRepository(context).login(tag, context, "ada@example.com", "lovelace1815", it) }
        val expired = store.getAccessToken()
        // The extra 100 ms puts the sleep past the lifetime, so the token has expired when
        // addresses are requested; with 1.0 the sleep is 1100 ms.
        Thread.sleep((tokenTtl * 1000).toLong() + 100)
        val answer = call<List<Address>> { AddressRepository(context).getAddresses(context, tag, it, emptyMap()) }
        // In both tests, the stored token must no longer be the expired one once the addresses
        // call ends.
        assertNotEquals(expired, store.getAccessToken())
        return answer
    }

    @Test
    fun anExpiredTokenIsRenewedOnceAndTheCallSucceeds() {
        val answer = signInAndGetAddresses(1.0)
        assertEquals("SW1Y 4JH", answer.result!!.single().postcode)
        assertTrue(AccountRepository(context).isSignedIn(context))
    }

    @Test
    fun aRenewedTokenRefusedAgainSignsTheCustomerOut() {
        // With a lifetime of 0, every token is expired as soon as it is issued, so the call ends
        // in error 5 and the customer is no longer signed in.
        assertEquals(5, signInAndGetAddresses(0.0).error)
        assertFalse(AccountRepository(context).isSignedIn(context))
        // With no refresh token there is nothing to renew.
        assertEquals(5, call<List<Address>> { AddressRepository(context).getAddresses(context, tag, it, emptyMap()) }.error)
    }

    @Test
    fun theServerTakesOnlyRequestsSignedWithTheFasciasKey() {
        server = StubServer(context)
        // Resolves auth/check against the configured API base URL, which has the same port the
        // stub server listens on.
        val url = context.getString(R.string.api_base_url).toHttpUrl().resolve("auth/check")!!
        val request = Request.Builder().url(url).post("{}".toRequestBody(ApiClient.JSON)).build()
        // Makes a copy of the request signed by HawkInterceptor with a different key.
        val wrong = request.newBuilder().header("X-Request-Auth", HawkInterceptor.getHawkHeader("tessuti-android", "other-key", request)).build()
        // A request without the header and the copy signed with the other key are both refused
        // with 403; only the app's own client gets 200.
        assertEquals(403, OkHttpClient().newCall(request).execute().use { it.code })
        assertEquals(403, OkHttpClient().newCall(wrong).execute().use { it.code })
        assertEquals(200, ApiClient.getInstance(context).client.newCall(request).execute().use { it.code })
    }
}
