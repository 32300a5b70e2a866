/*
 * Drives CustomerLoginActivity under Robolectric against a live StubServer process. The tests type
 * into fields, click buttons, and read texts, field errors and the activity result. Each test
 * starts a fresh server from the seed data. Several tests launch the activity more than once to
 * see what an earlier launch left on the device. Local checks set their errors at once, while
 * server answers are awaited by running the main looper through waitUntil.
 */
package com.jd.vallario.ui.account.login

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import co.uk.tessuti.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import stubs.waitUntil

@RunWith(RobolectricTestRunner::class)
class CustomerLoginActivityTest {
    private lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer(RuntimeEnvironment.getApplication())
    }

    /**
     * stop waits for the process to exit, so the port is free for the next test's server.
     */
    @After
    fun stopServer() = server.stop()

    /**
     * setup takes the activity through create, start and resume, so its views exist and are filled
     * when it returns.
     */
    private fun launch() = Robolectric.buildActivity(CustomerLoginActivity::class.java).setup().get()

    /**
     * Takes pairs of view id and text; each EditText's content is replaced, not appended to.
     */
    private fun Activity.type(vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> findViewById<EditText>(id).setText(text) }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns null when the field has no error set.
     */
    private fun Activity.fieldError(id: Int) = findViewById<EditText>(id).error?.toString()

    private fun Activity.waitForError(): String {
        waitUntil { findViewById<View>(R.id.error).visibility == View.VISIBLE }
        return text(R.id.error)
    }

    /**
     * Waits for the activity to finish, requires RESULT_OK, and returns the EXTRA_ACCOUNT string,
     * or null when there is no result intent or no such extra.
     */
    private fun Activity.waitForEnd(): String? {
        waitUntil { isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
        return shadowOf(this).resultIntent?.getStringExtra(CustomerLoginActivity.EXTRA_ACCOUNT)
    }

    /**
     * Fills every registration field, with a fixed last name, then taps register; the confirmation
     * defaults to the password, so only the mismatch case passes its own.
     */
    private fun Activity.signUp(email: String, telephone: String, firstName: String, password: String, confirmation: String = password) {
        type(R.id.email_address to email, R.id.telephone to telephone, R.id.first_name to firstName,
            R.id.last_name to "Hopper", R.id.password to password, R.id.confirm_password to confirmation)
        click(R.id.register)
    }

    @Test
    fun loginEndsWithTheCustomersIdAndShowsTheRulesOnOpen() {
        val activity = launch()
        // The rules text is already filled when the activity opens, before any input.
        assertEquals("Passwords need 8 to 64 characters, a letter, a number.", activity.text(R.id.password_rules))
        // On a first launch the account page button starts disabled; it is enabled only after a
        // sign-in has left something behind, as the registration test shows.
        assertFalse(activity.findViewById<View>(R.id.account_page).isEnabled)
        activity.type(R.id.login_email to "ada@example.com", R.id.login_password to "lovelace1815")
        activity.click(R.id.login)
        // A plain login finishes with the account id, which is eight lowercase hex characters.
        assertTrue(activity.waitForEnd()!!.matches(Regex("[0-9a-f]{8}")))
    }

    @Test
    fun loginErrorsShowTheirTexts() {
        val activity = launch()
        // An email without a domain is rejected locally, so error_109 is set without any waiting.
        activity.type(R.id.login_email to "ada@", R.id.login_password to "lovelace1815")
        activity.click(R.id.login)
        assertEquals(activity.getString(R.string.error_109), activity.text(R.id.error))
        // An empty password gives error_8, again before any request.
        activity.type(R.id.login_email to "ada@example.com", R.id.login_password to "")
        activity.click(R.id.login)
        assertEquals(activity.getString(R.string.error_8), activity.text(R.id.error))
        // A wrong password is only refused by the server, so the test waits for error_3 and then
        // checks that the activity stays open.
        activity.type(R.id.login_password to "wrong-password1")
        activity.click(R.id.login)
        waitUntil { activity.text(R.id.error) == activity.getString(R.string.error_3) }
        assertFalse(activity.isFinishing)

        // With the server stopped, the same login now ends in error_1.
        server.stop()
        activity.click(R.id.login)
        waitUntil { activity.text(R.id.error) == activity.getString(R.string.error_1) }
    }

    @Test
    fun registrationMarksOnlyTheFirstFailingField() {
        val activity = launch()
        // Only the telephone field is marked, because "12ab" fails the telephone pattern; every
        // other field keeps a null error.
        activity.signUp("grace@example.com", "12ab", "Grace", "hopper1906")
        assertEquals(activity.getString(R.string.error_61), activity.fieldError(R.id.telephone))
        listOf(R.id.email_address, R.id.first_name, R.id.last_name, R.id.password).forEach { assertNull(activity.fieldError(it)) }

        // Once the telephone passes, a digit in the first name marks that field with error_101.
        activity.signUp("grace@example.com", "07700 900789", "Gr4ce", "hopper1906")
        assertEquals(activity.getString(R.string.error_101), activity.fieldError(R.id.first_name))
        // A password with no digit shows the single failed rule as a sentence in the error view
        // and puts error_8 on the password field.
        activity.signUp("grace@example.com", "07700 900789", "Grace", "hopperhopper")
        assertEquals("This password needs a number.", activity.text(R.id.error))
        assertEquals(activity.getString(R.string.error_8), activity.fieldError(R.id.password))
        // A confirmation that differs shows error_64 both in the error view and on the password
        // field, and the activity stays open.
        activity.signUp("grace@example.com", "07700 900789", "Grace", "hopper1906", "hopper1907")
        assertEquals(activity.getString(R.string.error_64), activity.text(R.id.error))
        assertEquals(activity.getString(R.string.error_64), activity.fieldError(R.id.password))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun registrationRegistersAndCarriesTheSessionOver() {
        // A checkout login leaves a session with a cart, which the new account takes over.
        val checkout = launch()
        checkout.type(R.id.login_email to "alan@example.com", R.id.login_password to "turing1912")
        checkout.click(R.id.login_checkout)
        // A checkout login finishes with no account extra, unlike a plain login.
        assertNull(checkout.waitForEnd())

        val activity = launch()
        // Registration also finishes with no extra, and the status greets the customer by first
        // name.
        activity.signUp("grace@example.com", "07700 900789", "Grace", "hopper1906")
        assertNull(activity.waitForEnd())
        assertEquals("Welcome, Grace.", activity.text(R.id.status))

        // After registration, a new launch has the account page button enabled.
        val again = launch()
        assertTrue(again.findViewById<View>(R.id.account_page).isEnabled)
        // The stored email is reported as already known, and registering it a second time fails on
        // the server with error_4.
        again.click(R.id.stored_email)
        waitUntil { again.text(R.id.status) == again.getString(R.string.email_existing) }
        again.signUp("grace@example.com", "07700 900789", "Grace", "hopper1906")
        waitUntil { again.text(R.id.error) == again.getString(R.string.error_4) }
    }

    @Test
    fun emailCheckTellsKnownFromUnknown() {
        val activity = launch()
        activity.type(R.id.login_email to "alan@example.com")
        // Known and unknown addresses can only be told apart by the server, so both answers are
        // awaited.
        activity.click(R.id.check_email)
        waitUntil { activity.text(R.id.status) == activity.getString(R.string.email_existing) }
        activity.type(R.id.login_email to "nobody@example.com")
        activity.click(R.id.check_email)
        waitUntil { activity.text(R.id.status) == activity.getString(R.string.email_new) }
        // An address with no @ part fails locally, so error_109 is already shown.
        activity.type(R.id.login_email to "nobody")
        activity.click(R.id.check_email)
        assertEquals(activity.getString(R.string.error_109), activity.text(R.id.error))
    }

    @Test
    fun checkoutLoginWithAddressesThenAccountAndCheckoutPages() {
        val checkout = launch()
        checkout.type(R.id.login_email to "ada@example.com", R.id.login_password to "lovelace1815")
        checkout.click(R.id.login_checkout)
        // Like the other checkout login, this finishes with no account extra.
        assertNull(checkout.waitForEnd())

        val account = launch()
        account.click(R.id.account_page)
        // The account page returns a six-character uppercase hex code, and the checkout page
        // returns the same code.
        val code = account.waitForEnd()!!
        assertTrue(code.matches(Regex("[0-9A-F]{6}")))
        val page = launch()
        page.click(R.id.checkout_page)
        assertEquals(code, page.waitForEnd())

        // With the server stopped, a new launch shows the no_network view when the account page is
        // tapped.
        server.stop()
        val offline = launch()
        offline.click(R.id.account_page)
        waitUntil { offline.findViewById<View>(R.id.no_network).visibility == View.VISIBLE }
    }
}
