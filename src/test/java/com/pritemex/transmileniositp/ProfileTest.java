/*
 * Robolectric test of the profile screen and its logout path. It stores a signed-in state,
 * including a Base64 JPEG picture, in the default SharedPreferences and builds Profile. It then
 * checks the name, email and picture views. Next it follows the logout button into SignInActivity,
 * confirms the sign-out dialog there, and hands the result back to Profile. Finally it checks that
 * the sign-in flag is cleared and that Profile finishes.
 */
package com.pritemex.transmileniositp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void showsTheUserAndSignsOut() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Compressing an 8×8 bitmap at quality 100 gives real JPEG bytes, so the Base64 string
        // stored under imgUser decodes into an image.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isAuthenticated", true).putBoolean("isAuthenticatedGPlus", true)
                .putString("userId", "1001").putString("name", "Ana Ruiz").putString("email", "ana@example.com")
                .putString("imgUser", Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT)).commit();

        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
        assertEquals("Ana Ruiz", ((TextView) profile.findViewById(R.id.txtUsername)).getText().toString());
        assertEquals("ana@example.com", ((TextView) profile.findViewById(R.id.txtEmail)).getText().toString());
        // The drawable's type shows that the stored string was turned into a bitmap.
        assertTrue(((ImageView) profile.findViewById(R.id.imgUser)).getDrawable() instanceof BitmapDrawable);

        profile.findViewById(R.id.btnLogout).performClick();
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), started.intent.getComponent().getClassName());
        // With LOGGED set to 1, SignInActivity opens its sign-out confirmation dialog, which the
        // next lines answer.
        assertEquals(1, started.intent.getIntExtra("LOGGED", 0));

        // Robolectric does not launch started activities by itself, so SignInActivity is built
        // here from the very intent Profile started.
        Robolectric.buildActivity(SignInActivity.class, started.intent).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The result comes back as RESULT_CANCELED. The checks below read only the flag cleared by
        // the confirmed sign-out and whether Profile is finishing.
        shadowOf(profile).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

        assertFalse(PreferenceManager.getDefaultSharedPreferences(profile).getBoolean("isAuthenticated", false));
        assertTrue(profile.isFinishing());
    }
}
