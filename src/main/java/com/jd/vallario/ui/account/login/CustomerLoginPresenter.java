/*
 * Drives the customer sign-in and registration screen. It reads field values from the view,
 * validates them, calls the account, customer, address and cart repositories, and reports each
 * outcome through view callbacks and tracking calls. Registration input passes through a chain in
 * which each validator's success listener starts the next check: email, telephone, first name,
 * last name, then either passwordless registration or password plus confirmation. Any failure
 * stops the chain with a field error. Sign-in validates email and password before logging in, and
 * the checkout and registration paths finish through completeLogin, which updates the session and
 * may load addresses. The only fields written after construction are the two validity flags used
 * by validateCredentials.
 */
package com.jd.vallario.ui.account.login;

import android.content.Context;

import customer.AuthResult;
import customer.Customer;

import com.jd.vallario.config.password.PasswordConfig;

import request.RequestBuilder;
import request.RequestContext;
import request.RequestTag;

import session.LoginSession;

import java.util.List;
import java.util.regex.Pattern;

import emailvalidation.EmailValidationListener;
import emailvalidation.EmailValidator;

import loginflow.LoginFlows;

import namevalidation.FirstNameValidationListener;
import namevalidation.FirstNameValidator;
import namevalidation.LastNameValidator;
import namevalidation.NameValidationListener;

import passwordvalidation.PasswordBlankValidationListener;
import passwordvalidation.PasswordBlankValidator;
import passwordvalidation.PasswordErrors;
import passwordvalidation.PasswordValidationListener;
import passwordvalidation.PasswordValidator;

import network.NetworkMonitor;

import callback.ResultCallback;

import telephonevalidation.TelephoneValidationListener;
import telephonevalidation.TelephoneValidator;

import page.PageResult;

import cart.CartRepository;

import repository.CartStore;
import repository.CustomerRepository;

import address.AddressRepository;

import model.Address;
import model.Session;

import account.AccountRepository;

import com.vallario.data.api.ApiClient;

import password.PasswordRules;

public class CustomerLoginPresenter implements CustomerLoginContract.Presenter {

    /**
     * When matched against a whole input, this requires at least one letter and at least one digit
     * somewhere, plus a total length of 8 to 64 characters. For example, "abc12345" passes with 8
     * characters, a letter and a digit, while "abcdefgh" fails because it has no digit.
     */
    private final Pattern passwordPattern = Pattern.compile("(?=.*?[A-Za-z])(?=.*?[0-9]).{8,64}$");

    private AccountRepository accountRepository;
    final CartRepository cartRepository;
    final CartStore cartStore;
    CustomerRepository customerRepository;
    final CustomerLoginContract.View view;
    /**
     * Set to false at the start of each validateCredentials call and set to true only by the email
     * validator's isValid listener. The method reads it right after validate returns, so the
     * result counts only if the listener has run by then.
     */
    boolean emailValid;
    /**
     * Same lifecycle as emailValid, but written by the blank-password listener. It stays false
     * whenever the email check fails, because that check is then never run.
     */
    boolean passwordValid;
    private final NetworkMonitor networkMonitor;
    private AddressRepository addressRepository;

    /**
     * The repositories and the network monitor are kept for the presenter's lifetime. The view is
     * told about this presenter at the end of construction, so the view can call back into it from
     * then on.
     */
    public CustomerLoginPresenter(CustomerLoginContract.View view, AccountRepository accountRepository,
                                  CustomerRepository customerRepository, AddressRepository addressRepository,
                                  CartRepository cartRepository, CartStore cartStore, NetworkMonitor networkMonitor) {
        this.view = view;
        this.accountRepository = accountRepository;
        this.customerRepository = customerRepository;
        this.addressRepository = addressRepository;
        this.cartRepository = cartRepository;
        this.cartStore = cartStore;
        this.networkMonitor = networkMonitor;
        this.view.setPresenter(this);
    }

    @Override
    public void start() {
    }

