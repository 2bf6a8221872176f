/*
 * Builds the home screen of a transit app: a grid of cards grouped under section titles, whose
 * taps open route calculators, bus and station lists, a map, recharge points, an NFC card reader
 * or a taxi request. A taxi request runs through a chain of preference checks, a contact-details
 * dialog, SOAP calls made by WebServiceAsyncTask and a JSON login made by WSLoginTaxiAsyncTask,
 * whose results lead back into openRequestTaxi or the dialog. A transfer-time countdown on a
 * button keeps its on/off flag and start time in default SharedPreferences, so onResume can
 * rebuild the timer and onPause can stop it. The toolbar slides out of view as the list scrolls.
 */
package com.pritemex.transmileniositp.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrivik.adapter.RecyclerAdapter;
import com.ixrivik.objects.CardHome;
import com.ixrivik.objects.ExpandableHeightGridView;
import com.ixrivik.objects.HeaderHome;
import com.ixrivik.objects.SectionHomeView;
import com.ixrivik.taxi.activity.BaseIxrivikTaxiRequest;
import com.ixrivik.taxi.model.Constants;
import com.pritemex.transmileniositp.ActivityFragment;
import com.pritemex.transmileniositp.Browser;
import com.pritemex.transmileniositp.CardReader;
import com.pritemex.transmileniositp.DrpOriDes;
import com.pritemex.transmileniositp.Home;
import com.pritemex.transmileniositp.Map;
import com.pritemex.transmileniositp.R;
import com.pritemex.transmileniositp.Troncal;
import com.pritemex.transmileniositp.notification.NotificationPublisher;
import com.pritemex.transmileniositp.notification.NotificationPublisherLastTen;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

import util.HidingScrollListener;
import util.SpacesItemDecoration;
import util.Utils;
import util.UtilsMovilixa;
import util.UtilsXa;

/**
 * HomeFragment
 */
public class HomeFragment extends Fragment {
  /**Section 1*/
  private String _urlWS, _namespaceWS, _soapActionWS;
  /**
   * Copied from the host Home in onCreateView and read by initRecyclerView to pick between the
   * card-reader card and the not-available card, so it must be set before that call.
   */
  private boolean isNfc = false;
  /**
   * Default NFC adapter, null on devices without NFC; used only in onCreate to set the two flags
   * below.
   */
  private NfcAdapter nfcAdapter;
  private RecyclerView recyclerView;
  private RecyclerAdapter adapter;
  /**
   * Mixed list of HeaderHome, SectionHomeView and CardHome objects; the span lookup and the
   * adapter both index into it by position.
   */
  private ArrayList<Object> items;
  /**Section 2*/
  private Toolbar toolbar;
  /**
   * Found in the activity layout, not the fragment's; shows the minutes left in the transfer
   * window, or transferTime when no countdown runs.
   */
  private Button btnTuLlaveTime;
  /**
   * Non-null only while a countdown runs; it is cancelled and cleared on pause or when the alarm
   * is cancelled.
   */
  protected CountDownTimer mCountDownTimerTrasbordo = null;
  private Menu menu;
  /**
   * Toolbar height in pixels, the distance onHide slides the toolbar container up by.
   */
  private int mToolbarHeight;
  /**
   * Window length in minutes, read from an integer resource in onActivityCreated;
   * reviewTimersTrasbordo adds it to the stored start time.
   */
  private int transferTime;
  private LinearLayout mToolbarContainer;

  /**
   * Both flags are set once in onCreate; isNFCEnabled decides whether the read-card tap opens
   * CardReader or an NFC settings prompt.
   */
  private Boolean isNFCDevice = false;
  private Boolean isNFCEnabled = false;

  public HomeFragment() {

  }

