package com.ixrivik.objects;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.fentaza.leositesbase_lib.base.FentazaBaseApp;
import com.ixrivik.shared.R;

import lib.base.login.LoginListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.ksoap2.serialization.PropertyInfo;

import java.util.ArrayList;
import java.util.Date;

import util.Utils;

/**
 * The app's settings kept in the default SharedPreferences: the signed-in account (written by
 * SignInManager), what the server holds for it (premium, favourites), and the saved places (home,
 * work and the favourite places, each as PlaceOwn JSON).
 */
public class PreferenceIxrivikManager {
    private final Context context;
    private final SharedPreferences prefs;

    public PreferenceIxrivikManager(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // ---- web services

    public String get_urlWS() {
        return context.getString(R.string.web_services);
    }

    public String get_namespaceWS() {
        return context.getString(R.string.web_services_namespace);
    }

    /** The SOAP action prefix is the namespace, as for every call of the app. */
    public String get_soapActionWS() {
        return context.getString(R.string.web_services_namespace);
    }

    // ---- account

    public boolean isAuthenticated() {
        return prefs.getBoolean("isAuthenticated", false);
    }

    public boolean isAuthentucatedFB() {
        return prefs.getBoolean("isAuthenticatedFB", false);
    }

    /** The user's picture (pref imgUser, a Base64 JPEG), or null when none is stored. */
    public Bitmap getImageUser() {
        String encoded = prefs.getString("imgUser", "");
        if (encoded.isEmpty()) return null;
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Forgets the signed-in account, its favourites and what was read for it from the server. */
    public void preferencesLogOut() {
        prefs.edit().remove("isAuthenticated").remove("isAuthenticatedFB").remove("isAuthenticatedGPlus")
                .remove("userId").remove("name").remove("email").remove("imgUser").remove("phone")
                .remove("terms").remove("emailValidated").remove("validatingEmail").remove("idUserTaxi")
                .remove("dateSyncStatus").remove("favorites").commit();
    }

    /** The last profile sync with the server; null before the first one. */
    public Date getDateSyncStatus() {
        long millis = prefs.getLong("dateSyncStatus", 0);
        return millis == 0 ? null : new Date(millis);
    }

    public void setDateSyncStatus(Date date) {
        prefs.edit().putLong("dateSyncStatus", date.getTime()).commit();
    }

    /**
     * Asks the server until when the signed-in user has no ads (blocking; run off the UI thread).
     * @return the end of the no-ads time in ms, or "" when the server knows none.
     */
    public String verifyPremiumInServer(Context ctx) {
        return callUserService(ctx, "getPremiumUserApp");
    }

    /** Turns ads off when the server's no-ads time (from verifyPremiumInServer) has not ended. */
    public void verifyPremiumInServerResult(String noAdsYear) {
        if (noAdsYear == null || noAdsYear.trim().isEmpty()) return;
        long expiration = Long.parseLong(noAdsYear.trim());
        if (expiration > System.currentTimeMillis()) {
            prefs.edit().putLong("expirationNoAdsYear", expiration).commit();
            if (context.getApplicationContext() instanceof FentazaBaseApp)
                ((FentazaBaseApp) context.getApplicationContext()).setShowPublicity(false);
        }
    }

    /**
     * Asks the server for the signed-in user's favourite buses (blocking; run off the UI thread).
     * @return the ";"-separated bus ids, or "" when the server holds none.
     */
    public String verifyFavoritesInServer(Context ctx) {
        return callUserService(ctx, "getFavoritesUserApp");
    }

    /** Keeps the server's favourites when it holds some; otherwise the local ones stay. */
    public void setFavoritesFromServer(String favorites) {
        if (favorites != null && !favorites.isEmpty())
            prefs.edit().putString("favorites", favorites).commit();
    }

    /** Ends a successful sign-in: the sign-in screen returns RESULT_OK. */
    public void setResultAndCloseActivity(Activity activity) {
        // A login screen that syncs after signing in closes itself once that is done.
        if (activity instanceof LoginListener) {
            ((LoginListener) activity).onLoginSucceeded();
            return;
        }
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    private String callUserService(Context ctx, String method) {
        int appId = ctx.getResources().getInteger(ctx.getResources().getIdentifier("appID", "integer", ctx.getPackageName()));
        PropertyInfo[] props = new PropertyInfo[3];
        props[0] = property("userId", prefs.getString("userId", ""));
        props[1] = property("userTypeId", isAuthentucatedFB() ? "1" : "2");
        props[2] = property("appId", String.valueOf(appId));
        return Utils.getWebServiceString(get_urlWS(), get_namespaceWS(), get_soapActionWS(), method, props);
    }

    private static PropertyInfo property(String name, String value) {
        PropertyInfo p = new PropertyInfo();
        p.setName(name);
        p.setValue(value);
        p.setType(String.class);
        return p;
    }

    // ---- saved places

    public boolean isHome() {
        return prefs.getBoolean("isHome", false);
    }

    public void setHome(boolean isHome) {
        prefs.edit().putBoolean("isHome", isHome).commit();
    }

    public PlaceOwn getHomePlace() {
        String json = prefs.getString("homePlace", null);
        return json == null ? null : new PlaceOwn(json);
    }

    public void setHomePlace(PlaceOwn place) {
        prefs.edit().putString("homePlace", place.toJson()).commit();
    }

    public boolean isWork() {
        return prefs.getBoolean("isWork", false);
    }

    public void setWork(boolean isWork) {
        prefs.edit().putBoolean("isWork", isWork).commit();
    }

    public PlaceOwn getWorkPlace() {
        String json = prefs.getString("workPlace", null);
        return json == null ? null : new PlaceOwn(json);
    }

    public void setWorkPlace(PlaceOwn place) {
        prefs.edit().putString("workPlace", place.toJson()).commit();
    }

    /** The favourite places, in the order they were added. */
    public ArrayList<PlaceOwn> getPlaces() {
        ArrayList<PlaceOwn> places = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString("places", "[]"));
            for (int i = 0; i < array.length(); i++)
                places.add(new PlaceOwn(array.getString(i)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return places;
    }

    /** Adds a favourite place at the end. */
    public void setPlace(PlaceOwn place) {
        ArrayList<PlaceOwn> places = getPlaces();
        places.add(place);
        savePlaces(places);
    }

    /** Replaces a favourite place in its position; nothing changes when it is not saved. */
    public void updatePlace(PlaceOwn old, PlaceOwn updated) {
        ArrayList<PlaceOwn> places = getPlaces();
        int i = places.indexOf(old);
        if (i < 0) return;
        places.set(i, updated);
        savePlaces(places);
    }

    public void removePlace(PlaceOwn place) {
        ArrayList<PlaceOwn> places = getPlaces();
        if (places.remove(place))
            savePlaces(places);
    }

    private void savePlaces(ArrayList<PlaceOwn> places) {
        JSONArray array = new JSONArray();
        for (PlaceOwn p : places) array.put(p.toJson());
        prefs.edit().putString("places", array.toString()).commit();
    }
}
