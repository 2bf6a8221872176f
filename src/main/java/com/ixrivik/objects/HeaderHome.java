package com.ixrivik.objects;

/**
 * Title row at the top of the home feed.
 */
public class HeaderHome {
    private CharSequence title;

    public HeaderHome(CharSequence title) {
        this.title = title;
    }

    public CharSequence getTitle() {
        return title;
    }
}
