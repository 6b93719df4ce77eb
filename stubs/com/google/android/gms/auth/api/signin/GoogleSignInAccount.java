/*
 * Holds just an email, returned whether or not requestEmail was used, unlike Google Sign-In, which
 * then gives null.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/**
 * Stand-in for Google Sign-In's account: the signed-in account.
 */
public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }
}
