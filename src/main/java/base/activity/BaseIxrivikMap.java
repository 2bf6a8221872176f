/*
 * Shows a Google Map whose content is chosen once from the launching Intent. In onCreate,
 * readParameters turns the extras into a numbered mode, and onMapReady switches on that mode.
 * Depending on the mode it draws stations, recharge points, trunk lines or multi-leg routes from
 * the local SQLite data, or it sets up pickers for an origin and destination or for a saved place.
 * The switch's one-off markers go through agregarUbicacion, which maps a pin code to a drawable
 * resolved per app id. Zoom-gated layers keep _visibleMarkers in step with the visible region, and
 * live bus markers are added directly. For app ids 2 and 4, a route view schedules a repeating
 * runnable on mHandler every INTERVAL, which onStop removes and onResume re-posts, together with
 * GPS tracking.
 */
package base.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import base.BaseActivityAdMob;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixrivik.database.DatabaseHelperTransmiSitp;
import com.ixrivik.objects.BusInfo;
import com.ixrivik.objects.PlaceOwn;
import com.ixrivik.objects.PreferenceIxrivikManager;
import com.ixrivik.objects.PuntoRecargaView;
import com.ixrivik.objects.StationView;
import com.ixrivik.objects.UbicacionMapa;
import com.ixrivik.shared.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.GpsOneLocation;
import util.MyItem;
import util.UtilsXa;

/**
 * Clase que se usa para toda la pestaña de mapas
 *
 */
