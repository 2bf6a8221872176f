package com.ixrivik.objects;

/**
 * Section row of the home feed: one or two titles shown side by side.
 */
public class SectionHomeView {
    private String[] titles;

    public SectionHomeView(String[] titles) {
        this.titles = titles;
    }

    public String[] getTitles() {
        return titles;
    }
}
