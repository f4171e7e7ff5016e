/* Stand-in for Google sign-in (play-services-auth), which is not rebuilt here: the sign-in screen signs in
 * the account named by system property stub.account (display name: its part before "@") and stays
 * cancelled when none is set; sign-out and revoke succeed at once. */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String email, String displayName) {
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
