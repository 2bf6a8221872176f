/*
 * Drives the payments base screen under Robolectric. A buy tap without a signed-in user asks the
 * configured sign-in screen for a result. After an OK result with a stored user, the unpaid
 * purchase leaves the premium flag unset and publicity on.
 */
package base.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.ixrivik.application.IxrivikApp;
import com.pritemex.transmileniositp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BasePaymentsActivityTest {
    /** Set up as the app's PaymentsActivity sets itself up. */
    public static class Payments extends BasePaymentsActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Home, sign-in class, product SKU and public key are set before super.onCreate, so
            // they are in place when the base class creates the screen.
            setHomeActivity(Activity.class);
            setSignInActivity(SignIn.class);
            setProductSku(getString(R.string.productSkuPublicity));
            setPublicKey(getString(R.string.publicKey));
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Only its class name matters; the test checks that the buy tap targets it.
     */
    public static class SignIn extends Activity {
    }

    @Test
    public void buyingNeedsSignInAndTheUnpaidStoreLeavesTheAdsOn() {
        IxrivikApp app = (IxrivikApp) RuntimeEnvironment.getApplication();
        Payments payments = Robolectric.buildActivity(Payments.class).setup().get();
        // Runs the work that creation posted to the main looper before the button is used.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        payments.findViewById(R.id.btnBuy).performClick();
        Intent signIn = Shadows.shadowOf(payments).getNextStartedActivityForResult().intent;
        assertEquals(SignIn.class.getName(), signIn.getComponent().getClassName());

        // The signed-in state must be in preferences before the result arrives, since
        // Navigation.openAfterLogin returns only RESULT_OK with no data.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("isAuthenticated", true).putString("userId", "u1").commit();
        Shadows.shadowOf(payments).receiveResult(signIn, Activity.RESULT_OK, null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.payment_not_completed),
                ((TextView) payments.findViewById(R.id.txtPaymentStatus)).getText().toString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isPremium", false));
        assertTrue(app.getShowPublicity());
    }
}
