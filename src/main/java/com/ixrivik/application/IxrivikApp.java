/*
 * Application class that builds the ApiClient when the app object is constructed, then initialises
 * Firebase before running AppSetup.init in onCreate.
 */
package com.ixrivik.application;

import com.fentaza.leositesbase_lib.base.FentazaBaseApp;
import com.google.firebase.FirebaseApp;
import com.mobility.setup.AppSetup;

import net.ApiClient;
import net.SessionManager;

public class IxrivikApp extends FentazaBaseApp {
    public ApiClient apiClient;
    public SessionManager sessionManager;

    public IxrivikApp() {
        this.apiClient = new ApiClient();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseApp.initializeApp(this);
        AppSetup.init(this);

    }
}
