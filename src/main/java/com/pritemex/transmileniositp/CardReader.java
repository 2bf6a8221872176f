package com.pritemex.transmileniositp;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixrivik.application.IxrivikApp;
import com.ixrivik.objects.ExpandableHeightListView;
import com.ixrivik.objects.CardHistory;
import com.ixrivik.util.ReaderManager;
import com.pritemex.transmileniositp.adapter.CustomListAdapter;

import base.BaseActivityAdMob;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import tools.AdIds;

/**
 * Reads an IsoDep transit card over NFC and shows its balance, card number, fare counts and
 * movement history.
 */
public class CardReader extends BaseActivityAdMob {
    private IsoDep isoDep;
    private Tag tag;
    private Boolean nfcAvailable = false;
    private NfcAdapter nfcAdapter;
    private Boolean nfcEnabled = false;
    protected TextView balanceText;
    private TextView cardNumberText, tmFareText, sitpFareText, transferFareText;
    private LinearLayout balanceLayout;
    protected RelativeLayout balanceFinalLayout;
    private ExpandableHeightListView movementList;
    private ScrollView balanceScrollView;

    protected PendingIntent pendingIntent = null;

    /**
     * Sets up the views, the NFC reading and the ads.
     *
     * @param savedInstanceState {@link Bundle} saved state of the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Native ads are set up only while the application holds none.
        int nAppID = getResources().getInteger(getResources().getIdentifier("appID", "integer", getPackageName()));
        IxrivikApp mApp = ((IxrivikApp) getApplication());
        if (mApp.getNativeAds() == null) {
            mApp.initNativeAds(getResources().getString(R.string.admobBannerNative),
                    getResources().getString(R.string.admobAppId), AdIds.getAdmobId(this, nAppID), AdIds.getFacebookId(this, nAppID), getResources().getString(R.string.fbAppId));
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_reader);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.primaryDarkColor));
        }

        // start properties
        Toolbar toolbar;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new NavigationBackListener(this));
        balanceText = (TextView) findViewById(R.id.txtBalance);
        cardNumberText = (TextView) findViewById(R.id.txtCardNumber);
        tmFareText = (TextView) findViewById(R.id.txtTm);
        sitpFareText = (TextView) findViewById(R.id.txtSITP);
        transferFareText = (TextView) findViewById(R.id.txtTransbordos);
        balanceLayout = (LinearLayout) findViewById(R.id.layBalance);
        balanceFinalLayout = (RelativeLayout) findViewById(R.id.layBalanceFinal);
        movementList = (ExpandableHeightListView) findViewById(R.id.hGrid);
        movementList.setExpanded(true);
        balanceScrollView = (ScrollView) findViewById(R.id.scrollView);
        // when this activity is created the focus will be on the scroll view
        balanceScrollView.requestFocus();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.NFC) == PackageManager.PERMISSION_GRANTED) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);

            if (nfcAdapter != null) {
                nfcAvailable = true;
                if (nfcAdapter.isEnabled())
                    nfcEnabled = true;

                // Intent used by foreground dispatch, so tags scanned while this screen is in
                // front come back to this activity.
                pendingIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, CardReader.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_MUTABLE);
                // Covers the case where the activity itself was started by an NFC discovery
                // intent.
                handleNfcIntent(getIntent());
            }

            // A tag can also come from another screen under the TAG extra; it is read directly,
            // without the IsoDep tech check.
            tag = this.getIntent().getParcelableExtra("TAG");

            // Check if opened with a tag passed in the intent
            if (null != tag) {
                readCard();
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.NFC}, 1002);
        }

        /* Create analytic tracker to know about screen info  */
        sendScreenView("CardReader");

        /*  Create publicity banner  */
        loadAd((LinearLayout) findViewById(R.id.lytCardReader));

