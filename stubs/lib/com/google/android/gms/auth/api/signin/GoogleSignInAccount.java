/* Stand-in for Google sign-in (play-services-auth), which is not rebuilt here: nobody can sign in, so
 * the app stays signed out; sign-out and revoke succeed at once. */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final String email;
    private final String displayName;

    private GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }
}
