/*
 * Runs Google sign-in through the Play Services client. onCreate builds the client with the
 * default options, and signIn starts its intent under a fixed request code. The activity must pass
 * onActivityResult on, so the result can be checked and reported to the activity as true or false.
 */
package com.seldera.dating;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

@SuppressWarnings("deprecation")
public class GoogleAuth {

    /**
     * Links the sign-in intent to its result; onActivityResult ignores every other request code.
     */
    private static final int GOOGLE_LOGIN_REQ_CODE_SIGN_IN = DSMainActivity.GOOGLE_SIGN_IN_RESPONSE;

    private final DSMainActivity mainActivity;

    private GoogleSignInClient signInClient;

    public GoogleAuth(DSMainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void onCreate() {
        // Must run before signIn, which would otherwise call a method on a null client.
        signInClient = GoogleSignIn.getClient(mainActivity, GoogleSignInOptions.DEFAULT_SIGN_IN);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GOOGLE_LOGIN_REQ_CODE_SIGN_IN) {
            // The Task returned from Intent is always completed, no need for addOnCompleteListener
            try {
                Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
                // getResult throws ApiException when sign-in failed or was cancelled, and that is
                // reported as false; the account itself is never used.
                getAccountTask.getResult(ApiException.class);
                mainActivity.onGooglePlayLoginResult(true);
            } catch (Exception exception) {
                mainActivity.onGooglePlayLoginResult(false);
            }
        }
    }

    public void signIn() {
        Intent signInIntent = signInClient.getSignInIntent();
        mainActivity.startActivityForResult(signInIntent, GOOGLE_LOGIN_REQ_CODE_SIGN_IN);
    }

}
