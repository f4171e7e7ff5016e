/* Stand-in for Google sign-in (play-services-auth), which is not rebuilt here: nobody can sign in, so
 * the app stays signed out; sign-out and revoke succeed at once. */
package com.google.android.gms.common.api;

public class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
