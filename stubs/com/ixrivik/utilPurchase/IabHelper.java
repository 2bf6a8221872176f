// Stand-in for the Play in-app billing helper (Google Play billing v3), which can't be had here.
// It answers UNPAID: setup succeeds, no product is owned and a purchase flow is never completed.
// Only test code may make it paid, with setOwnedForTest.
package com.ixrivik.utilPurchase;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** The billing helper: set up, ask for an owned product, buy, and consume. Answers come on the main thread. */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /** Told when setup ends. */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /** Told the purchase a flow or query ended with (null when none). */
    public interface PurchaseListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /** The product the store says is owned; null (unpaid) unless test code set one. */
    private static Purchase owned;

    private final Handler main = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: makes the store own the purchase (paid), or nothing with null. */
    public static void setOwnedForTest(Purchase purchase) {
        owned = purchase;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        main.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /** Answers the owned purchase of the SKU, or a not-owned result with no purchase. */
    public void queryPurchase(final String sku, final PurchaseListener listener) {
        final Purchase p = owned != null && owned.getSku().equals(sku) ? owned : null;
        main.post(new Runnable() {
            public void run() {
                if (p != null) listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Owned."), p);
                else listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Not owned."), null);
            }
        });
    }

    /** The store's purchase screen is not here: the flow ends not completed, as when the buyer cancels. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final PurchaseListener listener, String payload) {
        main.post(new Runnable() {
            public void run() {
                listener.onPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase not completed."), null);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        final boolean wasOwned = owned != null && owned == purchase;
        if (wasOwned) owned = null;
        main.post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, wasOwned
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed.")
                        : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Not owned."));
            }
        });
    }
}
