package com.ixrivik.objects;

import android.view.View;

/**
 * Tapping an ExpandableTextView switches it between its trimmed and its full text.
 */
public class ExpandToggleListener implements View.OnClickListener {
    private final ExpandableTextView view;

    public ExpandToggleListener(ExpandableTextView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.trimmed = !view.trimmed;
        view.updateDisplayedText();
    }
}
