package com.pritemex.transmileniositp;

import android.os.Bundle;

import base.screens.BasePaymentsActivity;

public class PaymentsActivity extends BasePaymentsActivity {
    /**
     * Configures in-app billing: home and sign-in activities, product SKU and public key.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Billing values are set before super.onCreate so they are in place when the base screen
        // starts.
        setHomeActivity(Home.class);
        setSignInActivity(SignInActivity.class);
        setProductSku(getResources().getString(R.string.productSkuPublicity));
        setPublicKey(getString(R.string.publicKey));
        super.onCreate(savedInstanceState);
    }
}
