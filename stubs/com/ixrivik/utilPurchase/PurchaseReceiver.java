// Stand-in for the Play in-app billing helper's broadcast receiver (part of the billing
// stand-in, IabHelper): the store announces purchases made outside the app with ACTION.
package com.ixrivik.utilPurchase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Tells its listener when the store says the purchases changed. */
public class PurchaseReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    public interface Listener {
        void purchasesUpdated();
    }

    private final Listener listener;

    public PurchaseReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) listener.purchasesUpdated();
    }
}
