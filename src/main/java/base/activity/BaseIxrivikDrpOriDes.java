/*
 * Lets the user choose a start and end point for a trip and opens a route screen for them.
 * onCreate builds the screen, finds the app's Search and Route activities by package name, and
 * restores any saved picks. Tapping either field opens Search for a result, and onActivityResult
 * stores a station, a map point or place, or starts a GPS fix through GpsOneLocation. That fix
 * comes back through the puente handler, which also shows and ends a progress dialog and a wake
 * lock. exchangeClick only moves the two fields on screen and flips isChange.
 * startActivityOrigenDestino and onSaveInstanceState read isChange to decide which stored slot
 * counts as origin.
 */
package base.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import androidx.cardview.widget.CardView;
import androidx.appcompat.widget.Toolbar;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import base.BaseActivityAdMob;

import com.ixrivik.objects.PlaceOwn;
import com.ixrivik.shared.R;

import util.GpsOneLocation;
import util.Utils;
import util.UtilsXa;

public class BaseIxrivikDrpOriDes extends BaseActivityAdMob{
    private TextSwitcher tvOrigen,tvDestino;
    private TextView tvTm,tvSitp;
    private ImageView imgTm,imgSitp,imgExchange,imgFirst,imgSecond;
    private RelativeLayout lytOriDes,lytOrigen,lytDestino;

    private PowerManager _powermanager;
    private LinearLayout lytSystem;
    private String _sAgency;
    /**
     * Each slot holds -1 when nothing is chosen, 0 when the pick is a point (map, place or GPS)
     * whose position is in _lOrigin/_lDestination, and a nonzero station id otherwise. appID is
     * read from resources and picks the agency selector and the branch of
     * startActivityOrigenDestino.
     */
    private int _estacionOrigen = -1,_estacionDestino = -1,appID;
    private Class<?> actSearch,actRoute;
    /**
     * isChange is true while the destination field is drawn above the origin field; slot data
     * never moves, only its role on screen. isSelected turns true on any accepted Search result
     * and decides whether onSaveInstanceState writes slot data.
     */
    private boolean isTm,isSelected = false,isChange = false,isGpsOrigenLocation = false,isGpsDestinoLocation = false,isHomeOrigin = false,isHomeDestino = false,isWorkOrigin = false,isWorkDestino = false;
    /**
     * Icon codes shared with the restore switch: 0 none, 1 map point, 2 station, 3 GPS position.
     */
    private int typeImgOrigen = 0,typeImgDestino = 0;

    /**
     * Set only for map picks that came back with a PLACE string; any station or GPS pick clears
     * it.
     */
    private PlaceOwn placeOrigin,placeDestine;

