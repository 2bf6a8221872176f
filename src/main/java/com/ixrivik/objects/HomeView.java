/*
 * Wraps the list of home sections. The constructor and setter keep the given list itself, so later
 * changes to it show through getSections.
 */
package com.ixrivik.objects;

import java.util.ArrayList;

public class HomeView {

    private ArrayList<SectionHomeView> sections;

    public HomeView(ArrayList<SectionHomeView> sections) {
        this.sections = sections;
    }

    public ArrayList<SectionHomeView> getSections() {
        return sections;
    }

    public void setSections(ArrayList<SectionHomeView> sections) {
        this.sections = sections;
    }
}
