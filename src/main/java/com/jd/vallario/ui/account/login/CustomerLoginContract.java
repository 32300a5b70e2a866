/*
 * Declares the two sides of the login screen: a presenter that needs only start, and the view it
 * drives. CustomerLoginActivity implements View and receives, through setPresenter, the presenter
 * it then calls for every action.
 */
package com.jd.vallario.ui.account.login;

import android.content.Context;

import customer.Customer;

public interface CustomerLoginContract {

    interface Presenter {
        void start();
    }

    interface View {
        void setPresenter(Presenter presenter);

        void showLoading(boolean show);

        void showError(String message, boolean validation);

        /**
         * Maps an error code, such as ApiClient's NO_NETWORK, to text for showError.
         */
        String getErrorMessage(int code);

        void showFieldError(String field, String message);

        void continueAfterLogin();

        void onEmailChecked();

        void showExistingAccount();

        void onEmailAccepted();

        /**
         * True once the view is leaving; in the activity's case, once it is finishing.
         */
        boolean isNavigationHandled();

        void onCustomerLoggedIn(String email);

        void onCustomerRegistered(Context context, Customer customer);

        String getLoginEmail();

        String getLoginPassword();

        String getStoredEmail();

        String getEmailAddress();

        String getTelephone();

        String getFirstName();

        String getLastName();

        String getPassword();

        String getConfirmPassword();

        boolean isPasswordless();

        /**
         * The argument order here is email, telephone, password, then the names.
         */
        void register(String email, String telephone, String password, String firstName, String lastName);

        void registerWithoutPassword(String email, String telephone, String firstName, String lastName);

        void trackLogin(boolean success, String error, String flow, String customerId, String email);

        void trackRegistration(boolean success, String error, boolean passwordless);

        void openAccount(String accountCode);

        void showNoNetwork(boolean show);

        void showPasswordRules(String rules);
    }
}