  /**
   * The argument bundle stays empty; the fragment reads no arguments.
   */
  public static HomeFragment newInstance() {
    Bundle args = new Bundle();
    HomeFragment f = new HomeFragment();
    f.setArguments(args);
    return f;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Reports the screen view only when the host is Home, though later methods cast the host to
    // Home without this check.
    if (getActivity() instanceof Home) {
      ((Home) getActivity()).sendScreenView("Home");
    }
    //Instance WebServices parameters
    _urlWS = getResources().getString(R.string.web_services);
    _namespaceWS = getResources().getString(R.string.web_services_namespace);
    // The SOAP action comes from the same string resource as the namespace, so both fields hold
    // the same value.
    _soapActionWS = getResources().getString(R.string.web_services_namespace);

    // getDefaultAdapter returns null without NFC hardware, which leaves both flags false; the
    // enabled state is read only here, so a settings change shows only when the fragment is
    // created again.
    nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
    if (nfcAdapter != null) {
      isNFCDevice = true;
      if (nfcAdapter.isEnabled()) {
        isNFCEnabled = true;
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    // startAlarmTuLlave writes the flag and start time, and the countdown's onFinish clears them;
    // both must be present to rebuild the timer.
    boolean isAlarmOn = preferences.getBoolean("tuLlaveAlarm", false);
    if (isAlarmOn) {
      long lMillTrasbordo = preferences.getLong("currentTimeMill", 0);
      // 0 is both the default and the cleared value, so it means no start time is stored.
      if (lMillTrasbordo > 0) {
        reviewTimersTrasbordo(lMillTrasbordo);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops the countdown so its callbacks don't update the button while paused; onResume builds a
    // new one from the stored start time. The scheduled notifications are separate and keep
    // running.
    if (mCountDownTimerTrasbordo != null) {
      mCountDownTimerTrasbordo.cancel();
      mCountDownTimerTrasbordo = null;
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.home_fragment, container, false);
    toolbar = (Toolbar) v.findViewById(R.id.toolbar);
    recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
    /**This is necessary because toolbar is Transparent by its height*/
    int paddingTop = UtilsMovilixa.getToolbarHeight(getActivity());
    // Top padding equal to the toolbar height keeps the first row below the overlaying toolbar;
    // the other paddings keep their layout values.
    recyclerView.setPadding(recyclerView.getPaddingLeft(), paddingTop, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());

    int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.defaultMiddlePadding);
    // Spacing between grid items, taken from the default middle padding dimension.
    recyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
    mToolbarHeight = UtilsMovilixa.getToolbarHeight(getActivity());
    mToolbarContainer = (LinearLayout) v.findViewById(R.id.toolbarContainer);
    ((Home) getActivity()).configureToolbar(toolbar);
    // Rebuilds the options menu for the toolbar just configured, before the next line reads the
    // menu back from Home.
    getActivity().supportInvalidateOptionsMenu();

    menu = ((Home) getActivity()).getMenu();
    // Read before initRecyclerView, which chooses the NFC card from it.
    isNfc = ((Home) getActivity()).isNfc();
    initRecyclerView();
    return v;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    //Setting default Transfer Time
    transferTime = getActivity().getResources().getInteger(R.integer.transferTime);
    // Looked up through getActivity, so the button must be in the activity's view hierarchy by the
    // time onActivityCreated runs.
    btnTuLlaveTime = (Button) getActivity().findViewById(R.id.btnTuLlaveTime);
    // Shows the full window length until a countdown replaces it; onResume runs after this and may
    // start one.
    btnTuLlaveTime.setText(Integer.toString(transferTime));
    btnTuLlaveTime.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startAlarmTuLlave();
      }
    });
    ((Home) getActivity()).loadAd((LinearLayout) getView().findViewById(R.id.lytFrgMain));
  }

