/* Stand-in for Google sign-in (play-services-auth), which is not rebuilt here: the sign-in screen signs in
 * the account named by system property stub.account (display name: its part before "@") and stays
 * cancelled when none is set; sign-out and revoke succeed at once. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra("stub.account");
        if (email == null) {
            return Task.forException(new Exception("Sign-in was cancelled"));
        }
        return Task.forResult(new GoogleSignInAccount(email, email.replaceFirst("@.*", "")));
    }
}
