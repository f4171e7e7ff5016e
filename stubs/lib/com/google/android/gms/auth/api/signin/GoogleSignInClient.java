/* Stand-in for Google sign-in (play-services-auth), which is not rebuilt here: the sign-in screen signs in
 * the account named by system property stub.account (display name: its part before "@") and stays
 * cancelled when none is set; sign-out and revoke succeed at once. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInHubActivity.class);
    }

    public Task<Void> signOut() {
        return Task.forResult(null);
    }

    public Task<Void> revokeAccess() {
        return Task.forResult(null);
    }
}