    /**
     * Shows the spinner and requests the customer's addresses, using a request built from the
     * current customer session. A non-null list continues past login even when it is empty; only a
     * null list is treated as a failure.
     */
    private void loadAddresses(final Context context, final RequestTag requestTag) {
        this.view.showLoading(true);
        this.addressRepository.getAddresses(context, requestTag, new ResultCallback<List<Address>>() {
            @Override
            public void onSuccess(List<Address> addresses) {
                CustomerLoginPresenter.this.view.showLoading(false);
                if (addresses != null) {
                    CustomerLoginPresenter.this.view.continueAfterLogin();
                } else {
                    // A null address list gets the view's message for code 68 as a non-field error
                    // and does not continue.
                    CustomerLoginPresenter.this.view.showError(CustomerLoginPresenter.this.view.getErrorMessage(68), false);
                }
            }

            @Override
            public void onError(int error) {
                CustomerLoginPresenter.this.view.showLoading(false);
                String message = CustomerLoginPresenter.this.view.getErrorMessage(error);
                CustomerLoginPresenter.this.view.showError(message, false);
            }
        }, RequestBuilder.getInstance().build(this.customerRepository.getSession()));
    }

    /**
     * Asks the account repository whether the address belongs to an existing account. Both success
     * branches tell the view the email was checked; only a known account also calls
     * showExistingAccount.
     */
    private void checkEmail(String emailAddress, final RequestTag requestTag) {
        this.view.showLoading(true);
        this.accountRepository.checkEmail(requestTag, emailAddress, new ResultCallback<AuthResult>() {
            @Override
            public void onSuccess(AuthResult result) {
                CustomerLoginPresenter.this.view.showLoading(false);
                // A null result is handled like a non-existing account, so the flow continues with
                // a plain onEmailChecked.
                if (result == null || !result.exists()) {
                    CustomerLoginPresenter.this.view.onEmailChecked();
                } else {
                    CustomerLoginPresenter.this.view.onEmailChecked();
                    CustomerLoginPresenter.this.view.showExistingAccount();
                }
            }

            @Override
            public void onError(int error) {
                CustomerLoginPresenter.this.view.showLoading(false);
                // Only no-network and server errors block the flow with a message. Any other error
                // code still calls onEmailChecked, so the user moves on as if the address were
                // unknown.
                if (error == ApiClient.NO_NETWORK || error == ApiClient.SERVER_ERROR) {
                    CustomerLoginPresenter.this.view.showError(CustomerLoginPresenter.this.view.getErrorMessage(error), false);
                } else {
                    CustomerLoginPresenter.this.view.onEmailChecked();
                }
            }
        });
    }

    /**
     * Updates the stored session for the customer, then decides where to go next. If the signed-in
     * customer record has a login session with addresses, those are loaded first; otherwise the
     * view continues unless it has already handled navigation. Callers are the registration and
     * checkout-login paths, which pass the repository's current session.
     */
    final void completeLogin(final Context context, final RequestTag requestTag, Session session, final Customer customer) {
        view.showLoading(true);
        this.customerRepository.updateSession(context, requestTag, false, null, session, customer, new ResultCallback<Session>() {
            @Override
            public void onSuccess(Session session) {
                CustomerLoginPresenter.this.view.showLoading(false);
                if (session != null) {
                    // The customer is looked up again by the stored member id rather than taken
                    // from the parameter. The address decision below depends on that stored
                    // record.
                    String memberID = CustomerLoginPresenter.this.accountRepository.getMemberId(context);
                    Customer foundCustomer = CustomerLoginPresenter.this.accountRepository.getCustomer(memberID);
                    if (foundCustomer != null) {
                        LoginSession sess = foundCustomer.getLoginSession();
                        if (sess != null && sess.hasAddresses()) {
                            CustomerLoginPresenter.this.loadAddresses(context, requestTag);
                        } else if (!CustomerLoginPresenter.this.view.isNavigationHandled()) {
                            CustomerLoginPresenter.this.view.continueAfterLogin();
                        }
                    } else {
                        CustomerLoginPresenter.this.view.showError(CustomerLoginPresenter.this.view.getErrorMessage(60), false);
                    }
                    // Runs whether or not the stored customer was found, and uses the email of the
                    // customer passed in, not the looked-up one. A null session skips this call
                    // and only shows message 60.
                    CustomerLoginPresenter.this.view.onCustomerLoggedIn(customer.getEmail());
                    return;
                }
                CustomerLoginPresenter.this.view.showError(CustomerLoginPresenter.this.view.getErrorMessage(60), false);
            }

            @Override
            public void onError(int error) {
                CustomerLoginPresenter.this.view.showLoading(false);
                CustomerLoginPresenter.this.view.showError(CustomerLoginPresenter.this.view.getErrorMessage(error), false);
            }
        });
    }