  /**
   * Runs once the taxi login is settled. hasGps returns a code: 0 shows a no-GPS dialog, 1 hands
   * off to showSettingsAlert, 2 starts the taxi request screen, and any other value does nothing.
   */
  private void openRequestTaxi() {
    UtilsXa ut = new UtilsXa(getActivity());
    switch (ut.hasGps()) {
      case 0:
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("Ubicación de Taxi");
        alertDialog.setMessage("No se encontró GPS en el dispositivo");
        alertDialog.setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
          }
        });
        alertDialog.show();
        break;
      case 1:
        ut.showSettingsAlert();
        break;
      case 2:
        Intent i = new Intent(getActivity(), BaseIxrivikTaxiRequest.class);

        String latitude = getResources().getString(R.string.latitude);
        String longitude = getResources().getString(R.string.longitude);

        // The start coordinates come from string resources, not a location fix; Double.valueOf
        // throws NumberFormatException if either string is not numeric.
        double dLatitude = Double.valueOf(latitude);
        double dLongitude = Double.valueOf(longitude);

        i.putExtra("dLat", dLatitude);
        i.putExtra("dLon", dLongitude);
        startActivity(i);
        break;
    }
  }

  /**
   * Asks only for the contact data still missing: the email, phone and terms sections are hidden
   * when preferences already hold a validated email, a non-empty phone or accepted terms. Continue
   * validates, sends one of two SOAP requests depending on which sections show, saves the values
   * and closes the dialog; invalid input leaves the dialog open with a toast.
   */
  private void showValidateEmailPhoneDialog() {
    final Dialog dialog = new Dialog(getActivity());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    dialog.setContentView(R.layout.custom_email_phone);

    dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    final EditText editPhone = (EditText) dialog.findViewById(R.id.etPhone);
    final EditText editEmail = (EditText) dialog.findViewById(R.id.etEmail);
    final CheckBox checkTerms = (CheckBox) dialog.findViewById(R.id.checkTerms);
    final Button btnContinue = (Button) dialog.findViewById(R.id.btnContinue);
    TextView txtTerminos = (TextView) dialog.findViewById(R.id.txtTerminos);
    SpannableString ss = new SpannableString(getString(R.string.terms));
    ClickableSpan clickableSpan = new ClickableSpan() {

      @Override
      public void onClick(View textView) {
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_terms)));
        startActivity(webIntent);
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
      }
    };
    // Characters 7 through 28 of the terms string become a link to the terms URL; the string must
    // be at least 29 characters long or setSpan throws.
    ss.setSpan(clickableSpan, 7, 29, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    txtTerminos.setText(ss);
    // Without LinkMovementMethod the span is drawn but taps don't reach it; the transparent
    // highlight hides the tap colour.
    txtTerminos.setMovementMethod(LinkMovementMethod.getInstance());
    txtTerminos.setHighlightColor(Color.TRANSPARENT);

    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    // An email not yet validated is prefilled from preferences with the cursor at the end, so the
    // user can correct it and resend.
    if (!preferences.getBoolean("emailValidated", false)) {
      editEmail.setText(preferences.getString("email", ""));
      editEmail.setSelection(editEmail.getText().toString().length());
    } else {
      // With a validated email the section is hidden, and Continue reads the stored email instead.
      dialog.findViewById(R.id.lytEmail).setVisibility(View.GONE);
    }
    if (!preferences.getString("phone", "").isEmpty()) {
      dialog.findViewById(R.id.lytPhone).setVisibility(View.GONE);
    }
    if (preferences.getBoolean("terms", false)) {
      dialog.findViewById(R.id.lytTerms).setVisibility(View.GONE);
    }

    btnContinue.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String strPhone = "", strEmail = "";
        boolean isTerms = true;
        // Visibility decides where each value comes from: a visible section reads its widget, a
        // hidden one falls back to preferences. With the phone hidden and "3001234567" stored,
        // strPhone becomes that stored number.
        if (dialog.findViewById(R.id.lytPhone).getVisibility() == View.VISIBLE) {
          strPhone = editPhone.getText().toString();
        } else {
          strPhone = preferences.getString("phone", "");
        }
        if (dialog.findViewById(R.id.lytEmail).getVisibility() == View.VISIBLE) {
          if (preferences.getBoolean("validatingEmail", false)) {
            // The label changes only while a validation is pending, and it stays visible only when
            // the input then fails, since valid input closes the dialog.
            btnContinue.setText("Reenviar");
          }
          strEmail = editEmail.getText().toString();
        } else {
          strEmail = preferences.getString("email", "");
        }
        if (dialog.findViewById(R.id.lytTerms).getVisibility() == View.VISIBLE) {
          isTerms = checkTerms.isChecked();
        } else {
          isTerms = preferences.getBoolean("terms", false);
        }
        // All three checks must pass; a hidden email section whose stored email fails the pattern
        // still blocks the submit here.
        if (isPhoneValid(strPhone) && isEmailValid(strEmail) && isTerms) {
          SharedPreferences.Editor editor = preferences.edit();
          PropertyInfo[] params;
          // First request shape, for missing terms and phone: eight parameters to
          // updateAdditionalDataUserApp, with the email filled only when its section shows and
          // empty otherwise.
          if (dialog.findViewById(R.id.lytTerms).getVisibility() == View.VISIBLE && dialog.findViewById(R.id.lytPhone).getVisibility() == View.VISIBLE) {
            params = new PropertyInfo[8];
            params[0] = new PropertyInfo();
            params[0].setName("userId");
            params[0].setValue(preferences.getString("userId", ""));
            params[0].setType(String.class);
            params[1] = new PropertyInfo();
            params[1].setName("userTypeId");
            // userTypeId is 1 for a Facebook login and 2 for a Google login; with neither flag
            // set, no value is assigned.
            if (preferences.getBoolean("isAuthenticatedFB", false)) {
              params[1].setValue("1");
            } else if(preferences.getBoolean("isAuthenticatedGPlus", false)){
              params[1].setValue("2");
            }
            params[1].setType(String.class);
            if (dialog.findViewById(R.id.lytEmail).getVisibility() == View.VISIBLE) {
              editor.putString("email", editEmail.getText().toString());
              // Pending-validation flag; an isUserActiveApp reply of "1" clears it.
              editor.putBoolean("validatingEmail", true);
              params[2] = new PropertyInfo();
              params[2].setName("email");
              params[2].setValue(strEmail);
              params[2].setType(String.class);
              Toast.makeText(getActivity(), "Se le ha enviado un correo a la dirección especificada.\nDebe confirmar el email.", Toast.LENGTH_LONG).show();
            } else {
              params[2] = new PropertyInfo();
              params[2].setName("email");
              params[2].setValue("");
              params[2].setType(String.class);
            }
            params[3] = new PropertyInfo();
            params[3].setName("phone");
            params[3].setValue(strPhone);
            params[3].setType(String.class);
            params[4] = new PropertyInfo();
            params[4].setName("termsTL");
            // lytTerms shows only when terms was false when the dialog opened, so in this branch
            // the value sent is always 1.
            if (preferences.getBoolean("terms", false)) {
              params[4].setValue("");
            } else {
              params[4].setValue("1");
            }
            params[4].setType(String.class);
            params[5] = new PropertyInfo();
            params[5].setName("appId");
            params[5].setValue("1");
            params[5].setType(String.class);
            params[6] = new PropertyInfo();
            params[6].setName("sParam");
            params[6].setValue("S_PARAM_PLACEHOLDER");
            params[6].setType(String.class);
            params[7] = new PropertyInfo();
            params[7].setName("sVer");
            params[7].setValue("10");
            params[7].setType(String.class);
            new WebServiceAsyncTask(HomeFragment.this._urlWS, HomeFragment.this._namespaceWS, HomeFragment.this._soapActionWS, "updateAdditionalDataUserApp", params).execute();
          } else if (dialog.findViewById(R.id.lytEmail).getVisibility() == View.VISIBLE && dialog.findViewById(R.id.lytPhone).getVisibility() == View.GONE && dialog.findViewById(R.id.lytTerms).getVisibility() == View.GONE) {
            params = new PropertyInfo[6];
            params[0] = new PropertyInfo();
            params[0].setName("userId");
            params[0].setValue(preferences.getString("userId", ""));
            params[0].setType(String.class);
            params[1] = new PropertyInfo();
            params[1].setName("userTypeId");
            if (preferences.getBoolean("isAuthenticatedFB", false)) {
              params[1].setValue("1");
            } else if (preferences.getBoolean("isAuthenticatedGPlus", false)){
              params[1].setValue("2");
            }
            params[1].setType(String.class);
            params[2] = new PropertyInfo();
            params[2].setName("email");
            params[2].setValue(strEmail);
            params[2].setType(String.class);
            params[3] = new PropertyInfo();
            params[3].setName("appId");
            params[3].setValue("1");
            params[3].setType(String.class);
            params[4] = new PropertyInfo();
            params[4].setName("sParam");
            params[4].setValue("S_PARAM_PLACEHOLDER");
            params[4].setType(String.class);
            params[5] = new PropertyInfo();
            params[5].setName("sVer");
            params[5].setValue("10");
            params[5].setType(String.class);
            editor.putString("email", strEmail);
            editor.putBoolean("validatingEmail", true);
            new WebServiceAsyncTask(HomeFragment.this._urlWS, HomeFragment.this._namespaceWS, HomeFragment.this._soapActionWS, "updateEmailUserApp", params).execute();
            Toast.makeText(getActivity(), "Se le ha enviado un correo a la dirección especificada.\nDebe confirmar el email.", Toast.LENGTH_LONG).show();
          }
          // Saved on every valid submit, including values read back from preferences for hidden
          // sections; commit writes synchronously before the dialog closes.
          editor.putString("phone", strPhone);
          editor.putBoolean("terms", isTerms);
          editor.commit();
          dialog.dismiss();
        } else {
          // Only the first failing check is reported, in the order email, phone, terms.
          if (!isEmailValid(strEmail)) {
            Toast.makeText(getContext(), R.string.no_email, Toast.LENGTH_SHORT).show();
          } else if (!isPhoneValid(strPhone)) {
            Toast.makeText(getContext(), R.string.no_phone, Toast.LENGTH_SHORT).show();
          } else if (!isTerms) {
            Toast.makeText(getContext(), R.string.no_terms, Toast.LENGTH_SHORT).show();
          }
        }
      }
    });
    dialog.show();
  }

  public static boolean isEmailValid(String email) {
    boolean isValid = false;

    String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";

    Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(email);
    if (matcher.matches()) {
      isValid = true;
    }
    return isValid;
  }

  /**
   * Accepts any string of at least 10 characters that starts with 3; the other characters are not
   * checked. "3001234567" passes, while "6011234567" and "300123" fail. A null argument throws.
   */
  public static boolean isPhoneValid(String phone) {
    boolean isValid = false;
    //TODO: Validar
    if (!phone.isEmpty() && phone.length() >= 10) {
      if (phone.startsWith("3")) {
        isValid = true;
      }
    }
    return isValid;
  }

  /**
   * Opens the system location settings on Yes; setCancelable(false) means only the two buttons
   * close it.
   */
  private void buildAlertMessageNoGps() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
    .setCancelable(false)
    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
      public void onClick(final DialogInterface dialog, final int id) {
        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
      }
    })
    .setNegativeButton("No", new DialogInterface.OnClickListener() {
      public void onClick(final DialogInterface dialog, final int id) {
        dialog.cancel();
      }
    });
    final AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Scales by the display density and truncates: 145dp at density 2.0 gives 290 pixels, and at 1.5
   * gives 217.
   */
  public static int convertDpToPixels(float dp, Context context){
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics() );
  }

  //LoginTaxiStuffs
  public class WSLoginTaxiAsyncTask extends AsyncTask<String, Integer, String> {
    /**
     * Shown from onPreExecute until onPostExecute; it cannot be cancelled, so the user waits for
     * the reply.
     */
    private ProgressDialog progressDialog;
    private SharedPreferences preferences;

    /**
     * Sends the taxi login JSON built by loginTaxiRequest off the main thread. On an "ok" reply it
     * stores the taxi user id, reports it to the SOAP service and opens the taxi request; any
     * other reply shows a toast. The dialog is built from getActivity(), so the task must be
     * created while the fragment is attached.
     */
    public WSLoginTaxiAsyncTask(SharedPreferences preferences) {
      this.preferences = preferences;
      progressDialog = new ProgressDialog(getActivity());
      progressDialog.setTitle("Inicializando taxis libres");
      progressDialog.setMessage("Espere por favor");
      progressDialog.setCancelable(false);
      progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
      String result = "";
      try {
        // params[0] is the JSON string from loginTaxiRequest; any exception turns the result into
        // "FAIL".
        result = Constants.consultUrlTaxi(params[0]);
      } catch (Exception e) {
        result = "FAIL";
        e.printStackTrace();
      }
      return result;
    }

    @Override
    protected void onPostExecute(String s) {
      super.onPostExecute(s);
      progressDialog.dismiss();
      // Empty text means no reply. "FAIL" is not empty, so it reaches the JSON parse, which throws
      // and ends in the catch with the toast "Error de autenticación: FAIL".
      if (s.isEmpty()) {
        Toast.makeText(getActivity(), "Fallo en autenticación", Toast.LENGTH_SHORT).show();
      } else {
        try {
          JSONObject jsonObject = new JSONObject(s);
          // Success needs "error" to equal "ok" exactly; a missing "error" or "id" key throws
          // JSONException, which the catch below handles.
          if (jsonObject.getString("error").compareTo("ok") == 0) {
            SharedPreferences.Editor editor = preferences.edit();
            // Stored so that later pedirTaxi calls skip the login and go straight to
            // openRequestTaxi.
            editor.putString("idUserTaxi", jsonObject.getString("id"));
            editor.apply();
            /*Update data for Taxi*/
            PropertyInfo[] params = new PropertyInfo[9];
            // Same fields as the dialog's full update, but with empty contact data and a ninth
            // taxiId parameter carrying the new id.
            params[0] = new PropertyInfo();
            params[0].setName("userId");
            params[0].setValue(preferences.getString("userId", ""));
            params[0].setType(String.class);
            params[1] = new PropertyInfo();
            params[1].setName("userTypeId");
            if (preferences.getBoolean("isAuthenticatedFB", false)) {
              params[1].setValue("1");
            } else if(preferences.getBoolean("isAuthenticatedGPlus", false)){
              params[1].setValue("2");
            }
            params[1].setType(String.class);
            params[2] = new PropertyInfo();
            params[2].setName("email");
            params[2].setValue("");
            params[2].setType(String.class);
            params[3] = new PropertyInfo();
            params[3].setName("phone");
            params[3].setValue("");
            params[3].setType(String.class);
            params[4] = new PropertyInfo();
            params[4].setName("termsTL");
            params[4].setValue("");
            params[4].setType(String.class);
            params[5] = new PropertyInfo();
            params[5].setName("appId");
            params[5].setValue("1");
            params[5].setType(String.class);
            params[6] = new PropertyInfo();
            params[6].setName("sParam");
            params[6].setValue("S_PARAM_PLACEHOLDER");
            params[6].setType(String.class);
            params[7] = new PropertyInfo();
            params[7].setName("sVer");
            params[7].setValue("10");
            params[7].setType(String.class);
            params[8] = new PropertyInfo();
            params[8].setName("taxiId");
            params[8].setValue(jsonObject.getString("id"));
            params[8].setType(String.class);
            // No result is awaited: WebServiceAsyncTask acts only on isUserActiveApp replies, so
            // the reply to this call is dropped.
            new WebServiceAsyncTask(_urlWS, _namespaceWS, _soapActionWS, "updateAdditionalDataUserApp", params).execute();
            openRequestTaxi();
          } else {
            Toast.makeText(getActivity(), "Error de autenticación: " + s, Toast.LENGTH_SHORT).show();
          }
        } catch (JSONException e) {
          Toast.makeText(getActivity(), "Error de autenticación: " + s, Toast.LENGTH_SHORT).show();
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Builds the login request as one JSON string from the stored email, phone and name. The network
   * field is FACEBOOK when the Facebook flag is set and GOOGLE in every other case.
   */
  private void loginTaxiRequest() {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    String strJson =
        "{\"keyCommand\": \"" +
        "6" +
        "\", \"detailsCommand\": \"" +
        "CREATE_UPDATE_NEW_USER" +
        "\", \"canal\": \"" +
        "SITP" +
        "\"," +
        "\"clientOS\": \"" +
        "ANDROID" +
        "\"," +
        "\"email\": \"" +
        preferences.getString("email", "") +
        "\"," +
        "\"authToken\": \"" +
        //Ver de donde saco este parametro
        "oqfjoqw" +
        "\"," +
        "\"gcmToken\": \"" +
        "wepfkwepfkwe" +
        "\"," +
        "\"network\": \"" +
        (preferences.getBoolean("isAuthenticatedFB", false)? "FACEBOOK" : "GOOGLE") +
        "\", " +
        "\"networkId\": \"" +
        "" +
        "\", " +
        "\"telefono\": \"" +
        preferences.getString("phone", "") +
        "\"," +
        "\"nombre\": \"" +
        preferences.getString("name", "") +
        "\"" +
        "}";
    // The task keeps these preferences to store the returned taxi id.
    new WSLoginTaxiAsyncTask(preferences).execute(strJson);
  }
  //Section 1
  private void initRecyclerView() {
    // Items go in display order: a header, then four titled sections, each followed by its cards.
    // Each card carries an idSection from 1 to 4 and a position, and onItemClick switches on that
    // pair.
    items = new ArrayList<Object>();

    HeaderHome header = new HeaderHome(getText(R.string.home_header));
    items.add(header);

    String[] titlesCalcular = {getString(R.string.home_route)};
    SectionHomeView sectionCalcular = new SectionHomeView(titlesCalcular);
    items.add(sectionCalcular);

    CardHome cCalcTrans = new CardHome(getResources().getDrawable(R.drawable.card_calculo_tm), getResources().getString(R.string.home_transmilenio));
    cCalcTrans.setPosition(0);
    cCalcTrans.setIdSection(1);
    items.add(cCalcTrans);
    CardHome cCalcSitp = new CardHome(getResources().getDrawable(R.drawable.card_calculo_sitp), getResources().getString(R.string.home_sitp));
    cCalcSitp.setPosition(1);
    cCalcSitp.setIdSection(1);
    items.add(cCalcSitp);

    String[] titlesBuses = {getString(R.string.home_buses)};
    SectionHomeView sectionBuses = new SectionHomeView(titlesBuses);
    items.add(sectionBuses);

    CardHome cBusesTM = new CardHome(getResources().getDrawable(R.drawable.card_buses), getResources().getString(R.string.home_buses_servicios));
    cBusesTM.setPosition(0);
    cBusesTM.setIdSection(2);
    items.add(cBusesTM);


    CardHome cTaxi = new CardHome(getResources().getDrawable(R.drawable.card_taxi), getResources().getString(R.string.home_taxi));
    cTaxi.setPosition(1);
    cTaxi.setIdSection(2);
    items.add(cTaxi);

    String[] titlesEstaciones = {getString(R.string.home_estaciones)};
    SectionHomeView sectionEstaciones = new SectionHomeView(titlesEstaciones);
    items.add(sectionEstaciones);


    CardHome cEstacionesParaderos = new CardHome(getResources().getDrawable(R.drawable.card_paraderos), getResources().getString(R.string.home_estaciones_paraderos));
    cEstacionesParaderos.setPosition(0);
    cEstacionesParaderos.setIdSection(3);
    items.add(cEstacionesParaderos);

    CardHome cEstacionesMapa = new CardHome(getResources().getDrawable(R.drawable.card_mapa), getResources().getString(R.string.home_estaciones_mapa));
    cEstacionesMapa.setPosition(1);
    cEstacionesMapa.setIdSection(3);
    items.add(cEstacionesMapa);


    String[] titlesLlave = {getString(R.string.home_tu_llave)};
    SectionHomeView sectionLlave = new SectionHomeView(titlesLlave);
    items.add(sectionLlave);

    CardHome cLlavePuntos = new CardHome(getResources().getDrawable(R.drawable.card_puntos_recarga), getResources().getString(R.string.home_tu_llave_recarga));
    cLlavePuntos.setPosition(0);
    cLlavePuntos.setIdSection(4);
    items.add(cLlavePuntos);

    // The read-card card appears only for an NFC-capable host; otherwise a not-available card
    // takes its slot.
    if (isNfc) {
      CardHome cLlaveConsultar = new CardHome(getResources().getDrawable(R.drawable.card_lectura), getResources().getString(R.string.home_tu_llave_consultar));
      cLlaveConsultar.setPosition(1);
      cLlaveConsultar.setIdSection(4);
      items.add(cLlaveConsultar);
    } else {
      CardHome cNoNFC = new CardHome(getResources().getDrawable(R.drawable.card_no_nfc), getResources().getString(R.string.not_avaliable));
      cNoNFC.setIdSection(4);
      // Position -1 matches no case in onItemClick, so tapping this card does nothing.
      cNoNFC.setPosition(-1);
      items.add(cNoNFC);
    }

    // The column count is the screen width divided by 144dp, truncated: 1080 px at density 3.0 is
    // 1080 / 432 = 2.5, giving 2 columns.
    Display display = getActivity().getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    int width = size.x;
    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 144, getResources().getDisplayMetrics());
    final int columns = (int)(width/px);
    final GridLayoutManager manager = new GridLayoutManager(getActivity(), columns);
    // Cards take one column, while headers and section titles take the whole row, so each section
    // starts on a new line.
    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // Looks the item up by adapter position, so items must match the list the adapter holds.
        Object obj = items.get(position);
        if (obj instanceof CardHome) {
          return 1;
        }
        return columns;
      }
    });

    recyclerView.setLayoutManager(manager);
    // Taps dispatch on the card's section id, then its position. Section 1 opens the route
    // calculators, 2 the bus list or the taxi flow, 3 the station list or the map Browser, and 4
    // the recharge points or the card reader. Sections 2, 3 and 4 pass TYPE 1, 2 and 3 to
    // ActivityFragment.
    adapter = new RecyclerAdapter(getActivity(), items, new RecyclerAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(Object obj, int position) {
        CardHome card = (CardHome)obj;
        switch (card.getIdSection()) {
          case 1:
             switch (card.getPosition()) {
               case 0:
                 showCalcTM();
                 break;
               case 1:
                 showCalcSITP();
                 break;
             }
             break;
          case 2:
            Intent i = new Intent(getActivity(), ActivityFragment.class);
            switch (card.getPosition()) {
              case 0:
                i.putExtra("TYPE", 1);
                i.putExtra("POSITION", 0);
                getActivity().startActivity(i);
                break;
              case 1:
                pedirTaxi();
                break;
            }
            break;
          case 3:
            switch (card.getPosition()) {
              case 0:
                Intent intent = new Intent(getActivity(), ActivityFragment.class);
                intent.putExtra("TYPE", 2);
                intent.putExtra("POSITION", 0);
                getActivity().startActivity(intent);
                break;
              case 1:
                Intent iBrowser = new Intent(getActivity(), Browser.class);
                iBrowser.putExtra("IMAGE_ID", "0");
                iBrowser.putExtra("AGENCY", "TRANSMILENIO");
                startActivity(iBrowser);
                break;
            }
            break;
          case 4:
            switch (card.getPosition()) {
              case 0:
                Intent intent = new Intent(getActivity(), ActivityFragment.class);
                intent.putExtra("TYPE", 3);
                intent.putExtra("POSITION", 0);
                getActivity().startActivity(intent);
                break;
              case 1:
                // Uses the enabled state read in onCreate; when NFC is off, the user gets an NFC
                // settings prompt instead.
                if (isNFCEnabled) {
                  Intent iCardReader = new Intent(getActivity(), CardReader.class);
                  startActivity(iCardReader);
                } else {
                  UtilsXa ut = new UtilsXa(getActivity());
                  ut.showSettingsAlertNFC();
                }
                break;
            }
            break;
        }
      }
    });
    // onMoved shifts the toolbar along with the scroll, while onShow and onHide animate it fully
    // back in or up by mToolbarHeight.
    recyclerView.addOnScrollListener(new HidingScrollListener(getActivity()) {
      @Override
      public void onMoved(int distance) {
        mToolbarContainer.setTranslationY(-distance);
      }

      @Override
      public void onShow() {
        mToolbarContainer.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
      }

      @Override
      public void onHide() {
        mToolbarContainer.animate().translationY(-mToolbarHeight).setInterpolator(new AccelerateInterpolator(2)).start();
      }
    });
    // Called from onCreateView on the main thread, where runOnUiThread runs the runnable at once.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        recyclerView.setAdapter(adapter);
      }
    });
  }

  /**
   * Four route choices for TransMilenio, mapped by list index: station picker, map location, map
   * image in Browser, and trunk lines.
   */
  public void showCalcTM() {
    String[] items = new String[]{ "Estaciones", "Google Maps", "Mapa Transmilenio", "Troncales"};
    AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
    ab.setTitle("Cálculo de ruta");
    ab.setCancelable(true);
    ab.setItems(items, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface d, int choice) {
        if (choice == 0) {
          Intent intent = new Intent(getActivity(), DrpOriDes.class);
          intent.putExtra("POSITION", 0);
          intent.putExtra("AGENCY", "TRANSMILENIO");
          intent.putExtra("IS_TM", true);
          intent.putExtra("ORIGEN_DESTINO", 1);
          startActivity(intent);
        } else if (choice == 1) {
          Intent i = new Intent(getActivity(), Map.class);
          i.putExtra("SELECT_LOCATION", true);
          i.putExtra("AGENCY", "TRANSMILENIO");
          startActivity(i);
        } else if (choice == 2) {
          Intent intent = new Intent(getActivity(), Browser.class);
          intent.putExtra("ORIGEN_DESTINO", 1);
          intent.putExtra("IMAGE_ID", "0");
          intent.putExtra("AGENCY", "TRANSMILENIO");
          startActivity(intent);
        } else if (choice == 3) {
          Intent intent = new Intent(getActivity(), Troncal.class);
          startActivity(intent);

        }
      }
    });
    ab.show();
  }

  /**
   * Two route choices for SITP: the station picker with POSITION 1, or a map location.
   */
  public void showCalcSITP() {
    String[] items = new String[]{ "Estaciones", "Google Maps"};
    AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
    ab.setTitle("Cálculo de ruta");
    ab.setCancelable(true);
    ab.setItems(items, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface d, int choice) {
        if (choice == 0) {
          Intent intent = new Intent(getActivity(), DrpOriDes.class);
          intent.putExtra("AGENCY", "SITP");
          intent.putExtra("POSITION", 1);
          intent.putExtra("ORIGEN_DESTINO", 1);
          startActivity(intent);
        } else if (choice == 1) {
          Intent i = new Intent(getActivity(), Map.class);
          i.putExtra("SELECT_LOCATION", true);
          i.putExtra("AGENCY", "SITP");
          startActivity(i);
        }
      }
    });
    ab.show();
  }

  /**
   * Handles a tap on the taxi card, checking in order the network, the login, the stored email and
   * phone, email validation and the taxi user id. Missing contact data opens the dialog. A
   * validated email opens the taxi request when a taxi id is stored and logs in first when it is
   * not. An unvalidated email asks the server through isUserActiveApp, and WebServiceAsyncTask
   * continues the chain from its reply.
   */
  public void pedirTaxi() {
    if (UtilsXa.isNetworkAvailable(getActivity())) {
      final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
      if (preferences.getBoolean("isAuthenticated", false)) {
        if (preferences.getString("email", "").isEmpty() || preferences.getString("phone", "").isEmpty()) {
          showValidateEmailPhoneDialog();
        } else {
          if (preferences.getBoolean("emailValidated", false)) {
            if (!preferences.getString("idUserTaxi", "").isEmpty()) {
              openRequestTaxi();
            } else {
              loginTaxiRequest();
            }
          } else {
            // Five parameters, without email or phone; the onPostExecute below treats a reply of
            // "1" as an active user.
            PropertyInfo[] params = new PropertyInfo[5];
            params[0] = new PropertyInfo();
            params[0].setName("userId");
            params[0].setValue(preferences.getString("userId", ""));
            params[0].setType(String.class);
            params[1] = new PropertyInfo();
            params[1].setName("userTypeId");
            if (preferences.getBoolean("isAuthenticatedFB", false)) {
              params[1].setValue("1");
            } else if(preferences.getBoolean("isAuthenticatedGPlus", false)){
              params[1].setValue("2");
            }
            params[1].setType(String.class);
            params[2] = new PropertyInfo();
            params[2].setName("appId");
            params[2].setValue("1");
            params[2].setType(String.class);
            params[3] = new PropertyInfo();
            params[3].setName("sParam");
            params[3].setValue("S_PARAM_PLACEHOLDER");
            params[3].setType(String.class);
            params[4] = new PropertyInfo();
            params[4].setName("sVer");
            params[4].setValue("10");
            params[4].setType(String.class);
            new WebServiceAsyncTask(_urlWS, _namespaceWS, _soapActionWS, "isUserActiveApp", params).execute();
          }
        }
      } else {
        ((Home) getActivity()).showDialog();
      }
    } else {
      Toast.makeText(getActivity(), R.string.checkNetwork, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Expands the grid to its full content height and sets the column width to 145dp.
   */
  public void configureGridView(ExpandableHeightGridView view) {
    view.setExpanded(true);
    view.setColumnWidth(convertDpToPixels(145, getActivity().getApplicationContext()));
  }

  /**
   * Runs one SOAP call on a background thread with the given URL, namespace, action, method name
   * and parameters. Only isUserActiveApp replies are acted on; replies to the update methods are
   * dropped.
   */
  public class WebServiceAsyncTask extends AsyncTask<String, Void, String> {
    private String sUrl;
    private String sNamespace;
    private String sSoapAction;
    private String sMethod;
    private PropertyInfo[] params;
    public WebServiceAsyncTask(String sUrl, String sNamespace, String sSoapAction, String sMethod, PropertyInfo[] params) {
      this.sUrl = sUrl;
      this.sNamespace = sNamespace;
      this.sSoapAction = sSoapAction;
      this.sMethod = sMethod;
      this.params = params;
    }

    @Override
    protected String doInBackground(String... param) {
      return Utils.getWebServiceString(sUrl, sNamespace, sSoapAction, sMethod, params);
    }

    @Override
    protected void onPostExecute(String s) {
      super.onPostExecute(s);
      if (sMethod.compareTo("isUserActiveApp") == 0) {
        // "1" marks the email validated and clears the pending flag, then continues as pedirTaxi
        // does: open the taxi request when a taxi id is stored, otherwise log in. Any other reply
        // reopens the contact dialog.
        if (s.compareTo("1") == 0) {
          SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
          SharedPreferences.Editor editor = preferences.edit();
          editor.putBoolean("validatingEmail", false);
          editor.putBoolean("emailValidated", true);
          editor.commit();
          if (!preferences.getString("idUserTaxi", "").isEmpty()) {
            openRequestTaxi();
          } else {
            loginTaxiRequest();
          }
        } else {
          showValidateEmailPhoneDialog();
        }
      }
    }
  }

  /**
   * The window ends transferTime minutes after the start, and the remaining time is that end minus
   * now: started 5 minutes ago with transferTime 30, it is 25 minutes, or 1,500,000 ms. A window
   * already past gives a non-positive time, and CountDownTimer then calls onFinish at once,
   * clearing the stored alarm.
   */
  protected void reviewTimersTrasbordo(long lMillTrasbordo){
    GregorianCalendar windowEnd = new GregorianCalendar();
    windowEnd.setTimeInMillis(lMillTrasbordo);
    windowEnd.add(Calendar.MINUTE, transferTime);
    GregorianCalendar now = new GregorianCalendar();
    now.setTimeInMillis(System.currentTimeMillis());
    long lMillLeft = windowEnd.getTimeInMillis() - now.getTimeInMillis();

    mCountDownTimerTrasbordo = new CountDownTimer(lMillLeft, 1000) {
      public void onTick(long millisUntilFinished) {
        // Whole minutes left, rounded down: 754,000 ms shows 12.
        btnTuLlaveTime.setText(Integer.toString((int) (millisUntilFinished / 60000)));
      }
      public void onFinish() {
        // Restores the idle label and clears both alarm preferences, so onResume won't rebuild the
        // timer.
        btnTuLlaveTime.setText(Integer.toString(transferTime));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor= preferences.edit();
        editor.putBoolean("tuLlaveAlarm", false);
        editor.putLong("currentTimeMill", 0);
        editor.commit();
      }
    }.start();
  }

  /**
   * Toggles the transfer alarm after a confirmation dialog. Turning it on stores the start time,
   * schedules two notifications and starts the countdown. Turning it off cancels both
   * notifications, restores the label and stops the countdown.
   */
  public void startAlarmTuLlave() {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    boolean isAlarmOn = preferences.getBoolean("tuLlaveAlarm", false);

    if (isAlarmOn) {
      new AlertDialog.Builder(getActivity())
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setTitle("Alarma de Tiempo de Transbordo")
          .setMessage("¿Desea cancelar la alarma de " + transferTime + " minutos para trasbordos?")
          .setPositiveButton("Si", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              NotificationPublisher alarm = new NotificationPublisher();
              alarm.cancelNotification(getActivity().getApplicationContext());
              NotificationPublisherLastTen alarmLastTen = new NotificationPublisherLastTen();
              alarmLastTen.cancelNotification(getActivity().getApplicationContext());
              btnTuLlaveTime.setText(Integer.toString(transferTime));
              if (mCountDownTimerTrasbordo != null) {
                mCountDownTimerTrasbordo.cancel();
                mCountDownTimerTrasbordo = null;
              }
            }
          })
          .setNegativeButton("No", null)
          .show();
    } else {
      new AlertDialog.Builder(getActivity())
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setTitle("Alarma de Tiempo de Transbordo")
          .setMessage("¿Desea activar la alarma de " + transferTime + " minutos para trasbordos?")
          .setPositiveButton("Si", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              SharedPreferences.Editor editor= preferences.edit();
              editor.putBoolean("tuLlaveAlarm", true);
              // The same timestamp goes to preferences and to the countdown, so a later onResume
              // rebuilds the same window.
              long lMillTrasbordo = System.currentTimeMillis();
              editor.putLong("currentTimeMill", lMillTrasbordo);
              editor.commit();

              NotificationPublisher alarm = new NotificationPublisher();
              // Main notification, scheduled transferTime minutes ahead.
              alarm.scheduleNotification(getActivity().getApplicationContext(), transferTime);

              NotificationPublisherLastTen alarmLastTen = new NotificationPublisherLastTen();
              // Early warning transferAlertTime minutes before the end: with values 30 and 10, it
              // fires after 20 minutes.
              alarmLastTen.scheduleNotification(getActivity().getApplicationContext(), transferTime - getActivity().getResources().getInteger(R.integer.transferAlertTime));

              reviewTimersTrasbordo(lMillTrasbordo);
              // XXX in the message is replaced by the transferAlertTime value.
              Toast.makeText(getActivity().getApplicationContext(), "Será notificado cuando resten XXX minutos de trasbordo".replace("XXX", String.valueOf(getActivity().getResources().getInteger(R.integer.transferAlertTime))), Toast.LENGTH_LONG).show();
            }
          })
          .setNegativeButton("No", null)
          .show();
    }
  }
}
