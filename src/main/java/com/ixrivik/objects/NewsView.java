package com.ixrivik.objects;

/**
 * One message of the mobility news feed: who posted it, its text and its date.
 */
public class NewsView {
    private String user;
    private String status;
    private String date;

    public NewsView(String user, String status, String date) {
        this.user = user;
        this.status = status;
        this.date = date;
    }

    public String getUser() {
        return user;
    }

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }
}
