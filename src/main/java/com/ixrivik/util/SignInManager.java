/*
 * Signs a user in with Google or Facebook, copies the profile into the default SharedPreferences
 * and posts it to a web service. On the Google path, initGooglePlus builds the client, signInGPlus
 * opens the chooser, and handleSignInResult loads the Plus person before calling syncStatus. On
 * the Facebook path, initFacebook runs first, then successFacebook sets the auth flags and
 * connectToFB fetches the Graph profile before calling syncStatus. syncStatus posts the profile in
 * the background and stores the server's reply. Back on the main thread it finishes the activity,
 * with a result or with RESULT_CANCELED. gso and mGoogleApiClient stay null until one of the init
 * methods runs.
 */
package com.ixrivik.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;

import base.activity.BaseSignInActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.ixrivik.objects.AccountUser;
import com.ixrivik.objects.PreferenceIxrivikManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a single Context that is used for preferences and also, when that Context is a
 * BaseSignInActivity, for starting the chooser, setting results and finishing. Each public entry
 * point checks this with instanceof, except onPostExecute of the sync task when it succeeds.
 */
public class SignInManager {

    private final static String TAG = "SignInManager";

    /**
     * Request code for the Google chooser started in signInGPlus; the hosting activity receives
     * its result tagged with this value.
     */
    private final static int RC_SIGN_IN = 9001;
    private final static int FB_SIGN_IN = 64206;

    private Context context;
    private int appID;
    /**
     * Supplies the web-service settings and auth flags, clears stored data on log out, and runs
     * the premium and favorites follow-up calls after a successful sync.
     */
    private PreferenceIxrivikManager pmm;
    /**
     * Created by initFacebook and null before that call.
     */
    private CallbackManager callbackManager;

    // el codigo del lado del cliente
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set only by initGooglePlus; getScopes dereferences it, so calling getScopes before
     * initGooglePlus throws NullPointerException.
     */
    private GoogleSignInOptions gso;

    /**
     * Base address of the service, read once in the constructor; syncStatus appends the endpoint
     * path to it.
     */
    private String _urlWS;
    private String _namespaceWS;
    private String _soapActionWS;

    /**
     * Needs an integer resource named appID in the app package. When it is missing, getIdentifier
     * returns 0 and getInteger then throws Resources.NotFoundException.
     */
    public SignInManager(Context context) {
        this.context = context;

        int appIdResource = context.getResources().getIdentifier("appID", "integer", context.getPackageName());
        this.appID = context.getResources().getInteger(appIdResource);

        pmm = new PreferenceIxrivikManager(this.context);
        // The service settings are copied into fields here, so later changes made through pmm are
        // not seen by this instance.
        _urlWS = pmm.get_urlWS();
        _namespaceWS = pmm.get_namespaceWS();
        _soapActionWS = pmm.get_soapActionWS();
    }

    /**
     * Must run before any Facebook call such as connectToFB or logOutFB, because those rely on the
     * SDK being initialised.
     */
    public void initFacebook() {
        FacebookSdk.sdkInitialize(this.context);
        this.callbackManager = CallbackManager.Factory.create();
    }

    /**
     * Requests the default sign-in data, the Plus profile scope and the email. enableAutoManage
     * ties connect and disconnect to the given activity's lifecycle and sends failures to the
     * listener. This replaces any client built earlier by initGoogleApi.
     */
    public void initGooglePlus(FragmentActivity fragmentActivity, GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        // [START configure_signin]
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Plus.SCOPE_PLUS_PROFILE)
                .requestEmail()
                .build();
        // [END configure_signin]

