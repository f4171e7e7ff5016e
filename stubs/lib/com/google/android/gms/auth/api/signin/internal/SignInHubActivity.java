/* Stand-in for Google sign-in (play-services-auth), which is not rebuilt here: the sign-in screen signs in
 * the account named by system property stub.account (display name: its part before "@") and stays
 * cancelled when none is set; sign-out and revoke succeed at once. */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The screen the sign-in intent opens: it closes at once, with RESULT_OK and the account of system property
 * stub.account, or with RESULT_CANCELED when that is not set.
 */
public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = System.getProperty("stub.account", "");
        if (account.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("stub.account", account));
        }
        finish();
    }
}
