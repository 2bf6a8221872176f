// Stand-in for the Facebook SDK's LoginManager (a sign-in service). It logs in the account it is
// handed: setNextAccount gives the Graph profile (id, name, email ...) of the user who will log
// in; the login intent (request code 64206) carries it, and that intent returned as the activity
// result (RESULT_OK) makes that user's token the current one and tells the callback onSuccess.
// RESULT_CANCELED tells onCancel; a result with no account tells onError.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    /** The request code of the login activity. */
    public static final int REQUEST_CODE = 64206;

    private static final LoginManager instance = new LoginManager();
    private static JSONObject nextAccount;

    public static LoginManager getInstance() {
        return instance;
    }

    /** The Graph profile of the user who will log in next; null logs in no one. */
    public static void setNextAccount(JSONObject profile) {
        nextAccount = profile;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("com.facebook.LOGIN");
        if (nextAccount != null) intent.putExtra("facebookProfile", nextAccount.toString());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                    return true;
                }
                String profile = data == null ? null : data.getStringExtra("facebookProfile");
                if (profile == null) {
                    callback.onError(new FacebookException("No account logged in"));
                    return true;
                }
                try {
                    AccessToken token = new AccessToken("token-" + System.nanoTime(), new JSONObject(profile));
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                } catch (JSONException e) {
                    callback.onError(new FacebookException(e.getMessage()));
                }
                return true;
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
