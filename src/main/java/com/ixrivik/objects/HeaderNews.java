package com.ixrivik.objects;

/**
 * Header row of the news list; the title is HTML.
 */
public class HeaderNews {
    private String title;

    public HeaderNews(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