    /**
     * Third link of the registration chain, reached from validateTelephone. A valid first name
     * moves on to validateLastName with the same context and config. The three failure kinds each
     * show a different message code, both as a general error and against the "first_name" field.
     */
    private void validateFirstName(final Context context, final PasswordConfig config) {
        FirstNameValidator nameValidator = new FirstNameValidator(new FirstNameValidationListener() {
            @Override
            public void isInvalid() {
                CustomerLoginPresenter.this.view.showError(CustomerLoginPresenter.this.view.getErrorMessage(101), true);
                CustomerLoginPresenter.this.view.showFieldError("first_name", CustomerLoginPresenter.this.view.getErrorMessage(101));
            }

            @Override
            public void isValid() {
                CustomerLoginPresenter.this.validateLastName(context, config);
            }

            @Override
            public void isMissing() {
                CustomerLoginPresenter.this.view.showError(CustomerLoginPresenter.this.view.getErrorMessage(39), true);
                CustomerLoginPresenter.this.view.showFieldError("first_name", CustomerLoginPresenter.this.view.getErrorMessage(39));
            }

            @Override
            public void isInvalidLength() {
                CustomerLoginPresenter.this.view.showError(CustomerLoginPresenter.this.view.getErrorMessage(107), true);
                CustomerLoginPresenter.this.view.showFieldError("first_name", CustomerLoginPresenter.this.view.getErrorMessage(107));
            }
        });
        nameValidator.validate(this.view.getFirstName());
    }

    /**
     * Fourth link of the chain. On success, the view's passwordless flag decides between
     * registering without a password and going on to password validation. Failures mark the
     * "last_name" field.
     */
    private void validateLastName(final Context context, final PasswordConfig config) {
        LastNameValidator nameValidator = new LastNameValidator(new NameValidationListener() {
            @Override
            public void isInvalid() {
                CustomerLoginPresenter.this.view.showError(CustomerLoginPresenter.this.view.getErrorMessage(102), true);
                CustomerLoginPresenter.this.view.showFieldError("last_name", CustomerLoginPresenter.this.view.getErrorMessage(102));
            }

            @Override
            public void isValid() {
                // The passwordless path sends email, telephone and both names straight to the
                // view, with no password or confirmation checks.
                if (CustomerLoginPresenter.this.view.isPasswordless()) {
                    CustomerLoginPresenter.this.view.registerWithoutPassword(CustomerLoginPresenter.this.view.getEmailAddress(), CustomerLoginPresenter.this.view.getTelephone(), CustomerLoginPresenter.this.view.getFirstName(), CustomerLoginPresenter.this.view.getLastName());
                } else {
                    CustomerLoginPresenter.this.validatePassword(context, config);
                }
            }

            @Override
            public void isInvalidLength() {
                CustomerLoginPresenter.this.view.showError(CustomerLoginPresenter.this.view.getErrorMessage(108), true);
                CustomerLoginPresenter.this.view.showFieldError("last_name", CustomerLoginPresenter.this.view.getErrorMessage(108));
            }

            @Override
            public void isMissing() {
                CustomerLoginPresenter.this.view.showError(CustomerLoginPresenter.this.view.getErrorMessage(69), true);
                CustomerLoginPresenter.this.view.showFieldError("last_name", CustomerLoginPresenter.this.view.getErrorMessage(69));
            }
        });
        nameValidator.validate(this.view.getLastName());
    }

