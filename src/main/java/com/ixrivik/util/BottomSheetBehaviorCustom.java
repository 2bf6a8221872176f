/*
 * Bottom sheet behaviour whose touch interception catches a NullPointerException from the
 * superclass and answers false, so that touch is not intercepted instead of crashing the app.
 */
package com.ixrivik.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class BottomSheetBehaviorCustom<V extends View> extends BottomSheetBehavior<V> {

    public BottomSheetBehaviorCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetBehaviorCustom() {
        super();
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        boolean bRes = false;

        try {
            // Only NullPointerException is swallowed; any other exception from the superclass
            // still propagates to the caller.
            bRes = super.onInterceptTouchEvent(parent, child, event);
        } catch (NullPointerException e) {
            // no-op
        }

        return bRes;
    }
}
