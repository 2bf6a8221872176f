/*
 * Records an in-app purchase on a remote SOAP service, then consumes it and stores a premium flag
 * with an expiry one year ahead. consumeProduct reads the stored user and runs a background call
 * behind a progress dialog. A non-blank reply makes it ask the shared IabHelper to consume the
 * purchase. mConsumeFinishedListener then saves the flag and expiry, turns ads off on the
 * application object and reopens homeClass. Failures show msgError or are logged, and they finish
 * the calling activity unless fromSplash is set; verifyDeveloperPayload is a separate static check
 * against the stored user id.
 */
package com.ixrivik.utilPurchase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.fentaza.leositesbase_lib.base.FentazaBaseApp;

import java.util.Calendar;
import java.util.Date;

import org.ksoap2.serialization.PropertyInfo;

import util.UserData;
import util.Utils;

public class PurchaseUtil {

    /**
     * Must be the application object, because the consume listener casts it to the base app class
     * to turn ads off.
     */
    Context appContext;
    /**
     * Hosts the progress dialog and the home intent, and is cast to Activity and finished on
     * failure when fromSplash is false.
     */
    Context activityContext;

    private Class<?> homeClass;
    int appID;

    /**
     * When this is null at consume time, the listener skips all premium bookkeeping.
     */
    IabHelper mHelper;

    private static final String TAG = "PurchaseUtil";

    String msgValidatingPayment;
    String msgValidatedPayment;
    String msgError;
    /**
     * When true, failures leave the current screen open instead of finishing activityContext.
     */
    boolean fromSplash;