    /**
     * Last link before password registration. The config is passed to the validator and, on
     * failure, to PasswordErrors, so the rules and the message come from the same source.
     */
    private void validatePassword(final Context context, final PasswordConfig config) {
        PasswordValidator passwordValidator = new PasswordValidator(new PasswordValidationListener() {
            @Override
            public void isValid() {
                // The confirmation is compared only after the password itself passes the rules. A
                // mismatch shows message 64 against the "password" field and does not register.
                if (CustomerLoginPresenter.this.view.getPassword().equals(CustomerLoginPresenter.this.view.getConfirmPassword())) {
                    CustomerLoginPresenter.this.view.register(CustomerLoginPresenter.this.view.getEmailAddress(), CustomerLoginPresenter.this.view.getTelephone(), CustomerLoginPresenter.this.view.getPassword(), CustomerLoginPresenter.this.view.getFirstName(), CustomerLoginPresenter.this.view.getLastName());
                    return;
                }
                String message = CustomerLoginPresenter.this.view.getErrorMessage(64);
                CustomerLoginPresenter.this.view.showError(message, true);
                CustomerLoginPresenter.this.view.showFieldError("password", message);
            }

            @Override
            public void isInvalid(int errors) {
                // The general message is built from the validator's errors value and the config,
                // while the field itself always gets the fixed message for code 8.
                CustomerLoginPresenter.this.view.showError(PasswordErrors.getMessage(context, config, errors), true);
                CustomerLoginPresenter.this.view.showFieldError("password", CustomerLoginPresenter.this.view.getErrorMessage(8));
            }
        }, config);
        passwordValidator.validate(this.view.getPassword());
    }

    /**
     * Second link of the chain, reached from validateEmail. Empty and invalid numbers show the
     * same message code 61 on the "telephone" field. A valid number goes on to the first-name
     * check.
     */
    private void validateTelephone(final Context context, final PasswordConfig config) {
        TelephoneValidator telephoneValidator = new TelephoneValidator(new TelephoneValidationListener() {
            @Override
            public void isEmpty() {
                String message = CustomerLoginPresenter.this.view.getErrorMessage(61);
                CustomerLoginPresenter.this.view.showError(message, true);
                CustomerLoginPresenter.this.view.showFieldError("telephone", message);
            }

            @Override
            public void isInvalid() {
                CustomerLoginPresenter.this.view.showError(CustomerLoginPresenter.this.view.getErrorMessage(61), true);
                CustomerLoginPresenter.this.view.showFieldError("telephone", CustomerLoginPresenter.this.view.getErrorMessage(61));
            }

            @Override
            public void isValid() {
                CustomerLoginPresenter.this.validateFirstName(context, config);
            }
        });
        telephoneValidator.validate(this.view.getTelephone());
    }

    /**
     * Checks the sign-in email and then the sign-in password, returning true only when both pass.
     * Each failure shows a message and records a failed login with no flow, id or email. The
     * password is checked only after a valid email, so at most one error is shown per call.
     */
    private boolean validateCredentials() {
        this.emailValid = false;
        this.passwordValid = false;
        // Email and password are read from the login fields, not from the registration fields used
        // by the chain below.
        new EmailValidator(new EmailValidationListener() {
            @Override
            public void isValid() {
                CustomerLoginPresenter.this.emailValid = true;
            }

            @Override
            public void isEmpty() {
                String error = CustomerLoginPresenter.this.view.getErrorMessage(109);
                CustomerLoginPresenter.this.view.showError(error, true);
                CustomerLoginPresenter.this.view.trackLogin(false, error, null, null, null);
            }

            @Override
            public void isInvalid() {
                String error = CustomerLoginPresenter.this.view.getErrorMessage(109);
                CustomerLoginPresenter.this.view.showError(error, true);
                CustomerLoginPresenter.this.view.trackLogin(false, error, null, null, null);
            }
        }).validate(this.view.getLoginEmail());
        if (this.emailValid) {
            new PasswordBlankValidator(new PasswordBlankValidationListener() {
                @Override
                public void isValid() {
                    CustomerLoginPresenter.this.passwordValid = true;
                }

                @Override
                public void isEmpty() {
                    String error = CustomerLoginPresenter.this.view.getErrorMessage(8);
                    CustomerLoginPresenter.this.view.showError(error, true);
                    CustomerLoginPresenter.this.view.trackLogin(false, error, null, null, null);
                }
            }).validate(this.view.getLoginPassword());
        }
        return this.emailValid && this.passwordValid;
    }

