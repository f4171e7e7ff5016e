/* Stand-in for Google sign-in (play-services-auth), which is not rebuilt here: nobody can sign in, so
 * the app stays signed out; sign-out and revoke succeed at once. */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.os.Bundle;

/** The screen the sign-in intent opens: it closes at once with RESULT_CANCELED. */
public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
