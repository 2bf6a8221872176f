// Stand-in for Google Play services' Person (a sign-in service's profile): the profile of a
// signed-in Google account, with what the account tells (id, names, picture); the rest is unknown.
package com.google.android.gms.plus.model.people;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Reads the id, names and photo URL from the wrapped account; the middle name, nickname, birthday,
 * about-me, location and language are always empty strings.
 */
public class Person {
    private final GoogleSignInAccount account;

    public Person(GoogleSignInAccount account) {
        this.account = account;
    }

    public static final class Gender {
        public static final int MALE = 0;
        public static final int FEMALE = 1;
        public static final int OTHER = 2;
    }

    public final class Name {
        public String getGivenName() {
            return account.getGivenName();
        }

        public String getMiddleName() {
            return "";
        }

        public String getFamilyName() {
            return account.getFamilyName();
        }
    }

    public final class Image {
        public String getUrl() {
            return account.getPhotoUrl();
        }
    }

    public String getId() {
        return account.getId();
    }

    public String getDisplayName() {
        return account.getDisplayName();
    }

    public Name getName() {
        return new Name();
    }

    public Image getImage() {
        return new Image();
    }

    public String getNickname() {
        return "";
    }

    public String getBirthday() {
        return "";
    }

    /**
     * The real Person reports the profile's gender; this stub always gives OTHER.
     */
    public int getGender() {
        return Gender.OTHER;
    }

    public String getAboutMe() {
        return "";
    }

    public String getCurrentLocation() {
        return "";
    }

    public String getLanguage() {
        return "";
    }
}
