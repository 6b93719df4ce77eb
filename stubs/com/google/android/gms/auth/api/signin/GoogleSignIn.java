package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stand-in for Google Sign-In: signs in the local account that the sign-in result names; a result
 * without one (a cancelled sign-in) fails.
 */
public class GoogleSignIn {

    /** The status code of a cancelled sign-in. */
    private static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> result = new TaskCompletionSource<>();
        String account = data == null ? null : data.getStringExtra(GoogleSignInClient.EXTRA_ACCOUNT);
        if (account != null) {
            result.setResult(new GoogleSignInAccount(account));
        } else {
            result.setException(new ApiException(SIGN_IN_CANCELLED, "sign in cancelled"));
        }
        return result.getTask();
    }
}
