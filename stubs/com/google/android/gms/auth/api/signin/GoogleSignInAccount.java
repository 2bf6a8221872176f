// Stand-in for Google Play services' GoogleSignInAccount (the Google sign-in service): a Google
// account's id, names, email and picture address.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    private final String givenName;
    private final String familyName;
    private final String email;
    private final String photoUrl;

    /**
     * A public constructor, which Play services' GoogleSignInAccount does not offer.
     */
    public GoogleSignInAccount(String id, String displayName, String givenName, String familyName, String email, String photoUrl) {
        this.id = id;
        this.displayName = displayName;
        this.givenName = givenName;
        this.familyName = familyName;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    void putInto(Intent intent) {
        intent.putExtra("googleSignInAccount.id", id);
        intent.putExtra("googleSignInAccount.displayName", displayName);
        intent.putExtra("googleSignInAccount.givenName", givenName);
        intent.putExtra("googleSignInAccount.familyName", familyName);
        intent.putExtra("googleSignInAccount.email", email);
        intent.putExtra("googleSignInAccount.photoUrl", photoUrl);
    }

    static GoogleSignInAccount from(Intent intent) {
        if (!intent.hasExtra("googleSignInAccount.id")) return null;
        return new GoogleSignInAccount(intent.getStringExtra("googleSignInAccount.id"),
                intent.getStringExtra("googleSignInAccount.displayName"),
                intent.getStringExtra("googleSignInAccount.givenName"),
                intent.getStringExtra("googleSignInAccount.familyName"),
                intent.getStringExtra("googleSignInAccount.email"),
                intent.getStringExtra("googleSignInAccount.photoUrl"));
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Gives the picture address as a String, unlike Play services, whose getPhotoUrl returns a
     * Uri.
     */
    public String getPhotoUrl() {
        return photoUrl;
    }
}
