package com.pritemex.transmileniositp;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import com.ixrivik.objects.UserSettings;
import com.ixrivik.utilPurchase.IabHelper;
import com.ixrivik.utilPurchase.IabResult;
import com.ixrivik.utilPurchase.Purchase;
import com.ixrivik.utilPurchase.PurchaseUtil;
import com.ixrivik.utilPurchase.PurchaseReceiver;

import com.fentaza.leositesbase_lib.activity.BaseFentazaSplash;

import util.UtilsXa;

public class SplashScreen extends BaseFentazaSplash {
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
        setMainClass(Home.class);
        setLayout(R.layout.splash); // Set layout
        // The same 383 is used as the version code in Home and PreferenceActivity.
        setVersionCode(383); // Set value to check in the preference if is first time using application
        setText(getString(R.string.app_name));
        setImgSplash(getResources().getDrawable(R.mipmap.ic_launcher));
        setBackgroundSplash(Color.WHITE);
        settings = new UserSettings(getApplicationContext());

        // Billing setup starts only when it is enabled in the user settings and the device is
        // online; otherwise billingHelper stays null.
        if (settings.isBillingEnabled()) {
            UtilsXa conector = new UtilsXa(this);
            if (conector.bNetwork) {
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

    /**
     * Told when billing is set up: listens for purchases the store announces and asks whether the
     * "no ads" product is owned.
     */
    static class BillingSetupListener implements IabHelper.OnIabSetupFinishedListener {
        private final SplashScreen splash;

        BillingSetupListener(SplashScreen splash) {
            this.splash = splash;
        }

        @Override
        public void onIabSetupFinished(IabResult result) {
            if (!result.isSuccess())
                return;
            splash.purchaseReceiver = new PurchaseReceiver(new PurchaseReceiver.Listener() {
                @Override
                public void purchasesUpdated() {
                    splash.billingHelper.queryPurchase(splash.productSku, splash.purchaseListener);
                }
            });
            IntentFilter filter = new IntentFilter(PurchaseReceiver.ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                splash.registerReceiver(splash.purchaseReceiver, filter, Context.RECEIVER_EXPORTED);
            else
                splash.registerReceiver(splash.purchaseReceiver, filter);
            splash.billingHelper.queryPurchase(splash.productSku, splash.purchaseListener);
        }
    }

    /**
     * Told the "no ads" product the store holds: one this user bought goes to PurchaseUtil, which
     * registers it with the web services and consumes it, turning the ads off for a year.
     */
    static class PurchaseFinishedListener implements IabHelper.PurchaseListener {
        private final SplashScreen splash;

        PurchaseFinishedListener(SplashScreen splash) {
            this.splash = splash;
        }

        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase) {
            if (!result.isSuccess() || purchase == null || !PurchaseUtil.verifyDeveloperPayload(purchase, splash))
                return;
            String namespace = splash.getString(R.string.web_services_namespace);
            new PurchaseUtil(splash.getApplicationContext(), splash, null, splash.getResources().getInteger(R.integer.appID),
                    splash.billingHelper, splash.getString(R.string.payment_validating), splash.getString(R.string.payment_error),
                    splash.getString(R.string.payment_validated), true)
                    .consumeProduct(purchase, splash.getString(R.string.web_services), namespace, namespace);
        }
    }
}