    /**
     * Runs after consumeAsync; only a successful consume with a non-null helper grants premium.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if(mHelper == null) {
                if(!fromSplash) {
                    ((Activity) activityContext).finish();
                }
            }else{
                if (result.isSuccess()) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("isPremium", true);
                    Calendar c = Calendar.getInstance();
                    c.setTime(new Date());
                    // The expiry is one calendar year from now; Calendar.add clamps the day when
                    // that month is shorter in the next year.
                    c.add(Calendar.YEAR, 1);
                    editor.putLong("expirationNoAdsYear", c.getTimeInMillis());
                    // commit writes synchronously, so the flag is stored before the toast and the
                    // home screen.
                    editor.commit();
                    ((FentazaBaseApp) appContext).setShowPublicity(false);
                    Toast.makeText(appContext, msgValidatedPayment, Toast.LENGTH_LONG).show();

                    // With no homeClass the user stays on the current screen, and that screen is
                    // not finished.
                    if (homeClass != null) {
                        Intent intent = new Intent(activityContext, homeClass);
                        // CLEAR_TOP drops activities above an existing home instance instead of
                        // stacking a new one on top of them.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activityContext.startActivity(intent);
                        Log.d(TAG, "End consumption flow.");
                    }
                } else {
                    Log.d(TAG, "Error while consuming: " + result);
                    if (!fromSplash) {
                        ((Activity) activityContext).finish();
                    }
                }
            }
        }
    };

    public PurchaseUtil(Context appContext, Context activityContext, Class<?> homeClass, int appID, IabHelper mHelper, String msgValidatingPayment, String msgError, String msgValidatedPayment, boolean fromSplash) {
        this.appContext = appContext;
        this.activityContext = activityContext;
        this.homeClass = homeClass;
        this.appID = appID;
        this.mHelper = mHelper;
        this.msgValidatingPayment = msgValidatingPayment;
        this.msgValidatedPayment = msgValidatedPayment;
        this.msgError = msgError;
        this.fromSplash = fromSplash;
    }

    public void consumeProduct(final Purchase purchase, String _urlWS, String _namespaceWS, String _soapActionWS) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        String sUserTypeId = "1"; //No logged by any social
        if (settings.getBoolean("isAuthenticatedGPlus", false)) {
            sUserTypeId = "2"; //GPlus
        }
        // An absent userId becomes an empty string, which stops the call below from running.
        UserData ud = new UserData(settings.getString("userId", ""), sUserTypeId);

        // Runs the SOAP registration off the main thread; its reply decides whether the purchase
        // is consumed.
        AsyncTask<UserData, Void, String> task = new AsyncTask<UserData, Void, String>() {
            private ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                dialog = new ProgressDialog(activityContext);
                // Cancelling only hides the dialog; the task keeps running and still handles the
                // reply.
                dialog.setCancelable(true);
                dialog.setMessage(msgValidatingPayment);
                dialog.show();
            }

            @Override
            protected String doInBackground(UserData... param) {
                UserData ud = param[0];
                String methodWSlNameCreateUserExtraApp = "createPremiumUserExtraApp";
                // Holds six named string parameters for createPremiumUserExtraApp; the purchase
                // order id is sent as extraData.
                PropertyInfo[] propsWSCreateUserExtraApp = new PropertyInfo[6];

                propsWSCreateUserExtraApp[0] = new PropertyInfo();
                propsWSCreateUserExtraApp[0].setName("userId");
                propsWSCreateUserExtraApp[0].setValue(ud.UserId);
                propsWSCreateUserExtraApp[0].setType(String.class);

                propsWSCreateUserExtraApp[1] = new PropertyInfo();
                propsWSCreateUserExtraApp[1].setName("userTypeId");
                propsWSCreateUserExtraApp[1].setValue(ud.UserTypeId);
                propsWSCreateUserExtraApp[1].setType(String.class);

                propsWSCreateUserExtraApp[2] = new PropertyInfo();
                propsWSCreateUserExtraApp[2].setName("extraData");
                propsWSCreateUserExtraApp[2].setValue(purchase.getOrderId());
                propsWSCreateUserExtraApp[2].setType(String.class);

                propsWSCreateUserExtraApp[3] = new PropertyInfo();
                propsWSCreateUserExtraApp[3].setName("appId");
                propsWSCreateUserExtraApp[3].setValue(appID);
                propsWSCreateUserExtraApp[3].setType(String.class);

                propsWSCreateUserExtraApp[4] = new PropertyInfo();
                propsWSCreateUserExtraApp[4].setName("sParam");
                propsWSCreateUserExtraApp[4].setValue("SERVICE_SECRET_PLACEHOLDER");
                propsWSCreateUserExtraApp[4].setType(String.class);

                propsWSCreateUserExtraApp[5] = new PropertyInfo();
                propsWSCreateUserExtraApp[5].setName("sVer");
                propsWSCreateUserExtraApp[5].setValue("1");
                propsWSCreateUserExtraApp[5].setType(String.class);

                // The reply is checked in onPostExecute, where an empty or single-space string
                // counts as failure.
                return Utils.getWebServiceString(_urlWS, _namespaceWS, _soapActionWS, methodWSlNameCreateUserExtraApp, propsWSCreateUserExtraApp);
            }

            @Override
            protected void onPostExecute(final String userPremiumCreated) {
                try {
                    // hide progress dialog
                    if (dialog != null && dialog.isShowing()) {
                        try {
                            // Dismiss can throw if the activity window is already gone; ignoring
                            // that lets the reply still be handled.
                            dialog.dismiss();
                        } catch (Exception e) {

                        }
                    }

                    // A null reply throws here and is caught by the outer handler, which shows the
                    // same error.
                    if (userPremiumCreated.isEmpty() || userPremiumCreated.equals(" ")) {

                        Toast.makeText(appContext, msgError, Toast.LENGTH_LONG).show();

                        if (!fromSplash) {
                            ((Activity) activityContext).finish();
                        }
                    } else {
                        //Consumo el bonus una sola vez
                        try {
                            // Consumption completes in mConsumeFinishedListener, and nothing is
                            // granted until then.
                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            Log.d(TAG, "Error consuming product. Another async operation in progress.");

                            if (!fromSplash) {
                                ((Activity) activityContext).finish();
                            }
                        }

                    }
                } catch (Exception e) {
                    Toast.makeText(appContext, msgError, Toast.LENGTH_LONG).show();

                    if (!fromSplash) {
                        ((Activity) activityContext).finish();
                    }
                }
            }
        };
        // With no stored user id the task never runs: no dialog, no call and no consume, and the
        // activity stays open.
        if (!ud.UserId.isEmpty()) {
            task.execute(ud);
        }
    }

    /**
     * Returns true only when the purchase payload equals the stored userId; with no stored id, the
     * payload is compared against "NO_USER".
     */
    public static boolean verifyDeveloperPayload(Purchase p, Context context) {
        String payload = p.getDeveloperPayload();

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        String userId = settings.getString("userId", "NO_USER");

        return payload.equals(userId);
    }

}