        // [START build_client]
        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this.context)
                .enableAutoManage(fragmentActivity, onConnectionFailedListener)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(Plus.API)
                .build();
        // [END build_client]
    }

    /**
     * Returns the scopes held by gso, so initGooglePlus must have run first.
     */
    public Scope[] getScopes() {
        return this.gso.getScopeArray();
    }

    // [START signIn]
    public void signInGPlus() {
        // Needs mGoogleApiClient from an init method. If the context is not a BaseSignInActivity,
        // the intent is built but never launched and nothing is reported.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        if(this.context instanceof BaseSignInActivity) {
            ((BaseSignInActivity) this.context).startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }
    // [END signIn]

    public void connectGoogleApiClient() {
        // Needed for the client from initGoogleApi, which is not auto-managed; its onConnected
        // callback runs only after this call succeeds.
        mGoogleApiClient.connect();
    }

    // [START signOut]
    public void signOut() {
        // Does nothing unless the client is connected; in that case preferences keep their
        // signed-in values and the activity stays open.
        if(mGoogleApiClient.isConnected()) {
            // The status callback is empty. Preferences are cleared and the activity finished
            // right away, without waiting for the sign-out to complete.
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {}
                    }
            );

            pmm.preferencesLogOut();
            if(this.context instanceof BaseSignInActivity) {
                ((BaseSignInActivity)this.context).finish();
            }
        }
    }
    // [END signOut]

    // [START revokeAccess]
    public void revokeAccess() {
        // Same pattern as signOut, but revokeAccess also drops the scopes granted to the app. A
        // disconnected client again leaves everything untouched.
        if(mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {}
                    }
            );

            pmm.preferencesLogOut();
            if(this.context instanceof BaseSignInActivity) {
                ((BaseSignInActivity)this.context).finish();
            }
        }
    }
    // [END revokeAccess]

    public void handleSignInResult(GoogleSignInResult result, final ProgressDialog progressDialog) {
        // Handles the chooser result in two async stages: the account id, name and email are
        // committed at once, while the Plus person is loaded later and only then sent to
        // syncStatus.
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());

        if(result.isSuccess()) {
            // Signed in successfully
            final GoogleSignInAccount acct = result.getSignInAccount();

            // The three auth flags are committed before any profile loading. isAuthenticated
            // therefore stays true even if the Plus API is missing or the sync fails later.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
            final SharedPreferences.Editor editor = sp.edit();

            editor.putBoolean("isAuthenticated", true);
            editor.putBoolean("isAuthenticatedFB", false);
            editor.putBoolean("isAuthenticatedGPlus", true);
            editor.commit();

            // One-element arrays let the anonymous callback below assign values captured from this
            // scope. Each one stays "" when no person is loaded.
            final String [] sGender = {""};
            final String [] sGivenName = {""};
            final String [] sMiddleName = {""};
            final String [] sFamilyName = {""};
            final String [] sNickName = {""};
            final String [] sBirthDay = {""};

            // When Plus is not connected, only the progress dialog is cancelled. The flags written
            // above remain set and the activity is not finished.
            if(mGoogleApiClient.hasConnectedApi(Plus.API)) {

                // The load is asynchronous, so the userId, name and email commit below normally
                // happens before this callback runs.
                Plus.PeopleApi.load(mGoogleApiClient, acct.getId())
                        .setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
                            @Override
                            public void onResult(@NonNull People.LoadPeopleResult loadPeopleResult) {
                                // The callback reuses the outer editor and acct. Both are final,
                                // so they stay valid after handleSignInResult has returned.
                                AccountUser user = new AccountUser();
                                Person currentUser = null;

                                PersonBuffer personBuffer = loadPeopleResult.getPersonBuffer();
                                // An empty or null buffer logs an error but still falls through.
                                // The sync then goes out with the account id, display name and
                                // email, and with empty name parts, nickname, gender and birthday.
                                if (personBuffer != null && personBuffer.getCount() > 0) {
                                    currentUser = personBuffer.get(0);

                                    sGivenName[0] = currentUser.getName().getGivenName();
                                    sMiddleName[0] = currentUser.getName().getMiddleName();
                                    sFamilyName[0] = currentUser.getName().getFamilyName();
                                    sNickName[0] = currentUser.getNickname();
                                    sBirthDay[0] = currentUser.getBirthday();

                                    Log.d(TAG, currentUser.getDisplayName());
                                    Log.d(TAG, currentUser.getGender() + "");

                                    // Codes are mapped by value: 0 becomes "male" and 1 becomes
                                    // "female". Any other code, for example 2, leaves the gender
                                    // as "".
                                    if(currentUser.getGender() == 0) {
                                        sGender[0] = "male";
                                    } else if(currentUser.getGender() == 1) {
                                        sGender[0] = "female";
                                    }

                                    // get profile image of user
                                    String userCoverPhotoUrl = currentUser.getImage().getUrl();

                                    // currentUser comes from the buffer, so every field, including
                                    // the image URL read just above, must be taken before release.
                                    personBuffer.release();

                                    if(userCoverPhotoUrl != null && !userCoverPhotoUrl.isEmpty()) {
                                        // The download runs on its own task and, when it finishes,
                                        // stores the picture as imgUser. The sync below does not
                                        // wait for it.
                                        new DownloadImagePrefTask().execute(userCoverPhotoUrl);
                                    }
                                }
                                else {
                                    Log.e(TAG, "Error!");
                                }

                                user.setUserId(acct.getId());
                                user.setGender(sGender[0]);
                                user.setFullName(acct.getDisplayName());
                                user.setFirstName(sGivenName[0]);
                                user.setMiddleName(sMiddleName[0]);
                                user.setLastName(sFamilyName[0]);
                                user.setUserName(sNickName[0]);
                                user.setEmail(acct.getEmail());
                                user.setBirthDate(sBirthDay[0]);

                                // Any address containing "@" counts as validated, and
                                // validatingEmail is cleared. A null email from the account would
                                // throw here.
                                if(acct.getEmail().contains("@")) {
                                    editor.putBoolean("emailValidated", true);
                                    editor.putBoolean("validatingEmail", false);
                                    editor.commit();
                                }

                                syncStatus(user, progressDialog);
                            }
                        });
            } else {
                Log.e(TAG, "Google+ not connected");
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            }

            // Overwrites any earlier userId, name and email with the Google account values. The
            // sync may later replace email with the address the server returns.
            editor.putString("userId", acct.getId());
            editor.putString("name", acct.getDisplayName());
            editor.putString("email", acct.getEmail());
            editor.commit();

        } else {
            // Sign-in failed: close with a canceled result
            if(progressDialog != null && progressDialog.isShowing()) {
                // A failed or cancelled chooser dismisses the dialog, and a BaseSignInActivity
                // context is closed with RESULT_CANCELED.
                progressDialog.cancel();
            }
            if(this.context instanceof BaseSignInActivity) {
                ((BaseSignInActivity)this.context).setResult(Activity.RESULT_CANCELED);
                ((BaseSignInActivity)this.context).finish();
            }
        }
    }

    /**
     * Builds a client without auto-management that holds the Plus API and the profile and email
     * scopes, and replaces mGoogleApiClient. connectGoogleApiClient must be called for onConnected
     * to fetch the current person and sync it with no dialog.
     */
    public void initGoogleApi() {
        mGoogleApiClient = new GoogleApiClient.Builder(this.context)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                        // Reads the signed-in person from the now-connected client; null means no
                        // profile is available, and the branch below then only logs.
                        Person currentUser = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
                        if (currentUser != null)
                        {
                            Log.i(TAG, "--------------------------------");
                            Log.i(TAG, "Display Name: " + currentUser.getDisplayName());
                            Log.i(TAG, "Gender: " + currentUser.getGender());
                            Log.i(TAG, "About Me: " + currentUser.getAboutMe());
                            Log.i(TAG, "Birthday: " + currentUser.getBirthday());
                            Log.i(TAG, "Current Location: " + currentUser.getCurrentLocation());
                            Log.i(TAG, "Language: " + currentUser.getLanguage());

                            // Set user information
                            AccountUser user = new AccountUser();

                            user.setUserId(currentUser.getId());
                            // Genders other than MALE and FEMALE leave the field unset, and
                            // syncStatus then sends an empty gender.
                            if (currentUser.getGender() == Person.Gender.MALE) {
                                user.setGender("male");
                            } else if (currentUser.getGender() == Person.Gender.FEMALE) {
                                user.setGender("female");
                            }
                            user.setFullName(currentUser.getDisplayName());
                            user.setFirstName(currentUser.getName().getGivenName());
                            user.setMiddleName(currentUser.getName().getMiddleName());
                            user.setLastName(currentUser.getName().getFamilyName());
                            user.setUserName(currentUser.getNickname());
                            // The email comes from preferences, that is, whatever an earlier
                            // sign-in or sync stored, or "" when nothing is stored.
                            user.setEmail(sp.getString("email", ""));
                            user.setBirthDate(currentUser.getBirthday());

                            String userCoverPhotoUrl = currentUser.getImage().getUrl(); // get profile image of user

                            if(userCoverPhotoUrl != null && !userCoverPhotoUrl.isEmpty()) {
                                new DownloadImagePrefTask().execute(userCoverPhotoUrl);
                            }

                            SharedPreferences.Editor editor = sp.edit();
                            // Only userId and name are refreshed here; the stored email is left as
                            // it was.
                            editor.putString("userId", currentUser.getId());
                            editor.putString("name", currentUser.getDisplayName());
                            editor.commit();

                            // A null dialog is allowed, because onPostExecute checks for null
                            // before cancelling.
                            syncStatus(user, null);
                        }
                        else {
                            Log.e(TAG, "Error!");
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        // After a suspension the client reconnects immediately, and onConnected
                        // then runs the whole profile sync again.
                        mGoogleApiClient.connect();
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                    }
                })
                .addApi(Plus.API)
                .addScope(new Scope("profile"))
                .addScope(new Scope("email"))
                .build();
    }

    /**
     * Posts the profile as a form body on a background thread. The task yields the premium and
     * favorites strings, or null on any failure, non-2xx status, bad JSON or id mismatch.
     * onPostExecute then closes the activity with the stored result or with RESULT_CANCELED.
     */
    public void syncStatus(AccountUser user, final ProgressDialog progressDialog) {
        AsyncTask<AccountUser, Void, String[]> syncTask = new AsyncTask<AccountUser, Void, String[]>() {
            @Override
            protected String[] doInBackground(final AccountUser... params) {

                AccountUser user = params[0];

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                String [] sRet = null;
                HttpURLConnection c = null;

                // Each text field is UTF-8 URL-encoded and a null becomes empty; userId is sent as
                // it stands. For example, userName "Ana María" is sent as "Ana+Mar%C3%ADa".
                // userTypeId is "1" when pmm reports Facebook auth and "2" otherwise.
                try {
                    // The profile goes in the request body, not in the address.
                    final String sParams =
                            "userId=" + user.getUserId()
                                    + "&userTypeId=" + (pmm.isAuthentucatedFB() ? "1" : "2")
                                    + "&userName=" + (user.getUserName() == null ? "" : URLEncoder.encode(user.getUserName(), "utf-8"))
                                    + "&gender=" + (user.getGender() == null ? "" : URLEncoder.encode(user.getGender(), "utf-8"))
                                    + "&fullName=" + (user.getFullName() == null ? "" : URLEncoder.encode(user.getFullName(), "utf-8"))
                                    + "&firstName=" + (user.getFirstName() == null ? "" : URLEncoder.encode(user.getFirstName(), "utf-8"))
                                    + "&middleName=" + (user.getMiddleName() == null ? "" : URLEncoder.encode(user.getMiddleName(), "utf-8"))
                                    + "&lastName=" + (user.getLastName() == null ? "" : URLEncoder.encode(user.getLastName(), "utf-8"))
                                    + "&email=" + (user.getEmail() == null ? "" : URLEncoder.encode(user.getEmail(), "utf-8"))
                                    + "&birthDate=" + (user.getBirthDate() == null ? "" : URLEncoder.encode(user.getBirthDate(), "utf-8"))
                                    + "&appId=1"
                                    + "&sParam=SPARAM_PLACEHOLDER"
                                    + "&sVer=1";

                    // A malformed base address throws MalformedURLException, which is caught
                    // below, and the task then returns null.
                    URL u = new URL(_urlWS + "/createUpdateUserAppJson");
                    c = (HttpURLConnection) u.openConnection();
                    c.setRequestMethod("POST");
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // setDoOutput lets the form body be written and, together with POST, sends it
                    // as the request entity.
                    c.setDoOutput(true);
                    // Asks for an uncompressed response, so the reader below gets plain text.
                    c.setRequestProperty("Accept-Encoding", "identity");
                    c.setUseCaches(false);
                    c.setAllowUserInteraction(false);
                    // A timeout on connect or read throws SocketTimeoutException, which is an
                    // IOException. The result is null and the activity closes as cancelled.
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(10000);
                    c.connect();
                    c.getOutputStream().write(sParams.getBytes("utf-8"));
                    // Reading the status code finishes sending the body and waits for the server
                    // reply.
                    int status = c.getResponseCode();

                    // Only 200 and 201 are parsed. Any other status leaves sRet null and leads to
                    // the cancelled path.
                    switch (status) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            // Lines are joined with "\n", which JSONObject ignores as whitespace.
                            while ((line = br.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            br.close();

                            if(sb.toString() != null && !sb.toString().isEmpty()) {
                                try {
                                    JSONObject jsonObject = new JSONObject(sb.toString());
                                    // Expects an object named UserXa. A missing key makes
                                    // getString throw JSONException, which is caught, so the
                                    // result stays null.
                                    JSONObject jsonUserXa = jsonObject.getJSONObject("UserXa");

                                    String id = jsonUserXa.getString("UserId");
                                    // The reply counts only when its UserId matches exactly the id
                                    // that was sent; any other id yields null.
                                    if(id.compareTo(user.getUserId()) == 0) {

                                        String phone = jsonUserXa.getString("Phone");
                                        String email = jsonUserXa.getString("Email");
                                        String isTerms = jsonUserXa.getString("TermsAcceptanceTL");
                                        String isEmail = jsonUserXa.getString("EmailValidated");
                                        String userTaxiId = jsonUserXa.getString("TaxiID");

                                        SharedPreferences.Editor editor = sp.edit();

                                        editor.putString("phone", phone);
                                        editor.putString("email", email);
                                        // Only the exact string "1" maps to true, so for example
                                        // "0", "true" or "" all store false.
                                        editor.putBoolean("terms", (isTerms.compareTo("1") == 0));
                                        editor.putBoolean("emailValidated", (isEmail.compareTo("1") == 0));
                                        editor.putString("idUserTaxi", userTaxiId);
                                        editor.commit();

                                        // Records when the last successful sync happened, using
                                        // the device clock.
                                        pmm.setDateSyncStatus(new Date(System.currentTimeMillis()));

                                        // Both follow-up calls run here on the background thread.
                                        // Their strings reach onPostExecute as elements 0 and 1.
                                        String sNoAdsYear = pmm.verifyPremiumInServer(context);
                                        String sFavorites = pmm.verifyFavoritesInServer(context);

                                        sRet = new String[] {sNoAdsYear, sFavorites};
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                    }

                } catch (MalformedURLException ex) {
                    // Network and address failures are only logged; sRet stays null and the
                    // caller's activity is closed as cancelled.
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                } finally {
                    // Disconnect runs on every path, including parse failures and non-2xx
                    // statuses.
                    if (c != null) {
                        try {
                            c.disconnect();
                        } catch (Exception ex) {
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
                return sRet;
            }

            @Override
            protected void onPostExecute(String[] result) {
                // A non-null result always has two elements, premium first and favorites second.
                // The success path casts context directly, so it requires a BaseSignInActivity.
                if(result != null) {
                    if(progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }

                    pmm.verifyPremiumInServerResult(result[0]);
                    pmm.setFavoritesFromServer(result[1]);
                    pmm.setResultAndCloseActivity((BaseSignInActivity)context);

                } else {
                    // A null result dismisses the dialog and closes a BaseSignInActivity with
                    // RESULT_CANCELED, leaving the auth flags as they were.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    if (context instanceof BaseSignInActivity) {
                        ((BaseSignInActivity) context).setResult(Activity.RESULT_CANCELED);
                        ((BaseSignInActivity) context).finish();
                    }
                }
            }
        };

        syncTask.execute(user);
    }

    /**
     * Works from the SDK's current token. With no token, the dialog is dismissed and the activity
     * is closed with RESULT_CANCELED, without any network call.
     */
    public void connectToFB(final ProgressDialog progressDialog) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            GraphRequest request = GraphRequest.newMeRequest(
                    accessToken, new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {

                            AccountUser user = new AccountUser();

                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = sp.edit();

                            // When the Graph callback gets no object, nothing is stored and no
                            // sync starts.
                            if (object != null) {
                                String strName = object.optString("name");
                                String strEmail = object.optString("email");
                                String strId = object.optString("id");

                                editor.putString("userId", strId);
                                editor.putString("name", strName);
                                // optString returns "" for a missing field. An empty email
                                // therefore keeps any previously stored address and leaves the
                                // validation flags unchanged.
                                if (!strEmail.isEmpty()) {
                                    editor.putString("email", strEmail);
                                    editor.putBoolean("validatingEmail", false);
                                    editor.putBoolean("emailValidated", true);
                                }

                                editor.commit();

                                // The picture address is built from the user id and requests the
                                // normal size. Its download runs apart from the sync.
                                String strUrlImg = "https://graph.facebook.com/" + strId + "/picture?type=normal";

                                // Download & save image thumb
                                new DownloadImagePrefTask().execute(strUrlImg);

                                // Facebook gives no nickname here, so userName is always sent
                                // empty.
                                String sUserName = "";
                                String sGender = object.optString("gender");
                                String sFullName = object.optString("name");
                                String sFirstName = object.optString("first_name");
                                String sMiddleName = object.optString("middle_name");
                                String sLastName = object.optString("last_name");
                                // Read back after the commit above, so this is either the new
                                // Facebook email or the address stored earlier, and "" when there
                                // is neither.
                                String sEmail = sp.getString("email", "");
                                String sBirthDate = object.optString("birthday");

                                user.setUserId(strId);
                                user.setUserName(sUserName);
                                user.setGender(sGender);
                                user.setFullName(sFullName);
                                user.setFirstName(sFirstName);
                                user.setMiddleName(sMiddleName);
                                user.setLastName(sLastName);
                                user.setEmail(sEmail);
                                user.setBirthDate(sBirthDate);

                                syncStatus(user, progressDialog);
                            }
                        }
                    });

            Bundle parameters = new Bundle();
            // Only these fields are requested. Fields the user did not grant come back missing and
            // turn into "" through optString.
            parameters.putString("fields", "id,name,email,link,gender,first_name,middle_name,last_name,birthday");
            request.setParameters(parameters);
            request.executeAsync();
        } else {
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            if(this.context instanceof BaseSignInActivity) {
                ((BaseSignInActivity)this.context).setResult(Activity.RESULT_CANCELED);
                ((BaseSignInActivity)this.context).finish();
            }
        }
    }

    /**
     * Preferences are cleared first, whatever happens next. Without a current token the activity
     * is not finished.
     */
    public void logOutFB() {
        pmm.preferencesLogOut();
        if (AccessToken.getCurrentAccessToken() != null) {
            // Deleting /me/permissions removes the app's grants. The SDK logout and finish happen
            // only in the callback, whatever the response.
            new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/permissions/",
                    null,
                    HttpMethod.DELETE,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse graphResponse) {
                            LoginManager.getInstance().logOut();
                            if(context instanceof BaseSignInActivity) {
                                ((BaseSignInActivity)context).finish();
                            }
                        }
                    }
            ).executeAsync();
        }
    }

    /**
     * Commits the Facebook auth flags before fetching the profile, so they are already stored when
     * syncStatus builds its request.
     */
    public void successFacebook(final ProgressDialog progressDialog) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean("isAuthenticated", true);
        editor.putBoolean("isAuthenticatedFB", true);
        editor.putBoolean("isAuthenticatedGPlus", false);
        editor.commit();

        connectToFB(progressDialog);
    }

    /**
     * Fills a header with the stored name, email and picture when pmm reports a signed-in user.
     * Otherwise it shows the default image, the guest label "Invitado" and an empty email.
     */
    public void connectToDefault(TextView txtUsername, TextView txtEmail, CircleImageView imgUser, int imgUsuarioDefault) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);

        if (pmm.isAuthenticated()) {
            // The stored picture is fetched twice, once for the null check and once to display it;
            // a null result falls back to the resource id passed in.
            if (pmm.getImageUser() != null) {
                imgUser.setImageBitmap(pmm.getImageUser());
            } else {
                imgUser.setImageResource(imgUsuarioDefault);
            }

            // A missing name falls back to "Invitado", so an authenticated user with no stored
            // name looks like a guest.
            txtUsername.setText(sp.getString("name", "Invitado"));
            txtEmail.setText(sp.getString("email", ""));

        } else {
            imgUser.setImageResource(imgUsuarioDefault);
            txtUsername.setText("Invitado");
            txtEmail.setText("");
        }
    }

    /**
     * Downloads one image URL in the background and stores it in preferences under imgUser as
     * Base64 JPEG text. Both sign-in paths start one of these tasks.
     */
    private class DownloadImagePrefTask extends AsyncTask<String, Void, Bitmap> {

        public DownloadImagePrefTask() {
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Only the first argument is used; callers pass exactly one URL.
            String urldisplay = params[0];
            Bitmap image = null;
            InputStream in = null;

            try {
                BitmapFactory.Options newOpts = new BitmapFactory.Options();
                newOpts.inJustDecodeBounds = true;
                // Download Image from URL
                URL url = new URL(urldisplay);
                URLConnection urlConnection = url.openConnection();
                in = urlConnection.getInputStream();
                // Decode Bitmap
                image = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // Any failure, such as a bad URL, a network error or undecodable data, is logged.
                // image then stays null and nothing is stored.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            } finally {
                // Closes the stream on every path; a failed close is only printed.
                if(in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return image;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null bitmap leaves any earlier imgUser value in place.
            if (result != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 100 gives the least loss but the largest output, and the whole picture
                // is kept as one preference string.
                result.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                // Base64.DEFAULT inserts line breaks into the text, and Android's Base64 decoder
                // accepts them.
                String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("imgUser", encodedImage);
                editor.commit();
            }
        }
    }

}