        /* Create ad mob id app and ad id interstitial    */
        setInterstitialId(getString(R.string.admob_interstitial));
        loadInterstitial(this);
    }

    /**
     * @param intent Intent general
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Tags found by foreground dispatch arrive here while the activity is running.
        handleNfcIntent(intent);
    }

    /**
     * Disable NFC intent manager on close activity
     */
    @Override
    public void onPause() {
        super.onPause();

        // Foreground dispatch must be turned off before the activity leaves the foreground;
        // onResume turns it on again.
        disableNfcDispatch();
    }

    /**
     * Reads the first four bytes of a successful response as an int; gives 0 when the command
     * failed or fewer than 4 bytes came back.
     */
    private int parseBalance(ReaderManager.Response apdu) {
        return apdu.isOkey() && apdu.size() >= 4 ? util.ConvertUtil.toInt(apdu.getBytes(), 0, 4) : 0;
    }

    // the negative balance is read from the second four bytes of the response
    private int parseNegativeValue(ReaderManager.Response apdu) {
        int value = 0;
        if (apdu.isOkey() && apdu.size() >= 8) {
            value = util.ConvertUtil.toInt(apdu.getBytes(), 4, 4);
            // A positive stored value becomes its negative, e.g. 3000 gives -3000; a zero or
            // negative stored value gives 0.
            value = (value > 0) ? value * -1 : 0;
        }

        return value;
    }

    /**
     * @param intent {@link Intent} that may carry an NFC tag
     */
    private void handleNfcIntent(Intent intent) {
        String action = intent.getAction();
        // Both tag and tech discovery actions are accepted, though enableNfcDispatch filters only
        // ACTION_TAG_DISCOVERED.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {

            // Kept in the field because readCard reads the tag from there.
            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] techList = tag.getTechList();
            String searchedTech = IsoDep.class.getName();
            // Only tags that list IsoDep are read; any other tag is ignored without notice.
            for (String tech : techList) {
                if (searchedTech.equals(tech)) {
                    vibrate();
                    readCard();
                }
            }
        }
    }

    /**
     * Selects the card application, then reads number, balance and history into the views. Any
     * read that throws after connecting ends with the prompt shown again and an error toast, and
     * the connection is closed in every case.
     */
    private void readCard() {
        String cardNumber;
        ReaderManager.Response response;
        int balance = 0;
        // IsoDep.get returns null for a tag without that tech, and then nothing is read.
        isoDep = IsoDep.get(tag);
        byte[] select = {ReaderManager.Tag.getBytes()[1], ReaderManager.Tag.getBytes()[2], ReaderManager.Tag.getBytes()[0], ReaderManager.Tag.getBytes()[0], ReaderManager.Tag.getBytes()[3], ReaderManager.Tag.getBytes()[0], ReaderManager.Tag.getBytes()[4]};
        ReaderManager.Tag cardReader = new ReaderManager.Tag(isoDep);
        if (isoDep != null) {
            try {
                isoDep.connect();
                response = cardReader.selectByName(select);

                // if the selection fails nothing else is read
                if (response.isOkey()) {
                    // The result layout is shown before the reads below; if a later read
                    // throws (a short reply, the card taken away), the catch puts the prompt
                    // back and says the card was not read.
                    balanceLayout.setVisibility(View.GONE);
                    balanceFinalLayout.setVisibility(View.VISIBLE);
                    balanceScrollView.setVisibility(View.VISIBLE);
                    // Bytes 8 to 15 of the select response hold the card number; a response
                    // shorter than 16 bytes is zero-padded, and one shorter than 8 bytes throws
                    // and ends the read.
                    cardNumber = ReaderManager.getNumberCard(Arrays.copyOfRange(response.getBytes(), 8, 16));

                    byte[] balanceCommand = {ReaderManager.Tag.getBytes()[5], ReaderManager.Tag.getBytes()[6], ReaderManager.Tag.getBytes()[0], ReaderManager.Tag.getBytes()[0], ReaderManager.Tag.getBytes()[7]};
                    byte[] negativeBalanceCommand = {ReaderManager.Tag.getBytes()[0], ReaderManager.Tag.getBytes()[11], ReaderManager.Tag.getBytes()[12], ReaderManager.Tag.getBytes()[0], ReaderManager.Tag.getBytes()[0], ReaderManager.Tag.getBytes()[13]};

                    balance = parseBalance(cardReader.readRecord(balanceCommand));
                    // Balances below -2137483648 are shifted up by Integer.MAX_VALUE, e.g.
                    // -2140000000 becomes 7483647.
                    if (balance < -2137483648)
                        balance += Integer.MAX_VALUE;

                    // Start of code to read the movements
                    //get movements history
                    ArrayList<CardHistory> movimientos = cardReader.parseLog(cardReader.readLog());
                    CustomListAdapter customAdapter = new CustomListAdapter(getApplicationContext(), R.layout.item_movimiento, movimientos);
                    movementList.setAdapter(customAdapter);
                    // End of code to read the movements

                    if (balance == 0) {
                        // An empty response throws on the first data byte; this is caught and
                        // logged here and the balance stays 0. A card taken away (IOException)
                        // goes on to the outer catch.
                        try {
                            response = cardReader.readRecord(negativeBalanceCommand);
                            if (response.getBytes()[0] == 1) {//if there is a negative balance
                                balance = parseNegativeValue(response);
                            }
                        } catch (RuntimeException e) {
                            Log.e(CardReader.class.getName(), e.getMessage());
                        }
                    }

                    // Shown with US digit grouping, e.g. 12500 as "12,500".
                    balanceText.setText(String.format(Locale.US, "%,d", balance));
                    cardNumberText.setText(cardNumber);

                    // Integer division gives the number of whole fares the balance covers, e.g.
                    // 7000 at a fare of 2500 gives 2.
                    int tm = balance / getResources().getInteger(R.integer.trasnmilenio_price);
                    int sitp = balance / getResources().getInteger(R.integer.sitp_price);
                    int transfer = balance / getResources().getInteger(R.integer.transbordo);

                    // A zero or negative balance shows 0 for every fare type rather than a
                    // negative count.
                    tm = (balance > 0) ? tm : 0;
                    sitp = (balance > 0) ? sitp : 0;
                    transfer = (balance > 0) ? transfer : 0;

                    tmFareText.setText(String.valueOf(tm));
                    sitpFareText.setText(String.valueOf(sitp));
                    transferFareText.setText(String.valueOf(transfer));

                    // when the card was readed the focus back to the scroll
                    balanceScrollView.requestFocus();

                    // start a custom event of read card
                    Bundle params = new Bundle();
                    // The balance is logged under "price" in COP and is negative when the card
                    // owes money.
                    params.putInt("price", balance);
                    params.putString("currency", "COP");
                    logEvent("read_card", params);
                }
            } catch (Exception e) {
                balanceLayout.setVisibility(View.VISIBLE);
                balanceFinalLayout.setVisibility(View.GONE);
                balanceScrollView.setVisibility(View.GONE);
                Toast.makeText(this, R.string.card_reader_error, Toast.LENGTH_LONG).show();
            } finally {
                // Close errors are ignored; isoDep is non-null here because of the check above.
                try {
                    isoDep.close();
                } catch (IOException ex) {
                    //Do nothing
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // On API 26 (Android O) the interstitial is skipped and the screen just finishes.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
            showInterstitial((BaseActivityAdMob.AdCallback) null);
        else
            finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Turned on at every resume to match the disable in onPause.
        enableNfcDispatch();
    }


    /**
     * Enabling Intent Reception
     */
    public void enableNfcDispatch() {
        // nfcAvailable is false when the NFC permission was missing or the device has no adapter;
        // then no dispatch is set up.
        if (nfcAvailable && nfcAdapter != null) {
            IntentFilter[] filters = new IntentFilter[1];
            filters[0] = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, filters, null);
        }
    }

    /**
     * Disable Intent Reception
     */
    public void disableNfcDispatch() {
        if (nfcAvailable && nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }

    }

    /**
     * Vibrates briefly when a card is detected
     */
    private void vibrate() {
        Vibrator vibrador = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 500 ms; this needs the VIBRATE permission.
        vibrador.vibrate(500);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1002: {
                if (grantResults.length > 0) {
                    int result = grantResults[0];
                }
                return;
            }
        }
    }
}
