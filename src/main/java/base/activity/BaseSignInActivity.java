/*
 * Runs one of two modes, chosen by the "LOGGED" intent extra: 0 shows Google and Facebook sign-in
 * buttons, and any other value asks to confirm logging out. All sign-in, sign-out and revoke work
 * is passed to SignInManager, which both modes set up in onCreate. Results come back through
 * onActivityResult, which picks the provider by request code, shows a progress dialog and hands
 * that dialog to SignInManager. The style and provider setters must be called before onCreate,
 * because it reads them once while building the layout. The close button is disabled while a
 * sign-in runs, and back is ignored until it is enabled again.
 */
package base.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ixrivik.shared.R;
import com.ixrivik.util.SignInManager;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import util.UtilsXa;

public class BaseSignInActivity extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener, Serializable {

    private static final String TAG = "SignInActivity";
    /**
     * onActivityResult compares requestCode with this value to choose the Google branch.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * onActivityResult compares requestCode with this value to choose the Facebook branch.
     */
    private static final int FB_SIGN_IN = 64206;

    private SignInManager sim;
    /**
     * 0 means sign-in mode; any other value means logout mode, which builds no layout, so btnClose
     * stays null.
     */
    private int logged = 0;
    /**
     * Holds the latest dialog made by showDialog, which is then handed to SignInManager; each call
     * replaces it.
     */
    private ProgressDialog dialog;
    private int appID;
    private Button btnClose;
    private CallbackManager callbackManager;
    /** The close button's text colour, background drawable (0: the colour instead), label ("" keeps it) and caps. */
    private int buttonTextColor, buttonBackground, buttonColor;
    private String buttonText;
    private boolean buttonAllCaps, buttonStyled;
    /** The providers offered ("google", "facebook"); null offers both. */
    private List<String> loginConfiguration;

    /**
     * Has effect only before onCreate. text must not be null, because onCreate calls isEmpty on
     * it; an empty string keeps the layout's label.
     */
    public void setButtonStyle(int textColor, int background, String text, int color, boolean allCaps) {
        buttonTextColor = textColor;
        buttonBackground = background;
        buttonText = text;
        buttonColor = color;
        buttonAllCaps = allCaps;
        buttonStyled = true;
    }

    /**
     * Entries are matched as the exact strings "google" and "facebook", so an empty list hides
     * both buttons.
     */
    public void setLoginConfiguration(List<String> providers) {
        loginConfiguration = providers;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        UtilsXa ut = new UtilsXa(this);
        // The resource is looked up by name at runtime, so each app using this activity must
        // define an integer "appID"; if it is missing, getIdentifier returns 0 and getInteger
        // throws.
        int appIdResource = getResources().getIdentifier("appID", "integer", getPackageName());
        appID = getResources().getInteger(appIdResource);

        // finish only marks the activity to close, so onCreate still goes on to call
        // super.onCreate and build the rest.
        if (!ut.bNetwork) {
            Toast.makeText(this, "Revise su conexión a Internet", Toast.LENGTH_SHORT).show();
            finish();
        }

        super.onCreate(savedInstanceState);

        logged = getIntent().getIntExtra("LOGGED", 0);

        // Both modes set up both providers, because logout also calls SignInManager's Facebook
        // logout, sign-out and revoke.
        sim = new SignInManager(this);
        sim.initFacebook();
        sim.initGooglePlus(this, this);

        if (logged == 0) {
            setContentView(R.layout.activity_sign_in);
            btnClose = (Button) findViewById(R.id.btnClose);

            // This manager is created here and receives the Facebook login result that
            // onActivityResult passes to it.
            callbackManager = CallbackManager.Factory.create();
            LoginButton loginButton = (LoginButton) findViewById(R.id.sign_in_fb_button);
            // Gender and birthday are read from /me only with their own permissions.
            loginButton.setReadPermissions(Arrays.asList(
                    "public_profile", "email", "user_gender", "user_birthday"));

            // The click goes through signIn, so the close button is disabled before the Google
            // flow starts.
            findViewById(R.id.sign_in_go_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signIn();
                }
            });

            SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_go_button);
            signInButton.setSize(SignInButton.SIZE_STANDARD);
            signInButton.setScopes(sim.getScopes());

            // buttonStyled is set only by setButtonStyle, so without that call the layout's own
            // button look is kept.
            if (buttonStyled) {
                btnClose.setTextColor(buttonTextColor);
                if (buttonBackground != 0) btnClose.setBackgroundResource(buttonBackground);
                else btnClose.setBackgroundColor(buttonColor);
                if (!buttonText.isEmpty()) btnClose.setText(buttonText);
                btnClose.setAllCaps(buttonAllCaps);
            }
            if (loginConfiguration != null) {
                if (!loginConfiguration.contains("google")) signInButton.setVisibility(View.GONE);
                if (!loginConfiguration.contains("facebook")) loginButton.setVisibility(View.GONE);
            }
        } else {

            // Yes logs out of Facebook, signs out of Google, revokes access and then finishes. No
            // just cancels and finishes. Neither button sets a result.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.logout).setMessage(R.string.sure).setPositiveButton(R.string.sYes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            logOutFB();
                            signOut();
                            revokeAccess();
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.sNo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    }).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Any returning result disables closing. In this file, only the Facebook cancel and error
        // callbacks enable it again.
        btnClose.setEnabled(false);
        if (logged == 0) {
            if (requestCode == RC_SIGN_IN) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                showDialog();
                // The freshly shown dialog goes along with the result, so SignInManager gets the
                // same dialog the user sees.
                sim.handleSignInResult(result, dialog);
            } else if (requestCode == FB_SIGN_IN) {
                // The callback is registered on every Facebook result, just before
                // callbackManager.onActivityResult dispatches that result. Calling those two in
                // the other order would send the result before any callback was listening.
                LoginManager.getInstance().registerCallback(callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                showDialog();
                                sim.successFacebook(dialog);
                            }

                            @Override
                            public void onCancel() {
                                Toast.makeText(getApplicationContext(), "Cancel: ",
                                        Toast.LENGTH_SHORT).show();
                                btnClose.setEnabled(true);
                            }

                            @Override
                            public void onError(FacebookException exception) {
                                Toast.makeText(getApplicationContext(), "Error: " + exception.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                                btnClose.setEnabled(true);
                            }
                        });
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Disables closing first, so back and the close button do nothing while the Google flow is
     * open.
     */
    private void signIn() {
        btnClose.setEnabled(false);
        sim.signInGPlus();
    }

    private void signOut() {
        sim.signOut();
    }

    private void revokeAccess() {
        sim.revokeAccess();
    }

    /**
     * Only logs the failure; the buttons stay as they are and nothing is retried.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    public void logOutFB() {
        sim.logOutFB();
    }

    /**
     * The View parameter suits an onClick set in the layout; it reports RESULT_CANCELED to the
     * caller.
     */
    public void closeActivity(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The spinner cannot be dismissed by touch or back, so something else must close it.
     */
    public void showDialog() {
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(R.string.checkinServer));
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the close button is disabled (there is none in logout mode).
        if (btnClose == null || btnClose.isEnabled())
            super.onBackPressed();
    }
}
