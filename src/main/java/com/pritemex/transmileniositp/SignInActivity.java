/*
 * Sign-in screen whose setup is left entirely to the base sign-in activity.
 */
package com.pritemex.transmileniositp;

import android.os.Bundle;

import base.activity.BaseSignInActivity;

public class SignInActivity extends BaseSignInActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
