/*
 * Keeps a user's favorite buses as one semicolon-joined string of ids under the "favorites" key in
 * the default shared preferences. addToFavorite toggles an id in or out of that list. When
 * ut.bNetwork is set and a login flag is stored, syncFavorites then sends the whole list to a SOAP
 * web service on a background task. Stored entries that contain commas are first rewritten to ids
 * through a database lookup by bus name, and haveToSyncStatus compares a stored sync date with the
 * same time tomorrow.
 */
package com.ixrivik.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ixrivik.database.DatabaseHelperTransmiSitp;
import com.ixrivik.objects.PreferenceIxrivikManager;
import com.ixrivik.shared.R;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.PropertyInfo;

import util.UserData;
import util.Utils;
import util.UtilsXa;

public class FavoriteManagement implements Serializable {
    private boolean isDialogAuthenticate;
    private Context context;
    private CallbackManager callbackManager;
    private AccessToken accessToken;
    private AccessTokenTracker accessTokenTracker;
    private boolean mIsResolving = false;
    private boolean mShouldResolve = false;
    private static final int RC_SIGN_IN = 1;
    private static final int RC_GET_ACCOUNTS = 159;
    // The connection to Google Play services.
    private GoogleApiClient mGoogleApiClient;
    private PreferenceIxrivikManager pmm;
    private UtilsXa ut;
    private int imgUsuarioDefault;
    private String _urlWS;
    private String _namespaceWS;
    private String _soapActionWS;
    private int _appId;



    /**
     * Leaves every field null or zero, so addToFavorite and syncFavorites, which read context, ut
     * and the service fields, need the other constructor; isFavorite reads no fields and works
     * here.
     */
    public FavoriteManagement() {
    }

    /**
     * Only the application context is kept, so preferences and the database are opened against it.
     * The app id comes from an integer resource named appID, looked up by name in the activity's
     * package; if it is absent, getIdentifier returns 0 and getInteger throws.
     */
    public FavoriteManagement(Activity activity, Resources res){
        context = activity.getApplicationContext();
        ut = new UtilsXa(activity);
        int appIdResId = activity.getResources().getIdentifier("appID", "integer", activity.getPackageName());
        _appId = activity.getResources().getInteger(appIdResId);
        pmm = new PreferenceIxrivikManager(context);
        this.activity = activity;
        _urlWS = res.getString(R.string.web_services);
        _namespaceWS  = res.getString(R.string.web_services_namespace);
        _soapActionWS = res.getString(R.string.web_services_namespace);
    }

    private Activity activity;

    /**
     * Removes IDBus if it is present and appends it otherwise, committing each change
     * synchronously and showing a short toast. Afterwards syncFavorites gets the two stored login
     * flags, but only while ut.bNetwork is true.
     */
    public void addToFavorite(int IDBus) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isAuthenticatedFB = prefs.getBoolean("isAuthenticatedFB", false);
        boolean isAuthenticatedGPlus = prefs.getBoolean("isAuthenticatedGPlus", false);

        String _bus = String.valueOf(IDBus);
        String prefsFavorites = prefs.getString("favorites", "");

        // A comma marks entries that are not plain ids; the list is converted and committed before
        // the membership test, so isFavorite compares against ids only.
        if (prefsFavorites.contains(",")) {
            prefsFavorites = convertFavoritos(prefsFavorites);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("favorites", prefsFavorites);
            edit.commit();
        }

