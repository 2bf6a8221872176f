/*
 * Sells one product through IabHelper, whose setup must succeed before the buy button is enabled.
 * A tap on buy first checks the session; a user who is not signed in is sent to the sign-in
 * screen, and a successful return from it runs buy() again. A signed-in user starts the purchase
 * flow, with the stored user id as the last argument. The listener accepts a purchase only when
 * the result succeeded, a purchase came back and its payload passes PurchaseUtil's check; it then
 * hands the purchase to a PurchaseUtil built from the app's resources. Any other outcome shows a
 * not-completed message.
 */
package base.screens;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixrivik.shared.R;
import com.ixrivik.utilPurchase.IabHelper;
import com.ixrivik.utilPurchase.IabResult;
import com.ixrivik.utilPurchase.Purchase;
import com.ixrivik.utilPurchase.PurchaseUtil;

import base.BaseActivityAdMob;
import net.SessionManager;

/**
 * Purchase of the "no ads" product. Buying needs a signed-in user (the purchase carries the
 * user's id as its payload); a completed purchase of this user goes to PurchaseUtil, which
 * registers it with the web services, consumes it and opens the home screen. Subclasses set the
 * home and sign-in screens, the product SKU and the billing public key before super.onCreate.
 */
public class BasePaymentsActivity extends BaseActivityAdMob {
    /**
     * Marks the sign-in screen's result so onActivityResult can tell it apart.
     */
    private static final int RC_SIGN_IN = 3211;
    /**
     * The request code given to the purchase flow for its own result.
     */
    private static final int RC_PURCHASE = 10001;

    private Class<?> homeActivity;
    private Class<?> signInActivity;
    private String productSku;
    private String publicKey;
    private IabHelper billingHelper;
    private Button btnBuy;
    private TextView txtStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments);
        txtStatus = (TextView) findViewById(R.id.txtPaymentStatus);
        btnBuy = (Button) findViewById(R.id.btnBuy);
        // The button stays disabled until billing setup reports success, and it remains disabled
        // if setup fails.
        btnBuy.setEnabled(false);
        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy();
            }
        });

        // publicKey is read here, so setPublicKey must run before super.onCreate.
        billingHelper = new IabHelper(this, publicKey);
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                btnBuy.setEnabled(result.isSuccess());
            }
        });
    }

    private void buy() {
        // When no session exists, buying waits for sign-in; onActivityResult resumes it.
        if (!new SessionManager(this).isSignedIn()) {
            startActivityForResult(new Intent(this, signInActivity), RC_SIGN_IN);
            return;
        }
        // Falls back to an empty string when no user id is stored.
        String userId = PreferenceManager.getDefaultSharedPreferences(this).getString("userId", "");
        billingHelper.launchPurchaseFlow(this, productSku, RC_PURCHASE, new IabHelper.PurchaseListener() {
            @Override
            public void onPurchaseFinished(IabResult result, Purchase purchase) {
                // Any one of the three failures stops here, before the purchase reaches
                // PurchaseUtil.
                if (!result.isSuccess() || purchase == null || !PurchaseUtil.verifyDeveloperPayload(purchase, BasePaymentsActivity.this)) {
                    txtStatus.setText(R.string.payment_not_completed);
                    return;
                }
                // The same namespace string is passed as both of the last two arguments.
                String namespace = getString(R.string.web_services_namespace);
                new PurchaseUtil(getApplicationContext(), BasePaymentsActivity.this, homeActivity,
                        getResources().getInteger(R.integer.appID), billingHelper,
                        getString(R.string.payment_validating), getString(R.string.payment_error),
                        getString(R.string.payment_validated), false)
                        .consumeProduct(purchase, getString(R.string.web_services), namespace, namespace);
            }
        }, userId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful sign-in retries; a cancelled or failed sign-in leaves the screen as it
        // was.
        if (requestCode == RC_SIGN_IN && resultCode == RESULT_OK)
            buy();
    }

    public void setHomeActivity(Class<?> homeActivity) {
        this.homeActivity = homeActivity;
    }

    public void setSignInActivity(Class<?> signInActivity) {
        this.signInActivity = signInActivity;
    }

    public void setProductSku(String productSku) {
        this.productSku = productSku;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
