/*
 * Robolectric tests of the sign-in screen against the backend started by StandInServer.start(). In
 * the first test a Google sign-in click launches a chooser, whose result is fed back. The screen
 * then syncs behind a progress dialog and finishes with RESULT_OK, storing isAuthenticated in the
 * default shared preferences. The second test starts the sync directly through onLoginSucceeded()
 * and destroys the screen while it runs. It checks that the dialog is dismissed and that the
 * screen never finishes with a result.
 */
package com.ixrivik.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.pritemex.transmileniositp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NewBaseLoginActivityTest {

    @Test
    public void signsInThenSyncsAndReturnsOk() throws Exception {
        StandInServer.start();
        NewBaseLoginActivity screen = Robolectric.buildActivity(NewBaseLoginActivity.class).setup().get();
        Button close = screen.findViewById(R.id.btnClose);
        // The close button is drawn with white text on a plain ColorDrawable of button_color.
        assertEquals(Color.WHITE, close.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(screen, R.color.button_color), ((android.graphics.drawable.ColorDrawable) close.getBackground()).getColor());

        // Queues the account the next sign-in call will return.
        GoogleSignInApi.setNextAccount(new GoogleSignInAccount("1201", "Rosa Peña", "Rosa", "Peña", "rosa@example.com", null));
        screen.findViewById(R.id.sign_in_go_button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        // The chooser's own Intent is passed back as its result data.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, chooser.intent);
        // The sync completes asynchronously, so the loop idles and sleeps 20 ms up to 500 times,
        // about ten seconds, until the screen finishes.
        for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("isAuthenticated", false));
        // The sync after the sign-in showed its own progress and closed it.
        boolean synced = false;
        // Of every dialog shown, the ProgressDialog carrying loading_message must be closed by
        // now. If several match, the last one decides.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ProgressDialog && screen.getString(R.string.loading_message).equals(shadowOf((ProgressDialog) d).getMessage().toString()))
                synced = !d.isShowing();
        assertTrue(synced);
    }

    @Test
    public void aScreenClosedDuringTheSyncKeepsNoDialogAndDoesNotReturn() throws Exception {
        StandInServer.start();
        ActivityController<NewBaseLoginActivity> controller = Robolectric.buildActivity(NewBaseLoginActivity.class).setup();
        NewBaseLoginActivity screen = controller.get();
        screen.onLoginSucceeded();
        // onLoginSucceeded skips the chooser and starts the sync, whose progress dialog is the
        // latest one shown.
        Dialog sync = ShadowDialog.getLatestDialog();
        assertTrue(sync.isShowing());

        controller.destroy();
        // Destroying the screen must already have dismissed the dialog. The idles that follow give
        // the sync about a second to end without finishing the destroyed screen.
        assertFalse(sync.isShowing());
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(screen.isFinishing());
    }
}