    /**
     * Entry point of the registration chain. Registration only happens if every step passes in
     * order: email, telephone, first name, last name, password and confirmation. Empty and invalid
     * emails both show message 109 on the "email_address" field.
     */
    public void validateEmail(final Context context, final PasswordConfig config) {
        EmailValidator emailValidator = new EmailValidator(new EmailValidationListener() {
            @Override
            public void isValid() {
                CustomerLoginPresenter.this.validateTelephone(context, config);
            }

            @Override
            public void isEmpty() {
                String message = CustomerLoginPresenter.this.view.getErrorMessage(109);
                CustomerLoginPresenter.this.view.showError(message, true);
                CustomerLoginPresenter.this.view.showFieldError("email_address", message);
            }

            @Override
            public void isInvalid() {
                CustomerLoginPresenter.this.view.showError(CustomerLoginPresenter.this.view.getErrorMessage(109), true);
                CustomerLoginPresenter.this.view.showFieldError("email_address", CustomerLoginPresenter.this.view.getErrorMessage(109));
            }
        });
        emailValidator.validate(this.view.getEmailAddress());
    }

    /**
     * Builds a registered, non-guest customer from the given fields and stores it as pending
     * before any network work. When offline, the flow continues right away without contacting the
     * server. When online, the customer is registered, and any guest session that holds a cart is
     * transferred before login completes.
     */
    public void registerCustomer(final Context context, String emailAddress, String firstName, String lastName, String telephone, String password) {
        final Customer customer = new Customer();
        customer.setRegistered(true);
        customer.setGuest(false);
        customer.setEmail(emailAddress);
        customer.setFirstName(firstName);
        customer.setLastName(lastName);
        customer.setTelephone(telephone);
        customer.setPassword(password);
        // Set before the offline check, so the pending customer exists on both the offline and the
        // online path.
        this.accountRepository.setPendingCustomer(customer);
        if (this.networkMonitor.isOffline()) {
            this.view.continueAfterLogin();
            return;
        }
        this.accountRepository.register(new RequestContext(context), context, customer, new ResultCallback<Customer>() {
            @Override
            public void onSuccess(final Customer customer) {
                if (customer != null) {
                    Session session = CustomerLoginPresenter.this.customerRepository.getSession();
                    // With no session, or a session without a cart id, there is nothing to
                    // transfer, so login completes at once.
                    if (session == null || session.getCartId() == null) {
                        // completeLogin only starts an asynchronous update, so
                        // onCustomerRegistered and the tracking call run before its result
                        // arrives.
                        CustomerLoginPresenter.this.completeLogin(context, new RequestContext(context), CustomerLoginPresenter.this.customerRepository.getSession(), customer);
                        CustomerLoginPresenter.this.view.onCustomerRegistered(context, customer);
                        CustomerLoginPresenter.this.view.trackRegistration(true, null, false);
                        return;
                    }
                    // An existing guest cart is cleared before the session is carried over
                    CustomerLoginPresenter.this.cartRepository.clear();
                    // Both the cart repository and the cart store are cleared before the transfer
                    // request is sent, not after it answers.
                    CustomerLoginPresenter.this.cartStore.clear();
                    // Success and failure of the transfer take the same path: completing login
                    // with whatever session the repository now holds. A failed transfer therefore
                    // does not stop registration.
                    CustomerLoginPresenter.this.customerRepository.transferSession(context, new RequestContext(context), new ResultCallback<Session>() {
                        @Override
                        public void onSuccess(Session session) {
                            CustomerLoginPresenter.this.completeLogin(context, new RequestContext(context), CustomerLoginPresenter.this.customerRepository.getSession(), customer);
                            CustomerLoginPresenter.this.view.onCustomerRegistered(context, customer);
                            CustomerLoginPresenter.this.view.trackRegistration(true, null, false);
                        }

                        @Override
                        public void onError(int error) {
                            CustomerLoginPresenter.this.completeLogin(context, new RequestContext(context), CustomerLoginPresenter.this.customerRepository.getSession(), customer);
                            CustomerLoginPresenter.this.view.onCustomerRegistered(context, customer);
                            CustomerLoginPresenter.this.view.trackRegistration(true, null, false);
                        }
                    }, session.getSessionId());
                    return;
                }
                // A successful call that returns no customer gets the message for code 1 and is
                // tracked as a failed registration.
                String error = CustomerLoginPresenter.this.view.getErrorMessage(1);
                CustomerLoginPresenter.this.view.showError(error, false);
                CustomerLoginPresenter.this.view.trackRegistration(false, error, false);
            }

            @Override
            public void onError(int error) {
                String message = CustomerLoginPresenter.this.view.getErrorMessage(error);
                CustomerLoginPresenter.this.view.showError(message, false);
                CustomerLoginPresenter.this.view.trackRegistration(false, message, false);
            }
        });
    }

