/* Stand-in for Google sign-in (play-services-auth), which is not rebuilt here: nobody can sign in, so
 * the app stays signed out; sign-out and revoke succeed at once. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return Task.forException(new Exception("Google sign-in is not available"));
    }
}
