// Stand-in for the Firebase SDK's FirebaseApp (the push and analytics backend is not available
// here): it only records that the app was initialised.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    public static FirebaseApp initializeApp(Context context) {
        if (instance == null) instance = new FirebaseApp();
        return instance;
    }
}