    /**
     * Sign-in from the account screen. Nothing is sent unless validateCredentials passes. On
     * success the view opens the account by the returned customer's id and the login is tracked
     * under the account-login flow. This path does not go through completeLogin.
     */
    public void loginCustomer(final Context context, final RequestTag requestTag) {
        if (validateCredentials()) {
            this.view.showLoading(true);
            this.accountRepository.login(new RequestContext(context), context, this.view.getLoginEmail(), this.view.getLoginPassword(), new ResultCallback<Customer>() {

                @Override
                public void onSuccess(Customer customer) {
                    CustomerLoginPresenter.this.view.openAccount(customer.getId());
                    CustomerLoginPresenter.this.view.showLoading(false);
                    CustomerLoginPresenter.this.view.trackLogin(true, null, LoginFlows.Flow.ACCOUNT_LOGIN.getName(), customer.getId(), customer.getEmail());
                }

                @Override
                public void onError(int error) {
                    CustomerLoginPresenter.this.view.showLoading(false);
                    String message = CustomerLoginPresenter.this.view.getErrorMessage(error);
                    CustomerLoginPresenter.this.view.showError(message, false);
                    CustomerLoginPresenter.this.view.trackLogin(false, message, LoginFlows.Flow.ACCOUNT_LOGIN.getName(), null, null);
                }
            });
        }
    }

    /**
     * Sign-in before checkout. On success the login is tracked under the checkout-login flow and
     * completeLogin takes over. The spinner shown here stays up until completeLogin's own callback
     * hides it.
     */
    public void loginAndCheckout(final Context context) {
        if (validateCredentials()) {
            this.view.showLoading(true);
            this.accountRepository.login(new RequestContext(context), context, this.view.getLoginEmail(), this.view.getLoginPassword(), new ResultCallback<Customer>() {
                @Override
                public void onSuccess(Customer customer) {
                    CustomerLoginPresenter.this.view.trackLogin(true, null, LoginFlows.Flow.CHECKOUT_LOGIN.getName(), customer.getId(), customer.getEmail());
                    CustomerLoginPresenter.this.completeLogin(context, new RequestContext(context), CustomerLoginPresenter.this.customerRepository.getSession(), customer);
                }

                @Override
                public void onError(int error) {
                    CustomerLoginPresenter.this.view.showLoading(false);
                    String message = CustomerLoginPresenter.this.view.getErrorMessage(error);
                    CustomerLoginPresenter.this.view.showError(message, false);
                    CustomerLoginPresenter.this.view.trackLogin(false, message, LoginFlows.Flow.CHECKOUT_LOGIN.getName(), null, null);
                }
            });
        }
    }

    /**
     * Fetches the account page and opens the account using the last path segment of its URL. For
     * example, "a/b/c" gives "c". Because String.split drops trailing empty strings, "a/b/" gives
     * "b".
     */
    public void fetchAccountPage(final Context context, final RequestTag requestTag, final String accountCode) {
        this.view.showLoading(true);
        this.accountRepository.getAccountPage(requestTag, context, new ResultCallback<PageResult>() {
            @Override
            public void onSuccess(PageResult pageResult) {
                String[] url = pageResult.getUrl().split("/");
                String redirectUrl = url[url.length - 1];
                CustomerLoginPresenter.this.view.openAccount(redirectUrl);
                CustomerLoginPresenter.this.view.showLoading(false);
            }

            @Override
            public void onError(int error) {
                CustomerLoginPresenter.this.view.showLoading(false);
                String message;
                // With no network the view shows its retry screen instead of an error dialog. The
                // failed login is tracked with a fixed marker text instead of a looked-up message.
                if (error == ApiClient.NO_NETWORK) {
                    CustomerLoginPresenter.this.view.showNoNetwork(true);
                    message = "NO NETWORK RETRY SCREEN";
                } else {
                    message = CustomerLoginPresenter.this.view.getErrorMessage(error);
                    CustomerLoginPresenter.this.view.showError(message, false);
                }
                CustomerLoginPresenter.this.view.trackLogin(false, message, LoginFlows.Flow.ACCOUNT_LOGIN.getName(), null, null);
            }
        });
    }

