// Stand-in for Google Play services' SignInButton (a sign-in service): a plain button labelled
// for Google sign-in; the screen sets what a tap does.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.google.android.gms.common.api.Scope;

public class SignInButton extends Button {
    public static final int SIZE_STANDARD = 0;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Google");
    }

    public void setSize(int size) {
    }

    public void setScopes(Scope[] scopes) {
    }
}
