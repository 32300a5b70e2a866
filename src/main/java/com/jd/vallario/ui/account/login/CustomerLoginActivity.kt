/*
 * Builds the login screen, makes a CustomerLoginPresenter with its repositories, and passes each
 * button press to it. The presenter reaches back through the View methods here to read form
 * fields, show errors and status, log analytics and leave the screen. Both exits go through end,
 * so the caller tells an opened account from a plain login only by the EXTRA_ACCOUNT extra. The
 * stored email is kept in this screen's own login preferences.
 */
package com.jd.vallario.ui.account.login

import address.AddressRepository
import analytics.AnalyticsTracker
import account.AccountRepository
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import cart.CartRepository
import co.uk.tessuti.R
import com.jd.vallario.config.password.PasswordConfig
import customer.Customer
import network.NetworkMonitor
import repository.CartStore
import repository.CustomerRepository
import request.RequestContext

/**
 * The app's start: log in, register, or go on to the account or checkout page. The screen ends
 * with RESULT_OK once the customer is logged in, with EXTRA_ACCOUNT when an account page opens.
 */
class CustomerLoginActivity : Activity(), CustomerLoginContract.View {
    /**
     * Assigned only in setPresenter. presenter.start() below relies on that, because reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var presenter: CustomerLoginPresenter
    /**
     * The same instance goes to showPasswordConfig and to validateEmail.
     */
    private val passwordConfig = PasswordConfig()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before the findViewById calls below. Without the layout they find nothing, and
        // setting the listeners throws.
        setContentView(R.layout.activity_customer_login)
        // The presenter hands itself to setPresenter.
        CustomerLoginPresenter(
            this, AccountRepository(this), CustomerRepository(this), AddressRepository(this),
            CartRepository(), CartStore(this), NetworkMonitor(this)
        )
        presenter.start()
        presenter.showPasswordConfig(this, passwordConfig)
        onClick(R.id.login) { presenter.loginCustomer(this, RequestContext(this)) }
        onClick(R.id.login_checkout) { presenter.loginAndCheckout(this) }
        // loginEmail is getLoginEmail(), called inside the lambda, so the field is read at click
        // time.
        onClick(R.id.check_email) { presenter.loginWithEmail(RequestContext(this), loginEmail) }
        onClick(R.id.stored_email) { presenter.loginWithStoredEmail(RequestContext(this)) }
        onClick(R.id.register) { presenter.validateEmail(this, passwordConfig) }
        onClick(R.id.account_page) { presenter.fetchAccountPage(this, RequestContext(this), null) }
        onClick(R.id.checkout_page) { presenter.fetchCheckoutPage(this, RequestContext(this)) }
        // The account and checkout pages are a signed-in customer's.
        val signedIn = presenter.isSignedIn(this)
        // Set once here; nothing on this screen enables them later.
        findViewById<Button>(R.id.account_page).isEnabled = signedIn
        findViewById<Button>(R.id.checkout_page).isEnabled = signedIn
    }

    /**
     * action runs on every press, so each click builds a fresh RequestContext.
     */
    private fun onClick(id: Int, action: () -> Unit) = findViewById<View>(id).setOnClickListener { action() }

    private fun text(id: Int) = findViewById<EditText>(id).text.toString()

    private fun show(id: Int, shown: Boolean) {
        findViewById<View>(id).visibility = if (shown) View.VISIBLE else View.GONE
    }

    private fun showStatus(message: String) {
        findViewById<TextView>(R.id.status).text = message
    }

    /**
     * RESULT_OK is set before finish so that it is delivered. Afterwards isFinishing, and so
     * isNavigationHandled, is true.
     */
    private fun end(data: Intent?) {
        setResult(RESULT_OK, data)
        finish()
    }

    override fun setPresenter(presenter: CustomerLoginContract.Presenter) {
        // Any other Presenter implementation makes this cast throw ClassCastException.
        this.presenter = presenter as CustomerLoginPresenter
    }

    override fun showLoading(show: Boolean) = show(R.id.loading, show)

    override fun showError(message: String, validation: Boolean) {
        findViewById<TextView>(R.id.error).text = message
        show(R.id.error, true)
    }

    /**
     * Looks up a string named after the code; for example, code 2 looks for error_2. When there is
     * none, getIdentifier gives 0 and error_general is shown.
     */
    override fun getErrorMessage(code: Int): String {
        val id = resources.getIdentifier("error_$code", "string", packageName)
        return getString(if (id != 0) id else R.string.error_general)
    }

    override fun showFieldError(field: String, message: String) {
        // field must be the resource name of an EditText id in this layout, such as password.
        // Otherwise nothing is found and setting error throws.
        findViewById<EditText>(resources.getIdentifier(field, "id", packageName)).error = message
    }

    override fun continueAfterLogin() = end(null)

    override fun onEmailChecked() = showStatus(getString(R.string.email_new))

    override fun showExistingAccount() = showStatus(getString(R.string.email_existing))

    override fun onEmailAccepted() = show(R.id.error, false)

    override fun isNavigationHandled() = isFinishing

    override fun onCustomerLoggedIn(email: String) {
        // apply writes in the background but updates the in-memory preferences at once, so
        // getStoredEmail sees the email straight away.
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(STORED_EMAIL, email).apply()
    }

    override fun onCustomerRegistered(context: Context, customer: Customer) =
        showStatus(getString(R.string.registered, customer.firstName))

    override fun getLoginEmail() = text(R.id.login_email)

    override fun getLoginPassword() = text(R.id.login_password)

    override fun getStoredEmail(): String? = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(STORED_EMAIL, null)

    override fun getEmailAddress() = text(R.id.email_address)

    override fun getTelephone() = text(R.id.telephone)

    override fun getFirstName() = text(R.id.first_name)

    override fun getLastName() = text(R.id.last_name)

    override fun getPassword() = text(R.id.password)

    override fun getConfirmPassword() = text(R.id.confirm_password)

    override fun isPasswordless() = findViewById<CheckBox>(R.id.passwordless).isChecked

    /**
     * The presenter takes the names before telephone and password, so the arguments are reordered
     * here.
     */
    override fun register(email: String, telephone: String, password: String, firstName: String, lastName: String) =
        presenter.registerCustomer(this, email, firstName, lastName, telephone, password)

    /**
     * Same as register, with null in the password's place.
     */
    override fun registerWithoutPassword(email: String, telephone: String, firstName: String, lastName: String) =
        presenter.registerCustomer(this, email, firstName, lastName, telephone, null)

    override fun trackLogin(success: Boolean, error: String?, flow: String?, customerId: String?, email: String?) =
        AnalyticsTracker.getInstance().trackEvent(
            "login", mapOf("success" to success, "error" to error, "flow" to flow, "customerId" to customerId, "email" to email)
        )

    override fun trackRegistration(success: Boolean, error: String?, passwordless: Boolean) =
        AnalyticsTracker.getInstance().trackEvent(
            "registration", mapOf("success" to success, "error" to error, "passwordless" to passwordless)
        )

    /**
     * A null accountCode still adds the EXTRA_ACCOUNT key, holding null.
     */
    override fun openAccount(accountCode: String?) = end(Intent().putExtra(EXTRA_ACCOUNT, accountCode))

    override fun showNoNetwork(show: Boolean) = show(R.id.no_network, show)

    override fun showPasswordRules(rules: String) {
        findViewById<TextView>(R.id.password_rules).text = rules
    }

    /**
     * EXTRA_ACCOUNT is public for whoever reads the result; the preference names stay private to
     * this class.
     */
    companion object {
        const val EXTRA_ACCOUNT = "account"
        private const val PREFS = "login"
        private const val STORED_EMAIL = "stored_email"
    }
}
