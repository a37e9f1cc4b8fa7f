/* Stand-in for Play services' GoogleSignInAccount: the account a sign-in result names. */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    private final String name;

    GoogleSignInAccount(String name) {
        this.name = name;
    }
}