        // The list is read again from prefs rather than from prefsFavorites, so it reflects any
        // conversion committed just above.
        if (isFavorite(_bus, prefs.getString("favorites", "")))
        {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("favorites", deleteFavorite(_bus, prefs.getString("favorites", "")));
            edit.commit();
            Toast.makeText(context, "Eliminado de favoritos correctamente", Toast.LENGTH_SHORT).show();
        }else {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("favorites", addFavorite(_bus, prefs.getString("favorites", "")));
            edit.commit();
            Toast.makeText(context, "Agregado a favoritos correctamente", Toast.LENGTH_SHORT).show();

        }
        if (ut.bNetwork) {
            syncFavorites(isAuthenticatedFB, isAuthenticatedGPlus);
        }
    }


    /**
     * Matches whole entries after splitting on ';', so "12" is not found in "112;3" but is found
     * in "112;12"; an empty list returns false without splitting.
     */
    public boolean isFavorite(String valueSearch, String favorites){
        boolean result = false;

        if(!favorites.isEmpty()){
            List<String> lstFavorites = Arrays.asList(favorites.split(";"));
            result = lstFavorites.contains(valueSearch);
        }

        return result;
    }

    /**
     * No duplicate check is made; addToFavorite reaches this only after isFavorite returned false.
     * Example: "" plus "7" gives "7", and "3;5" plus "7" gives "3;5;7".
     */
    private String addFavorite(String valueAdd, String favorites){
        if(favorites.isEmpty()){
            favorites = valueAdd;
        }else{
            favorites = favorites + ";" +valueAdd;
        }

        return favorites;
    }

    /**
     * Drops every occurrence of the value and any empty entry, then trims the trailing ';'.
     * Example: removing "7" from "3;7;;5" builds "3;5;" and returns "3;5"; removing the only entry
     * returns "".
     */
    private String deleteFavorite(String valueDelete, String favorites){
        String _return = "";
        String[] lFav = favorites.split(";");

        for (String fav: lFav) {
            if(!fav.equals(valueDelete) && !fav.isEmpty()){
                _return = _return + fav +";";
            }
        }

        if(_return.endsWith(";"))
            _return = _return.substring(0, _return.length() - 1);

        return _return;
    }


    /**
     * The first flag wins: user type "1" when isAuthenticatedFB is set, "2" when only
     * isAuthenticatedGPlus is. With neither flag, or with an empty stored userId, no task is
     * started.
     */
    protected void syncFavorites(boolean isAuthenticatedFB, boolean isAuthenticatedGPlus) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        UserData userData = null;

        if (isAuthenticatedFB)
            userData = new UserData(prefs.getString("userId", ""), "1");
        else if (isAuthenticatedGPlus)
            userData = new UserData(prefs.getString("userId", ""), "2");

        if (userData != null && !userData.UserId.isEmpty()) {
            // The worker thread reads the list again, so it sends whatever is stored when it runs;
            // an empty list makes no request and yields null.
            AsyncTask<UserData, Void, String> task = new AsyncTask<UserData, Void, String>() {
                @Override
                protected String doInBackground(UserData... params) {
                    UserData user = params[0];

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                    String userFavorites = prefs.getString("favorites", "");

                    String response = null;

                    if (!userFavorites.isEmpty()) {

                        // The same conversion is repeated here, so a call that did not come
                        // through addToFavorite still sends ids.
                        if (userFavorites.contains(",")) {
                            userFavorites = convertFavoritos(userFavorites);
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("favorites", userFavorites);
                            edit.commit();
                        }

                        // All six parameters go as strings: the user id, the user type, the list,
                        // the app id as text, and the fixed values for sParam and sVer.
                        PropertyInfo[] propertyInfos = new PropertyInfo[6];
                        propertyInfos[0] = new PropertyInfo();
                        propertyInfos[0].setName("userId");
                        propertyInfos[0].setValue(user.UserId);
                        propertyInfos[0].setType(String.class);
                        propertyInfos[1] = new PropertyInfo();
                        propertyInfos[1].setName("userTypeId");
                        propertyInfos[1].setValue(user.UserTypeId);
                        propertyInfos[1].setType(String.class);
                        propertyInfos[2] = new PropertyInfo();
                        propertyInfos[2].setName("favorites");
                        propertyInfos[2].setValue(userFavorites);
                        propertyInfos[2].setType(String.class);
                        propertyInfos[3] = new PropertyInfo();
                        propertyInfos[3].setName("appId");
                        propertyInfos[3].setValue(String.valueOf(_appId) );
                        propertyInfos[3].setType(String.class);
                        propertyInfos[4] = new PropertyInfo();
                        propertyInfos[4].setName("sParam");
                        propertyInfos[4].setValue("nuhbokmij");
                        propertyInfos[4].setType(String.class);
                        propertyInfos[5] = new PropertyInfo();
                        propertyInfos[5].setName("sVer");
                        propertyInfos[5].setValue("10" );
                        propertyInfos[5].setType(String.class);

                        response = Utils.getWebServiceString(_urlWS, _namespaceWS, _soapActionWS,
                                "createUpdateFavoritesUserApp", propertyInfos);
                    }

                    return response;
                }

                @Override
                protected void onPostExecute(String fav) {

                    try {
                        if (fav != null) {
                            if (fav != null && !fav.isEmpty()) {
                                fav.equals(" ");
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            };

            task.execute(userData);
        }
    }

    /**
     * Opens the bus database and walks the ';'-separated entries. For each entry containing a
     * comma, its first two characters are dropped and the rest is looked up as a bus name; entries
     * without a comma are left out. Each found id is prefixed with ';', and substring(1) strips
     * the first one. Example: "1,Alpha;2,Beta" looks up "Alpha" and "Beta", builds ";idA;idB" and
     * returns "idA;idB".
     */
    public String convertFavoritos(String favoritos){
        String _result = "";
        DatabaseHelperTransmiSitp db = new DatabaseHelperTransmiSitp(context, 1);
        db.openDataBase();

        String arFavorito[] = favoritos.split(";");

        for(String fav: arFavorito){
            if(fav.contains(",")){
                String busName = fav.substring(2);
                _result = _result + ";" + db.getIdBusFromName(busName);
            }
        }
        db.close();

        return _result.substring(1);
    }

    /**
     * Becomes false when the same time tomorrow is after the stored sync date, so it stays true
     * only when that date is at least one day ahead of now. If reading or comparing the date
     * throws, the trace is printed and true is returned.
     */
    public boolean haveToSyncStatus(){
        boolean bSync = true;
        Calendar cTomorrow = Calendar.getInstance();
        cTomorrow.setTime(new Date());
        cTomorrow.add(Calendar.DATE, 1);

        try{
            Date DateLastSync = pmm.getDateSyncStatus();
            if (cTomorrow.getTime().after(DateLastSync))
                bSync = false;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return bSync;
    }

}