    /**
     * Same page request as fetchAccountPage, but the extracted segment is passed to loadAccount
     * instead of being opened directly. Failures are tracked under the checkout-login flow.
     */
    public void fetchCheckoutPage(final Context context, final RequestTag requestTag) {
        this.view.showLoading(true);
        this.accountRepository.getAccountPage(requestTag, context, new ResultCallback<PageResult>() {
            @Override
            public void onSuccess(PageResult pageResult) {
                String[] url = pageResult.getUrl().split("/");
                String redirectUrl = url[url.length - 1];
                CustomerLoginPresenter.this.loadAccount(context, redirectUrl, requestTag);
                // The spinner is hidden right after loadAccount starts. loadAccount hides it again
                // when its own result arrives.
                CustomerLoginPresenter.this.view.showLoading(false);
            }

            @Override
            public void onError(int error) {
                CustomerLoginPresenter.this.view.showLoading(false);
                String message;
                if (error == ApiClient.NO_NETWORK) {
                    CustomerLoginPresenter.this.view.showNoNetwork(true);
                    message = "NO NETWORK RETRY SCREEN";
                } else {
                    message = CustomerLoginPresenter.this.view.getErrorMessage(error);
                    CustomerLoginPresenter.this.view.showError(CustomerLoginPresenter.this.view.getErrorMessage(error), false);
                }
                CustomerLoginPresenter.this.view.trackLogin(false, message, LoginFlows.Flow.CHECKOUT_LOGIN.getName(), null, null);
            }
        });
    }

    /**
     * Loads the account for the given code and, on success, opens the account by that same code.
     * The returned customer is not used.
     */
    public void loadAccount(final Context context, final String accountCode, final RequestTag requestTag) {
        this.accountRepository.loadAccount(context, accountCode, new ResultCallback<Customer>() {
            @Override
            public void onSuccess(Customer customer) {
                CustomerLoginPresenter.this.view.showLoading(false);
                CustomerLoginPresenter.this.view.openAccount(accountCode);
            }

            @Override
            public void onError(int error) {
                CustomerLoginPresenter.this.view.showLoading(false);
                CustomerLoginPresenter.this.view.showError(CustomerLoginPresenter.this.view.getErrorMessage(error), false);
            }
        }, requestTag);
    }

    /**
     * A null config shows nothing. Otherwise the rule text is built from the config and shown by
     * the view.
     */
    public void showPasswordConfig(Context context, PasswordConfig config) {
        if (config != null) {
            this.view.showPasswordRules(PasswordRules.getDescription(context, config));
        }
    }

    public boolean isSignedIn(Context context) {
        return this.accountRepository.isSignedIn(context);
    }

    /**
     * The given value is run through the email validator, and only a pass leads to onEmailAccepted
     * and then checkEmail. Empty and invalid input both show message 109 and stop.
     */
    public void loginWithEmail(final RequestTag requestTag, final String emailAddress) {
        new EmailValidator(new EmailValidationListener() {
            @Override
            public void isValid() {
                CustomerLoginPresenter.this.view.onEmailAccepted();
                CustomerLoginPresenter.this.checkEmail(emailAddress, requestTag);
            }

            @Override
            public void isEmpty() {
                CustomerLoginPresenter.this.view.showError(CustomerLoginPresenter.this.view.getErrorMessage(109), true);
            }

            @Override
            public void isInvalid() {
                CustomerLoginPresenter.this.view.showError(CustomerLoginPresenter.this.view.getErrorMessage(109), true);
            }
        }).validate(emailAddress);
    }

    /**
     * Same as loginWithEmail, but the address comes from the view's stored email, and
     * onEmailAccepted is not called before the existence check.
     */
    public void loginWithStoredEmail(final RequestTag requestTag) {
        final String emailAddress = this.view.getStoredEmail();

        new EmailValidator(new EmailValidationListener() {
            @Override
            public void isValid() {
                CustomerLoginPresenter.this.checkEmail(emailAddress, requestTag);
            }

            @Override
            public void isEmpty() {
                CustomerLoginPresenter.this.view.showError(CustomerLoginPresenter.this.view.getErrorMessage(109), true);
            }

            @Override
            public void isInvalid() {
                CustomerLoginPresenter.this.view.showError(CustomerLoginPresenter.this.view.getErrorMessage(109), true);
            }
        }).validate(emailAddress);
    }
}