    /**
     * Tell puente which slot receives the next GPS fix; puente tests only _clickOrigin and falls
     * back to the destination.
     */
    private boolean _clickOrigin = false,_clickDestination = false;
    private GpsOneLocation _gpsOne = null;
    private ProgressDialog dialog = null;
    private PowerManager.WakeLock _wakelock = null;
    private Location _lOrigin = null,_lDestination = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.drp_ori_des);

        //Get AppID From Integer
        int appIdResource = getResources().getIdentifier("appID", "integer", getPackageName());
        // The build must define an integer resource named appID; 1 shows the TM/SITP selector, and
        // 1, 2, 3 or 4 choose how the route request is built.
        appID = getResources().getInteger(appIdResource);

        // Search and Route are looked up by name inside the running app's package. If either is
        // missing, its field stays null, and the field taps below then do nothing because they
        // check actSearch first.
        try {
            actSearch = Class.forName(getPackageName()+".Search");
            actRoute = Class.forName(getPackageName()+".Route");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Extras are read only on first creation; after recreation the agency and mode come from
        // the INFO bundle further down.
        if(savedInstanceState == null){
            _sAgency = getIntent().getStringExtra("AGENCY");
            isTm = getIntent().getBooleanExtra("IS_TM",false);
        }

        // Helpers from UtilsXa and BaseActivityAdMob are used here as given.
        UtilsXa.setupWindowAnimations(this,getApplicationContext());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //Views init
        tvTm = (TextView) findViewById(R.id.tvTm);
        tvSitp = (TextView) findViewById(R.id.tvSitp);
        tvOrigen = (TextSwitcher) findViewById(R.id.tvOrigen);
        tvDestino = (TextSwitcher) findViewById(R.id.tvDestino);
        imgTm = (ImageView) findViewById(R.id.imgTm);
        imgSitp= (ImageView) findViewById(R.id.imgSitp);
        imgExchange = (ImageView) findViewById(R.id.imgExchange);
        imgFirst = (ImageView) findViewById(R.id.imgFirst);
        imgSecond = (ImageView) findViewById(R.id.imgSecond);
        lytOriDes = (RelativeLayout) findViewById(R.id.lytOriDes);
        lytOrigen = (RelativeLayout) findViewById(R.id.lytOrigen);
        lytDestino = (RelativeLayout) findViewById(R.id.lytDestino);
        lytSystem = (LinearLayout) findViewById(R.id.lytSystem);

        // A TextSwitcher shows one of two child views and setText writes into the hidden one
        // before switching. All four children get the same grey, centred style so the text looks
        // the same whichever child is showing.
        TextView origenView1 = new TextView(getApplicationContext());
        TextView origenView2 = new TextView(getApplicationContext());
        TextView destinoView1 = new TextView(getApplicationContext());
        TextView destinoView2 = new TextView(getApplicationContext());

        origenView1.setTextColor(Color.GRAY);
        origenView2.setTextColor(Color.GRAY);
        destinoView1.setTextColor(Color.GRAY);
        destinoView2.setTextColor(Color.GRAY);

        origenView1.setGravity(Gravity.CENTER);
        origenView2.setGravity(Gravity.CENTER);
        destinoView1.setGravity(Gravity.CENTER);
        destinoView2.setGravity(Gravity.CENTER);


        // The first setText shows the placeholder label. exchangeClick and the agency handlers
        // compare against these same strings to know whether a field is still empty.
        tvOrigen.addView(origenView1);
        tvOrigen.addView(origenView2);
        tvOrigen.setText(getString(R.string.origenPoint));

        tvDestino.addView(destinoView1);
        tvDestino.addView(destinoView2);
        tvDestino.setText(getString(R.string.destinePoint));

        // INVISIBLE keeps the icon's space in the layout so field text does not shift when an icon
        // appears later.
        imgFirst.setVisibility(View.INVISIBLE);
        imgSecond.setVisibility(View.INVISIBLE);

        imgExchange.setColorFilter(UtilsXa.getAccentColor(this));

        // Only appID 1 offers the agency choice; the other builds hide the whole selector row.
        if(appID == 1){
            final CardView cardTm = (CardView) findViewById(R.id.cardTm);
            final CardView cardSitp = (CardView) findViewById(R.id.cardSitp);
            cardTm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tmClick();
                }
            });
            cardSitp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sitpClick();
                }
            });
            // Only the chosen agency is tinted here; the other keeps its layout colours until
            // tmClick or sitpClick sets both.
            if(isTm){
                imgTm.setColorFilter(Color.parseColor("#D22333"));
                tvTm.setTextColor(Color.parseColor("#D22333"));
            }else{
                imgSitp.setColorFilter(Color.parseColor("#00719C"));
                tvSitp.setTextColor(Color.parseColor("#00719C"));
            }
        }else{
            lytSystem.setVisibility(View.GONE);
        }

        // Request 34251 always fills the origin slot. LOCATION carries this slot's current point
        // if one exists, and IS_LOCATION carries the destination's GPS flag. TYPE is 0 while this
        // field sits on top as origin and 1 when swapped. Unswapped, IS_HOME/IS_WORK come from the
        // destination slot; swapped, they come from the origin slot itself.
        tvOrigen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actSearch != null){
                    Intent i = new Intent(BaseIxrivikDrpOriDes.this,actSearch);
                    i.putExtra("AGENCY",_sAgency);
                    i.putExtra("IS_LOCATION",isGpsDestinoLocation);
                    if(_lOrigin != null){
                        i.putExtra("LOCATION",_lOrigin);
                    }
                    if(isChange){
                        i.putExtra("TYPE",1);
                        i.putExtra("IS_HOME",isHomeOrigin);
                        i.putExtra("IS_WORK",isWorkOrigin);
                    }else{
                        i.putExtra("TYPE",0);
                        i.putExtra("IS_HOME",isHomeDestino);
                        i.putExtra("IS_WORK",isWorkDestino);
                    }
                    startActivityForResult(i,34251);
                }
            }
        });
        // Mirror of the origin tap. Request 34252 always fills the destination slot and
        // IS_LOCATION carries the origin's GPS flag. TYPE is 1 while this field plays destination
        // and 0 when swapped on top. The home/work flags follow the same crossed pattern as the
        // origin tap.
        tvDestino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actSearch != null) {
                    Intent i = new Intent(BaseIxrivikDrpOriDes.this,actSearch);
                    i.putExtra("AGENCY",_sAgency);
                    i.putExtra("IS_LOCATION",isGpsOrigenLocation);
                    if(_lDestination != null){
                        i.putExtra("LOCATION",_lDestination);
                    }
                    if(isChange){
                        i.putExtra("TYPE",0);
                        i.putExtra("IS_HOME",isHomeDestino);
                        i.putExtra("IS_WORK",isWorkDestino);
                    }else{
                        i.putExtra("TYPE",1);
                        i.putExtra("IS_HOME",isHomeOrigin);
                        i.putExtra("IS_WORK",isWorkOrigin);
                    }
                    startActivityForResult(i,34252);
                }
            }
        });
        imgExchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exchangeClick();
            }
        });

        // The restore runs after the listeners are set, which is safe because they read these
        // fields only when tapped. isChange is not saved, so the layout always comes back
        // unswapped, and onSaveInstanceState stores the slots to match that.
        if(savedInstanceState != null){
            Bundle b = savedInstanceState.getBundle("INFO");
            isSelected = b.getBoolean("IS_SELECTED");
            _sAgency = b.getString("AGENCY");
            isTm = b.getBoolean("IS_TM");

            isTm = b.getBoolean("IS_TM");
            if(isTm){
                imgTm.setColorFilter(Color.parseColor("#D22333"));
                tvTm.setTextColor(Color.parseColor("#D22333"));
            }else{
                imgSitp.setColorFilter(Color.parseColor("#00719C"));
                tvSitp.setTextColor(Color.parseColor("#00719C"));
            }

            // Slot data exists in the bundle only when isSelected was true at save time; otherwise
            // the placeholders and -1 slots from above remain.
            if(isSelected){
                tvOrigen.setText(b.getString("S_ORIGEN"));
                tvDestino.setText(b.getString("S_DESTINO"));
                _estacionOrigen = b.getInt("ESTACION_ORIGEN");
                _estacionDestino = b.getInt("ESTACION_DESTINO");
                isGpsOrigenLocation = b.getBoolean("IS_GPS_ORIGEN");
                isGpsDestinoLocation = b.getBoolean("IS_GPS_DESTINO");
                _lOrigin = b.getParcelable("LOCATION_ORIGEN");
                _lDestination = b.getParcelable("LOCATION_DESTINO");
                typeImgOrigen = b.getInt("TYPE_IMG_FIRTS");
                typeImgDestino = b.getInt("TYPE_IMG_SECOND");
                // Case 0 leaves the icon INVISIBLE as set earlier. An unknown code hides it with
                // GONE, which also removes its space.
                switch (typeImgOrigen){
                    case 0: break;
                    case 1:
                        imgFirst.setImageResource(R.drawable.ic_maps_selected);
                        imgFirst.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        imgFirst.setImageResource(R.drawable.ic_station_selected);
                        imgFirst.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        imgFirst.setImageResource(R.drawable.ic_gps_selected);
                        imgFirst.setVisibility(View.VISIBLE);
                        break;
                    default:
                        imgFirst.setVisibility(View.GONE);
                }
                switch (typeImgDestino){
                    case 0: break;
                    case 1:
                        imgSecond.setImageResource(R.drawable.ic_maps_selected);
                        imgSecond.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        imgSecond.setImageResource(R.drawable.ic_station_selected);
                        imgSecond.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        imgSecond.setImageResource(R.drawable.ic_gps_selected);
                        imgSecond.setVisibility(View.VISIBLE);
                        break;
                    default:
                        imgSecond.setVisibility(View.GONE);
                }
            }
        }
        // Both calls come from the BaseActivityAdMob parent; the ad goes into the lytDrpOriDes
        // container.
        sendScreenView("DrpOriDes");
        loadAd((LinearLayout) findViewById(R.id.lytDrpOriDes));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results change nothing. Any OK result sets isSelected, even one that matches
        // none of the branches below and so leaves the slot unchanged.
        if(resultCode == RESULT_OK){
            isSelected = true;
            // The result is read in priority order: LOCATION true asks for a GPS fix, otherwise
            // LOCATION_CENTER means a map point, otherwise a nonzero ESTACION_ID means a station.
            if(requestCode == 34251){
                if(data.getBooleanExtra("LOCATION",false)){
                    // The fix arrives later through puente, which fills the origin slot because
                    // _clickOrigin is set first.
                    findMyLocationOrigin();
                }else{
                    if(data.getParcelableExtra("LOCATION_CENTER") != null){
                        _lOrigin = data.getParcelableExtra("LOCATION_CENTER");
                        // Id 0 marks the slot as a point, so the route request sends its Location
                        // instead of a station id.
                        _estacionOrigen = 0;
                        isGpsOrigenLocation = false;

                        imgFirst.setVisibility(View.VISIBLE);
                        imgFirst.setImageResource(R.drawable.ic_maps_selected);
                        typeImgOrigen = 1;
                        // placeOrigin comes from PLACE. Without it, the old place is cleared and
                        // the field is labelled as a plain map point.
                        if(data.getStringExtra("PLACE") != null){
                            placeOrigin = new PlaceOwn(data.getStringExtra("PLACE"));
                        }else{
                            placeOrigin = null;
                        }
                        // Home and work flags are kept only when a PLACE came back as well, and
                        // home wins when both are set. Example: PLACE present with IS_HOME and
                        // IS_WORK both true gives isHomeOrigin true and isWorkOrigin false.
                        boolean isHome = data.getBooleanExtra("IS_HOME",false);
                        boolean isWork = data.getBooleanExtra("IS_WORK",false);
                        if(placeOrigin != null){
                            tvOrigen.setText(placeOrigin.getName());
                            if(isHome){
                                isHomeOrigin = isHome;
                                isWorkOrigin = false;
                            }else if(isWork){
                                isWorkOrigin = isWork;
                                isHomeOrigin = false;
                            }else{
                                isWorkOrigin = false;
                                isHomeOrigin = false;
                            }
                        }else{
                            tvOrigen.setText(getString(R.string.mapPointSelected));
                            isHomeOrigin = false;
                            isWorkOrigin = false;
                            placeOrigin = null;
                        }
                    }else{
                        // A zero or missing ESTACION_ID leaves the slot unchanged.
                        if(data.getIntExtra("ESTACION_ID",0) != 0){
                            _estacionOrigen = data.getIntExtra("ESTACION_ID",0);
                            // ESTACION_LOCATION is optional; without it the slot keeps whatever
                            // _lOrigin held before.
                            if(data.getParcelableExtra("ESTACION_LOCATION") != null)
                                _lOrigin = data.getParcelableExtra("ESTACION_LOCATION");
                            isGpsOrigenLocation = false;

                            imgFirst.setImageResource(R.drawable.ic_station_selected);
                            imgFirst.setVisibility(View.VISIBLE);
                            typeImgOrigen = 2;
                            tvOrigen.setText(data.getStringExtra("ESTACION_NAME"));
                            isHomeOrigin = false;
                            isWorkOrigin = false;
                            placeOrigin = null;
                        }
                    }
                }
            }else if(requestCode == 34252){
                if(data.getBooleanExtra("LOCATION",false)){
                    findMyLocationDestination();
                }else{
                    if(data.getParcelableExtra("LOCATION_CENTER") != null){
                        // A map point again stores id 0 and drops any GPS flag; the place and
                        // home/work handling below matches the origin side.
                        _lDestination = data.getParcelableExtra("LOCATION_CENTER");
                        _estacionDestino = 0;
                        isGpsDestinoLocation = false;

                        imgSecond.setVisibility(View.VISIBLE);
                        imgSecond.setImageResource(R.drawable.ic_maps_selected);
                        typeImgDestino = 1;
                        if(data.getStringExtra("PLACE") != null){
                            placeDestine = new PlaceOwn(data.getStringExtra("PLACE"));
                        }else{
                            placeDestine = null;
                        }
                        boolean isHome = data.getBooleanExtra("IS_HOME",false);
                        boolean isWork = data.getBooleanExtra("IS_WORK",false);
                        if(placeDestine != null){
                            tvDestino.setText(placeDestine.getName());
                            if(isHome){
                                isHomeDestino = isHome;
                                isWorkDestino = false;
                            }else if(isWork){
                                isWorkDestino = isWork;
                                isHomeDestino = false;
                            }else{
                                isHomeDestino = false;
                                isWorkDestino = false;
                            }
                        }else{
                            tvDestino.setText(getString(R.string.mapPointSelected));
                            isHomeDestino = false;
                            isWorkDestino = false;
                            placeDestine = null;
                        }
                    }else{
                        // As for the origin, a zero ESTACION_ID is ignored and a missing
                        // ESTACION_LOCATION keeps the previous destination Location.
                        if(data.getIntExtra("ESTACION_ID",0) != 0){
                            _estacionDestino = data.getIntExtra("ESTACION_ID",0);
                            if(data.getParcelableExtra("ESTACION_LOCATION") != null)
                                _lDestination = data.getParcelableExtra("ESTACION_LOCATION");
                            isGpsDestinoLocation = false;

                            imgSecond.setImageResource(R.drawable.ic_station_selected);
                            imgSecond.setVisibility(View.VISIBLE);
                            typeImgDestino = 2;
                            tvDestino.setText(data.getStringExtra("ESTACION_NAME"));
                            isHomeDestino = false;
                            isWorkDestino = false;
                            placeDestine = null;
                        }
                    }
                }
            }
        }
    }


    /**
     * Switching to TM clears both slots back to -1, along with points, places, GPS and home/work
     * flags and icons. Placeholders are set by the current isChange so the upper field still reads
     * as origin. Nothing happens if TM is already active. isChange itself is kept.
     */
    public void tmClick(){
        if(!isTm){
            isSelected = false;
            _sAgency = "TRANSMILENIO";

            isGpsOrigenLocation = false;
            isGpsDestinoLocation = false;
            _lOrigin = null;
            _lDestination = null;
            placeOrigin = null;
            placeDestine = null;
            _estacionOrigen = -1;
            _estacionDestino = -1;

            imgFirst.setVisibility(View.INVISIBLE);
            imgSecond.setVisibility(View.INVISIBLE);

            if(isChange){
                tvOrigen.setText(getString(R.string.destinePoint));
                tvDestino.setText(getString(R.string.origenPoint));
            }else{
                tvOrigen.setText(getString(R.string.origenPoint));
                tvDestino.setText(getString(R.string.destinePoint));
            }

            // The chosen agency gets its accent colour and the other is set to grey, so only one
            // looks active.
            imgTm.setColorFilter(Color.parseColor("#D22333"));
            tvTm.setTextColor(Color.parseColor("#D22333"));
            imgSitp.setColorFilter(Color.parseColor("#6D6E71"));
            tvSitp.setTextColor(Color.parseColor("#6D6E71"));

            isHomeOrigin = false;
            isHomeDestino = false;
            isWorkOrigin = false;
            isWorkDestino = false;

            isTm = true;
        }
    }

    /**
     * Mirror of tmClick for SITP; it runs only when TM is the current agency, so a repeated tap
     * keeps the picks.
     */
    public void sitpClick(){
        if(isTm){
            isSelected = false;
            _sAgency = "SITP";

            isGpsOrigenLocation = false;
            isGpsDestinoLocation = false;
            _lOrigin = null;
            _lDestination = null;
            placeOrigin = null;
            placeDestine = null;
            _estacionOrigen = -1;
            _estacionDestino = -1;

            imgFirst.setVisibility(View.INVISIBLE);
            imgSecond.setVisibility(View.INVISIBLE);

            if(isChange){
                tvOrigen.setText(getString(R.string.destinePoint));
                tvDestino.setText(getString(R.string.origenPoint));
            }else{
                tvOrigen.setText(getString(R.string.origenPoint));
                tvDestino.setText(getString(R.string.destinePoint));
            }

            imgSitp.setColorFilter(Color.parseColor("#00719C"));
            tvSitp.setTextColor(Color.parseColor("#00719C"));
            imgTm.setColorFilter(Color.parseColor("#6D6E71"));
            tvTm.setTextColor(Color.parseColor("#6D6E71"));

            isHomeOrigin = false;
            isHomeDestino = false;
            isWorkOrigin = false;
            isWorkDestino = false;

            isTm = false;
        }
    }
    /**
     * TransitionManager needs API 19, so older devices swap the fields without animation. Stored
     * slot values are never swapped here; only labels, positions and isChange change.
     */
    public void exchangeClick(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionManager.beginDelayedTransition(lytOrigen);
            TransitionManager.beginDelayedTransition(lytDestino);
        }
        if(!isChange){
            // Only placeholder labels are renamed, so a chosen station or place name stays on its
            // field while it moves. Example: origin empty and destination set to a station gives
            // an origin field that now reads as the destination placeholder, placed below.
            if(((TextView)tvOrigen.getCurrentView()).getText().toString().compareTo(getString(R.string.origenPoint)) == 0){
                tvOrigen.setText(getString(R.string.destinePoint));
            }
            if(((TextView)tvDestino.getCurrentView()).getText().toString().compareTo(getString(R.string.destinePoint)) == 0){
                tvDestino.setText(getString(R.string.origenPoint));
            }

            // Unswapped to swapped: the origin field moves below the destination with an 8dp top
            // gap, and the destination field is pinned to the top.
            RelativeLayout.LayoutParams paramsOri = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsOri.addRule(RelativeLayout.BELOW, R.id.lytDestino);
            paramsOri.setMargins( 0, Utils.convertDpToPixels(8,getApplicationContext()), 0,0);
            lytOrigen.setLayoutParams(paramsOri);

            RelativeLayout.LayoutParams paramsDes = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsDes.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lytDestino.setLayoutParams(paramsDes);

            isChange = true;
        }else{
            if(((TextView)tvOrigen.getCurrentView()).getText().toString().compareTo(getString(R.string.destinePoint)) == 0){
                tvOrigen.setText(getString(R.string.origenPoint));
            }
            if(((TextView)tvDestino.getCurrentView()).getText().toString().compareTo(getString(R.string.origenPoint)) == 0){
                tvDestino.setText(getString(R.string.destinePoint));
            }

            // Back to the normal order: the origin is on top and the destination below it with the
            // same 8dp gap.
            RelativeLayout.LayoutParams paramsOri = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsOri.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lytOrigen.setLayoutParams(paramsOri);

            RelativeLayout.LayoutParams paramsDes = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsDes.addRule(RelativeLayout.BELOW, R.id.lytOrigen);
            paramsDes.setMargins( 0, Utils.convertDpToPixels(8,getApplicationContext()), 0,0);
            lytDestino.setLayoutParams(paramsDes);

            isChange = false;
        }
    }
    /**
     * Works from the raw slots and isChange; the swap is applied only when extras are written.
     */
    public void startActivityOrigenDestino(View v){

        if(appID == 1){
            // A request needs both slots set and either different ids or two points. Example:
            // stations 5 and 5 are rejected, but a map point (0) and a GPS fix (0) pass, as do 0
            // and 7.
            if(_estacionOrigen != -1 && _estacionDestino != -1 && (_estacionOrigen != _estacionDestino || (_estacionOrigen == 0 && _estacionDestino == 0))){
                Intent intent = new Intent(BaseIxrivikDrpOriDes.this, actRoute);
                // Unswapped, each slot goes under its own keys. A station sends only its ESTACION
                // id. A point sends its Location, its place as JSON when one exists, and ESTACION
                // 0.
                if(!isChange){
                    if(_estacionOrigen != 0){
                        intent.putExtra("ESTACION_ORIGEN",_estacionOrigen);
                    }else{
                        intent.putExtra("LOCATION_ORIGEN",_lOrigin);
                        if(placeOrigin != null){
                            intent.putExtra("PLACE_ORIGEN",placeOrigin.toJson());
                        }
                        intent.putExtra("ESTACION_ORIGEN",_estacionOrigen);
                    }
                    if(_estacionDestino != 0){
                        intent.putExtra("ESTACION_DESTINO",_estacionDestino);
                    }else{
                        intent.putExtra("LOCATION_DESTINO",_lDestination);
                        if(placeDestine != null){
                            intent.putExtra("PLACE_DESTINO",placeDestine.toJson());
                        }
                        intent.putExtra("ESTACION_DESTINO",_estacionDestino);
                    }
                }else{
                    // Swapped, the field on top is the destination slot, so the origin slot's data
                    // goes out under the DESTINO keys and the destination slot's under ORIGEN.
                    if(_estacionOrigen != 0){
                        intent.putExtra("ESTACION_DESTINO",_estacionOrigen);
                    }else{
                        intent.putExtra("LOCATION_DESTINO",_lOrigin);
                        if(placeOrigin != null){
                            intent.putExtra("PLACE_DESTINO",placeOrigin.toJson());
                        }
                        intent.putExtra("ESTACION_DESTINO",_estacionOrigen);
                    }
                    if(_estacionDestino != 0){
                        intent.putExtra("ESTACION_ORIGEN",_estacionDestino);
                    }else{
                        intent.putExtra("LOCATION_ORIGEN",_lDestination);
                        if(placeDestine != null){
                            intent.putExtra("PLACE_ORIGEN",placeDestine.toJson());
                        }
                        intent.putExtra("ESTACION_ORIGEN",_estacionDestino);
                    }
                }
                intent.putExtra("AGENCY",_sAgency);
                startActivity(intent);
            }else if(_estacionOrigen == -1 && _estacionDestino == -1){
                Toast.makeText(getApplicationContext(),"Debe seleccionar punto de origen y destino", Toast.LENGTH_SHORT).show();
            }else if(_estacionOrigen == _estacionDestino){
                Toast.makeText(getApplicationContext(),"La estación origen y destino deben ser diferentes.", Toast.LENGTH_SHORT).show();
            }else if(_estacionOrigen == -1){
                // Swapped, the origin slot is the lower field, which plays destination, so the
                // message names the destination point.
                if(isChange){
                    Toast.makeText(getApplicationContext(), "Debe seleccionar punto de destino.", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getApplicationContext(), "Debe seleccionar punto de origen.", Toast.LENGTH_SHORT).show();
                }
            }else if(_estacionDestino == -1){
                if(isChange){
                    Toast.makeText(getApplicationContext(), "Debe seleccionar punto de origen.", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getApplicationContext(), "Debe seleccionar punto de destino.", Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Written as a separate if, so for appID 1 this chain and its else branch do nothing.
        if(appID == 3){
            if(_estacionOrigen != -1 && _estacionDestino != -1 && (_estacionOrigen != _estacionDestino || (_estacionOrigen == 0 && _estacionDestino == 0))) {
                Intent intent = new Intent(BaseIxrivikDrpOriDes.this, actRoute);
                // This branch writes both ids and both Locations under their own slot keys.
                intent.putExtra("ESTACION_ORIGEN", _estacionOrigen);
                intent.putExtra("ESTACION_DESTINO", _estacionDestino);
                intent.putExtra("LOCATION_ORIGEN",_lOrigin);
                intent.putExtra("LOCATION_DESTINO",_lDestination);

                // The agency name is turned into the code sent to Route. A name outside these
                // three sends no AGENCY extra.
                if (_sAgency.equals("Metro")) {
                    intent.putExtra("AGENCY", "METRO");
                } else if (_sAgency.equals("Matrobús")) {
                    intent.putExtra("AGENCY", "MB");
                } else if (_sAgency.equals("Suburbano")) {
                    intent.putExtra("AGENCY", "SUB");
                }
                startActivity(intent);
            }else if(_estacionOrigen == -1 && _estacionDestino == -1){
                Toast.makeText(getApplicationContext(),"Debe seleccionar punto de origen y destino", Toast.LENGTH_SHORT).show();
            }else if(_estacionOrigen == _estacionDestino){
                Toast.makeText(getApplicationContext(),"La estación origen y destino deben ser diferentes.", Toast.LENGTH_SHORT).show();
            }else if(_estacionOrigen == -1){
                if(isChange){
                    Toast.makeText(getApplicationContext(), "Debe seleccionar punto de destino.", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getApplicationContext(), "Debe seleccionar punto de origen.", Toast.LENGTH_SHORT).show();
                }
            }else if(_estacionDestino == -1){
                if(isChange){
                    Toast.makeText(getApplicationContext(), "Debe seleccionar punto de origen.", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getApplicationContext(), "Debe seleccionar punto de destino.", Toast.LENGTH_SHORT).show();
                }
            }
        }else if(appID == 2 || appID == 4){
            if(_estacionOrigen != -1 && _estacionDestino != -1 && (_estacionOrigen != _estacionDestino || (_estacionOrigen == 0 && _estacionDestino == 0))) {
                Intent intent = new Intent(BaseIxrivikDrpOriDes.this, actRoute);
                // As above, each slot goes under its own keys when unswapped and under the other
                // slot's keys when swapped.
                if(!isChange){
                    if(_estacionOrigen != 0){
                        intent.putExtra("ESTACION_ORIGEN",_estacionOrigen);
                    }else{
                        intent.putExtra("LOCATION_ORIGEN",_lOrigin);
                        intent.putExtra("ESTACION_ORIGEN",_estacionOrigen);
                    }
                    if(_estacionDestino != 0){
                        intent.putExtra("ESTACION_DESTINO",_estacionDestino);
                    }else{
                        intent.putExtra("LOCATION_DESTINO",_lDestination);
                        intent.putExtra("ESTACION_DESTINO",_estacionDestino);
                    }
                }else{
                    if(_estacionOrigen != 0){
                        intent.putExtra("ESTACION_DESTINO",_estacionOrigen);
                    }else{
                        intent.putExtra("LOCATION_DESTINO",_lOrigin);
                        intent.putExtra("ESTACION_DESTINO",_estacionOrigen);
                    }
                    if(_estacionDestino != 0){
                        intent.putExtra("ESTACION_ORIGEN",_estacionDestino);
                    }else{
                        intent.putExtra("LOCATION_ORIGEN",_lDestination);
                        intent.putExtra("ESTACION_ORIGEN",_estacionDestino);
                    }
                }
                startActivity(intent);
            }else if(_estacionOrigen == -1 && _estacionDestino == -1){
                Toast.makeText(getApplicationContext(),"Debe seleccionar punto de origen y destino", Toast.LENGTH_SHORT).show();
            }else if(_estacionOrigen == _estacionDestino){
                Toast.makeText(getApplicationContext(),"La estación origen y destino deben ser diferentes.", Toast.LENGTH_SHORT).show();
            }else if(_estacionOrigen == -1){
                if(isChange){
                    Toast.makeText(getApplicationContext(), "Debe seleccionar punto de destino.", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getApplicationContext(), "Debe seleccionar punto de origen.", Toast.LENGTH_SHORT).show();
                }
            }else if(_estacionDestino == -1){
                if(isChange){
                    Toast.makeText(getApplicationContext(), "Debe seleccionar punto de origen.", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getApplicationContext(), "Debe seleccionar punto de destino.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * One GpsOneLocation is created on first use and reused for both slots. It reports back
     * through puente, and its messages can reopen the dialog or end the lookup.
     */
    public void findMyLocationOrigin(){
        _clickOrigin = true;
        _clickDestination = false;
        if(_gpsOne == null){
            _gpsOne = new GpsOneLocation(BaseIxrivikDrpOriDes.this, puente);
        }
        _gpsOne.getLocation();
    }

    @SuppressWarnings("deprecation")
    protected void openLocationDialog() {
        _powermanager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        _wakelock = _powermanager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,"GPS LOCK");
        if (!_wakelock.isHeld()) {
            _wakelock.acquire();
        }

        dialog = ProgressDialog.show(BaseIxrivikDrpOriDes.this, "","Buscando su ubicación. Un momento por favor.", true);
        // A back press cancels the dialog and calls cancelGPS; outside touches are ignored.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cancelGPS();
            }
        });
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so these
     * UI updates run on that thread. arg1 of 1 ends the lookup and 2 opens the dialog. Any other
     * message carrying an object is taken as the Location fix.
     */
    private Handler puente = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.arg1==1){
                cancelGPS();
            }else if (msg.arg1 == 2) { //GpsOneLocation asks to show the location dialog
                openLocationDialog();
            }else if(msg.obj != null){
                // A fix becomes a point slot: id 0, GPS flag set, icon code 3, with place and
                // home/work cleared. Then the lookup is ended.
                if(_clickOrigin){
                    _lOrigin = (Location) msg.obj;
                    _estacionOrigen = 0;
                    isGpsOrigenLocation = true;
                    tvOrigen.setText(getString(R.string.yourLocation));
                    imgFirst.setVisibility(View.VISIBLE);
                    imgFirst.setImageResource(R.drawable.ic_gps_selected);
                    typeImgOrigen = 3;
                    placeOrigin = null;
                    isHomeOrigin = false;
                    isWorkOrigin = false;
                }else{
                    _lDestination  = (Location) msg.obj;
                    _estacionDestino = 0;
                    isGpsDestinoLocation = true;
                    tvDestino.setText(getString(R.string.yourLocation));
                    imgSecond.setVisibility(View.VISIBLE);
                    imgSecond.setImageResource(R.drawable.ic_gps_selected);
                    typeImgDestino = 3;
                    placeDestine = null;
                    isHomeDestino = false;
                    isWorkDestino = false;
                }
                cancelGPS();
            }
        }
    };

    /**
     * Same as findMyLocationOrigin, but the fix is routed to the destination slot.
     */
    public void findMyLocationDestination(){
        _clickOrigin = false;
        _clickDestination = true;
        if(_gpsOne == null){
            _gpsOne = new GpsOneLocation(BaseIxrivikDrpOriDes.this,puente);
        }
        _gpsOne.getLocation();
    }

    /**
     * _gpsOne must already exist, as it does once either findMyLocation method has run. Releasing
     * a wake lock that is not held throws, and the empty catch absorbs that so this teardown can
     * run more than once.
     */
    private void cancelGPS(){
        _gpsOne.stopUsingGPS();
        if (dialog !=null && dialog.isShowing()){
            dialog.dismiss();
        }
        try{
            if(_wakelock != null){
                _wakelock.release();
            }
        }
        catch(Exception ex){}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle b = new Bundle();
        b.putBoolean("IS_SELECTED",isSelected);
        b.putString("AGENCY",_sAgency);
        b.putBoolean("IS_TM",isTm);

        if(isSelected){
            // Unswapped, the slots are saved as they are. The restore path reads them back into
            // the same fields.
            if(!isChange){
                b.putString("S_ORIGEN",((TextView) tvOrigen.getCurrentView()).getText().toString());
                b.putString("S_DESTINO",((TextView) tvDestino.getCurrentView()).getText().toString());
                b.putInt("ESTACION_ORIGEN",_estacionOrigen);
                b.putInt("ESTACION_DESTINO",_estacionDestino);
                b.putBoolean("IS_GPS_ORIGEN",isGpsOrigenLocation);
                b.putBoolean("IS_GPS_DESTINO",isGpsDestinoLocation);
                b.putParcelable("LOCATION_ORIGEN", _lOrigin);
                b.putParcelable("LOCATION_DESTINO", _lDestination);
                b.putInt("TYPE_IMG_FIRTS",typeImgOrigen);
                b.putInt("TYPE_IMG_SECOND",typeImgDestino);
            }else{
                // Swapped, the field on top (the destination slot) is saved as ORIGEN. The restore
                // lays fields out unswapped, so the upper field keeps playing origin. Example:
                // destination slot Station A on top and origin slot a GPS fix below come back as
                // origin Station A with the GPS point as destination.
                b.putString("S_ORIGEN",((TextView) tvDestino.getCurrentView()).getText().toString());
                b.putString("S_DESTINO",((TextView) tvOrigen.getCurrentView()).getText().toString());
                b.putInt("ESTACION_ORIGEN",_estacionDestino);
                b.putInt("ESTACION_DESTINO",_estacionOrigen);
                b.putBoolean("IS_GPS_ORIGEN",isGpsDestinoLocation);
                b.putBoolean("IS_GPS_DESTINO",isGpsOrigenLocation);
                b.putParcelable("LOCATION_ORIGEN", _lDestination);
                b.putParcelable("LOCATION_DESTINO", _lOrigin);
                b.putInt("TYPE_IMG_FIRTS",typeImgDestino);
                b.putInt("TYPE_IMG_SECOND",typeImgOrigen);
            }
        }
        // Everything sits under one INFO key, and onCreate reads that key whenever a saved state
        // exists.
        outState.putBundle("INFO",b);
        super.onSaveInstanceState(outState);
    }
}