public class BaseIxrivikMap
        extends BaseActivityAdMob
        implements OnMapReadyCallback, Serializable, GoogleMap.OnCameraIdleListener {
    /**
     * Delay in milliseconds (20000 = 20 s) between realtime bus polls. The polling runnable,
     * startRepeatingTask and onResume all use it.
     */
    private static final int INTERVAL = 20000;
    protected UtilsXa ut;
    /**
     * Read from the package's "appID" integer resource. It chooses the pin drawables (1, 2, 4),
     * the trunk stop ordering (3), realtime polling (2 and 4) and a lower marker zoom threshold (1
     * with the TRANSMILENIO agency).
     */
    public int _appID;
    /**
     * Mode number returned by readParameters. onMapReady switches on it, and the GPS handler
     * checks it for mode 6.
     */
    private int _option = 0;
    // resources
    private int _resImgPinCenter;
    private int _resPinCenter;
    private int _resPin_mapTM;
    private int _resPin_mapSITP;
    private int _resPin_recharge;
    private int _resPin_parada;
    private int _resPersona_map;
    private int _resPin_start;
    private int _resPin_change;
    private int _resPin_end;
    private int _resBtnSelectLocation;
    // Parametros globales
    private int _estacionId;
    private int _tullaveId;
    private int _busId;
    /**
     * Legs of a mode-9 route. Leg j runs from _busStops[j] to _busStops[j+1] on bus _busIds[j], so
     * _busStops holds one more entry than _busIds. A bus id of 0 or less is drawn as a direct
     * two-point segment.
     */
    private ArrayList<Integer> _busIds = null;
    private ArrayList<Integer> _busStops = null;
    /**
     * Intent extras that readParameters uses to pick a mode. Any non-zero value is enough, and
     * only _troncalId must be positive because its default is -1.
     */
    private int _tullaveByMap;
    private int _mapRecorrido;
    private int _troncalId;
    /**
     * Route id used by the realtime web service, looked up from _busId in pathRouteBus. While it
     * is empty, no request is sent and the polling runnable stops re-posting itself.
     */
    private String externalID = "";
    /**
     * Maps a map Marker id string to the item id it shows. addItemsToMap fills it, and the
     * info-window click and selectLocation read it to turn a tapped marker back into a station id.
     */
    private HashMap<String, Integer> _markerValue;
    // parametros internos
    private String _sMyCoord = "";
    /**
     * Semicolon-separated point ids for modes 2 and 3. onMapReady skips ids of zero or less.
     */
    private String _sPointsId = "";
    /**
     * Origin and destination picked as map points rather than stations. Mode 9 reads them as
     * walking ends, and verifyOrigenDestino accepts either one in place of a station id.
     */
    protected Location lOrigin = null, lDestination = null;
    protected GpsOneLocation gpsOne = null;
    /**
     * Set once a person marker has been drawn. Together with mPersona, it lets agregarUbicacion
     * replace the old person marker instead of adding a second one.
     */
    protected Boolean bContainsPersona = false;
    // controles globales
    private GoogleMap mMap;
    /**
     * Marker for pin code 3 (or any unknown code), kept so the next person marker can remove it.
     */
    private Marker mPersona = null;
    /**
     * Single cursor and database field reused by the query-based modes. Each mode closes both
     * before its case ends.
     */
    private Cursor _cursor;
    private ProgressDialog dialog = null;
    /**
     * Created and held by openLocationDialog and released in cancelGPS.
     */
    private PowerManager.WakeLock _wakelock = null;
    private PowerManager _powermanager;
    private SQLiteDatabase _db;
    /**
     * Markers currently on the map, keyed by item id. The recharge layer of mode 7 and the station
     * layer set up by handleOrigenDestino both use it, and each is cleared below its zoom
     * threshold.
     */
    private HashMap<Integer, Marker> _visibleMarkers = new HashMap<Integer, Marker>();

    /**
     * A value of 0 means no origin or destination station has been chosen yet. iOrigenDestino is
     * read from the Intent and set to 3 once a route screen is launched.
     */
    public int iEstacionOrigen, iEstacionDestino, iOrigenDestino;
    /**
     * Database helper opened and closed around each group of reads. Mode code also opens separate
     * readable databases for raw SQL.
     */
    private DatabaseHelperTransmiSitp db;
    /**
     * Items for the current agency, loaded once by handleOrigenDestino. addItemsToMap filters them
     * against the visible region.
     */
    private List<MyItem> _mItems;

    private Animation animAlpha;
    /**
     * Title of the person marker. The info-window click ignores markers with this title.
     */
    static String YO = "Yo";
    private Button btnSelect;

    /**
     * Set by a marker click and reset on every camera change. selectLocation uses it to choose
     * between the tapped marker and the camera centre.
     */
    private boolean isMarkerSelected = false;
    private Marker markerSelected = null;

    //para paradas, recorridos, etc
    private double dLat, dLon;
    /**
     * City centre supplied through setLatLonCity. The city-wide modes use it as their starting
     * camera target.
     */
    private LatLng _latLng;

    /**
     * Origin banner shown once an origin is chosen, and the name and address form shown in mode
     * 12.
     */
    private RelativeLayout lytOrigen, lytAddPlace;
    private TextView txtOrigen;
    private ImageView imgCloseOrigen;

    /**
     * Live bus markers, replaced as a whole on each drawBuses call.
     */
    private ArrayList<Marker> busesMarker;
    /**
     * mHandler and runnable drive the repeating realtime poll. Both stay null unless pathRouteBus
     * runs for app id 2 or 4.
     */
    private Handler mHandler;
    private Runnable runnable;
    /**
     * Base URL to which "/getBusPosition" and its query string are appended.
     */
    private String wsRealtime;

    /**
     * State for mode 12. place is the entry being edited, if any, and cameraLatLng is the target
     * from the last onCameraIdle, which savePlace stores. The two flags make onCameraIdle ignore
     * the first idle after the initial camera move.
     */
    private PlaceOwn place;
    private LatLng cameraLatLng;
    private boolean isPlace = false;
    private boolean isFirstTimePlace = true;
    private EditText editName, editAddress;

    /**
     * Set only by trackLocation in mode 16. onStop and onResume use it to pause and restart GPS
     * updates with the same listener.
     */
    private LocationManager lManager;
    private LocationListener locListener;

    /**
     * Activities loaded by name from the app's package (".Route" and ".Station"). They are the
     * targets for a chosen origin and destination and for opening a tapped station.
     */
    public Class<?> _routeClass;
    private Class<?> stationClass;

    /**
     * Sets the base URL that realtime bus requests are built from. pathRouteBus sends the first
     * request as soon as the route is drawn, so this must be set before the map is ready.
     */
    public void setWsRealtime(String wsRealtime) {
        this.wsRealtime = wsRealtime;
    }

    /**
     * City centre used as the camera target, at zoom 12 or 13, in modes 7, 10 (without
     * LOCATION_CENTER), 11 and 12 (without a place).
     */
    public void setLatLonCity(LatLng latLng) {
        this._latLng = latLng;
    }

    /**
     * Resolves app-specific resources and views, then calls readParameters before requesting the
     * map. This ensures _option is already set when onMapReady arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        //header
        UtilsXa.setupWindowAnimations(this, getApplicationContext());
        // The app id lives in a resource of the running package, so one shared activity can serve
        // several app builds.
        int appIdResource = getResources()
                .getIdentifier("appID", "integer", getPackageName());
        this._appID = getResources().getInteger(appIdResource);

        // If either class is missing, the stack trace is printed and the field stays null.
        try {
            this._routeClass = Class.forName(getPackageName() + ".Route");
            this.stationClass = Class.forName(getPackageName() + ".Station");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        this._resPinCenter = getResources().getIdentifier("pin_center", "drawable", getPackageName());
        // Per-app pin sets: app 1 uses distinct pins, app 2 uses the same "pin" for trunk and SITP
        // stops, and app 4 uses "pin" for all four.
        if (this._appID == 1) {
            this._resPin_mapTM = getResources().getIdentifier("pin_tm", "drawable", getPackageName());
            this._resPin_mapSITP = getResources().getIdentifier("pin_sitp", "drawable", getPackageName());
            this._resPin_recharge = getResources().getIdentifier("pin_recharge", "drawable", getPackageName());
            this._resPin_parada = getResources().getIdentifier("pin_parada", "drawable", getPackageName());
        }
        else if (this._appID == 2) {
            this._resPin_mapTM = getResources().getIdentifier("pin", "drawable", getPackageName());
            this._resPin_mapSITP = getResources().getIdentifier("pin", "drawable", getPackageName());
            this._resPin_recharge = getResources().getIdentifier("pin_recharge", "drawable", getPackageName());
            this._resPin_parada = getResources().getIdentifier("pin_parada", "drawable", getPackageName());
        }
        else if (this._appID == 4) {
            this._resPin_mapTM = getResources().getIdentifier("pin", "drawable", getPackageName());
            this._resPin_mapSITP = getResources().getIdentifier("pin", "drawable", getPackageName());
            this._resPin_recharge = getResources().getIdentifier("pin", "drawable", getPackageName());
            this._resPin_parada = getResources().getIdentifier("pin", "drawable", getPackageName());
        }
        this._resPersona_map = getResources().getIdentifier("pin_person", "drawable", getPackageName());
        this._resPin_start = getResources().getIdentifier("pin_start", "drawable", getPackageName());
        this._resPin_change = getResources().getIdentifier("pin_change", "drawable", getPackageName());
        this._resPin_end = getResources().getIdentifier("pin_end", "drawable", getPackageName());
        // These are view ids, not drawables. They are looked up by name and used with findViewById
        // in modes 10 and 12.
        this._resImgPinCenter = getResources().getIdentifier("imgPinCenter", "id", getPackageName());
        this._resBtnSelectLocation = getResources().getIdentifier("btnSeleccionarUbicacion", "id", getPackageName());

        this.animAlpha = AnimationUtils.loadAnimation(this, R.anim.anim_alpha_400);

        this.lytOrigen = (RelativeLayout) findViewById(R.id.lytOrigen);
        this.lytAddPlace = (RelativeLayout) findViewById(R.id.lytAddPlace);
        this.txtOrigen = (TextView) findViewById(R.id.txtOrigen);
        this.imgCloseOrigen = (ImageView) findViewById(R.id.imgCloseOrigen);
        // Closing the origin banner clears both origin and destination, so selectLocation starts
        // again with the origin.
        this.imgCloseOrigen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lytOrigen.setVisibility(View.GONE);
                iEstacionOrigen = 0;
                lOrigin = null;
                iEstacionDestino = 0;
                lDestination = null;
            }
        });

        this.db = new DatabaseHelperTransmiSitp(
                getApplicationContext(),
                this._appID
        );
        this.ut = new UtilsXa(this);
        // inicializamos el mapa
        this._option = this.readParameters();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        sendScreenView("Map");

        // load ad
        loadAd((LinearLayout) findViewById(R.id.lytMap));
    }

    /**
     * Runs once the map is available. It clears any markers, applies the UI settings and builds
     * the content for the mode chosen in onCreate.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Clearing all the markers
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            System.gc();
            googleMap.clear();
        }

        this.mMap = googleMap;

        UiSettings settings = this.mMap.getUiSettings();
        settings.setCompassEnabled(true);
        settings.setZoomGesturesEnabled(true);
        settings.setMapToolbarEnabled(false);

        //se importan los paraderos segun la programacion realizada
        switch (this._option) {
            case 1: //cuando se compara el lat, lon contra la base de datos
                this.handleOrigenDestino();
                break;
            case 2: //cuando viene del SmartCard mejor resultado (sAllStations)
            case 3: //paraderos cercanos
                //punto principal, el de menor distancia
                String[] sPoints = this._sPointsId.split(";");
                String lstPoints = "";
                int iPoint = 0, firstPoint = 0;
                for (String sPointId : sPoints) {
                    iPoint = Integer.valueOf(sPointId);
                    if (iPoint > 0) {
                        if (lstPoints == "")
                            firstPoint = iPoint;
                        lstPoints = lstPoints + (lstPoints != "" ? "," : "") + sPointId;
                    }
                }
                String sQuery;
                // Mode 2 reads recharge points from "recarga" and mode 3 reads stations from
                // "estacion". Both first draw the own position, when given, at zoom 14.
                if (this._option == 2) { //RECARGAS
                    if (this._sMyCoord != "") {
                        this.agregarUbicacion(
                                Double.valueOf(this._sMyCoord.split(",")[0]),
                                Double.valueOf(this._sMyCoord.split(",")[1]),
                                3, //persona
                                YO,
                                "Mi Ubicación",
                                false,
                                14
                        );
                    }
                    // A new readable database is opened here, and it is closed again once the
                    // cursor has been read.
                    this._db = new DatabaseHelperTransmiSitp(
                            this,
                            this._appID
                    ).getReadableDatabase();
                    sQuery = "SELECT pk_id as _id, latitud, longitud, name, direccion " +
                            "FROM recarga " +
                            "WHERE pk_id in(" + lstPoints + ")";
                }
                else { //PARADEROS (sAllStations)
                    if (this._sMyCoord != "") {
                        this.agregarUbicacion(
                                Double.valueOf(this._sMyCoord.split(",")[0]),
                                Double.valueOf(this._sMyCoord.split(",")[1]),
                                3, //persona
                                YO,
                                "Mi Ubicación",
                                false,
                                14
                        );
                    }
                    this._db = new DatabaseHelperTransmiSitp(
                            this,
                            this._appID
                    ).getReadableDatabase();
                    sQuery = "SELECT pk_id as _id, latitud, longitud, name, description as direccion, fk_troncal " +
                            "FROM estacion " +
                            "WHERE pk_id in(" + lstPoints + ")";
                }
                this._cursor = this._db.rawQuery(
                        sQuery,
                        null
                );
                // One marker per row, and only the row whose id equals firstPoint moves the
                // camera. Each call zooms to 15 when an own position was given, otherwise 13, so
                // that is the final zoom. Stations with fk_troncal > 0 use pin 8 and the rest use
                // pin 9.
                if (this._cursor.moveToFirst()) {
                    do {
                        this.dLat = this._cursor.getDouble(this._cursor.getColumnIndex("latitud"));
                        this.dLon = this._cursor.getDouble(this._cursor.getColumnIndex("longitud"));
                        iPoint = this._cursor.getInt(this._cursor.getColumnIndex("_id"));
                        String sTitle = this._cursor.getString(this._cursor.getColumnIndex("name"));
                        String sSubTitle = this._cursor.getString(this._cursor.getColumnIndex("direccion"));
                        if (this._option == 2)
                            this.agregarUbicacion(
                                    this.dLat,
                                    this.dLon,
                                    2, //recarga
                                    sTitle,
                                    sSubTitle,
                                    iPoint == firstPoint,
                                    !"".equals(this._sMyCoord) ? 15 : 13
                            );
                        else
                            this.agregarUbicacion(
                                    this.dLat,
                                    this.dLon,
                                    this._cursor.getInt(this._cursor.getColumnIndex("fk_troncal")) > 0 ? 8 : 9, //paraderos
                                    sTitle,
                                    sSubTitle,
                                    iPoint == firstPoint,
                                    !"".equals(this._sMyCoord) ? 15 : 13
                            );
                    } while (this._cursor.moveToNext());
                }
                this._cursor.close();
                this._db.close();
                break;
            // Single station by ESTACION_ID. A latitude of 0 counts as no coordinates, so a toast
            // is shown and nothing is drawn. Otherwise the five-argument overload centres on the
            // station at zoom 16.
            case 4: //cuando es solo la cargada de una estacion
                if (this._option == 4) {
                    this.db.openDataBase();
                    StationView stationView = this.db.getStation(
                            this._estacionId
                    );
                    this.db.close();
                    if (stationView == null || stationView.getLatitud() == 0) {
                        Toast.makeText(this, "No se han encontrado las coordenadas del paradero especificado", Toast.LENGTH_LONG).show();
                        break;
                    }
                    this.agregarUbicacion(
                            stationView.getLatitud(),
                            stationView.getLongitud(),
                            stationView.getTroncal() > 0 ? 8 : 9, //paraderos
                            stationView.getName(),
                            stationView.getDescription()
                    );
                }
                break;
            // Single recharge point by TULLAVE_ID, drawn after the optional own position. The same
            // latitude-0 rule applies.
            case 5: //cuando viene del SmartCard
                if (this._sMyCoord != "") {
                    this.agregarUbicacion(
                            Double.valueOf(this._sMyCoord.split(",")[0]),
                            Double.valueOf(this._sMyCoord.split(",")[1]),
                            3, //persona
                            YO,
                            "Mi Ubicación",
                            false,
                            14
                    );
                }
                this.db.openDataBase();
                PuntoRecargaView punto = this.db.getPuntoRecarga(
                        this._tullaveId
                );
                this.db.close();
                if (punto == null || punto.getLatitud() == 0) {
                    Toast.makeText(this, "No se han encontrado las coordenadas del paradero especificado", Toast.LENGTH_LONG).show();
                    break;
                }
                this.agregarUbicacion(
                        punto.getLatitud(),
                        punto.getLongitud(),
                        2, //recarga
                        punto.getNombre(),
                        punto.getDireccion()
                );
                break;
            // Draws the stops of BUS_ID through addBusStops, without GPS tracking.
            case 6: //se agrego por 'Paradas del recorrido #'
                this.addBusStops();
                break;
            // All recharge points are loaded up front, but none is drawn until the user zooms past
            // 15. The camera starts at city zoom 12.
            case 7: //puntos de recarga cercanos
                Toast.makeText(this, "Acérquese a la zona para encontrar puntos de recarga cercanos", Toast.LENGTH_LONG).show();
                this.db.openDataBase();
                List<PuntoRecargaView> puntos = this.db.getPuntosRecarga(
                        0
                );
                // Each summary entry from getPuntosRecarga(0) is replaced in place by the full
                // record for its id, while the database is still open.
                for (int j = 0; j < puntos.size(); j++) {
                    puntos.set(
                            j,
                            db.getPuntoRecarga(
                                    puntos.get(j).getId()
                            )
                    );
                }
                this.db.close();
                // On each camera change above zoom 15, addRecargasToMap adds or removes markers
                // for the visible area. At 15 or below, every recharge marker is removed.
                this.mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition position) {
                        if (position.zoom > 15)
                            addRecargasToMap(puntos);
                        else {
                            for(Integer key : _visibleMarkers.keySet()){
                                _visibleMarkers.get(key).remove();
                            }
                            _visibleMarkers.clear();
                        }
                    }
                });
                //se centra en la ciudad
                this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(this._latLng, 12));
                break;
            // Trunk stations joined to TRONCAL_ID are linked in query order by a grey 4-px
            // polyline. The order is pk_id, or e.orden for app 3. The camera goes to the first row
            // at zoom 14, or to (0,0) when the trunk has no stations.
            case 8: // cuando se presenta por "Paradas del Recorrido"
                PolylineOptions rectOptions = new PolylineOptions();
                double dLonI = 0;
                double dLatI = 0;

                this._db = new DatabaseHelperTransmiSitp(this, this._appID).getReadableDatabase();
                String sDefaultOrder = " ORDER BY e.pk_id";
                if (this._appID == 3) {
                    sDefaultOrder = " ORDER BY e.orden";
                }
                this._cursor = this._db.rawQuery(
                        "SELECT e.rowid as _id, e.name, e.description as direccion, e.longitud, e.latitud " +
                                "from estacion e INNER JOIN troncal t ON e.fk_troncal = t.pk_id " +
                                "WHERE t.pk_id = ?" + sDefaultOrder,
                        new String[]{
                                "" + this._troncalId
                        }
                );
                if (this._cursor.moveToFirst()) {
                    dLonI = this._cursor.getDouble(this._cursor.getColumnIndex("longitud"));
                    dLatI = this._cursor.getDouble(this._cursor.getColumnIndex("latitud"));
                    do {
                        this.dLat = this._cursor.getDouble(this._cursor.getColumnIndex("latitud"));
                        this.dLon = this._cursor.getDouble(this._cursor.getColumnIndex("longitud"));
                        rectOptions.add(new LatLng(this.dLat, this.dLon));
                        String sTitle = this._cursor.getString(this._cursor.getColumnIndex("name"));
                        String sSubTitle = this._cursor.getString(this._cursor.getColumnIndex("direccion"));
                        this.agregarUbicacion(
                                this.dLat,
                                this.dLon,
                                8, //marcador
                                sTitle,
                                sSubTitle,
                                false,
                                14
                        );
                    } while (this._cursor.moveToNext());
                }
                this._cursor.close();
                this._db.close();

                rectOptions.width(4);
                rectOptions.color(Color.GRAY);

                this.mMap.addPolyline(rectOptions);

                // dLatI and dLonI hold the first row's position, captured before the loop.
                this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(dLatI, dLonI),
                        14
                ));
                break;
            // Draws a planned route leg by leg, with a grey polyline and start, stop, interchange
            // and end markers. The start and end may be walking points taken from the Intent.
            case 9: // cuando se muestra el recorrido en Paradas, Route
                rectOptions = new PolylineOptions();
                dLonI = 0;
                dLatI = 0;

                this._db = new DatabaseHelperTransmiSitp(this, this._appID).getReadableDatabase();

                // Titles in this mode contain "<br />", so the info window renders them with
                // Html.fromHtml to break the line.
                this.mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        View v = getLayoutInflater().inflate(R.layout.custom_info_window_path, null);
                        TextView txtCustomTitle = (TextView) v.findViewById(R.id.customTitlePath);
                        txtCustomTitle.setText(Html.fromHtml(marker.getTitle()));

                        TextView txtCustomSnippet = (TextView) v.findViewById(R.id.customSnippetPath);
                        txtCustomSnippet.setText(marker.getSnippet());

                        return v;
                    }
                });

                // Holds the station last marked as an interchange. When the next leg's first row
                // is that same station, it is not drawn a second time as a plain stop.
                int iPreviousInterchange = 0;
                // The first and last entries of _busStops are the route's end stations, so the
                // list must not be empty. Later branches compare rows against iEstacionDestino.
                this.iEstacionOrigen = this._busStops.get(0);
                this.iEstacionDestino = this._busStops.get(this._busStops.size() - 1);

                // A walking origin starts the polyline, gets the person pin and becomes the camera
                // target, so dLatI is already set before the legs are read.
                if (this.lOrigin != null) {
                    dLatI = this.lOrigin.getLatitude();
                    dLonI = this.lOrigin.getLongitude();
                    this.dLat = this.lOrigin.getLatitude();
                    this.dLon = this.lOrigin.getLongitude();
                    rectOptions.add(new LatLng(this.dLat, this.dLon));
                    this.agregarUbicacion(
                            this.dLat,
                            this.dLon,
                            3, //persona
                            "Inicio del Recorrido",
                            "Mi Ubicación",
                            false,
                            14
                    );
                }

                db.openDataBase();
                boolean isSitpStation;
                // Each pass reads leg j, from _busStops[j] to _busStops[j+1], and appends its rows
                // to the one shared polyline.
                for (int j = 0; j < this._busIds.size(); j++) {
                    int iPreviousStation = this._busStops.get(j);
                    int iStation = this._busStops.get(j + 1);
                    int iBus = this._busIds.get(j);
                    int i = 0;
                    // A leg with an unknown end, stop id 0, draws nothing.
                    if (iPreviousStation == 0 || iStation == 0)
                        continue;
                    // For a bus leg, the inner query finds the bus's bus_estacion rowid at the
                    // previous station and a later rowid at iStation. The outer query then returns
                    // every stop of that bus between them with show != 0, in rowid order. Any
                    // other leg returns just its two stations, ordered by the literal orden column
                    // (1, then 2).
                    if (iBus > 0)
                        this._cursor = this._db.rawQuery(
                                "SELECT be.fk_bus as fk_bus, q1.busName as busName, be.fk_estacion as fk_estacion, e.name as name, " +
                                        "e.description as direccion, e.latitud as latitud, e.longitud as longitud, be.show as show " +
                                        "FROM (" +
                                            "SELECT b1.pk_id as _id, b1.name as busName, be1.rowid as rowInicial, beTemp1.rowid as rowFinal " +
                                            "FROM bus b1 INNER JOIN bus_estacion beTemp1 ON b1.pk_id = beTemp1.fk_bus " +
                                            "INNER JOIN bus_estacion be1 ON b1.pk_id = be1.fk_bus " +
                                            "WHERE beTemp1.rowid > be1.rowid AND beTemp1.fk_estacion = ? AND be1.fk_estacion = ? AND b1.pk_id = ?" +
                                        ") q1 INNER JOIN bus_estacion be ON q1._id = be.fk_bus " +
                                        "INNER JOIN estacion e on e.pk_id = be.fk_estacion " +
                                        "WHERE be.show!=0 AND be.rowid >= q1.rowInicial AND be.rowid <= q1.rowFinal " +
                                        "ORDER BY be.rowid",
                                new String[]{
                                        "" + iStation,
                                        "" + iPreviousStation,
                                        "" + iBus
                                }
                        );
                    else
                        this._cursor = this._db.rawQuery(
                                "SELECT 1 as orden, name, description as direccion, latitud, longitud, pk_id as fk_estacion FROM estacion WHERE pk_id = ? " +
                                        "UNION " +
                                        "SELECT 2 as orden, name, description as direccion, latitud, longitud, pk_id as fk_estacion FROM estacion WHERE pk_id = ? " +
                                        "ORDER BY orden",
                                new String[]{
                                        "" + iPreviousStation,
                                        "" + iStation
                                }
                        );

                    if (this._cursor.moveToFirst()) {
                        // The camera start comes from the first row of the first leg with rows,
                        // unless a walking origin already set it (dLatI still 0 or less).
                        if (dLatI <= 0) {
                            dLonI = this._cursor.getDouble(this._cursor.getColumnIndex("longitud"));
                            dLatI = this._cursor.getDouble(this._cursor.getColumnIndex("latitud"));
                        }
                        do {
                            this.dLat = this._cursor.getDouble(this._cursor.getColumnIndex("latitud"));
                            this.dLon = this._cursor.getDouble(this._cursor.getColumnIndex("longitud"));
                            int iActualStation = this._cursor.getInt(this._cursor.getColumnIndex("fk_estacion"));
                            int iShow;
                            // Two-station rows have no show column and count as shown. Bus rows
                            // with a show value other than 1 still extend the polyline but get no
                            // marker.
                            if (iBus > 0)
                                iShow = this._cursor.getInt(this._cursor.getColumnIndex("show"));
                            else
                                iShow = 1;
                            rectOptions.add(new LatLng(this.dLat, this.dLon));
                            if (iShow == 1) {
                                String sTitle = this._cursor.getString(this._cursor.getColumnIndex("name"));
                                String sSubTitle = this._cursor.getString(this._cursor.getColumnIndex("direccion"));
                                // Marker choice per shown row. The first row of the first leg gets
                                // the start pin. The destination station gets an interchange pin
                                // when a walking destination follows, otherwise the end pin. Stops
                                // inside a leg get a plain pin. A leg's end station gets an
                                // interchange pin naming the next bus, or a walking interchange
                                // when the next leg has no bus.
                                if (i == 0 && j == 0)
                                    this.agregarUbicacion(
                                            this.dLat,
                                            this.dLon,
                                            4, //inicio
                                            "Estación de Inicio<br />" + sTitle,
                                            sSubTitle,
                                            false,
                                            14
                                    );
                                else if (iActualStation == iEstacionDestino) {
                                    if (this.lDestination != null) //caminando
                                        this.agregarUbicacion(
                                                this.dLat,
                                                this.dLon,
                                                6, //intercambio
                                                "Intercambio para caminar en<br />" + sTitle,
                                                sSubTitle,
                                                false,
                                                14
                                        );
                                    else
                                        this.agregarUbicacion(
                                                this.dLat,
                                                this.dLon,
                                                7, //fin
                                                "Fin del Recorrido<br />" + sTitle,
                                                sSubTitle,
                                                false,
                                                14
                                        );
                                }
                                else if (iActualStation != iStation) {
                                    // The plain stop pin is 9 when isSitpStation reports the
                                    // station as SITP, otherwise 8.
                                    if (iPreviousInterchange != iActualStation) {
                                        db.openDataBase();
                                        isSitpStation = db.isSitpStation(String.valueOf(iActualStation));
                                        db.close();
                                        this.agregarUbicacion(
                                                this.dLat,
                                                this.dLon,
                                                isSitpStation ? 9 : 8, //intercambio
                                                sTitle,
                                                sSubTitle,
                                                false,
                                                14
                                        );
                                    }
                                }
                                else {
                                    if (this._busIds.get(j + 1) > 0) {
                                        this.agregarUbicacion(
                                                this.dLat,
                                                this.dLon,
                                                6, //intercambio
                                                "Intercambio al bus " + db.getBusName(this._busIds.get(j + 1)) + "<br />" + sTitle,
                                                sSubTitle,
                                                false,
                                                14
                                        );
                                        db.close();
                                    }
                                    else
                                        this.agregarUbicacion(
                                                this.dLat,
                                                this.dLon,
                                                6, //intercambio
                                                "Intercambio para caminar en<br />" + sTitle,
                                                sSubTitle,
                                                false,
                                                14
                                        );
                                    // Remembers this interchange so the next leg, whose first row
                                    // is the same station, skips the duplicate marker.
                                    iPreviousInterchange = iActualStation;
                                }
                            }
                            i++;
                        } while (this._cursor.moveToNext());
                    }

                    this._cursor.close();
                }
                this.db.close();
                this._db.close();

                // A walking destination is appended last, closing the polyline with the end pin.
                if (this.lDestination != null) {
                    this.dLat = this.lDestination.getLatitude();
                    this.dLon = this.lDestination.getLongitude();
                    rectOptions.add(new LatLng(this.dLat, this.dLon));
                    this.agregarUbicacion(
                            this.dLat,
                            this.dLon,
                            7, //fin
                            "Fin del Recorrido",
                            "Mi Destino",
                            false,
                            14
                    );
                }

                rectOptions.width(4);
                rectOptions.color(Color.GRAY);
                this.mMap.addPolyline(rectOptions);
                this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(dLatI, dLonI),
                        14
                ));
                break;
            // Origin or location picker. The station list loads on a worker thread, while a centre
            // pin and a select button let the user choose either a tapped station or the camera
            // centre.
            case 10: // Cuando se selecciona la ubicacion de origen en Modificar ubicaciones
                // handleOrigenDestino reads the database on this thread and hands all map work
                // back through runOnUiThread.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        handleOrigenDestino();
                    }
                });
                t.start();

                Toast.makeText(this, "Acérquese a la zona de origen para encontrar paraderos cercanos", Toast.LENGTH_LONG).show();

                ((ImageView) findViewById(this._resImgPinCenter)).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(this._resImgPinCenter)).setImageResource(this._resPinCenter);
                // The button hands over to selectLocation through selectCenter.
                this.btnSelect = (Button) findViewById(this._resBtnSelectLocation);
                this.btnSelect.setVisibility(View.VISIBLE);
                this.btnSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectCenter(v);
                    }
                });

                // A LOCATION_CENTER extra opens the picker at that point, zoom 16. Otherwise it
                // opens at the city centre, zoom 13.
                if (getIntent().getParcelableExtra("LOCATION_CENTER") != null) {
                    Location l = getIntent().getParcelableExtra("LOCATION_CENTER");
                    LatLng customLatLng = new LatLng(
                            l.getLatitude(), l.getLongitude()
                    );

                    this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            customLatLng, 16
                    ));
                }
                else {
                    this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            this._latLng, 13
                    ));
                }
                break;
            // Same station layer as mode 10 but without the picker controls. With VIEW_STATIONS
            // set, tapping an info window opens the station screen.
            case 11: // Cuando se muestran las estaciones cercanas
                if (this._appID == 1) {
                    Toast.makeText(this, "Acérquese a la zona para ver estaciones y paraderos cercanos", Toast.LENGTH_LONG).show();
                }
                else if (this._appID == 4) {
                    Toast.makeText(this, "Acérquese a la zona para ver los paraderos cercanos", Toast.LENGTH_LONG).show();
                }

                Thread t2 = new Thread(new Runnable() {
                    public void run() {
                        handleOrigenDestino();
                    }
                });
                t2.start();
                this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        this._latLng, 13
                ));
                break;
            // Add or edit a saved place. The user pans the map under the centre pin, the address
            // is filled by reverse geocoding, and the button saves name, address and camera
            // target.
            case 12:
                Toast.makeText(this, R.string.address, Toast.LENGTH_LONG).show();

                // The home and work flags fix the name field to a resource string and disable
                // editing. savePlace later stores the place in the matching slot.
                final boolean isHome = getIntent().getBooleanExtra("IS_HOME", false);
                final boolean isWork = getIntent().getBooleanExtra("IS_WORK", false);
                this.place = (PlaceOwn) getIntent().getSerializableExtra("PLACE");

                this.editName = (EditText) findViewById(R.id.etName);
                this.editAddress = (EditText) findViewById(R.id.etAddress);
                this.lytAddPlace.setVisibility(View.VISIBLE);
                ((ImageView) findViewById(this._resImgPinCenter)).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(this._resImgPinCenter)).setImageResource(this._resPinCenter);

                this.btnSelect = (Button) findViewById(this._resBtnSelectLocation);
                this.btnSelect.setVisibility(View.VISIBLE);
                // The button starts disabled and becomes enabled when the name is non-empty, when
                // an existing place is loaded, or when the camera settles after the user moves it.
                this.btnSelect.setBackgroundResource(R.drawable.btn_disable);
                this.btnSelect.setEnabled(false);

                if (isHome) {
                    this.editName.setText(R.string.home);
                    this.editName.setEnabled(false);
                }
                else if (isWork) {
                    this.editName.setText(R.string.work);
                    this.editName.setEnabled(false);
                }
                else {
                    this.editName.setEnabled(true);
                    if (this.place != null)
                        this.editName.setText(this.place.getName());
                }

                // Editing an existing place prefills its address and moves the camera there.
                // isPlace is set so the first idle after this move keeps that address instead of
                // geocoding over it.
                if (this.place != null) {
                    this.isPlace = true;
                    this.btnSelect.setEnabled(true);
                    this.btnSelect.setBackgroundResource(R.drawable.btn_close);
                    this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(this.place.getLatitude(), this.place.getLongitude()), 15
                    ));
                    this.mMap.setOnCameraIdleListener(this);
                    this.editAddress.setText(place.getAddress());
                }
                else {
                    this.isPlace = false;
                    this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            this._latLng, 13
                    ));
                    this.mMap.setOnCameraIdleListener(this);
                }

                // Enables the button while the name has text and disables it when the name is
                // cleared.
                this.editName.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {}

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (s.length() > 0) {
                            btnSelect.setVisibility(View.VISIBLE);
                            btnSelect.setBackgroundResource(R.drawable.btn_close);
                            btnSelect.setEnabled(true);
                        } else {
                            btnSelect.setEnabled(false);
                            btnSelect.setBackgroundResource(R.drawable.btn_disable);
                        }
                    }

                });

                // Saving needs both a name and an address. Either one missing shows a toast and
                // nothing is stored.
                this.btnSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (editName.getText().toString().isEmpty())
                            Toast.makeText(getApplicationContext(), "Asigne un nombre", Toast.LENGTH_SHORT).show();
                        else if (editAddress.getText().toString().isEmpty())
                            Toast.makeText(getApplicationContext(), R.string.address, Toast.LENGTH_SHORT).show();
                        else
                            savePlace(isHome, isWork);
                    }
                });
                break;
            // Realtime route. It draws the bus's stops, which also starts polling for app ids 2
            // and 4, then follows the device with GPS and shows the my-location layer.
            case 16: // Cuando se muestran los buses en el mapa realtime
                addBusStops();
                this.trackLocation();
                this.mMap.setMyLocationEnabled(true);
                break;
            default:
                break;
        }
    }
    // guarda un lugar
    private void savePlace(boolean isHome, boolean isWork) {
        PreferenceIxrivikManager pmm = new PreferenceIxrivikManager(this);
        PlaceOwn placeOwn = new PlaceOwn(
                this.editName.getText().toString(),
                this.editAddress.getText().toString(),
                this.cameraLatLng.latitude,
                this.cameraLatLng.longitude
        );

        if (isHome) {
            pmm.setHome(isHome);
            pmm.setHomePlace(placeOwn);
        }
        else if (isWork) {
            pmm.setWork(isWork);
            pmm.setWorkPlace(placeOwn);
        }
        else {
            if (this.place != null)
                pmm.updatePlace(
                        this.place,
                        placeOwn
                );
            else
                pmm.setPlace(placeOwn);
        }

        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * bPathInternet is fixed at false, so this draws the route from the local database with a
     * polyline.
     */
    private void addBusStops() {
        boolean bPathInternet = false;

        if (!bPathInternet)
            this.pathRouteBus(true);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    /**
     * Requests GPS fixes at most every 5 ms and 5 m. Each fix pans the camera to the device at the
     * current zoom. The listener is kept in a field so onStop can remove it and onResume can
     * register it again.
     */
    private void trackLocation() {
        this.locListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
                mMap.animateCamera(cameraUpdate);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        this.lManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        this.lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5, 5, this.locListener);
    }

    /**
     * Obtiene la posicion via GPS y centra el mapa en ella
     */
    public void getMyPosition(View v) {
        if (this.gpsOne == null) {
            this.gpsOne = new GpsOneLocation(
                    this,
                    puente
            );
        }
        this.gpsOne.getLocation();
    }

    /**
     * Receives GpsOneLocation replies: arg1 1 stops GPS, arg1 2 shows the waiting dialog, and any
     * other value with a Location in obj pans to it. In mode 6 a person marker is also added
     * there, centred at zoom 14, and GPS is stopped.
     */
    private Handler puente = new Handler() { //Cuando la encuentra, esta le responde
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1) { //0 no entra, no se hace nada // 1 se apaga el GPS
                cancelGPS();
            }
            else if (msg.arg1 == 2) {
                // se abre en dialog para permitir el acceso al GPS
                openLocationDialog();
            }
            else {
                if (msg.obj != null) {
                    Location l = (Location) msg.obj;
                    LatLng geoPoint = new LatLng(
                            l.getLatitude(),
                            l.getLongitude()
                    );
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(geoPoint));
                    if (_option == 6)
                        agregarUbicacion(
                                l.getLatitude(),
                                l.getLongitude(),
                                3,
                                YO,
                                "Mi ubicación",
                                true,
                                14
                        );
                    cancelGPS();
                }
            }
        }
    };

    /**
     * Keeps the screen fully on and wakes it while the position is being found. The wake lock and
     * dialog stay up until cancelGPS.
     */
    protected void openLocationDialog() {
        this._powermanager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this._wakelock = this._powermanager.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, "GPS LOCK");
        if (!_wakelock.isHeld())
            this._wakelock.acquire();

        this.dialog = ProgressDialog.show(
                this,
                "",
                "Encontrando su ubicación. Un momento por favor.",
                true
        );

        // Back cancels the dialog and a touch outside does not. Cancelling stops GPS and releases
        // the wake lock.
        this.dialog.setCancelable(true);
        this.dialog.setCanceledOnTouchOutside(false);

        this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) { // on cancel button
                cancelGPS();
            }
        });
    }

    /**
     * Shorthand that centres on the new marker and zooms to 16.
     */
    protected void agregarUbicacion(double dLatitude, double dLongitude, int iPin, String stitle, String sText) {
        this.agregarUbicacion(
                dLatitude,
                dLongitude,
                iPin,
                stitle,
                sText,
                true,
                16
        );
    }

    /**
     * Adds one marker and optionally moves the camera. The pin code picks the drawable. Code 3 and
     * any unknown code draw the person marker, which replaces the previous one so only one is
     * shown. The zoom is applied before centring. For example, pin 8 with zoom 14 and setCentral
     * false zooms to 14 around the current centre and leaves the camera target where it was.
     */
    protected void agregarUbicacion(double dLatitude, double dLongitude, int iPin, String stitle, String sText, Boolean setCentral, int lZoom) {
        boolean bPersona = false;
        LatLng geoPoint = new LatLng(dLatitude, dLongitude);

        // The old person marker is removed only when the new marker has code 3. A default-coded
        // person marker does not replace it.
        if (this.mPersona != null && iPin == 3 && this.bContainsPersona) {
            this.mPersona.remove();
            this.mPersona = null;
        }
        BitmapDescriptor icon;
        switch (iPin){
            case 1: //TransMilenio por paradas
                icon = BitmapDescriptorFactory.fromResource(this._resPin_mapSITP);
                break;
            case 2: //Punto de recarga
                icon = BitmapDescriptorFactory.fromResource(this._resPin_recharge);
                break;
            case 3: //Persona
                icon = BitmapDescriptorFactory.fromResource(this._resPersona_map);
                this.bContainsPersona = true;
                bPersona = true;
                break;
            case 4: //Inicio del recorrido
                icon = BitmapDescriptorFactory.fromResource(this._resPin_start);
                break;
            case 5: //Punto para montarse en el bus
                icon = BitmapDescriptorFactory.fromResource(this._resPin_parada);
                break;
            case 6: //Punto de intercambio
                icon = BitmapDescriptorFactory.fromResource(this._resPin_change);
                break;
            case 7: //Destino
                icon = BitmapDescriptorFactory.fromResource(this._resPin_end);
                break;
            case 8: //Paradas del recorrido
                icon = BitmapDescriptorFactory.fromResource(this._resPin_mapTM);
                break;
            case 9: //Paradas del recorrido (sitp)
                icon = BitmapDescriptorFactory.fromResource(this._resPin_mapSITP);
                break;
            default: //Persona
                icon = BitmapDescriptorFactory.fromResource(this._resPersona_map);
                this.bContainsPersona = true;
                bPersona = true;
                break;
        }

        // Only the person marker is kept in a field. Other markers stay on the map until the map
        // is cleared.
        if (bPersona)
            this.mPersona = this.mMap.addMarker(new MarkerOptions()
                    .position(geoPoint).title(stitle).snippet(sText).icon(icon)
            );
        else {
            this.mMap.addMarker(new MarkerOptions()
                            .position(geoPoint).title(stitle).snippet(sText).icon(icon)
            );
        }

        // A zoom of 0 or less keeps the current zoom.
        if (lZoom > 0)
            mMap.moveCamera(CameraUpdateFactory.zoomTo(lZoom));

        if (setCentral)
            this.mMap.moveCamera(CameraUpdateFactory.newLatLng(geoPoint));
    }

    /**
     * Loads every item of the Intent's AGENCY and installs the station-layer listeners on the UI
     * thread. Markers then appear through addItemsToMap once the camera passes the zoom threshold.
     * It can run on a worker thread, modes 10 and 11, or on the main thread, mode 1.
     */
    private void handleOrigenDestino(){
        this._markerValue = new HashMap<String, Integer>();
        this.iEstacionOrigen = 0;
        this.iEstacionDestino = 0;
        final String agency = getIntent().getStringExtra("AGENCY");

        this.db.openDataBase();
        // The helper is opened and closed around this read. The item list is kept in _mItems for
        // all later camera changes.
        this._mItems = this.db.getAllItems(agency);
        this.db.close();

        runOnUiThread(new Runnable() {
            public void run() {
                // Returning true consumes the click. The handler therefore opens the info window
                // itself and records the marker, which selectLocation or the info-window click
                // reads later.
                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        marker.showInfoWindow();
                        isMarkerSelected = true;
                        markerSelected = marker;
                        return true;
                    }
                });

                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // The person marker is excluded by its title. Any other marker either
                        // opens the station screen (VIEW_STATIONS) or is passed to selectLocation
                        // as the chosen origin or destination.
                        if (!marker.getTitle().contentEquals(YO)) {

                            if (getIntent().getBooleanExtra("VIEW_STATIONS", false)) {
                                // The station id comes from the marker-to-item map that
                                // addItemsToMap filled for this marker.
                                int estacionID = _markerValue.get(markerSelected.getId());

                                db.openDataBase();
                                StationView station = db.getStation(estacionID);
                                db.close();

                                Intent intent = new Intent(BaseIxrivikMap.this, stationClass);
                                intent.putExtra("APP_ID", _appID);
                                intent.putExtra("ESTACION_ID", station.getId());
                                intent.putExtra("ESTACION_NAME", station.getName());
                                intent.putExtra("ESTACION_ADDRESS", station.getDescription());
                                startActivity(intent);
                            } else
                                selectLocation();
                        }
                    }
                });

                mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {

                        View v = getLayoutInflater().inflate(R.layout.custom_info_window, null);
                        TextView txtCustomTitle = (TextView) v.findViewById(R.id.customTitle);
                        txtCustomTitle.setText(marker.getTitle());

                        TextView txtCustomSnippet = (TextView) v.findViewById(R.id.customSnippet);
                        txtCustomSnippet.setText(marker.getSnippet());

                        return v;
                    }
                });

                // Every camera change hides the open info window and clears the selection. A
                // tapped marker therefore only counts until the map moves.
                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition position) {
                        // Markers show above zoom 14 for app 1 with agency "TRANSMILENIO", and
                        // above zoom 15 otherwise. Below the threshold, every station marker and
                        // its id mapping is dropped.
                        if ((position.zoom > 14 && (_appID == 1 && agency.equals("TRANSMILENIO"))) || position.zoom > 15 )
                            addItemsToMap(_mItems);
                        else {
                            for(Integer key : _visibleMarkers.keySet()){
                                _visibleMarkers.get(key).remove();
                            }
                            _visibleMarkers.clear();
                            _markerValue.clear();
                        }

                        if (markerSelected != null && markerSelected.isInfoWindowShown()) {
                            markerSelected.hideInfoWindow();
                        }
                        isMarkerSelected = false;
                    }
                });
            }
        });
    }

    /**
     * Updates station markers to match the visible bounds. Items inside the bounds without a
     * marker get one, and items outside lose theirs. The database stays open for the whole pass
     * because new markers load full item details.
     */
    private void addItemsToMap(List<MyItem> items) {
        if(this.mMap!=null){
            LatLngBounds bounds = this.mMap.getProjection().getVisibleRegion().latLngBounds;
            this.db.openDataBase();
            for (MyItem item : items) {
                if(bounds.contains(item.getmPosition())){
                    if(!this._visibleMarkers.containsKey(item.getId())){
                        // The list entry only holds id and position. The full item from getItem
                        // supplies the marker options, using the two pin drawables for its type.
                        item = this.db.getItem(
                                item.getId(),
                                this._resPin_mapTM,
                                this._resPin_mapSITP
                        );

                        Marker marker = this.mMap.addMarker(item.getMarkerOptions());
                        item.setIdMarker(marker.getId());
                        this._visibleMarkers.put(item.getId(), marker);
                        this._markerValue.put(item.getIdMarker(), item.getId());
                    }
                }
                else {
                    // The item's marker is removed from the map and from both maps, and its marker
                    // id is reset to "0".
                    if(this._visibleMarkers.containsKey(item.getId())){
                        this._visibleMarkers.get(item.getId()).remove();
                        this._visibleMarkers.remove(item.getId());
                        this._markerValue.remove(item.getIdMarker());
                        item.setIdMarker("0");
                    }
                }
            }
            this.db.close();
        }
    }

    /**
     * Same visible-bounds update for recharge points, without database reads. Every marker uses
     * the recharge pin.
     */
    private void addRecargasToMap(List<PuntoRecargaView> items) {
        if(this.mMap!=null){
            LatLngBounds bounds = this.mMap.getProjection().getVisibleRegion().latLngBounds;
            for (PuntoRecargaView item : items) {
                LatLng position = new LatLng(
                        item.getLatitud(),
                        item.getLongitud()
                );
                if(bounds.contains(position)){
                    if(!this._visibleMarkers.containsKey(item.getId())){
                        Marker marker = this.mMap.addMarker(
                                item.getMarkerOptions(
                                        position,
                                        BitmapDescriptorFactory.fromResource(this._resPin_recharge)
                                )
                        );
                        this._visibleMarkers.put(item.getId(), marker);
                    }
                }
                else {
                    if(this._visibleMarkers.containsKey(item.getId())){
                        this._visibleMarkers.get(item.getId()).remove();
                        this._visibleMarkers.remove(item.getId());
                    }
                }
            }
        }
    }

    /**
     * Opens the route screen once both ends are known, each either as a station id above 0 or as a
     * map location. It passes both ids and any locations, sets iOrigenDestino to 3 and returns
     * true. Otherwise it returns false and does nothing.
     */
    private boolean verifyOrigenDestino() {
        boolean launched;
        if ((this.iEstacionOrigen > 0 || this.lOrigin != null) && (this.iEstacionDestino > 0 || this.lDestination != null)) {
            this.iOrigenDestino = 3;

            Intent intent = new Intent(this, this._routeClass);
            intent.putExtra("AGENCY", getIntent().getStringExtra("AGENCY"));
            intent.putExtra("ESTACION_ORIGEN", this.iEstacionOrigen);
            intent.putExtra("ESTACION_DESTINO", this.iEstacionDestino);

            if (this.lOrigin != null)
                intent.putExtra("LOCATION_ORIGEN", this.lOrigin);

            if (this.lDestination != null)
                intent.putExtra("LOCATION_DESTINO", this.lDestination);

            startActivity(intent);
            launched = true;
        }
        else {
            launched = false;
        }
        return launched;
    }

    protected void onStop() {
        super.onStop();
        // Leaving the screen stops GPS and takes down the dialog and wake lock, and stops the
        // realtime mode's tracking and bus polling; onResume starts those two again.
        if (this.gpsOne != null)
            cancelGPS();
        // removeUpdates takes the same listener instance that trackLocation registered.
        if (this.lManager != null)
            this.lManager.removeUpdates(this.locListener);
        if (this.mHandler != null)
            this.mHandler.removeCallbacks(this.runnable);
    }

    /**
     * Restarts whatever onStop paused. On the first resume the map is not ready yet, so both
     * fields are still null and nothing happens here.
     */
    protected void onResume() {
        super.onResume();
        if (this.lManager != null)
            this.lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5, 5, this.locListener);
        if (this.mHandler != null) {
            // Removing before posting keeps a single pending run when the runnable was still
            // queued.
            this.mHandler.removeCallbacks(this.runnable);
            this.mHandler.postDelayed(this.runnable, INTERVAL);
        }
    }

    /**
     * Reads the Intent extras and returns the mode for onMapReady. The checks run in a fixed order
     * and the first match wins. For example, ESTACION_ID 5 together with TULLAVE_ID 3 gives mode
     * 4. No match gives 15, which draws nothing.
     */
    private int readParameters() {
        this.iOrigenDestino = getIntent().getIntExtra("ORIGEN_DESTINO", 0);
        this._estacionId = getIntent().getIntExtra("ESTACION_ID", 0);
        this._tullaveId = getIntent().getIntExtra("TULLAVE_ID", 0);
        this._tullaveByMap = getIntent().getIntExtra("TULLAVE_BYMAP", 0);
        this._busId = getIntent().getIntExtra("BUS_ID", 0);
        this._mapRecorrido = getIntent().getIntExtra("MAP_RECORRIDO", 0);
        this._troncalId = getIntent().getIntExtra("TRONCAL_ID", -1);

        if (getIntent().getStringExtra("TULLAVE_MYCOORD") != null)
            this._sMyCoord = getIntent().getStringExtra("TULLAVE_MYCOORD");
        // ESTACION_MYCOORD overrides TULLAVE_MYCOORD when both are present.
        if (getIntent().getStringExtra("ESTACION_MYCOORD") != null)
            this._sMyCoord = getIntent().getStringExtra("ESTACION_MYCOORD");

        int ret;
        // Only modes 2, 3 and 9 read their extra data here. Mode 9 takes both id lists and any
        // walking origin or destination.
        if (this.iOrigenDestino == 1)
            ret = 1; // origen destino
        else if (getIntent().getStringExtra("TULLAVE_ESTATIONSID") != null) {
            this._sPointsId = getIntent().getStringExtra("TULLAVE_ESTATIONSID");
            ret = 2; // todos los puntos de smartcard
        }
        else if (getIntent().getStringExtra("ESTACION_CLOSETS_IDS") != null) {
            this._sPointsId = getIntent().getStringExtra("ESTACION_CLOSETS_IDS");
            ret = 3; // paradas cercanas
        }
        else if (this._estacionId != 0)
            ret = 4; // cargada de una estacion
        else if (this._tullaveId != 0) {
            ret = 5; // cargada de un punto de recarga
        }
        else if (this._busId != 0) {
            // A BUS_ID with a non-zero MAP_RECORRIDO selects the realtime mode 16. Without it,
            // BUS_ID selects mode 6.
            if (this._mapRecorrido != 0) {
                ret = 16;
            }
            else
                ret = 6; // paradas del recorrido
        }
        else if (this._tullaveByMap != 0)
            ret = 7; // cargada de puntos de recarga cercanos
        else if (this._troncalId > 0) {
            ret = 8; // cargada de una troncal
        }
        else if (getIntent().getIntegerArrayListExtra("BUS_IDS") != null) {
            this._busIds = getIntent().getIntegerArrayListExtra("BUS_IDS");
            this._busStops = getIntent().getIntegerArrayListExtra("BUS_STOPS");
            if (getIntent().getParcelableExtra("LOCATION_ORIGEN") != null)
                this.lOrigin = getIntent().getParcelableExtra("LOCATION_ORIGEN");
            if (getIntent().getParcelableExtra("LOCATION_DESTINO") != null)
                this.lDestination = getIntent().getParcelableExtra("LOCATION_DESTINO");
            ret = 9; // recorrido entre paradas
        }
        else if (getIntent().getBooleanExtra("SELECT_LOCATION", false))
            ret = 10;
        else if (getIntent().getBooleanExtra("VIEW_STATIONS", false))
            ret = 11;
        else if (getIntent().getBooleanExtra("ADD_PLACE", false))
            ret = 12;
        else
            ret = 15;
        return ret;
    }

    /**
     * Stops GPS, closes the waiting dialog and releases the wake lock. gpsOne must already exist,
     * which holds for the handler path and for the guarded call in onStop.
     */
    private void cancelGPS() {
        this.gpsOne.stopUsingGPS();
        if (this.dialog != null && this.dialog.isShowing())
            this.dialog.dismiss();
        // A release that fails, such as on a lock never acquired or already released, is
        // swallowed.
        try {
            if (this._wakelock != null)
                this._wakelock.release();
        }
        catch (Exception ignored) {}
    }

    /**
     * Draws the stops of _busId in the order returned by getRouteBus, which also fills rectOptions
     * with the route line. The list must hold at least one stop, because the first stop is read
     * again after the loop. For app ids 2 and 4 it then starts realtime polling.
     */
    private void pathRouteBus(boolean bPolyline){
        String sAgency;
        List<UbicacionMapa> ubicacionesMapa;
        double dLonI = 0;
        double dLatI = 0;

        this.db.openDataBase();
        PolylineOptions rectOptions = new PolylineOptions();
        ubicacionesMapa = this.db.getRouteBus(
                rectOptions,
                dLonI,
                dLatI,
                bPolyline,
                this._busId
        );
        this.db.close();

        int i = 0;
        // Titles are numbered by agency. For stops A, B, C, an "ALIMENTADOR" route gives "A", "1.
        // B", "2. C", and any other agency gives "1. A", "2. B", "3. C". The first stop gets the
        // start pin. The others get pin 9 for ALIMENTADOR or SITP agencies and pin 8 otherwise.
        for (UbicacionMapa ubicacionMapa : ubicacionesMapa) {
            sAgency = ubicacionMapa.getAgency();
            if (sAgency.equals("ALIMENTADOR")) {
                this.agregarUbicacion(
                        ubicacionMapa.getLatitud(),
                        ubicacionMapa.getLongitud(),
                        i == 0 ? 4 : 9, //inicio, parada
                        (i == 0 ? "" : i + ". ") + ubicacionMapa.getTitle(),
                        ubicacionMapa.getSubTitle(),
                        false,
                        14
                );
            }
            else if (sAgency.startsWith("SITP")) {
                this.agregarUbicacion(
                        ubicacionMapa.getLatitud(),
                        ubicacionMapa.getLongitud(),
                        i == 0 ? 4 : 9, //inicio, parada
                        (i + 1) + ". " + ubicacionMapa.getTitle(),
                        ubicacionMapa.getSubTitle(),
                        false,
                        14
                );
            }
            else {
                this.agregarUbicacion(
                        ubicacionMapa.getLatitud(),
                        ubicacionMapa.getLongitud(),
                        i == 0 ? 4 : 8, //inicio, estacion
                        (i + 1) + ". " + ubicacionMapa.getTitle(),
                        ubicacionMapa.getSubTitle(),
                        false,
                        14
                );
            }
            // The camera centres on the first stop at zoom 14.
            if (i == 0)
                this.moveCameraMap(
                        ubicacionMapa.getLatitud(),
                        ubicacionMapa.getLongitud()
                );
            i++;
        }

        // A second start marker is added at the first stop, with the same title pattern as in the
        // loop.
        sAgency = ubicacionesMapa.get(0).getAgency();
        if (sAgency.equals("ALIMENTADOR")) {
            this.agregarUbicacion(
                    ubicacionesMapa.get(0).getLatitud(),
                    ubicacionesMapa.get(0).getLongitud(),
                    4,
                    "" + ubicacionesMapa.get(0).getTitle(),
                    ubicacionesMapa.get(0).getSubTitle(),
                    false,
                    14
            );
        }
        else if (sAgency.startsWith("SITP")) {
            this.agregarUbicacion(
                    ubicacionesMapa.get(0).getLatitud(),
                    ubicacionesMapa.get(0).getLongitud(),
                    4,
                    "1. " + ubicacionesMapa.get(0).getTitle(),
                    ubicacionesMapa.get(0).getSubTitle(),
                    false,
                    14
            );
        }
        else {
            this.agregarUbicacion(
                    ubicacionesMapa.get(0).getLatitud(),
                    ubicacionesMapa.get(0).getLongitud(),
                    4,
                    "1. " + ubicacionesMapa.get(0).getTitle(),
                    ubicacionesMapa.get(0).getSubTitle(),
                    false,
                    14
            );
        }

        if (bPolyline) {
            rectOptions.width(4);
            rectOptions.color(Color.GRAY);

            this.mMap.addPolyline(rectOptions);
        }

        // Realtime polling for app ids 2 and 4, using the route's external id.
        if (this._appID == 2 || this._appID == 4) {
            // consulta periodica de la posicion de los buses
            this.busesMarker = new ArrayList<Marker>();
            this.db.openDataBase();
            this.externalID = this.db.getBusExternalId(String.valueOf(this._busId));
            this.db.close();

            // The runnable re-posts itself every INTERVAL only while externalID is non-empty. Only
            // app 2 actually sends the request, while app 4 just keeps the loop going.
            this.runnable = new Runnable() {
                public void run() {
                    if (!"".equals(externalID)) {
                        if(_appID != 4)
                            new BusesInfoAsync().execute(wsRealtime + "/getBusPosition?RouteId=" + externalID + "&appId=" + String.valueOf(_appID) + "&sParam=YOUR_SPARAM&sVer=1");
                        mHandler.postDelayed(this, INTERVAL);
                    }
                }
            };

            this.startRepeatingTask();
        }
    }

    /**
     * The first request is sent at once when the route has an external id, and the runnable takes
     * over INTERVAL later. mHandler is created before the first post, so the runnable always finds
     * it.
     */
    void startRepeatingTask() {
        if(this._appID != 4 && !"".equals(this.externalID))
            new BusesInfoAsync().execute(this.wsRealtime + "/getBusPosition?RouteId=" + this.externalID + "&appId=" + String.valueOf(this._appID) + "&sParam=YOUR_SPARAM&sVer=1");
        mHandler = new Handler();
        mHandler.postDelayed(runnable, INTERVAL);
    }

    /**
     * Centres the camera on the given point at zoom 14.
     */
    public void moveCameraMap(double dLat, double dLon) {
        this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(dLat, dLon), 14
        ));
    }

    /**
     * Click handler for the mode-10 select button.
     */
    public void selectCenter(View v) {
        selectLocation();
    }

    /**
     * Handles a chosen station or point. With SEARCH_SELECT 1, it returns the choice to the caller
     * and finishes. Otherwise the first choice becomes the origin and shows the origin banner, and
     * the next choice becomes the destination and tries to open the route screen.
     */
    private void selectLocation() {
        if (getIntent().getIntExtra("SEARCH_SELECT", 0) == 1) {
            Intent resultIntent = new Intent();
            // A tapped marker returns its station id, title and position. Otherwise the camera
            // centre is returned as LOCATION_CENTER.
            if (this.isMarkerSelected) {
                int estacionID = this._markerValue.get(this.markerSelected.getId());
                LatLng markerPosition = this.markerSelected.getPosition();
                Location markerLocation = new Location("MARKER");
                markerLocation.setLatitude(markerPosition.latitude);
                markerLocation.setLongitude(markerPosition.longitude);
                resultIntent.putExtra("ESTACION_ID", estacionID);
                resultIntent.putExtra("ESTACION_NAME", this.markerSelected.getTitle());
                resultIntent.putExtra("ESTACION_LOCATION", markerLocation);
            }
            else {
                LatLng center = this.mMap.getCameraPosition().target;
                Location location = new Location("Center");
                location.setLatitude(center.latitude);
                location.setLongitude(center.longitude);
                resultIntent.putExtra("LOCATION_CENTER", location);
            }
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
        else {
            if (this.iEstacionOrigen == 0 && this.lOrigin == null) {
                this.lytOrigen.setVisibility(View.VISIBLE);
                this.lytOrigen.startAnimation(this.animAlpha);
                // The marker must be in _markerValue, because the Integer from get is unboxed.
                if (this.isMarkerSelected) {
                    this.iEstacionOrigen = this._markerValue.get(this.markerSelected.getId());
                    this.txtOrigen.setText(this.markerSelected.getTitle());
                    Toast.makeText(
                            this,
                            "Estación " + this.markerSelected.getTitle()
                                    + " seleccionada correctamente!. \nAhora seleccione el destino",
                            Toast.LENGTH_LONG
                    ).show();
                }
                else {
                    LatLng center = this.mMap.getCameraPosition().target;
                    Location location = new Location("Center");
                    location.setLatitude(center.latitude);
                    location.setLongitude(center.longitude);
                    this.lOrigin = location;
                    this.txtOrigen.setText("Ubicación seleccionada");
                    Toast.makeText(
                            this,
                            "Ubicación origen seleccionada correctamente!. \nAhora seleccione el destino",
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
            else {
                // The destination is set the same way as the origin, without a toast.
                // verifyOrigenDestino then launches the route screen.
                if (this.isMarkerSelected) {
                    this.iEstacionDestino = this._markerValue.get(this.markerSelected.getId());
                }
                else {
                    LatLng center = this.mMap.getCameraPosition().target;
                    Location location = new Location("Center");
                    location.setLatitude(center.latitude);
                    location.setLongitude(center.longitude);
                    this.lDestination = location;
                }
                verifyOrigenDestino();
            }
        }
    }

    /**
     * Records the camera target for savePlace and reverse-geocodes it, except on the first idle
     * after the initial camera move. For example, when editing a place, the move to it gives idle
     * 1, which is skipped, and the user's pan gives idle 2, which enables the button and fills the
     * address.
     */
    @Override
    public void onCameraIdle() {
        this.cameraLatLng = this.mMap.getCameraPosition().target;

        if (this.isPlace) {
            this.isPlace = false;
            this.isFirstTimePlace = false;
        }
        else if (this.isFirstTimePlace) {
            this.isFirstTimePlace = false;
        }
        else {
            this.btnSelect.setEnabled(true);
            this.btnSelect.setBackgroundResource(R.drawable.btn_close);
            this.setAddress(this.cameraLatLng.latitude, this.cameraLatLng.longitude);
        }
    }

    /**
     * Without an active network connection, no lookup runs and the address field keeps its text.
     */
    public void setAddress(double latitude, double longitude) {
        if (this.isNetworkAvailable()) {
            new AddressAsyncTask(
                    latitude, longitude
            ).execute();
        }
    }

    /**
     * True only when there is an active network and it reports connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reverse-geocodes one point off the main thread and writes the shortened result into the
     * address field.
     */
    public class AddressAsyncTask extends AsyncTask<Void, Void, Void> {
        // store the lat and lng
        private double latitude;
        private double longitude;

        public AddressAsyncTask(double lat, double lng){
            this.latitude = lat;
            this.longitude = lng;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
            try {
                // Only the first match's first address line is used.
                List<Address> addresses = geocoder.getFromLocation(
                        this.latitude,
                        this.longitude,
                        1
                );
                if(!addresses.isEmpty()){
                    String address = addresses.get(0).getAddressLine(0);

                    String shortAddress = address;

                    // Trims a trailing range: if the first "-" comes before the last " a ", the
                    // text is cut there. For example, "Calle 1 #2-10 a 2-50" becomes "Calle 1
                    // #2-10".
                    if (shortAddress.contains("-"))
                        if (shortAddress.indexOf("-") < shortAddress.lastIndexOf(" a "))
                            shortAddress = shortAddress.substring(0, shortAddress.lastIndexOf(" a "));

                    final String strAddress = shortAddress;

                    // The EditText is updated on the UI thread, with the cursor placed at the end.
                    // On IOException the stack trace is printed and the field is left as it was.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            editAddress.setText(strAddress);
                            int pos = editAddress.getText().length();
                            editAddress.setSelection(pos);
                        }
                    });
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Replaces all live bus markers with the latest set, using pin_bus and the custom info window.
     * An empty list just clears them.
     */
    private void drawBuses(List<BusInfo> buses) {
        this.mMap.setInfoWindowAdapter(new InfoAdapter());
        for(Marker marker: this.busesMarker){
            marker.remove();
        }
        this.busesMarker.clear();
        BitmapDescriptor icon;

        int resPinBus;
        resPinBus = getResources().getIdentifier(
                "pin_bus",
                "drawable",
                getPackageName()
        );

        icon = BitmapDescriptorFactory.fromResource(
                resPinBus
        );
        for(BusInfo bus: buses){
            String strSnippet = "";

            // Delay in seconds split into minutes and seconds. For example, 135 gives "Hace 2 min
            // 15 seg", 120 gives "Hace 2 min " and 0 gives "Hace ".
            int minutos = bus.getDelay() / 60;
            int segundos = bus.getDelay() % 60;

            String strTiempo = "Hace ";
            if(minutos > 0){
                strTiempo += String.valueOf(minutos) + " min ";
            }
            if(segundos > 0){
                strTiempo += String.valueOf(segundos) + " seg";
            }
            strSnippet += strTiempo;
            // The plate goes on its own line only when one was recorded.
            if(bus.getVeh_plate() != null){
                strSnippet +=  "\nPlacas: " + bus.getVeh_plate();
            }

            LatLng geoPoint = new LatLng(bus.getLatitude(), bus.getLongitude());

            Marker marker = this.mMap.addMarker(new MarkerOptions()
                    .position(geoPoint)
                    .icon(icon)
                    .title("Bus No. " + String.valueOf(bus.getVeh_id()))
                    .snippet(strSnippet)
            );

            this.busesMarker.add(marker);
        }
    }

    /**
     * Draws the whole info window for bus markers. Because getInfoWindow returns a view,
     * getInfoContents is not used.
     */
    class InfoAdapter implements GoogleMap.InfoWindowAdapter {
        private TextView tvTitle;
        private TextView tvDescription;

        public InfoAdapter() {
        }

        @Override
        public View getInfoWindow(Marker marker) {
            View v = getLayoutInflater().inflate(R.layout.custom_info_contents, null);

            if (marker != null) {
                tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                tvTitle.setText(marker.getTitle());

                // An empty snippet hides the description view instead of showing a blank line.
                if (!marker.getSnippet().isEmpty()) {
                    tvDescription = (TextView) v.findViewById(R.id.tvDescription);
                    tvDescription.setText(marker.getSnippet());
                }
                else {
                    v.findViewById(R.id.tvDescription).setVisibility(View.GONE);
                }
            }
            return v;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    /**
     * Fetches the realtime bus positions with a GET request and draws them on the map.
     */
    class BusesInfoAsync extends AsyncTask<String, Void, String> {
        public BusesInfoAsync() {

        }

        /**
         * Returns the body of a 200 or 201 response, with each line followed by "\n". Any other
         * status, a malformed URL or an I/O error gives null.
         */
        @Override protected String doInBackground(String... params) {
            HttpURLConnection c = null;
            try {
                if (params[0] != "") {
                    URL u = new URL(params[0]);
                    c = (HttpURLConnection) u.openConnection();
                    c.setRequestMethod("GET");
                    c.setRequestProperty("Content-length", "0");
                    c.setRequestProperty("Accept-Encoding", "identity");
                    c.setUseCaches(false);
                    c.setAllowUserInteraction(false);
                    // Connecting and reading each give up after 10 s, and that failure surfaces as
                    // an IOException.
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(10000);
                    c.connect();
                    int status = c.getResponseCode();

                    switch (status) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) {
                                sb.append(line+"\n");
                            }
                            br.close();

                            return sb.toString();
                    }
                    return null;
                }
                else
                    return null;
            } catch (MalformedURLException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            } finally {
                // The connection is released in every case, and errors from disconnect are only
                // logged.
                if (c != null) {
                    try {
                        c.disconnect();
                    } catch (Exception ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            return null;
        }

        /**
         * Parses {"services": [...]} and redraws the buses, unless the activity is finishing. A
         * null or empty response, or a JSON error, still calls drawBuses, which clears the old
         * markers. After a JSON error, the buses parsed before it are still drawn.
         */
        @Override protected void onPostExecute(String s) {
            if (!isFinishing()) {
                JSONArray servicesJson;
                List<BusInfo> busesInfo = new ArrayList<BusInfo>();

                if (s != null && !s.isEmpty()) {
                    try {
                        JSONObject jObject = new JSONObject(s);
                        servicesJson = jObject.getJSONArray("services");

                        // The database stays open for the whole loop, because each bus's stop ids
                        // are resolved to local stations.
                        db.openDataBase();

                        for (int i=0; i < servicesJson.length(); i++) {
                            BusInfo bi = null;
                            int veh_id = servicesJson.getJSONObject(i).getInt("VEH_ID");
                            String stop_id = servicesJson.getJSONObject(i).getString("CURRENT_STOP_ID");
                            String prev_stop_id = "";
                            // PREVIOUS_STOP_ID is optional, and an empty string is looked up when
                            // it is absent.
                            if(servicesJson.getJSONObject(i).has("PREVIOUS_STOP_ID")){
                                prev_stop_id = servicesJson.getJSONObject(i).getString("PREVIOUS_STOP_ID");
                            }

                            if(_appID == 2) {
                                double latitude = servicesJson.getJSONObject(i).getDouble("LATITUDE");
                                double longitude = servicesJson.getJSONObject(i).getDouble("LONGITUDE");
                                // optString yields an empty string when VEH_PLATE is absent, and
                                // an empty plate is not stored.
                                String veh_plate = servicesJson.getJSONObject(i).optString("VEH_PLATE");
                                int delay = servicesJson.getJSONObject(i).getInt("DELAY");
                                bi = new BusInfo(
                                        veh_id,
                                        db.getStationByExternalIdContains(stop_id),
                                        db.getStationByExternalIdContains(prev_stop_id),
                                        latitude,
                                        longitude
                                );
                                if(veh_plate.compareTo("") != 0){
                                    bi.setVeh_plate(veh_plate);
                                }
                                if(delay > 0){
                                    bi.setDelay(delay);
                                }
                            }
                            else if(_appID == 4){
                            }
                            // Buses whose current stop did not resolve to a local station (id 0)
                            // are left off the map.
                            if(bi.getCurrent_stop_id() != 0){
                                busesInfo.add(bi);
                            }
                        }
                        db.close();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        db.close();
                    }
                }
                drawBuses(busesInfo);
            }
            super.onPostExecute(s);
        }
    }
}
