/*
 * Robolectric tests of signing in and out through SignInActivity. signIn queues a Google or
 * Facebook account, taps the matching button and feeds back the chooser's answer. It then runs the
 * main looper until the screen finishes, since the sign-in ends asynchronously. Each test checks
 * the result code, the account written to the default SharedPreferences, and the user record
 * AppServices returns from the server started before each test. Sign-out tests build the screen
 * with LOGGED set to 1 and then answer or dismiss its confirmation dialog.
 */
package com.pritemex.transmileniositp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.fentaza.leositesbase_lib.base.FentazaBaseApp;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.AppServices;
import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    @Before
    public void startServer() throws Exception {
        // Runs before each test, so every sign-in below has a server to sync its profile with.
        StandInServer.start();
    }

    /** Opens the sign-in screen, taps the button and returns the account chooser's answer. */
    public static SignInActivity signIn(int button) throws InterruptedException {
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class).setup().get();
        screen.findViewById(button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        // The chooser's own intent is returned as its result data with RESULT_OK.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, chooser.intent);
        // This makes at most 500 rounds of 20 ms, about 10 seconds, running main-looper tasks each
        // round. If the screen never finishes, it is still returned and the caller's assertions
        // fail.
        for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return screen;
    }

    public static SignInActivity signInGoogle(String id, String name, String email) throws InterruptedException {
        // split(" ") takes parts 0 and 1 as first and last name. A one-word name throws
        // ArrayIndexOutOfBoundsException, and any third word is dropped.
        GoogleSignInApi.setNextAccount(new GoogleSignInAccount(id, name, name.split(" ")[0], name.split(" ")[1], email, null));
        return signIn(R.id.sign_in_go_button);
    }

    private SharedPreferences prefs(Activity a) {
        return PreferenceManager.getDefaultSharedPreferences(a);
    }

    @Test
    public void googleSignInIsKeptOnTheServerAndReturnsOk() throws Exception {
        SignInActivity screen = signInGoogle("1001", "Ana Ruiz", "ana@example.com");

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        SharedPreferences prefs = prefs(screen);
        assertTrue(prefs.getBoolean("isAuthenticated", false));
        assertTrue(prefs.getBoolean("isAuthenticatedGPlus", false));
        // Keys that must be false are read with default true, so a missing key fails the check
        // too.
        assertFalse(prefs.getBoolean("isAuthenticatedFB", true));
        assertEquals("1001", prefs.getString("userId", ""));
        assertEquals("Ana Ruiz", prefs.getString("name", ""));
        assertEquals("ana@example.com", prefs.getString("email", ""));
        assertTrue(prefs.getBoolean("emailValidated", false));
        assertFalse(prefs.getBoolean("terms", true));

        // The record the Google sign-in wrote is looked up with "2" and the account id, and it
        // holds the first and last names from the split.
        Map<String, String> user = AppServices.user("2", "1001");
        assertEquals("ana@example.com", user.get("Email"));
        assertEquals("Ana", user.get("FirstName"));
        assertEquals("Ruiz", user.get("LastName"));
    }

    @Test
    public void facebookSignInIsKeptOnTheServerAndReturnsOk() throws Exception {
        // The queued Facebook profile is a JSON object. Its fields reappear on the server under
        // FullName, FirstName, LastName, Gender and BirthDate, with the birthday kept as the same
        // string.
        LoginManager.setNextAccount(new JSONObject().put("id", "2002").put("name", "Luis Gómez")
                .put("email", "luis@example.com").put("link", "https://facebook.example/luis")
                .put("first_name", "Luis").put("last_name", "Gómez").put("gender", "male").put("birthday", "05/17/1990"));
        SignInActivity screen = signIn(R.id.sign_in_fb_button);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        SharedPreferences prefs = prefs(screen);
        assertTrue(prefs.getBoolean("isAuthenticated", false));
        assertTrue(prefs.getBoolean("isAuthenticatedFB", false));
        assertEquals("2002", prefs.getString("userId", ""));
        assertEquals("Luis Gómez", prefs.getString("name", ""));
        assertEquals("luis@example.com", prefs.getString("email", ""));

        Map<String, String> user = AppServices.user("1", "2002");
        assertEquals("Luis Gómez", user.get("FullName"));
        assertEquals("luis@example.com", user.get("Email"));
        assertEquals("Luis", user.get("FirstName"));
        assertEquals("Gómez", user.get("LastName"));
        assertEquals("male", user.get("Gender"));
        assertEquals("05/17/1990", user.get("BirthDate"));
    }

    /** Method and address of each profile sync the server got. */
    private static final List<String> syncRequests = new CopyOnWriteArrayList<>();

    @Test
    public void theProfileGoesInTheBodyNotInTheAddress() throws Exception {
        try {
            // A recording handler is put in front of AppServices on the sync path. An
            // IllegalArgumentException is taken to mean the path is already watched, and the
            // earlier handler, which writes to this same static list, stays.
            StandInServer.start().handle("/services.asmx/createUpdateUserAppJson", exchange -> {
                syncRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                new AppServices().handle(exchange);
            });
        } catch (IllegalArgumentException watchedAlready) {
        }
        // Cleared after registering, so only this sign-in's requests are counted.
        syncRequests.clear();
        signInGoogle("1008", "Rosa Vega", "rosa@example.com");

        // Exactly one request, a POST whose URI is the bare path with no query string.
        assertEquals(Arrays.asList("POST /services.asmx/createUpdateUserAppJson"), syncRequests);
        assertEquals("rosa@example.com", AppServices.user("2", "1008").get("Email"));
    }

    @Test
    public void aNoAdsYearKeptOnTheServerTurnsAdsOffAtSignIn() throws Exception {
        signInGoogle("1006", "Juan Mora", "juan@example.com");
        FentazaBaseApp app = (FentazaBaseApp) RuntimeEnvironment.getApplication();
        // The application object reports whether ads show, and a first sign-in with no stored
        // no-ads date leaves them on.
        assertTrue(app.getShowPublicity());

        // A no-ads year bought on another phone.
        long until = System.currentTimeMillis() + 86400000L;
        // Any time after now works: here it is one day ahead, 86,400,000 ms.
        AppServices.user("2", "1006").put("NoAdsUntil.1", String.valueOf(until));
        SignInActivity screen = signInGoogle("1006", "Juan Mora", "juan@example.com");

        // The server's value is copied exactly into expirationNoAdsYear, and ads are turned off.
        assertEquals(until, prefs(screen).getLong("expirationNoAdsYear", 0));
        assertFalse(app.getShowPublicity());
    }

    @Test
    public void signOutForgetsTheAccount() throws Exception {
        signInGoogle("1003", "Eva Díaz", "eva@example.com");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("favorites", "3;1").commit();   // her starred routes

        Intent intent = new Intent().putExtra("LOGGED", 1);
        // LOGGED set to 1 opens the screen in sign-out mode, with a confirmation dialog.
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        SharedPreferences prefs = prefs(screen);
        assertFalse(prefs.getBoolean("isAuthenticated", false));
        assertEquals("", prefs.getString("userId", ""));
        assertEquals("", prefs.getString("email", ""));
        // Sign-out clears both sessions: no Google account and no Facebook access token remain.
        assertNull(GoogleSignInApi.getSignedInAccount());
        assertNull(AccessToken.getCurrentAccessToken());
        // The next account, with no favourites on the server, sees none of Eva's.
        assertEquals("", prefs(signInGoogle("1004", "Beto Gil", "beto@example.com")).getString("favorites", ""));
    }

    @Test
    public void declinedOrLeftSignOutKeepsTheAccount() {
        Intent intent = new Intent().putExtra("LOGGED", 1);
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        // The account is stored while the dialog is open, so the checks below show that declining
        // or leaving keeps it.
        prefs(screen).edit().putBoolean("isAuthenticated", true).putString("userId", "1007").commit();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button also finishes the screen, but clears nothing.
        assertTrue(screen.isFinishing());

        screen = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        // The second screen's dialog is cancelled instead and back is pressed, which also finishes
        // the screen and leaves the flag and id stored.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertTrue(prefs(screen).getBoolean("isAuthenticated", false));
        assertEquals("1007", prefs(screen).getString("userId", ""));
    }

    @Test
    public void aServerThatDoesNotAnswerTheUserCancelsTheSignIn() throws Exception {
        // No user id: the server answers nothing.
        SignInActivity screen = signInGoogle("", "Sin Id", "sin@example.com");
        // An empty id gets no answer, so the screen finishes with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        // The id goes into the address as it is, so the server reads "12+34" as "12 34" and
        // answers another user.
        screen = signInGoogle("12+34", "Otro Id", "otro@example.com");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        // A record under "12 34" exists after the attempt, even though the sign-in itself ended
        // canceled.
        assertEquals("12 34", AppServices.user("2", "12 34").get("UserId"));
    }
}
