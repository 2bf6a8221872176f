package com.pritemex.transmileniositp;

import android.os.Bundle;

import com.ixrivik.objects.UserSettings;
import com.ixrivik.utilPurchase.IabHelper;
import com.ixrivik.utilPurchase.PurchaseReceiver;

import base.screens.BaseSplashActivity;

import tools.NetworkStatus;

public class SplashScreen extends BaseSplashActivity {
    String productSku;
    IabHelper billingHelper;
    private UserSettings settings;
    private String publicKey;
    private PurchaseReceiver purchaseReceiver;
    /*! Maneja la compra de la publicidad paga !*/
    IabHelper.PurchaseListener purchaseListener = new PurchaseFinishedListener(this);

    /**
     * Sets up the splash screen and, when enabled and connected, the billing
     * for the paid advertising.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setHomeActivity(Home.class);
        setLayout(R.layout.splash); // Set layout
        // The same 383 is used as the version code in Home and PreferenceActivity.
        setVersionCode(383); // Set value to check in the preference if is first time using application
        settings = new UserSettings(getApplicationContext());

        // Billing setup starts only when it is enabled in the user settings and the device is
        // online; otherwise billingHelper stays null.
        if (settings.isBillingEnabled()) {
            NetworkStatus conector = new NetworkStatus(this);
            if (conector.connected) {
                productSku = getString(R.string.productSkuPublicity);
                publicKey = getString(R.string.publicKey);
                billingHelper = new IabHelper(this, publicKey);
                // Setup results come through BillingSetupListener.
                billingHelper.startSetup(new BillingSetupListener(this));
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws, so this runs only when one
        // was set.
        if (purchaseReceiver != null)
            unregisterReceiver(purchaseReceiver);
    }
}
