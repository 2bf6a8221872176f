// Stand-in for Google Play services' GoogleSignInApi (the Google sign-in service). It signs in
// the account it is handed: setNextAccount names the account the user picks; the sign-in intent
// carries it, and that intent returned as the activity result (RESULT_OK) is the signed-in
// account. A result without an account (cancel, null data) is a failed sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    private static GoogleSignInAccount nextAccount;
    private static GoogleSignInAccount signedIn;

    /** The account the user will pick in the next sign-in; null picks none. */
    public static void setNextAccount(GoogleSignInAccount account) {
        nextAccount = account;
    }

    /** The account signed in now, or null. */
    public static GoogleSignInAccount getSignedInAccount() {
        return signedIn;
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        if (nextAccount != null) nextAccount.putInto(intent);
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        GoogleSignInAccount account = data == null ? null : GoogleSignInAccount.from(data);
        if (account != null) signedIn = account;
        return new GoogleSignInResult(account);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        signedIn = null;
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        signedIn = null;
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
