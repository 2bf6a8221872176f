/*
 * Runs the trip-planning screen. The user picks an origin and a destination, each as a database
 * station, a point chosen on a map, a place or the device location. The choices are shown as
 * markers on a Google Map, and a route activity is started from them. Which layout, agency
 * selector and option buttons appear depends on an integer app id read from resources in onCreate,
 * and the code branches on the values 1 to 5. The two text fields share state with their station
 * ids, locations, places, types and the routeReversed flag, while the two markers are kept by
 * route role, so a swapped layout feeds each field into the opposite marker. Results come back
 * from search screens in onActivityResult, from recent searches in the adapter callbacks and from
 * device fixes in the location callbacks, and each of these paths ends by calling
 * updateMapMarkers. onSaveInstanceState packs the whole selection into a RouteState, and
 * restoreSavedRoute applies it again.
 */
package com.ixrivik.base.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ixrivik.application.IxrivikApp;
import tools.AdIds;
import com.ixrivik.objects.PlaceOwn;
import com.ixrivik.objects.Preferences;
import com.ixrivik.objects.RecentSearch;
import com.ixrivik.objects.RouteState;
import com.ixrivik.objects.SpringInterpolator;
import com.ixrivik.objects.StationView;
import com.ixrivik.objects.TransportItem;
import com.ixrivik.objects.TransportOption;
import com.ixrivik.objects.TransportSelectorView;
import com.ixrivik.util.BottomSheetBehaviorCustom;
import com.ixrivik.util.LocationHelper;
import com.ixrivik.util.LocationUtils;
import com.transit.adapters.RecentSearchAdapter;
import com.transit.base.R;
import com.ixrivik.database.DatabaseHelperTransmiSitp;

import util.AppUtils;
import helpers.DeviceState;

import java.util.ArrayList;
import java.util.Collections;

import base.BaseActivityAdMob;

/**
 * One activity serves every app variant. Most public and private methods branch on appId instead
 * of being overridden, so a change for one variant has to be checked against the other branches of
 * the same method.
 */
public class BaseIxrivikSelectTransportNew extends BaseActivityAdMob implements OnMapReadyCallback {

    /**
     * Variant id, 1 to 5, read from the integer resource named appID at the very start of
     * onCreate. Ad setup, bindViews, initializeScreen, the search launchers and openRoute all
     * branch on it, so it must be set before any of them runs.
     */
    private int appId;
    private Preferences settings;

    private LinearLayout mapLayout;
    private FrameLayout troncalButton;
    private FrameLayout googleMapsButton;
    private FrameLayout systemMapButton;

    /**
     * Panel holding the three option buttons. It is visible while the user is still choosing, and
     * it is hidden in favour of routeInfoLayout once a search result or recent search has been
     * applied.
     */
    private LinearLayout transportPanel;
    private RelativeLayout routeInfoLayout;
    private LinearLayout sheetToggle;
    /**
     * Set only by setupBottomSheet, which initializeScreen calls for variants 1 and 3. For the
     * other variants it stays null, and the code that touches it either checks for null or is
     * reached only by variants 1 and 3.
     */
    private BottomSheetBehaviorCustom bottomSheet;
    /**
     * RouteState last built by onSaveInstanceState or read in onRestoreInstanceState. The setup
     * methods apply it only when it is not null, and a tap on an agency option sets it back to
     * null.
     */
    private RouteState savedState;
    private View sheetView;
    private View resultsPanel;
    /**
     * True once a recent search or a search result has been applied. It is saved and restored so
     * that, after recreation, the route panel and the pulsing route button come back instead of
     * the option panel.
     */
    private boolean hasSelection = false;

    private TextView originText;
    private TextView destinationText;
    private ImageView swapButton;
    private ImageView originIcon;
    private ImageView destinationIcon;
    private RelativeLayout transportRow;
    private RelativeLayout originRow;
    private RelativeLayout destinationRow;
    /**
     * Bound to R.id.button_route. It pulses while a selection exists, resetSearch stops and hides
     * it, and a tap on it calls openRoute.
     */
    private ImageView locationPulse;
    private RecyclerView recentList;

    private GoogleMap googleMap;
    /**
     * Locations belong to the text field of the same name, not to a route role. The origin field
     * holds originLocation even while the swapped layout makes it the route's destination.
     */
    private Location originLocation;
    private Location destinationLocation;
    /**
     * Three ranges are used for station ids. -1 means the field is empty, 0 means the field holds
     * a location or place rather than a station, and a positive value is a station row in the
     * database. openRoute's validation and its choice of extras depend on these ranges.
     */
    private int originStationId = -1;
    private int destinationStationId = -1;
    /**
     * Field kinds used to pick the icon in restoreSavedRoute: 0 nothing chosen, 1 a map point or
     * place, 2 a station, 3 the device location.
     */
    private int originType = 0;
    private int destinationType = 0;
    /**
     * True while the rows are swapped. The origin field then stands for the route's destination,
     * and the destination field for its origin. Text fields, ids, locations and places stay tied
     * to their field, while originMarker and destinationMarker always follow the route role.
     */
    private boolean routeReversed = false;
    private boolean originIsLocation = false;
    private boolean destinationIsLocation = false;
    private String originAddress;
    private String destinationAddress;
    /**
     * These are MarkerOptions, not markers on the map. updateMapMarkers clears the map and adds
     * them again on every refresh, and buildSavedState stores only their positions.
     */
    private MarkerOptions originMarker;
    private MarkerOptions destinationMarker;
    private BitmapDescriptor originMarkerIcon;
    private BitmapDescriptor destinationMarkerIcon;
    private ProgressDialog progressDialog;

    /**
     * Activity classes found by reflection in bindViews. Any of them can stay null when its lookup
     * fails, and the search launchers and openRoute check searchClass or routeClass before
     * starting an intent.
     */
    private Class<?> searchClass;
    private Class<?> routeClass;
    private Class<?> browserClass;
    private Class<?> mapClass;
    private Class<?> troncalClass;
    private String agencyCode;

    /**
     * Holds the three option items, with types 1, 2 and 3 at indexes 0, 1 and 2. visibleOptions is
     * the subset whose types decide which buttons updateVisibleOptions shows. It is declared as a
     * list of Object but is read back as TransportItems, so only TransportItems may be added to
     * it.
     */
    private ArrayList<TransportItem> allOptions;
    private ArrayList<Object> visibleOptions;
    private DatabaseHelperTransmiSitp database;
    private PlaceOwn originPlace;
    private PlaceOwn destinationPlace;

    private LinearLayout transportContainer;

    private TransportSelectorView transportSelector;
    /**
     * Agency options shown in the selector. They are built only by setupTmSitpList (two options)
     * or setupMetroList (seven options), or replaced from saved state, so the list stays null for
     * variants 2, 4 and 5.
     */
    private ArrayList<TransportOption> transports;
    private ArrayList<String> selectedAgencies = new ArrayList<>();
    /**
     * One-shot guard, 0 until the selector first reports it is ready. The selector's ready
     * callback flips it to 1, so the permission tutorial starts at most once for each activity
     * instance.
     */
    private int autoLocateDone = 0;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The base class restores the view hierarchy state before this method reads the app's own
        // saved bundle.
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the RouteState stored under "SAVED" inside the "INFO" bundle, the same keys
        // onSaveInstanceState writes. Android calls this after onStart, so the views bound during
        // onCreate already exist when restoreSavedRoute runs below.
        if (savedInstanceState != null) {
            Bundle bundle = savedInstanceState.getBundle("INFO");
            savedState = bundle.getParcelable("SAVED");
        }
        // hasSelection and the agency string are copied out first, because restoreSavedRoute reads
        // hasSelection to decide which panel to show.
        if (savedState != null) {
            hasSelection = savedState.getHasSelection();
            agencyCode = savedState.getAgency();
        }
        // When no RouteState was found, restoreSavedRoute falls back to asking for the device
        // location for the origin field.
        restoreSavedRoute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A new RouteState is built on every save and is also kept in savedState. The outer bundle
        // wraps it under "INFO", matching the lookup in onRestoreInstanceState.
        Bundle bundle = new Bundle();
        savedState = buildSavedState();
        bundle.putParcelable("SAVED", savedState);
        outState.putBundle("INFO", bundle);
        super.onSaveInstanceState(outState);
    }

    /**
     * Takes a snapshot of every field that restoreSavedRoute later applies: the texts, ids, flags,
     * locations, types, marker positions and places, plus the agency string and the transport
     * list.
     */
    public RouteState buildSavedState() {
        // For variant 3, the agency string is rebuilt from the codes of the selected options in
        // list order and joined by commas. Selecting the options coded METRO and SUB gives
        // "METRO,SUB". When nothing is selected, the loop body never runs and agencyCode keeps its
        // earlier value.
        if (appId == 3) {
            selectedAgencies.clear();
            for (TransportOption option : transports) {
                if (option.isSelected()) {
                    selectedAgencies.add(option.getCode());
                }
            }
            // The flag marks whether the first code has been written, so that the comma goes only
            // between codes and never in front of the first one.
            boolean first = false;
            for (String code : selectedAgencies) {
                if (!first) {
                    first = true;
                    agencyCode = code;
                } else {
                    agencyCode += "," + code;
                }
            }
        }

        RouteState state = new RouteState();
        state.setHasSelection(hasSelection);
        state.setTransports(transports);
        state.setAgency(agencyCode);
        state.setOriginText(originText.getText().toString());
        state.setDestinationText(destinationText.getText().toString());
        state.setOriginStationId(originStationId);
        state.setDestinationStationId(destinationStationId);
        state.setOriginIsLocation(originIsLocation);
        state.setDestinationIsLocation(destinationIsLocation);
        state.setOriginLocation(originLocation);
        state.setDestinationLocation(destinationLocation);
        state.setOriginType(originType);
        state.setDestinationType(destinationType);
        // A missing marker is stored as latitude and longitude 0. restoreSavedRoute reads a
        // latitude of 0 as no marker. The positions stored here belong to route roles, not to
        // fields.
        state.setOriginLatitude(originMarker != null ? originMarker.getPosition().latitude : 0);
        state.setOriginLongitude(originMarker != null ? originMarker.getPosition().longitude : 0);
        state.setDestinationLatitude(destinationMarker != null ? destinationMarker.getPosition().latitude : 0);
        state.setDestinationLongitude(destinationMarker != null ? destinationMarker.getPosition().longitude : 0);

        // Places are saved as JSON text, and as an empty string when absent. restoreSavedRoute
        // builds a PlaceOwn from either value and drops one whose name comes back null.
        if (originPlace != null) {
            state.setOriginPlace(originPlace.toJson());
        } else {
            state.setOriginPlace("");
        }
        if (destinationPlace != null) {
            state.setDestinationPlace(destinationPlace.toJson());
        } else {
            state.setDestinationPlace("");
        }
        return state;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The icons are created only once the map exists. updateMapMarkers does nothing while
        // googleMap is null, so it never reaches these icons before they are set.
        originMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marcador_origen_casa);
        destinationMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marcador_destino_casa);

        googleMap = map;
        // The starting camera target comes from the string resources named latitude and longitude,
        // parsed as doubles, at zoom level 12. A value that does not parse throws
        // NumberFormatException here.
        double latitude = Double.parseDouble(getString(getResources().getIdentifier("latitude", "string", getPackageName())));
        double longitude = Double.parseDouble(getString(getResources().getIdentifier("longitude", "string", getPackageName())));
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 12.0F);
        map.moveCamera(update);
        UiSettings settings = googleMap.getUiSettings();
        settings.setCompassEnabled(true);
        settings.setZoomGesturesEnabled(true);
        settings.setMapToolbarEnabled(false);
        // Returning true consumes the tap, so the map skips its default handling of a marker
        // click. The listener shows the info window itself, and the camera stays where
        // updateMapMarkers put it.
        googleMap.setOnMarkerClickListener(
                new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        marker.showInfoWindow();
                        return true;
                    }
                }
        );
        // Draws any markers that were chosen before the map became ready, for example by a
        // location callback or a recent search tapped early.
        updateMapMarkers();
    }

    private void initializeScreen() {
        // bindViews must run first. It binds every view and builds allOptions and visibleOptions,
        // and setLabels, setListeners, setupRecentList and updateVisibleOptions all depend on
        // them.
        bindViews();
        setLabels();
        setListeners();
        setupRecentList();
        updateVisibleOptions();

        // The map arrives asynchronously in onMapReady, and googleMap stays null until then. The
        // layout must contain a SupportMapFragment with id map, or the cast or the call fails.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Variants 1 and 3 build an agency selector and a bottom sheet. Variant 2 shows the simple
        // tutorial, variant 4 asks for the device location directly, and variant 5 shows the
        // tutorial only. Variants 2, 4 and 5 also hide the sheet and the results panel.
        if (appId == 1) {
            String title = getResources().getString(R.string.title_primary);
            String secondaryTitle = getResources().getString(R.string.title_secondary);
            getResources().getString(R.string.title_secondary);
            setupTmSitpList();
            setupBottomSheet();
        } else if (appId == 2) {
            // Variant 2 leaves transports null, so the search launchers and openRoute take their
            // variant 2, 4, 5 branches, which do not need a selected agency.
            setupSingleAgency();
            sheetView.setVisibility(View.GONE);
            resultsPanel.setVisibility(View.GONE);
        } else if (appId == 3) {
            setupMetroList();
            setupBottomSheet();
        } else if (appId == 4) {
            retryLocation();
            sheetView.setVisibility(View.GONE);
            resultsPanel.setVisibility(View.GONE);
        } else if (appId == 5) {
            showTutorialOnly();
            sheetView.setVisibility(View.GONE);
            resultsPanel.setVisibility(View.GONE);
        }
    }

    /**
     * The sheet's behaviour is cast to BottomSheetBehaviorCustom, so the layout must declare that
     * class for bottom_sheet, or a ClassCastException is thrown. When the view is missing,
     * bottomSheet stays null.
     */
    private void setupBottomSheet() {
        if (sheetView != null) {
            bottomSheet = (BottomSheetBehaviorCustom) BottomSheetBehavior.from(sheetView);
            bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }

                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // Any move to the hidden state is turned straight into the collapsed state, so
                    // the sheet can never be dismissed completely.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        // just to deny this state
                        BaseIxrivikSelectTransportNew.this.bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            });
            // The sheet starts expanded, so the agency choices are visible when the screen opens.
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Loads the stored recent searches and attaches a fresh adapter only when at least one exists.
     * With an empty list, the RecyclerView keeps whatever adapter it already had, for example
     * after resetSearch.
     */
    private void setupRecentList() {
        ArrayList<RecentSearch> recents = RecentSearch.loadAll(BaseIxrivikSelectTransportNew.this);
        if (!recents.isEmpty()) {
            recentList.setAdapter(createRecentAdapter(recents));
            recentList.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recentList.setLayoutManager(layoutManager);
        }
    }

    /**
     * Hides all three option buttons, then shows one for each item type found in visibleOptions.
     * Type 1 is the openTroncalList button, type 2 the openMap button and type 3 the openBrowser
     * button. Other types are ignored. For example, a visibleOptions list holding only
     * allOptions.get(1) leaves just the map button visible.
     */
    private void updateVisibleOptions() {
        troncalButton.setVisibility(View.GONE);
        googleMapsButton.setVisibility(View.GONE);
        systemMapButton.setVisibility(View.GONE);
        // The double cast reuses the list of Object as a list of TransportItem without copying it.
        // An element of another type would throw ClassCastException inside this loop.
        for (TransportItem item : (ArrayList<TransportItem>) (ArrayList) visibleOptions) {
            switch (item.getType()) {
                case 1:
                    troncalButton.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    googleMapsButton.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    systemMapButton.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    private void setLabels() {
        originText.setText(getString(R.string.select_origin));
        destinationText.setText(getString(R.string.select_destination));
    }

    /**
     * Returns to the empty selection state and is used when Back is pressed while the route panel
     * is showing. It restores the option panel, stops and hides the pulsing button, puts back the
     * placeholders and the hint colour, and clears every per-field value, with ids set to -1 and
     * types to 0. routeReversed and the row layout are left as they are, and the map is not
     * redrawn here.
     */
    private void resetSearch() {
        transportPanel.setVisibility(View.VISIBLE);
        routeInfoLayout.setVisibility(View.GONE);
        locationPulse.clearAnimation();
        locationPulse.setVisibility(View.GONE);
        setLabels();
        setupRecentList();
        updateVisibleOptions();

        // Reset route data
        originStationId = -1;
        destinationStationId = -1;
        originType = 0;
        destinationType = 0;
        originIsLocation = false;
        destinationIsLocation = false;
        hasSelection = false;
        // A new list replaces the selected codes. The helper methods clear and refill this list
        // before joining it, so replacing it here has the same effect as emptying it.
        selectedAgencies = new ArrayList<>();
        originIcon.setImageDrawable(null);
        destinationIcon.setImageDrawable(null);
        originLocation = null;
        destinationLocation = null;
        originMarker = null;
        destinationMarker = null;
        originPlace = null;
        destinationPlace = null;
        originAddress = null;
        destinationAddress = null;

        originText.setTextColor(ContextCompat.getColor(this, R.color.text_hint));
        destinationText.setTextColor(ContextCompat.getColor(this, R.color.text_hint));
    }

    /**
     * Resolves the activity classes by name, binds the views and registers the three option items.
     * It must run before any other setup method because they all read the fields it fills.
     */
    private void bindViews() {
        // Search, Browser and Map are looked up inside the app's own package, and the route class
        // by a fixed name. All four share one try block, so the first failing lookup skips the
        // ones after it. A missing .Browser class leaves browserClass and mapClass null, while
        // searchClass and routeClass are still set.
        try {
            searchClass = Class.forName(getPackageName() + ".Search");
            routeClass = Class.forName("com.ixrivik.base.activity.BaseIxrivikRoute");
            browserClass = Class.forName(getPackageName() + ".Browser");
            mapClass = Class.forName(getPackageName() + ".Map");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // The separate try block lets troncalClass resolve even when one of the lookups above
        // fails.
        try {
            troncalClass = Class.forName("com.ixrivik.base.activity.BaseIxrivikTroncal");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        originText = (TextView) findViewById(R.id.text_origin);
        destinationText = (TextView) findViewById(R.id.text_destination);
        swapButton = (ImageView) findViewById(R.id.button_swap);
        originIcon = (ImageView) findViewById(R.id.icon_origin);
        destinationIcon = (ImageView) findViewById(R.id.icon_destination);
        transportRow = (RelativeLayout) findViewById(R.id.row_transport);
        originRow = (RelativeLayout) findViewById(R.id.row_origin);
        destinationRow = (RelativeLayout) findViewById(R.id.row_destination);
        locationPulse = (ImageView) findViewById(R.id.button_route);
        mapLayout = (LinearLayout) findViewById(R.id.layout_map);
        transportPanel = (LinearLayout) findViewById(R.id.layout_options);
        troncalButton = (FrameLayout) findViewById(R.id.button_troncal);
        googleMapsButton = (FrameLayout) findViewById(R.id.button_google_maps);
        systemMapButton = (FrameLayout) findViewById(R.id.button_system_map);

        recentList = (RecyclerView) findViewById(R.id.list_recent);
        routeInfoLayout = (RelativeLayout) findViewById(R.id.layout_route_info);
        sheetView = findViewById(R.id.bottom_sheet);
        resultsPanel = findViewById(R.id.panel_results);
        sheetToggle = (LinearLayout) findViewById(R.id.sheet_toggle);
        transportContainer = (LinearLayout) findViewById(R.id.layout_transports);

        // Register all the transport options.
        allOptions = new ArrayList<>();
        // Icons are looked up by resource name in the app package. getIdentifier returns 0 when a
        // name is missing, and that id is passed on unchanged to the TransportItem.
        int iconTroncales = getResources().getIdentifier("ic_troncales", "drawable", getPackageName());
        int iconGoogleMaps = getResources().getIdentifier("ic_google_maps", "drawable", getPackageName());
        int iconSystemMap = getResources().getIdentifier("ic_map_black", "drawable", getPackageName());
        // Variant 3 gives the type 1 item a different label. The types 1, 2 and 3 are what tie
        // each item to its button in updateVisibleOptions.
        if (appId != 3) {
            allOptions.add(new TransportItem(1, iconTroncales, "Troncales"));
        } else {
            allOptions.add(new TransportItem(1, iconTroncales, "Lineas"));
        }
        allOptions.add(new TransportItem(2, iconGoogleMaps, "Google Maps"));
        allOptions.add(new TransportItem(3, iconSystemMap, "Mapa del Sistema"));

        visibleOptions = new ArrayList<>();
        // Variant 4 starts with only the type 2 item at index 1, so only the map button can
        // appear. Every other variant starts with all three items.
        if (appId != 4) {
            visibleOptions.addAll(allOptions);
        } else {
            visibleOptions.add(allOptions.get(1));
        }
        // Hides the system map button while the views are bound. updateVisibleOptions, which
        // initializeScreen runs right after, shows it again whenever a type 3 item is in
        // visibleOptions.
        findViewById(R.id.button_system_map).setVisibility(View.GONE);

        // Add callbacks for display each option.
        troncalButton.setOnClickListener(view -> openTroncalList());
        // The three buttons open, in order, the list screen, the map picker and the system map
        // browser. Each of these reads the current agency selection at the moment of the tap.
        googleMapsButton.setOnClickListener(view -> openMap());
        systemMapButton.setOnClickListener(view -> openBrowser());
    }

    /**
     * Counts the options whose isSelected is true. Callers in variant 1 read a count of 2 as both
     * agencies chosen. The list must not be null, and openOriginSearch and openDestinationSearch
     * check for null before calling this.
     */
    private int countSelectedTransports(ArrayList<TransportOption> transports) {
        int counter = 0;
        for (TransportOption option : transports) {
            if (option.isSelected()) counter++;
        }
        return counter;
    }

    /**
     * Builds the recent-search adapter with two callbacks. Tapping an item refills both fields
     * from the stored search, and deleting one removes it from storage and rebuilds the adapter.
     */
    private RecentSearchAdapter createRecentAdapter(ArrayList<RecentSearch> recents) {
        // Reverses the caller's list in place, so items show in the opposite order from the one
        // loadAll returned. The copy of type Object is what the adapter shows, and it is also the
        // list the delete handler trims by position.
        Collections.reverse(recents);
        final ArrayList<Object> copy = new ArrayList<>();
        copy.addAll(recents);

        return new RecentSearchAdapter(this, copy, new RecentSearchAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Object object, int position) {
                // The panels switch to the route view only when the map is already ready. Before
                // that, the fields and markers are still filled in, but the option panel stays
                // visible.
                hasSelection = true;
                if (googleMap != null) {
                    transportPanel.setVisibility(View.GONE);
                    routeInfoLayout.setVisibility(View.VISIBLE);
                    locationPulse.setVisibility(View.VISIBLE);
                    startPulseAnimation();
                }
                RecentSearch recentSearch = (RecentSearch) object;

                // Without a swap, the stored origin goes into the origin field. The reversed
                // branch below writes the stored origin into the destination field instead, so the
                // stored route roles are kept.
                if (!routeReversed) {
                    // A stored name equal to either literal stands for the device location, so a
                    // fresh fix is requested instead of showing stored text. That request finishes
                    // later in its callback and then overwrites the location, id and marker that
                    // the lines below set.
                    if (recentSearch.getOriginName().compareTo("Tu ubicación") == 0 || recentSearch.getOriginName().compareTo("Your location") == 0) {
                        requestOriginLocation();
                    } else {
                        originText.setText(recentSearch.getOriginName());
                    }
                    if (recentSearch.getDestinationName().compareTo("Tu ubicación") == 0 || recentSearch.getDestinationName().compareTo("Your location") == 0) {
                        requestDestinationLocation();
                    } else {
                        destinationText.setText(recentSearch.getDestinationName());
                    }

                    originLocation = recentSearch.getOriginLocation();
                    destinationLocation = recentSearch.getDestinationLocation();
                    // A stored id of 0 or less keeps the field's current id. A stored 0 with a
                    // current -1 therefore leaves -1, until the location branch below sets the id
                    // to 0 because a stored Location exists.
                    originStationId = recentSearch.getOriginStationId() > 0 ? recentSearch.getOriginStationId() : originStationId;
                    destinationStationId = recentSearch.getDestinationStationId() > 0 ? recentSearch.getDestinationStationId() : destinationStationId;

                    // A stored Location wins over a station. A non-null location forces the id to
                    // 0 and places the marker at its coordinates. Only when there is no location
                    // is the station row loaded from the database for its coordinates. With
                    // neither, the marker keeps its previous value.
                    if (originLocation == null && originStationId > 0) {
                        database.open();
                        StationView originStation = database.getStation(originStationId);
                        database.close();
                        originMarker = new MarkerOptions()
                                .position(new LatLng(originStation.getLatitude(), originStation.getLongitude()))
                                .title(recentSearch.getOriginName());
                        originIcon.setVisibility(View.VISIBLE);
                        originIcon.setImageResource(R.drawable.ic_marcador_origen_estacion_big);
                    } else if (originLocation != null) {
                        originStationId = 0;
                        originMarker = new MarkerOptions()
                                .position(new LatLng(originLocation.getLatitude(), originLocation.getLongitude()))
                                .title(recentSearch.getOriginName());
                        originIcon.setVisibility(View.VISIBLE);
                        originIcon.setImageResource(R.drawable.ic_marcador_origen_big);
                    }
                    if (destinationLocation == null && destinationStationId > 0) {
                        database.open();
                        StationView destinationStation = database.getStation(destinationStationId);
                        database.close();
                        destinationMarker = new MarkerOptions()
                                .position(new LatLng(destinationStation.getLatitude(), destinationStation.getLongitude()))
                                .title(recentSearch.getDestinationName());
                        destinationIcon.setVisibility(View.VISIBLE);
                        destinationIcon.setImageResource(R.drawable.ic_marcador_origen_estacion_big);
                    } else if (destinationLocation != null) {
                        destinationStationId = 0;
                        destinationMarker = new MarkerOptions()
                                .position(new LatLng(destinationLocation.getLatitude(), destinationLocation.getLongitude()))
                                .title(recentSearch.getDestinationName());
                        destinationIcon.setVisibility(View.VISIBLE);
                        destinationIcon.setImageResource(R.drawable.ic_marcador_origen_big);
                    }
                } else {
                    // Swapped layout: the stored origin fills the destination field and the stored
                    // destination fills the origin field. originMarker is still built from the
                    // stored origin, so the map shows the same route roles the search was saved
                    // with.
                    if (recentSearch.getOriginName().compareTo("Tu ubicación") == 0 || recentSearch.getOriginName().compareTo("Your location") == 0) {
                        requestDestinationLocation();
                    } else {
                        destinationText.setText(recentSearch.getOriginName());
                    }
                    if (recentSearch.getDestinationName().compareTo("Tu ubicación") == 0 || recentSearch.getDestinationName().compareTo("Your location") == 0) {
                        requestOriginLocation();
                    } else {
                        originText.setText(recentSearch.getDestinationName());
                    }

                    destinationLocation = recentSearch.getOriginLocation();
                    originLocation = recentSearch.getDestinationLocation();
                    destinationStationId = recentSearch.getOriginStationId() > 0 ? recentSearch.getOriginStationId() : destinationStationId;
                    originStationId = recentSearch.getDestinationStationId() > 0 ? recentSearch.getDestinationStationId() : originStationId;

                    if (destinationLocation == null && destinationStationId > 0) {
                        database.open();
                        StationView destinationStation = database.getStation(destinationStationId);
                        database.close();
                        originMarker = new MarkerOptions()
                                .position(new LatLng(destinationStation.getLatitude(), destinationStation.getLongitude()))
                                .title(recentSearch.getOriginName());
                        destinationIcon.setVisibility(View.VISIBLE);
                        destinationIcon.setImageResource(R.drawable.ic_marcador_origen_estacion_big);
                    } else if (destinationLocation != null) {
                        destinationStationId = 0;
                        originMarker = new MarkerOptions()
                                .position(new LatLng(destinationLocation.getLatitude(), destinationLocation.getLongitude()))
                                .title(recentSearch.getOriginName());
                        destinationIcon.setVisibility(View.VISIBLE);
                        destinationIcon.setImageResource(R.drawable.ic_marcador_origen_big);
                    }
                    if (originLocation == null && originStationId > 0) {
                        database.open();
                        StationView originStation = database.getStation(originStationId);
                        database.close();
                        destinationMarker = new MarkerOptions()
                                .position(new LatLng(originStation.getLatitude(), originStation.getLongitude()))
                                .title(recentSearch.getDestinationName());
                        originIcon.setVisibility(View.VISIBLE);
                        originIcon.setImageResource(R.drawable.ic_marcador_origen_estacion_big);
                    } else if (originLocation != null) {
                        originStationId = 0;
                        destinationMarker = new MarkerOptions()
                                .position(new LatLng(originLocation.getLatitude(), originLocation.getLongitude()))
                                .title(recentSearch.getDestinationName());
                        originIcon.setVisibility(View.VISIBLE);
                        originIcon.setImageResource(R.drawable.ic_marcador_origen_big);
                    }
                }

                // Both fields turn white to show that they now hold values rather than
                // placeholders. The hint colour comes back only through resetSearch.
                originText.setTextColor(getResources().getColor(android.R.color.white));
                destinationText.setTextColor(getResources().getColor(android.R.color.white));

                // Re-selects the agencies stored with the search so that the selector matches the
                // route. Collapsing the sheet then uncovers the map before the markers are
                // redrawn.
                updateTransportSelection(recentSearch.getAgency());
                if (bottomSheet != null) bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                updateMapMarkers();
            }
        }, new RecentSearchAdapter.OnDeleteListener() {
            @Override
            public void onDelete(Object object, int position) {
                // The position is checked against the copy's size before anything is removed. The
                // entry is then deleted from storage, recents are marked as not synced, and a new
                // adapter is built from a fresh load, which is reversed again in
                // createRecentAdapter.
                if (position < copy.size()) {
                    copy.remove(position);
                    RecentSearch.remove(BaseIxrivikSelectTransportNew.this, (RecentSearch) object);
                    settings.setRecentsSynced(false);
                    ArrayList<RecentSearch> recents = RecentSearch.loadAll(BaseIxrivikSelectTransportNew.this);
                    recentList.setAdapter(createRecentAdapter(recents));
                }
            }
        });
    }

    /**
     * Flips routeReversed and rebuilds both markers by role, so that whichever field is now on top
     * supplies the origin marker. Example, not reversed: the origin field holds station 5 and the
     * destination field is empty (id -1, no location). The first block finds no destination data
     * and sets originMarker to null. The second block sees the destination placeholder, relabels
     * it, sets originMarker to null and builds destinationMarker at station 5. One marker remains,
     * with station 5 now as the route's destination.
     */
    public void toggleRouteMode() {
        // Swap the origin and destination fields and their markers
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Starting delayed transitions on both rows before their layout params change makes
            // the swap animate instead of jumping.
            TransitionManager.beginDelayedTransition(originRow);
            TransitionManager.beginDelayedTransition(destinationRow);
        }
        // The first branch switches to the reversed layout, and the else branch below undoes it
        // with the same steps mirrored. There, each field's data goes back to the marker of its
        // own name and the rows return to their original order.
        if (!routeReversed) {
            // Default behaviour
            if (originText.getText().toString().compareTo(getString(R.string.select_origin)) == 0) {
                // While the origin field still shows its placeholder, that placeholder is changed
                // to the one for its new role. Any data in the destination field becomes the
                // origin marker, and the destination marker is cleared.
                originText.setText(getString(R.string.select_destination));
                if (destinationLocation != null) {
                    destinationMarker = null;
                    originMarker = new MarkerOptions()
                            .position(new LatLng(destinationLocation.getLatitude(), destinationLocation.getLongitude()))
                            .title(destinationText.getText().toString());
                } else if (destinationStationId > 0) {
                    destinationMarker = null;
                    database.open();
                    StationView destinationStation = database.getStation(destinationStationId);
                    database.close();
                    originMarker = new MarkerOptions()
                            .position(new LatLng(destinationStation.getLatitude(), destinationStation.getLongitude()))
                            .title(destinationText.getText().toString());
                }
            } else if (destinationLocation == null && destinationStationId > 0) {
                // Otherwise the origin marker is rebuilt from the destination field. A station row
                // is used when there is no Location, a Location is used when present (and the id
                // is forced to 0), and an empty destination field clears the marker.
                database.open();
                StationView destinationStation = database.getStation(destinationStationId);
                database.close();
                originMarker = new MarkerOptions()
                        .position(new LatLng(destinationStation.getLatitude(), destinationStation.getLongitude()))
                        .title(destinationText.getText().toString());
            } else if (destinationLocation != null) {
                destinationStationId = 0;
                originMarker = new MarkerOptions()
                        .position(new LatLng(destinationLocation.getLatitude(), destinationLocation.getLongitude()))
                        .title(destinationText.getText().toString());
            } else {
                originMarker = null;
            }

            // The same steps for the destination field. Its data, or the origin field's when it is
            // only a placeholder, becomes the destination marker.
            if (destinationText.getText().toString().compareTo(getString(R.string.select_destination)) == 0) {
                destinationText.setText(getString(R.string.select_origin));
                if (originLocation != null) {
                    originMarker = null;
                    destinationMarker = new MarkerOptions()
                            .position(new LatLng(originLocation.getLatitude(), originLocation.getLongitude()))
                            .title(originText.getText().toString());
                } else if (originStationId > 0) {
                    originMarker = null;
                    database.open();
                    StationView originStation = database.getStation(originStationId);
                    database.close();
                    destinationMarker = new MarkerOptions()
                            .position(new LatLng(originStation.getLatitude(), originStation.getLongitude()))
                            .title(originText.getText().toString());
                }
            } else if (originLocation == null && originStationId > 0) {
                database.open();
                StationView originStation = database.getStation(originStationId);
                database.close();
                destinationMarker = new MarkerOptions()
                        .position(new LatLng(originStation.getLatitude(), originStation.getLongitude()))
                        .title(originText.getText().toString());
            } else if (originLocation != null) {
                originStationId = 0;
                destinationMarker = new MarkerOptions()
                        .position(new LatLng(originLocation.getLatitude(), originLocation.getLongitude()))
                        .title(originText.getText().toString());
            } else {
                destinationMarker = null;
            }

            // Places the origin row below the destination row with an 8 dp gap, and pins the
            // destination row to the top, so the rows swap on screen. The swap icon turns half a
            // turn in 500 ms to show the new state.
            RelativeLayout.LayoutParams originParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            originParams.addRule(RelativeLayout.BELOW, R.id.row_destination);
            originParams.setMargins(0, DeviceState.dpToPx(8, BaseIxrivikSelectTransportNew.this), 0, 0);
            originRow.setLayoutParams(originParams);

            RelativeLayout.LayoutParams destinationParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            destinationParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            destinationRow.setLayoutParams(destinationParams);

            swapButton.animate().rotation(180).setDuration(500);
            routeReversed = true;
        } else {
            // Route reversed
            if (originText.getText().toString().compareTo(getString(R.string.select_destination)) == 0) {
                originText.setText(getString(R.string.select_origin));
                if (destinationLocation != null) {
                    originMarker = null;
                    destinationMarker = new MarkerOptions()
                            .position(new LatLng(destinationLocation.getLatitude(), destinationLocation.getLongitude()))
                            .title(destinationText.getText().toString());
                } else if (destinationStationId > 0) {
                    originMarker = null;
                    database.open();
                    StationView destinationStation = database.getStation(destinationStationId);
                    database.close();
                    destinationMarker = new MarkerOptions()
                            .position(new LatLng(destinationStation.getLatitude(), destinationStation.getLongitude()))
                            .title(destinationText.getText().toString());
                }
            } else if (originLocation == null && originStationId > 0) {
                database.open();
                StationView originStation = database.getStation(originStationId);
                database.close();
                originMarker = new MarkerOptions()
                        .position(new LatLng(originStation.getLatitude(), originStation.getLongitude()))
                        .title(originText.getText().toString());
            } else if (originLocation != null) {
                originStationId = 0;
                originMarker = new MarkerOptions()
                        .position(new LatLng(originLocation.getLatitude(), originLocation.getLongitude()))
                        .title(originText.getText().toString());
            } else {
                originMarker = null;
            }

            if (destinationText.getText().toString().compareTo(getString(R.string.select_origin)) == 0) {
                destinationText.setText(getString(R.string.select_destination));
                if (originLocation != null) {
                    destinationMarker = null;
                    originMarker = new MarkerOptions()
                            .position(new LatLng(originLocation.getLatitude(), originLocation.getLongitude()))
                            .title(originText.getText().toString());
                } else if (originStationId > 0) {
                    destinationMarker = null;
                    database.open();
                    StationView originStation = database.getStation(originStationId);
                    database.close();
                    originMarker = new MarkerOptions()
                            .position(new LatLng(originStation.getLatitude(), originStation.getLongitude()))
                            .title(originText.getText().toString());
                }
            } else if (destinationLocation == null && destinationStationId > 0) {
                database.open();
                StationView destinationStation = database.getStation(destinationStationId);
                database.close();
                destinationMarker = new MarkerOptions()
                        .position(new LatLng(destinationStation.getLatitude(), destinationStation.getLongitude()))
                        .title(destinationText.getText().toString());
            } else if (destinationLocation != null) {
                destinationStationId = 0;
                destinationMarker = new MarkerOptions()
                        .position(new LatLng(destinationLocation.getLatitude(), destinationLocation.getLongitude()))
                        .title(destinationText.getText().toString());
            } else {
                destinationMarker = null;
            }

            // Restores the original order, with the origin row pinned to the top and the
            // destination row 8 dp below it, and turns the swap icon back to 0 degrees.
            RelativeLayout.LayoutParams originParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            originParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            originRow.setLayoutParams(originParams);

            RelativeLayout.LayoutParams destinationParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            destinationParams.addRule(RelativeLayout.BELOW, R.id.row_origin);
            destinationParams.setMargins(0, DeviceState.dpToPx(8, BaseIxrivikSelectTransportNew.this), 0, 0);
            destinationRow.setLayoutParams(destinationParams);

            swapButton.animate().rotation(0).setDuration(500);
            routeReversed = false;
        }
        // Redraws the map so it shows the markers that were just rebuilt for the new roles.
        updateMapMarkers();
    }

    /**
     * Opens the system map browser with ORIGEN_DESTINO 1. Variants other than 3 send image id "0",
     * and variant 1 also sends a fixed agency code. Variant 3 picks the image from the first
     * selected option among four codes, checked in a fixed order.
     */
    private void openBrowser() {
        Intent intent = new Intent(BaseIxrivikSelectTransportNew.this, browserClass);
        intent.putExtra("ORIGEN_DESTINO", 1);
        if (appId != 3) {
            intent.putExtra("IMAGE_ID", "0");
            if (appId == 1) {
                intent.putExtra("AGENCY", "TRANSMILENIO");
            }
        } else {
            // The order decides the outcome when several options are selected. With MB and SUB
            // both selected, MB wins and sends image id "1". When none of the four is selected, no
            // IMAGE_ID or AGENCY extra is added at all.
            if (TransportOption.findByCode(transports, "METRO").isSelected()) {
                intent.putExtra("IMAGE_ID", "0");
                intent.putExtra("AGENCY", "METRO");
            } else if (TransportOption.findByCode(transports, "MB").isSelected()) {
                intent.putExtra("IMAGE_ID", "1");
                intent.putExtra("AGENCY", "MB");
            } else if (TransportOption.findByCode(transports, "SUB").isSelected()) {
                intent.putExtra("IMAGE_ID", "2");
                intent.putExtra("AGENCY", "SUB");
            } else if (TransportOption.findByCode(transports, "MEXIBUS").isSelected()) {
                intent.putExtra("IMAGE_ID", "3");
                intent.putExtra("AGENCY", "MEXIBUS");
            }
        }
        startActivity(intent);
    }

    /**
     * Opens the map picker with TYPE 1 and SELECT_LOCATION true. Variant 3 sends two comma-joined
     * lists built from the same selected options in list order: AGENCY holds their agency ids and
     * AGENCY_NAMES their codes. Variant 1 sends one agency code chosen by countSelectedTransports.
     * Other variants send no agency.
     */
    private void openMap() {
        Intent intent = new Intent(BaseIxrivikSelectTransportNew.this, mapClass);
        if (appId == 3) {
            selectedAgencies.clear();
            for (TransportOption option : transports) {
                if (option.isSelected()) {
                    selectedAgencies.add(option.getCode());
                }
            }
            boolean first = false;
            for (String code : selectedAgencies) {
                if (!first) {
                    first = true;
                    agencyCode = code;
                } else {
                    agencyCode += "," + code;
                }
            }
            // The second list walks the same options in the same order, so the n-th agency id
            // matches the n-th code in agencyCode.
            ArrayList<String> agencyIds = new ArrayList<>();
            for (TransportOption option : transports) {
                if (option.isSelected()) {
                    agencyIds.add(option.getAgencyId());
                }
            }
            boolean second = false;
            String agency = "";
            for (String agencyId : agencyIds) {
                if (!second) {
                    second = true;
                    agency = agencyId;
                } else {
                    agency += "," + agencyId;
                }
            }

            intent.putExtra("AGENCY", agency);
            intent.putExtra("AGENCY_NAMES", agencyCode);
        } else if (appId == 1) {
            // Variant 1 rule, also used by both search launchers and openRoute: both options
            // selected gives an empty string, only the first gives its code, and anything else
            // gives the second option's code.
            if (countSelectedTransports(transports) == 2) {
                agencyCode = "";
            } else if (transports.get(0).isSelected()) {
                agencyCode = "TRANSMILENIO";
            } else {
                agencyCode = "SITP";
            }
            intent.putExtra("AGENCY", agencyCode);
        }
        intent.putExtra("TYPE", 1);
        intent.putExtra("SELECT_LOCATION", true);
        startActivity(intent);
    }

    /**
     * Opens the list screen. Variant 3 passes the selected codes joined by commas, as
     * buildSavedState does. Other variants start the screen with no extras.
     */
    private void openTroncalList() {
        Intent intent = new Intent(BaseIxrivikSelectTransportNew.this, troncalClass);
        if (appId == 3) {
            selectedAgencies.clear();
            for (TransportOption option : transports) {
                if (option.isSelected()) {
                    selectedAgencies.add(option.getCode());
                }
            }
            boolean first = false;
            for (String code : selectedAgencies) {
                if (!first) {
                    first = true;
                    agencyCode = code;
                } else {
                    agencyCode += "," + code;
                }
            }
            intent.putExtra("AGENCY", agencyCode);
        }
        startActivity(intent);
    }

    /**
     * Starts the pulse animation on the route button with a spring interpolator. resetSearch
     * cancels it with clearAnimation.
     */
    private void startPulseAnimation() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.pulse);
        animation.setRepeatMode(Animation.INFINITE);
        animation.setInterpolator(new SpringInterpolator(0.2, 20));
        locationPulse.startAnimation(animation);
    }

    /**
     * Redraws the markers. DeviceState is built on a background thread, and every view and map
     * change is posted back to the UI thread with runOnUiThread. When maps are unavailable, the
     * map area and the refresh button are hidden. When maps are available but googleMap is still
     * null, nothing happens, and onMapReady calls this again later.
     */
    private void updateMapMarkers() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                DeviceState deviceState = new DeviceState(getApplicationContext());
                if (deviceState.mapsAvailable) {
                    if (googleMap != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mapLayout.setVisibility(View.VISIBLE);
                                findViewById(R.id.button_map_refresh).setVisibility(View.VISIBLE);
                                // Drawing is deferred to the map's loaded callback, and each call
                                // replaces the previous callback. The marker fields are read when
                                // the callback runs, not when it is set, so the latest selection
                                // is what gets drawn.
                                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                    @Override
                                    public void onMapLoaded() {
                                        // Clearing removes every marker, so the map shows only the
                                        // current two. Padding is reset to 0 so that a single
                                        // marker is not pushed off centre by padding left over
                                        // from an earlier two-marker view.
                                        googleMap.clear();
                                        googleMap.setPadding(0, 0, 0, 0);
                                        // With two markers, the camera fits both, with padding of
                                        // 50 on the left and right, 150 on top and 100 below. With
                                        // one marker, it is centred at zoom 16. With none, the map
                                        // is only cleared and the camera stays where it was.
                                        if (originMarker != null && destinationMarker != null) {
                                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                            builder.include(originMarker.getPosition());
                                            builder.include(destinationMarker.getPosition());
                                            LatLngBounds bounds = builder.build();
                                            googleMap.setPadding(50, 150, 50, 100);
                                            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));

                                            // The icon is set again on each draw because the
                                            // MarkerOptions are built elsewhere without one, and
                                            // only the loaded map provides the icons.
                                            originMarker.icon(originMarkerIcon);
                                            destinationMarker.icon(destinationMarkerIcon);

                                            googleMap.addMarker(originMarker);
                                            googleMap.addMarker(destinationMarker);
                                        } else if (originMarker != null) {
                                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(originMarker.getPosition(), 16));
                                            originMarker.icon(originMarkerIcon);
                                            googleMap.addMarker(originMarker);
                                        } else if (destinationMarker != null) {
                                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(destinationMarker.getPosition(), 16));
                                            destinationMarker.icon(destinationMarkerIcon);
                                            googleMap.addMarker(destinationMarker);
                                        }
                                    }
                                });
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mapLayout.setVisibility(View.GONE);
                            findViewById(R.id.button_map_refresh).setVisibility(View.GONE);
                        }
                    });
                }
                return null;
            }
        }.execute();
    }

    private void setListeners() {
        // Tapping a field opens the search screen for it. The result comes back in
        // onActivityResult with request code 34251 for the origin field and 34252 for the
        // destination field.
        originText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOriginSearch();
            }
        });
        destinationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDestinationSearch();
            }
        });
        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRouteMode();
            }
        });
        // The toggle relies on bottomSheet being set, which happens only for variants 1 and 3.
        // From the collapsed state it expands the sheet, and from any other state it collapses it.
        sheetToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        // The refresh button runs updateMapMarkers again, which also checks again whether maps are
        // available and shows or hides the map area to match.
        findViewById(R.id.button_map_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMapMarkers();
            }
        });

        locationPulse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRoute();
            }
        });
    }

    /**
     * Opens the search screen for the origin field. The first branch needs at least one selected
     * agency, which only variants 1 and 3 can have. The second serves variants 2, 4 and 5, which
     * have no agency list. Otherwise a toast asks for a transport and the sheet is expanded so one
     * can be picked.
     */
    private void openOriginSearch() {
        if (transports != null && (countSelectedTransports(transports) > 0) &&
                searchClass != null) {
            Intent intent = new Intent(BaseIxrivikSelectTransportNew.this, searchClass);
            // Variant 1 uses the same single-code rule as openMap. Variant 3 sends the selected
            // options' agency ids joined by commas, while openRoute sends their codes instead.
            if (appId == 1) {
                if (countSelectedTransports(transports) == 2) {
                    agencyCode = "";
                } else if (transports.get(0).isSelected()) {
                    agencyCode = "TRANSMILENIO";
                } else {
                    agencyCode = "SITP";
                }
                intent.putExtra("AGENCY", agencyCode);
            } else if (appId == 2) {
                intent.putExtra("AGENCY", agencyCode);
            } else if (appId == 3) {
                boolean first = false;
                String agency = "";
                for (TransportOption option : transports) {
                    if (option.isSelected()) {
                        if (!first) {
                            first = true;
                            agency = option.getAgencyId();
                        } else {
                            agency += "," + option.getAgencyId();
                        }
                    }
                }
                intent.putExtra("AGENCY", agency);
            }
            // IS_LOCATION and PLACE describe the other field, its device-location flag and its
            // place, while LOCATION is this field's own current location. TYPE is the field's
            // route role: 0 for origin and 1 for destination, so in the swapped layout the origin
            // field sends 1.
            intent.putExtra("IS_LOCATION", destinationIsLocation);
            if (originLocation != null) {
                intent.putExtra("LOCATION", originLocation);
            }
            if (!routeReversed) {
                intent.putExtra("TYPE", 0);
                intent.putExtra("PLACE", destinationPlace);
            } else {
                intent.putExtra("TYPE", 1);
                intent.putExtra("PLACE", destinationPlace);
            }
            // Request code 34251 is how onActivityResult knows that the result belongs to the
            // origin field.
            startActivityForResult(intent, 34251);
        } else if ((appId == 2 || appId == 4 || appId == 5) && searchClass != null) {
            // Variants 2 and 5 send the agency string as it was stored, variant 4 sends none, and
            // the remaining extras follow the same rules as in the first branch.
            Intent intent = new Intent(BaseIxrivikSelectTransportNew.this, searchClass);
            if (appId == 2 || appId == 5) {
                intent.putExtra("AGENCY", agencyCode);
            }
            intent.putExtra("IS_LOCATION", destinationIsLocation);

            if (originLocation != null) {
                intent.putExtra("LOCATION", originLocation);
            }
            if (!routeReversed) {
                intent.putExtra("TYPE", 0);
                intent.putExtra("PLACE", destinationPlace);
            } else {
                intent.putExtra("TYPE", 1);
                intent.putExtra("PLACE", destinationPlace);
            }
            startActivityForResult(intent, 34251);
        } else {
            Toast.makeText(this, getResources().getString(R.string.select_transport), Toast.LENGTH_SHORT).show();
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Mirror of openOriginSearch for the destination field, with request code 34252. Its extras
     * describe the origin field: IS_LOCATION and PLACE come from the origin side, LOCATION is the
     * destination's own location, and TYPE is 1 unless the layout is swapped.
     */
    private void openDestinationSearch() {
        if (transports != null && (countSelectedTransports(transports) > 0) &&
                searchClass != null) {
            Intent intent = new Intent(BaseIxrivikSelectTransportNew.this, searchClass);
            if (appId == 1) {
                if (countSelectedTransports(transports) == 2) {
                    agencyCode = "";
                } else if (transports.get(0).isSelected()) {
                    agencyCode = "TRANSMILENIO";
                } else {
                    agencyCode = "SITP";
                }
                intent.putExtra("AGENCY", agencyCode);
            } else if (appId == 2) {
                intent.putExtra("AGENCY", agencyCode);
            } else if (appId == 3) {
                boolean first = false;
                String agency = "";
                for (TransportOption option : transports) {
                    if (option.isSelected()) {
                        if (!first) {
                            first = true;
                            agency = option.getAgencyId();
                        } else {
                            agency += "," + option.getAgencyId();
                        }
                    }
                }
                intent.putExtra("AGENCY", agency);
            }
            // The origin field's flag and place are sent so the search screen knows about the
            // other end of the route.
            intent.putExtra("IS_LOCATION", originIsLocation);
            if (destinationLocation != null) {
                intent.putExtra("LOCATION", destinationLocation);
            }
            if (!routeReversed) {
                intent.putExtra("TYPE", 1);
                intent.putExtra("PLACE", originPlace);
            } else {
                intent.putExtra("TYPE", 0);
                intent.putExtra("PLACE", originPlace);
            }
            // Request code 34252 sends the result to the destination branch of onActivityResult.
            startActivityForResult(intent, 34252);
        } else if ((appId == 2 || appId == 4 || appId == 5) && searchClass != null) {
            Intent intent = new Intent(BaseIxrivikSelectTransportNew.this, searchClass);
            if (appId == 2 || appId == 5) {
                intent.putExtra("AGENCY", agencyCode);
            }
            intent.putExtra("IS_LOCATION", originIsLocation);

            if (destinationLocation != null) {
                intent.putExtra("LOCATION", destinationLocation);
            }
            if (!routeReversed) {
                intent.putExtra("TYPE", 1);
                intent.putExtra("PLACE", originPlace);
            } else {
                intent.putExtra("TYPE", 0);
                intent.putExtra("PLACE", originPlace);
            }
            startActivityForResult(intent, 34252);
        } else {
            Toast.makeText(this, getResources().getString(R.string.select_transport), Toast.LENGTH_SHORT).show();
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Fills the origin field with a single device fix. Both the location permission and the
     * location setting are needed. Without the permission, the permission is requested. With the
     * permission but the setting off, the user is asked to turn location on, and no fix is
     * requested in that call.
     */
    private void requestOriginLocation() {
        LocationHelper.init(this);
        if (LocationHelper.hasPermission() && LocationUtils.isLocationEnabled()) {
            // The indeterminate dialog can be cancelled with Back or by touching outside it, and
            // cancelling stops the location updates.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.searching_location), true);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LocationHelper.stopUpdates();
                }
            });
            LocationHelper.requestLocation(this, new LocationUtils.LocationCallback() {
                @Override
                public void onLocation(Location location) {
                    // The isFinishing check keeps a late fix from touching views of an activity
                    // that is closing. The field becomes a device location: id 0, so openRoute
                    // sends coordinates, and type 3, so restoreSavedRoute shows the location icon.
                    if (!isFinishing()) {
                        originLocation = location;
                        originStationId = 0;
                        originIsLocation = true;
                        originText.setTextColor(getResources().getColor(android.R.color.white));
                        originText.setText(getString(R.string.your_location));
                        originIcon.setVisibility(View.VISIBLE);
                        originIcon.setImageResource(R.drawable.ic_turquesa_location_small);
                        originType = 3;
                        progressDialog.dismiss();
                        // The marker is chosen by route role. In the swapped layout, the origin
                        // field's fix becomes destinationMarker.
                        if (!routeReversed) {
                            originMarker = new MarkerOptions()
                                    .position(new LatLng(originLocation.getLatitude(), originLocation.getLongitude()))
                                    .title(getString(R.string.your_location));
                        } else {
                            destinationMarker = new MarkerOptions()
                                    .position(new LatLng(originLocation.getLatitude(), originLocation.getLongitude()))
                                    .title(getString(R.string.your_location));
                        }
                        // Updates stop after the first fix, so each call delivers one location and
                        // then redraws the map.
                        LocationHelper.stopUpdates();
                        updateMapMarkers();
                    }
                }
            });
        } else if (!LocationHelper.hasPermission()) {
            // Only one fix path runs per call. After a permission or settings prompt, the field
            // stays unchanged until this method is called again.
            LocationUtils.requestPermission(this);
        } else if (!LocationUtils.isLocationEnabled()) {
            LocationHelper.askToEnableLocation(this);
        }
    }

    /**
     * Same flow as requestOriginLocation for the destination field. Here the dialog can be
     * cancelled with Back but not by touching outside it.
     */
    public void requestDestinationLocation() {
        LocationHelper.init(this);
        if (LocationHelper.hasPermission() && LocationUtils.isLocationEnabled()) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.searching_location), true);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LocationHelper.stopUpdates();
                }
            });
            LocationHelper.requestLocation(this, new LocationUtils.LocationCallback() {
                @Override
                public void onLocation(Location location) {
                    if (!isFinishing()) {
                        destinationLocation = location;
                        destinationStationId = 0;
                        destinationIsLocation = true;
                        destinationText.setText(getString(R.string.your_location));
                        destinationIcon.setVisibility(View.VISIBLE);
                        destinationIcon.setImageResource(R.drawable.ic_turquesa_location_small);
                        destinationType = 3;
                        progressDialog.dismiss();
                        // The destination fix becomes originMarker in the swapped layout, because
                        // the destination field then stands for the route's origin.
                        if (!routeReversed) {
                            destinationMarker = new MarkerOptions()
                                    .position(new LatLng(destinationLocation.getLatitude(), destinationLocation.getLongitude()))
                                    .title(getString(R.string.your_location));
                        } else {
                            originMarker = new MarkerOptions()
                                    .position(new LatLng(destinationLocation.getLatitude(), destinationLocation.getLongitude()))
                                    .title(getString(R.string.your_location));
                        }
                        LocationHelper.stopUpdates();
                        updateMapMarkers();
                    }
                }
            });
        } else if (!LocationHelper.hasPermission()) {
            LocationUtils.requestPermission(this);
        } else if (!LocationUtils.isLocationEnabled()) {
            LocationHelper.askToEnableLocation(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled search leaves both fields as they were.
        // Request code 3211 only expands the sheet again. Every other successful result counts as
        // a selection: the sheet collapses and the route panel and pulsing button appear before
        // the extras are examined.
        if (resultCode == RESULT_OK) {
            if (requestCode == 3211) {
                if (bottomSheet != null) bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                if (bottomSheet != null) bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                hasSelection = true;
                transportPanel.setVisibility(View.GONE);
                routeInfoLayout.setVisibility(View.VISIBLE);
                locationPulse.setVisibility(View.VISIBLE);
                startPulseAnimation();
                if (requestCode == 34251) {
                    originText.setTextColor(getResources().getColor(android.R.color.white));

                    // Extras are checked in order of precedence: the LOCATION flag asks for a
                    // fresh device fix, LOCATION_CENTER is a point picked on a map, a non-zero
                    // ESTACION_ID is a station, and PLACE is a place on its own. When none of them
                    // matches, only the colour and panels change.
                    if (data.getBooleanExtra("LOCATION", false)) {
                        requestOriginLocation();
                    } else if (data.getParcelableExtra("LOCATION_CENTER") != null) {
                        originLocation = data.getParcelableExtra("LOCATION_CENTER");
                        // A missing address becomes "", so the label falls back in order: the
                        // place name, then the address, then the address-not-found string.
                        originAddress = data.hasExtra("LOCATION_ADDRESS") ? data.getStringExtra("LOCATION_ADDRESS") : "";
                        originStationId = 0;
                        originIsLocation = false;
                        originIcon.setVisibility(View.VISIBLE);
                        originIcon.setImageResource(R.drawable.ic_marcador_origen_big);
                        originType = 1;

                        // PLACE is checked with getSerializableExtra but read with getStringExtra,
                        // so it must be sent as a String, which is Serializable, for both calls to
                        // see it.
                        if (data.getSerializableExtra("PLACE") != null) {
                            originPlace = new PlaceOwn(data.getStringExtra("PLACE"));
                        } else {
                            originPlace = null;
                        }
                        if (originPlace != null) {
                            originText.setText(originPlace.getName());
                        } else if (!originAddress.isEmpty()) {
                            originText.setText(originAddress);
                            originPlace = null;
                        } else {
                            originText.setText(getString(R.string.address_not_found));
                            originPlace = null;
                        }

                        if (originLocation != null) {
                            MarkerOptions marker = new MarkerOptions()
                                    .position(new LatLng(originLocation.getLatitude(), originLocation.getLongitude()))
                                    .title(originText.getText().toString());
                            // In reversed mode the origin field is the route's destination.
                            if (!routeReversed) {
                                originMarker = marker;
                            } else {
                                destinationMarker = marker;
                            }
                        }
                    } else if (data.getIntExtra("ESTACION_ID", 0) != 0) {
                        // The marker position comes from the database row. ESTACION_LOCATION, when
                        // sent, is kept as the field's Location.
                        originStationId = data.getIntExtra("ESTACION_ID", 0);
                        if (data.getParcelableExtra("ESTACION_LOCATION") != null) {
                            originLocation = data.getParcelableExtra("ESTACION_LOCATION");
                        } else {
                            originLocation = null;
                        }
                        originIsLocation = false;
                        originIcon.setImageResource(R.drawable.ic_marcador_origen_estacion_big);
                        originIcon.setVisibility(View.VISIBLE);
                        originType = 2;
                        StationView originStation;
                        originText.setText(data.getStringExtra("ESTACION_NAME"));
                        originPlace = null;
                        database.open();
                        originStation = database.getStation(originStationId);
                        database.close();
                        // The station marker takes its position from the database row. If the
                        // destination field holds a Location, its marker is rebuilt without a
                        // title. Swapped example: picking station 8 for the origin field builds
                        // destinationMarker at station 8, and originMarker from the destination
                        // field's location.
                        if (!routeReversed) {
                            if (originStation != null) {
                                originMarker = new MarkerOptions()
                                        .position(new LatLng(originStation.getLatitude(), originStation.getLongitude()))
                                        .title(data.getStringExtra("ESTACION_NAME"));
                            }
                            if (destinationLocation != null) {
                                destinationMarker = new MarkerOptions()
                                        .position(new LatLng(destinationLocation.getLatitude(), destinationLocation.getLongitude()));
                            }
                        } else {
                            if (originStation != null) {
                                destinationMarker = new MarkerOptions()
                                        .position(new LatLng(originStation.getLatitude(), originStation.getLongitude()))
                                        .title(data.getStringExtra("ESTACION_NAME"));
                            }
                            if (destinationLocation != null) {
                                originMarker = new MarkerOptions()
                                        .position(new LatLng(destinationLocation.getLatitude(), destinationLocation.getLongitude()));
                            }
                        }
                    } else if (data.getSerializableExtra("PLACE") != null) {
                        // A place without LOCATION_CENTER gives id 0, type 1 and a marker at the
                        // place's own coordinates. The field's Location keeps whatever value it
                        // had before.
                        originPlace = new PlaceOwn(data.getStringExtra("PLACE"));
                        originText.setText(originPlace.getName());
                        originIcon.setVisibility(View.VISIBLE);
                        originIcon.setImageResource(R.drawable.ic_marcador_origen_big);
                        originType = 1;
                        originStationId = 0;

                        if (originPlace != null) {
                            MarkerOptions marker = new MarkerOptions()
                                    .position(new LatLng(originPlace.getLatitude(), originPlace.getLongitude()))
                                    .title(originPlace.getName());
                            if (!routeReversed) {
                                originMarker = marker;
                            } else {
                                destinationMarker = marker;
                            }
                        }
                    }
                    // Every origin result ends with a redraw. The LOCATION-flag path also redraws
                    // again later, from its own callback.
                    updateMapMarkers();
                } else if (requestCode == 34252) {
                    // The destination branch repeats the origin logic with the roles swapped. In
                    // the swapped layout, its point, station or place becomes originMarker.
                    destinationText.setTextColor(getResources().getColor(android.R.color.white));
                    if (data.getBooleanExtra("LOCATION", false)) {
                        requestDestinationLocation();
                    } else if (data.getParcelableExtra("LOCATION_CENTER") != null) {
                        destinationLocation = data.getParcelableExtra("LOCATION_CENTER");
                        destinationAddress = data.hasExtra("LOCATION_ADDRESS") ? data.getStringExtra("LOCATION_ADDRESS") : "";
                        destinationStationId = 0;
                        destinationIsLocation = false;
                        destinationIcon.setVisibility(View.VISIBLE);
                        destinationIcon.setImageResource(R.drawable.ic_marcador_origen_big);
                        destinationType = 1;

                        if (data.getSerializableExtra("PLACE") != null) {
                            destinationPlace = new PlaceOwn(data.getStringExtra("PLACE"));
                        } else {
                            destinationPlace = null;
                        }
                        if (destinationPlace != null) {
                            destinationText.setText(destinationPlace.getName());
                        } else if (!destinationAddress.isEmpty()) {
                            destinationText.setText(destinationAddress);
                            destinationPlace = null;
                        } else {
                            destinationText.setText(getString(R.string.address_not_found));
                            destinationPlace = null;
                        }
                        if (destinationLocation != null) {
                            MarkerOptions marker = new MarkerOptions()
                                    .position(new LatLng(destinationLocation.getLatitude(), destinationLocation.getLongitude()))
                                    .title(destinationText.getText().toString());
                            // In reversed mode the destination field is the route's origin.
                            if (!routeReversed) {
                                destinationMarker = marker;
                            } else {
                                originMarker = marker;
                            }
                        }
                    } else if (data.getIntExtra("ESTACION_ID", 0) != 0) {
                        // The station id and the optional ESTACION_LOCATION are stored for the
                        // field. The marker position still comes from the database row loaded just
                        // below.
                        destinationStationId = data.getIntExtra("ESTACION_ID", 0);
                        if (data.getParcelableExtra("ESTACION_LOCATION") != null) {
                            destinationLocation = data.getParcelableExtra("ESTACION_LOCATION");
                        } else {
                            destinationLocation = null;
                        }
                        destinationIsLocation = false;
                        destinationIcon.setImageResource(R.drawable.ic_marcador_origen_estacion_big);
                        destinationIcon.setVisibility(View.VISIBLE);
                        destinationType = 2;
                        StationView destinationStation;
                        destinationText.setText(data.getStringExtra("ESTACION_NAME"));
                        database.open();
                        destinationStation = database.getStation(destinationStationId);
                        database.close();
                        if (!routeReversed) {
                            if (destinationStation != null) {
                                destinationMarker = new MarkerOptions()
                                        .position(new LatLng(destinationStation.getLatitude(), destinationStation.getLongitude()))
                                        .title(data.getStringExtra("ESTACION_NAME"));
                            }
                            if (originLocation != null) {
                                originMarker = new MarkerOptions()
                                        .position(new LatLng(originLocation.getLatitude(), originLocation.getLongitude()));
                            }
                        } else {
                            if (destinationStation != null) {
                                originMarker = new MarkerOptions()
                                        .position(new LatLng(destinationStation.getLatitude(), destinationStation.getLongitude()))
                                        .title(data.getStringExtra("ESTACION_NAME"));
                            }
                            if (originLocation != null) {
                                destinationMarker = new MarkerOptions()
                                        .position(new LatLng(originLocation.getLatitude(), originLocation.getLongitude()));
                            }
                        }
                        // The place is cleared so that a previously chosen place name cannot
                        // outlive the station that replaced it.
                        destinationPlace = null;
                    } else if (data.getSerializableExtra("PLACE") != null) {
                        destinationIcon.setVisibility(View.VISIBLE);
                        destinationIcon.setImageResource(R.drawable.ic_marcador_origen_big);
                        destinationType = 1;

                        destinationPlace = new PlaceOwn(data.getStringExtra("PLACE"));
                        destinationText.setText(destinationPlace.getName());
                        destinationStationId = 0;

                        if (destinationPlace != null) {
                            MarkerOptions marker = new MarkerOptions()
                                    .position(new LatLng(destinationPlace.getLatitude(), destinationPlace.getLongitude()))
                                    .title(destinationPlace.getName());
                            if (!routeReversed) {
                                destinationMarker = marker;
                            } else {
                                originMarker = marker;
                            }
                        }
                    }
                    updateMapMarkers();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the route panel is visible, Back clears the selection through resetSearch instead
        // of leaving, so a second Back is needed to close the screen.
        if (routeInfoLayout.getVisibility() == View.VISIBLE) {
            resetSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // appId is read first because the ad setup below and initializeScreen both branch on it.
        appId = getResources().getInteger(getResources().getIdentifier("appID", "integer", getPackageName()));

        // On API 21 and later, the status bar is coloured from the color resource named
        // primaryDarkColor. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets the window apply that
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(getResources().getIdentifier("primaryDarkColor", "color", getPackageName())));
        }

        // Ad setup runs only while the application object has no native ads, so it happens once
        // even when the activity is recreated. Its ids come from string resources by name and from
        // AdIds for this variant. Variant 4 passes a single id to setAllInitData instead.
        if (((IxrivikApp) getApplication()).getNativeAds() == null) {
            IxrivikApp application = (IxrivikApp) getApplication();
            if (appId != 4) {
                application.initNativeAds(getString(getResources().getIdentifier("admobBannerNative", "string", getPackageName())),
                        getString(getResources().getIdentifier("admobAppId", "string", getPackageName())), AdIds.getAdmobId(this, appId),
                        AdIds.getFacebookId(this, appId), getString(getResources().getIdentifier("fbAppId", "string", getPackageName())));
            } else {
                application.setAllInitData(getString(getResources().getIdentifier("fbAppId", "string", getPackageName())));
            }
        }
        // The ad and window setup above run before super.onCreate, and the layout is set right
        // after it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_transport);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow goes through onBackPressed, so it also clears a shown route
        // before leaving. The isFinishing check ignores taps while the activity is already
        // closing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing()) {
                    onBackPressed();
                }
            }
        });

        // The database helper is opened and closed around each station lookup in this class rather
        // than kept open.
        database = new DatabaseHelperTransmiSitp(this, appId, AppUtils.getDatabaseName(this));
        settings = new Preferences(this);

        try {
            Class.forName("com.ixrivik.base.activity.NewBaseLoginActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // initializeScreen comes after the database and settings are created, because station
        // lookups and the recent-search delete handler use them. The banner is loaded last into
        // layout_banner.
        initializeScreen();
        loadAd((LinearLayout) findViewById(R.id.layout_banner));
    }

    /**
     * Entry point for variant 5; it only runs the simple tutorial, which also starts the first
     * location request.
     */
    public void showTutorialOnly() {
        showSimpleTutorial();
    }

    /**
     * Shows a four-step tap-target tour over the fields, the swap button and the option panel,
     * once, guarded by the tutorial-shown flag in Preferences. Finishing or cancelling the tour
     * refreshes the option buttons, requests the origin location when location is on, and sets the
     * flag. When the flag is already set, the location request runs at once.
     */
    public void showSimpleTutorial() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            final Preferences settings = new Preferences(this);
            if (!settings.isTutorialShown()) {
                TapTargetSequence sequence = new TapTargetSequence(this);
                sequence.targets(
                        TapTarget.forView(originText, getString(R.string.select_origin), getString(R.string.tutorial_origin_description))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.tutorial_circle)
                                .targetCircleColor(android.R.color.white)
                                .drawShadow(true)
                                .textColor(android.R.color.black)
                                .id(1),
                        TapTarget.forView(destinationText, getString(R.string.select_destination), getString(R.string.tutorial_destination_description))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.tutorial_circle)
                                .targetCircleColor(android.R.color.white)
                                .drawShadow(true)
                                .textColor(android.R.color.black)
                                .id(2),
                        TapTarget.forView(swapButton, getString(R.string.tutorial_swap_title), getString(R.string.tutorial_swap_description))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.tutorial_circle)
                                .targetCircleColor(android.R.color.white)
                                .drawShadow(true)
                                .textColor(android.R.color.black)
                                .id(3),
                        TapTarget.forView(transportPanel, getString(R.string.tutorial_options_title), getString(R.string.tutorial_options_description))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.tutorial_circle)
                                .targetCircleColor(android.R.color.white)
                                .drawShadow(true)
                                .textColor(android.R.color.black)
                                .id(4)
                );
                // Cancel and finish share the same handling, so skipping the tour still marks it
                // as shown and still starts the location request.
                sequence.listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget view) {
                        updateVisibleOptions();
                        LocationHelper.init(BaseIxrivikSelectTransportNew.this);
                        if (LocationUtils.isLocationEnabled()) {
                            requestOriginLocation();
                        }
                        settings.setTutorialShown(true);
                    }

                    @Override
                    public void onSequenceFinish() {
                        updateVisibleOptions();
                        LocationHelper.init(BaseIxrivikSelectTransportNew.this);
                        if (LocationUtils.isLocationEnabled()) {
                            requestOriginLocation();
                        }
                        settings.setTutorialShown(true);
                    }

                    @Override
                    public void onSequenceStep(TapTarget view, boolean fromUser) {

                    }
                });
                sequence.start();
            } else {
                // With the tour already shown, location is requested only when the setting is on.
                // Permission is checked inside requestOriginLocation.
                LocationHelper.init(this);
                if (LocationUtils.isLocationEnabled()) {
                    requestOriginLocation();
                }
            }
        } else {
            final Preferences settings = new Preferences(this);
            if (!settings.isTutorialShown()) {
                TapTargetSequence sequence = new TapTargetSequence(this);
                sequence.targets(
                        TapTarget.forView(originText, getString(R.string.select_origin), getString(R.string.tutorial_origin_description))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.tutorial_circle)
                                .targetCircleColor(android.R.color.white)
                                .drawShadow(true)
                                .textColor(android.R.color.black)
                                .id(1),
                        TapTarget.forView(destinationText, getString(R.string.select_destination), getString(R.string.tutorial_destination_description))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.tutorial_circle)
                                .targetCircleColor(android.R.color.white)
                                .drawShadow(true)
                                .textColor(android.R.color.black)
                                .id(2),
                        TapTarget.forView(swapButton, getString(R.string.tutorial_swap_title), getString(R.string.tutorial_swap_description))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.tutorial_circle)
                                .targetCircleColor(android.R.color.white)
                                .drawShadow(true)
                                .textColor(android.R.color.black)
                                .id(3),
                        TapTarget.forView(transportPanel, getString(R.string.tutorial_options_title), getString(R.string.tutorial_options_description))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.tutorial_circle)
                                .targetCircleColor(android.R.color.white)
                                .drawShadow(true)
                                .textColor(android.R.color.black)
                                .id(4)
                );
                sequence.listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget view) {
                        updateVisibleOptions();
                        LocationHelper.init(BaseIxrivikSelectTransportNew.this);
                        if (LocationUtils.isLocationEnabled()) {
                            requestOriginLocation();
                        }
                        settings.setTutorialShown(true);
                    }

                    @Override
                    public void onSequenceFinish() {
                        updateVisibleOptions();
                        LocationHelper.init(BaseIxrivikSelectTransportNew.this);
                        if (LocationUtils.isLocationEnabled()) {
                            requestOriginLocation();
                        }
                        settings.setTutorialShown(true);
                    }

                    @Override
                    public void onSequenceStep(TapTarget view, boolean fromUser) {

                    }
                });
                sequence.start();
            } else {
                LocationHelper.init(this);
                if (LocationUtils.isLocationEnabled()) {
                    requestOriginLocation();
                }
            }
        }
    }

    /**
     * Checks only that the location setting is on. The permission check and the prompt happen
     * inside requestOriginLocation.
     */
    public void retryLocation() {
        LocationHelper.init(this);
        if (LocationUtils.isLocationEnabled()) {
            requestOriginLocation();
        }
    }

    /**
     * Builds the variant 3 selector with seven options, at indexes 0 to 6 in the order they are
     * added, and adds it to layout_transports. The codes set here are how openBrowser,
     * updateTransportOptions and updateTransportSelection find the options. The saved agency
     * string, when present, colours the options it names.
     */
    public void setupMetroList() {
        LinearLayout metroLinearLayout = (LinearLayout) findViewById(R.id.layout_transports);
        int iconMetro = getResources().getIdentifier("ic_metro", "drawable", getPackageName());
        int iconMB = getResources().getIdentifier("ic_mb", "drawable", getPackageName());
        int iconSUB = getResources().getIdentifier("ic_sub", "drawable", getPackageName());
        int iconEl = getResources().getIdentifier("ic_electrico", "drawable", getPackageName());
        int iconTroleBus = getResources().getIdentifier("ic_sub", "drawable", getPackageName());
        int iconMexiBus = getResources().getIdentifier("ic_mb", "drawable", getPackageName());

        int iconRTP = getResources().getIdentifier("ic_mb", "drawable", getPackageName());

        // A new list is built on each call, replacing any transports held before.
        transports = new ArrayList<>();
        TransportOption metro = new TransportOption("Metro", iconMetro, "2");
        TransportOption mb = new TransportOption("MB", iconMB, "1");
        TransportOption sub = new TransportOption("SubUrbano", iconSUB, "3");
        TransportOption electrico = new TransportOption("Tren Ligero", iconEl, "4");
        TransportOption troleBus = new TransportOption("Troleb\u00fas", iconTroleBus, "5");
        TransportOption mexiBus = new TransportOption("Mexib\u00fas", iconMexiBus, "6");
        TransportOption rtp = new TransportOption("RTP", iconRTP, "7");

        // The codes are set after construction. Lookups by code, and the comma-joined agency
        // strings, depend on these exact values.
        metro.setCode("METRO");
        mb.setCode("MB");
        sub.setCode("SUB");
        electrico.setCode("TRENL");
        troleBus.setCode("TROLEBUS");
        mexiBus.setCode("MEXIBUS");
        rtp.setCode("RTP");

        transports.add(metro);
        transports.add(mb);
        transports.add(sub);
        transports.add(electrico);
        transports.add(troleBus);
        transports.add(mexiBus);
        transports.add(rtp);
        // The first option gets the selection colour, so the selector starts with it chosen.
        transports.get(0).setColor(AppUtils.getSelectionColor(this));
        transportSelector = new TransportSelectorView(this);
        // The selector is given the default display before it is added to the layout.
        transportSelector.display = getWindowManager().getDefaultDisplay();
        metroLinearLayout.addView(transportSelector);
        transportSelector.setTransports(transports);
        // A tap colours the tapped option, sends the list to the selector again and recomputes
        // which option buttons are visible.
        transportSelector.setOnItemClick(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                savedState = null;
                transports.get(position).setColor(AppUtils.getSelectionColor(BaseIxrivikSelectTransportNew.this));
                transportSelector.setTransports(transports);
                updateTransportOptions();
            }
        });
        // The first ready callback starts the permission tutorial, and autoLocateDone stops later
        // callbacks from repeating it.
        transportSelector.setOnTransportListener(new TransportSelectorView.TransportListener() {
            @Override
            public void onReady() {
                if (autoLocateDone == 0) {
                    autoLocateDone = 1;
                    showPermissionTutorial();
                }
            }
        });
        // The saved agency string is split on commas, and each known code maps to a fixed index
        // that must follow the add order above. For example, "MB,RTP" colours indexes 1 and 6.
        // Unknown codes are ignored.
        if (savedState != null) {
            String[] transportsAgency = savedState.getAgency().split(",");
            for (String transport : transportsAgency) {
                if (transport.compareTo("METRO") == 0) {
                    transports.get(0).setColor(AppUtils.getSelectionColor(this));
                } else if (transport.compareTo("MB") == 0) {
                    transports.get(1).setColor(AppUtils.getSelectionColor(this));
                } else if (transport.compareTo("SUB") == 0) {
                    transports.get(2).setColor(AppUtils.getSelectionColor(this));
                } else if (transport.compareTo("TRENL") == 0) {
                    transports.get(3).setColor(AppUtils.getSelectionColor(this));
                } else if (transport.compareTo("TROLEBUS") == 0) {
                    transports.get(4).setColor(AppUtils.getSelectionColor(this));
                } else if (transport.compareTo("MEXIBUS") == 0) {
                    transports.get(5).setColor(AppUtils.getSelectionColor(this));
                } else if (transport.compareTo("RTP") == 0) {
                    transports.get(6).setColor(AppUtils.getSelectionColor(this));
                }
            }
        } else {
            new Bundle();
        }
    }

    /**
     * Entry point for variant 2. It shows the simple tutorial, which also starts the first
     * location request.
     */
    public void setupSingleAgency() {
        showSimpleTutorial();
        if (savedState != null) {
            Bundle bundle = new Bundle();
            bundle.putString("AGENCY", savedState.getAgency());
        }
    }

    /**
     * Builds the variant 1 selector with two options, each with its own fixed colour, and colours
     * both at the start. Saved transports, when present, replace the list before it reaches the
     * selector, so the saved selection wins. Taps go to onTransportClicked, and the selector's
     * ready callback goes to onTransportAutoLocate.
     */
    public void setupTmSitpList() {
        int iconTransMilenio = getResources().getIdentifier("ic_bus_tm", "drawable", getPackageName());
        int iconSitp = getResources().getIdentifier("ic_bus_sitp", "drawable", getPackageName());
        int iconTaxi = getResources().getIdentifier("ic_taxi", "drawable", getPackageName());

        transports = new ArrayList<>();
        transports.add(new TransportOption("Transmilenio", iconTransMilenio, "TRANSMILENIO"));
        transports.add(new TransportOption("SITP", iconSitp, "SITP"));
        transports.get(0).setColor(Color.parseColor("#D22333"));
        transports.get(1).setColor(Color.parseColor("#00719C"));
        transportSelector = new TransportSelectorView(this);
        transportSelector.display = getWindowManager().getDefaultDisplay();
        transportContainer.addView(transportSelector);
        if (savedState != null) {
            transports = savedState.getTransports();
        }
        transportSelector.setTransports(transports);
        transportSelector.setOnItemClick((parent, view, position, id) -> onTransportClicked(parent, view, position, id));
        transportSelector.setOnTransportListener(() -> onTransportAutoLocate());
        // The saved agency re-colours options: the first option's code colours index 0, the
        // second's colours index 1, and an empty string colours both.
        if (savedState != null && savedState.getAgency() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("AGENCY", savedState.getAgency());
            bundle.putParcelable("SAVED", savedState);
            if (savedState.getAgency().compareTo("TRANSMILENIO") == 0) {
                transports.get(0).setColor(Color.parseColor("#D22333"));
            } else if (savedState.getAgency().compareTo("SITP") == 0) {
                transports.get(1).setColor(Color.parseColor("#00719C"));
            } else if (savedState.getAgency().compareTo("") == 0) {
                transports.get(0).setColor(Color.parseColor("#D22333"));
                transports.get(1).setColor(Color.parseColor("#00719C"));
            }
        }
    }

    /**
     * Recomputes visibleOptions from the current selection and refreshes the buttons. With nothing
     * selected, it only hides the option panel. Variant 1 shows all three options when the first
     * agency is selected, and only the index 1 option otherwise. Variant 2 always shows all three.
     */
    public void updateTransportOptions() {
        if (countSelectedTransports(transports) > 0) {
            transportRow.setVisibility(View.VISIBLE);
            transportPanel.setVisibility(View.VISIBLE);
            if (appId == 1) {
                if (transports.get(0).isSelected()) {
                    visibleOptions = new ArrayList<>();
                    visibleOptions.addAll(allOptions);
                } else {
                    visibleOptions = new ArrayList<>();
                    visibleOptions.add(allOptions.get(1));
                }
            } else if (appId == 2) {
                visibleOptions = new ArrayList<>();
                visibleOptions.addAll(allOptions);
            } else if (appId == 3) {
                // Variant 3 shows options 0 and 1, without the system map, when more than one
                // agency is selected or when the single one is TRENL, RTP or TROLEBUS, and shows
                // all three otherwise. Only MB gives all three; METRO plus MB gives two.
                if (countSelectedTransports(transports) > 1) {
                    visibleOptions = new ArrayList<>();
                    visibleOptions.add(allOptions.get(0));
                    visibleOptions.add(allOptions.get(1));
                } else if (TransportOption.findByCode(transports, "TRENL").isSelected() || TransportOption.findByCode(transports, "RTP").isSelected()
                        || TransportOption.findByCode(transports, "TROLEBUS").isSelected()) {
                    visibleOptions = new ArrayList<>();
                    visibleOptions.add(allOptions.get(0));
                    visibleOptions.add(allOptions.get(1));
                } else {
                    visibleOptions = new ArrayList<>();
                    visibleOptions.addAll(allOptions);
                }
            }
            updateVisibleOptions();
        } else {
            transportPanel.setVisibility(View.GONE);
        }
    }

    private void onTransportClicked(AdapterView parent, View view, int position, long id) {
        savedState = null;
        // Only positions 0 and 1 react, each with its own fixed colour. savedState is cleared
        // first, whichever position was tapped.
        if (position == 0) {
            transports.get(position).setColor(Color.parseColor("#D22333"));
            transportSelector.setTransports(transports);
            updateTransportOptions();
        } else if (position == 1) {
            transports.get(position).setColor(Color.parseColor("#00719C"));
            transportSelector.setTransports(transports);
            updateTransportOptions();
        }
    }

    /**
     * Called when a recent search is tapped, to make the selector match the search's stored
     * agency. It clears every colour, then colours the matching options and pushes the list back
     * to the selector. Variants other than 1 and 3 are left unchanged.
     */
    public void updateTransportSelection(String agency) {
        if (appId == 1) {
            int index = 0;
            for (TransportOption option : transports) {
                transports.get(index).clearColor();
                index++;
            }
            // Variant 1: the first option's code colours index 0, the second option's code colours
            // index 1, and any other value, including "", colours both.
            if (agency.equals("TRANSMILENIO")) {
                transports.get(0).setColor(Color.parseColor("#D22333"));
            } else if (agency.equals("SITP")) {
                transports.get(1).setColor(Color.parseColor("#00719C"));
            } else {
                transports.get(0).setColor(Color.parseColor("#D22333"));
                transports.get(1).setColor(Color.parseColor("#00719C"));
            }
            transportSelector.setTransports(transports);
        } else if (appId == 3) {
            int index = 0;
            for (TransportOption option : transports) {
                transports.get(index).clearColor();
                index++;
            }
            // Variant 3: each comma-separated code colours its fixed index, for example
            // "METRO,SUB" colours 0 and 2. An empty string falls back to index 0 only.
            if (!agency.isEmpty()) {
                String[] transportsAgency = agency.split(",");
                for (String transport : transportsAgency) {
                    if (transport.compareTo("METRO") == 0) {
                        transports.get(0).setColor(AppUtils.getSelectionColor(this));
                    } else if (transport.compareTo("MB") == 0) {
                        transports.get(1).setColor(AppUtils.getSelectionColor(this));
                    } else if (transport.compareTo("SUB") == 0) {
                        transports.get(2).setColor(AppUtils.getSelectionColor(this));
                    } else if (transport.compareTo("TRENL") == 0) {
                        transports.get(3).setColor(AppUtils.getSelectionColor(this));
                    } else if (transport.compareTo("TROLEBUS") == 0) {
                        transports.get(4).setColor(AppUtils.getSelectionColor(this));
                    } else if (transport.compareTo("MEXIBUS") == 0) {
                        transports.get(5).setColor(AppUtils.getSelectionColor(this));
                    } else if (transport.compareTo("RTP") == 0) {
                        transports.get(6).setColor(AppUtils.getSelectionColor(this));
                    }
                }
            } else {
                transports.get(0).setColor(AppUtils.getSelectionColor(this));
            }
            transportSelector.setTransports(transports);
        }
    }

    /**
     * The same one-shot guard used by the variant 3 selector: the first ready callback starts the
     * permission tutorial and later ones do nothing.
     */
    private void onTransportAutoLocate() {
        if (autoLocateDone == 0) {
            autoLocateDone = 1;
            showPermissionTutorial();
        }
    }

    /**
     * Checks the two fields and starts the route activity. A route is valid when neither id is -1
     * and the ids differ, or when both are 0 (two non-station points). So 5 and 9 pass, 0 and 0
     * pass, 0 and 5 pass, and 5 and 5 are rejected.
     */
    public void openRoute() {
        if (appId == 2 || appId == 4 || appId == 5) {
            // A station travels as its ESTACION_ id. A non-station sends LOCATION_ with its
            // coordinates, the field text as the address, and an ESTACION_ id of 0.
            if (originStationId != -1 && destinationStationId != -1 && ((originStationId != destinationStationId) || (originStationId == 0 && destinationStationId == 0))) {
                Intent intent = new Intent(BaseIxrivikSelectTransportNew.this, routeClass);
                // Without a swap, each field sends under its own keys. In the swapped layout, the
                // origin field's data goes under the destination keys and the other way round.
                if (!routeReversed) {
                    if (originStationId != 0) {
                        intent.putExtra("ESTACION_ORIGEN", originStationId);
                    } else {
                        intent.putExtra("LOCATION_ORIGEN", originLocation);
                        intent.putExtra("LOCATION_ORIGIN_ADDRESS", originText.getText().toString());
                        intent.putExtra("ESTACION_ORIGEN", originStationId);
                    }
                    if (destinationStationId != 0) {
                        intent.putExtra("ESTACION_DESTINO", destinationStationId);
                    } else {
                        intent.putExtra("LOCATION_DESTINO", destinationLocation);
                        intent.putExtra("LOCATION_DESTINO_ADDRESS", destinationText.getText().toString());
                        intent.putExtra("ESTACION_DESTINO", destinationStationId);
                    }
                } else {
                    if (originStationId != 0) {
                        intent.putExtra("ESTACION_DESTINO", originStationId);
                    } else {
                        intent.putExtra("LOCATION_DESTINO", originLocation);
                        intent.putExtra("LOCATION_DESTINO_ADDRESS", originText.getText().toString());
                        intent.putExtra("ESTACION_DESTINO", originStationId);
                    }
                    if (destinationStationId != 0) {
                        intent.putExtra("ESTACION_ORIGEN", destinationStationId);
                    } else {
                        intent.putExtra("LOCATION_ORIGEN", destinationLocation);
                        intent.putExtra("LOCATION_ORIGIN_ADDRESS", destinationText.getText().toString());
                        intent.putExtra("ESTACION_ORIGEN", destinationStationId);
                    }
                }
                startActivity(intent);
            } else {
                // The error toasts name route roles, not fields. Not swapped, origin -1 and
                // destination 7 gives "missing origin". Swapped, the same ids give "missing
                // destination", because the origin field is then the route's end.
                if (originStationId == -1 && destinationStationId == -1) {
                    Toast.makeText(BaseIxrivikSelectTransportNew.this, getString(R.string.select_origin_and_destination), Toast.LENGTH_SHORT).show();
                } else if (originStationId == destinationStationId) {
                    Toast.makeText(BaseIxrivikSelectTransportNew.this, getString(R.string.same_origin_and_destination), Toast.LENGTH_SHORT).show();
                } else if (originStationId == -1) {
                    if (routeReversed) {
                        Toast.makeText(BaseIxrivikSelectTransportNew.this, getString(R.string.missing_destination), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(BaseIxrivikSelectTransportNew.this, getString(R.string.missing_origin), Toast.LENGTH_SHORT).show();
                    }
                } else if (destinationStationId == -1) {
                    if (routeReversed) {
                        Toast.makeText(BaseIxrivikSelectTransportNew.this, getString(R.string.missing_origin), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(BaseIxrivikSelectTransportNew.this, getString(R.string.missing_destination), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (appId == 1 || appId == 3) {
            // Variants 1 and 3 also need at least one selected agency and a resolved routeClass,
            // and without routeClass nothing happens. They add place JSON when a place is set,
            // plus an AGENCY extra.
            if (countSelectedTransports(transports) > 0) {
                if (originStationId != -1 && destinationStationId != -1 && ((originStationId != destinationStationId) || (originStationId == 0 && destinationStationId == 0))) {
                    if (routeClass != null) {
                        Intent intent = new Intent(BaseIxrivikSelectTransportNew.this, routeClass);
                        if (!routeReversed) {
                            if (originStationId != 0) {
                                intent.putExtra("ESTACION_ORIGEN", originStationId);
                            } else {
                                intent.putExtra("LOCATION_ORIGEN", originLocation);
                                intent.putExtra("LOCATION_ORIGIN_ADDRESS", originText.getText().toString());
                                if (originPlace != null) {
                                    intent.putExtra("PLACE_ORIGEN", originPlace.toJson());
                                }
                                intent.putExtra("ESTACION_ORIGEN", originStationId);
                            }
                            if (destinationStationId != 0) {
                                intent.putExtra("ESTACION_DESTINO", destinationStationId);
                            } else {
                                intent.putExtra("LOCATION_DESTINO", destinationLocation);
                                intent.putExtra("LOCATION_DESTINO_ADDRESS", destinationText.getText().toString());
                                if (destinationPlace != null) {
                                    intent.putExtra("PLACE_DESTINO", destinationPlace.toJson());
                                }
                                intent.putExtra("ESTACION_DESTINO", destinationStationId);
                            }
                        } else {
                            if (originStationId != 0) {
                                intent.putExtra("ESTACION_DESTINO", originStationId);
                            } else {
                                intent.putExtra("LOCATION_DESTINO", originLocation);
                                intent.putExtra("LOCATION_DESTINO_ADDRESS", originText.getText().toString());
                                if (originPlace != null) {
                                    intent.putExtra("PLACE_DESTINO", originPlace.toJson());
                                }
                                intent.putExtra("ESTACION_DESTINO", originStationId);
                            }
                            if (destinationStationId != 0) {
                                intent.putExtra("ESTACION_ORIGEN", destinationStationId);
                            } else {
                                intent.putExtra("LOCATION_ORIGEN", destinationLocation);
                                intent.putExtra("LOCATION_ORIGIN_ADDRESS", destinationText.getText().toString());
                                if (destinationPlace != null) {
                                    intent.putExtra("PLACE_ORIGEN", destinationPlace.toJson());
                                }
                                intent.putExtra("ESTACION_ORIGEN", destinationStationId);
                            }
                        }
                        // Variant 1 uses the same single-code rule as openMap and the search
                        // launchers.
                        if (appId == 1) {
                            if (countSelectedTransports(transports) == 2) {
                                agencyCode = "";
                            } else if (transports.get(0).isSelected()) {
                                agencyCode = "TRANSMILENIO";
                            } else {
                                agencyCode = "SITP";
                            }
                            intent.putExtra("AGENCY", agencyCode);
                        } else if (appId == 2) {
                            intent.putExtra("AGENCY", agencyCode);
                        } else if (appId == 3) {
                            // Variant 3 sends the selected codes joined by commas here, while the
                            // search screens receive the selected agency ids.
                            String agency = "";
                            boolean first = false;
                            for (TransportOption option : transports) {
                                if (option.isSelected()) {
                                    if (!first) {
                                        agency = option.getCode();
                                        first = true;
                                    } else {
                                        agency += "," + option.getCode();
                                    }
                                }
                            }
                            intent.putExtra("AGENCY", agency);
                        }
                        startActivity(intent);
                    }
                } else {
                    // The same error toasts as the variant 2, 4 and 5 branch, named by route role
                    // in the same way.
                    if (originStationId == -1 && destinationStationId == -1) {
                        Toast.makeText(BaseIxrivikSelectTransportNew.this, getString(R.string.select_origin_and_destination), Toast.LENGTH_SHORT).show();
                    } else if (originStationId == destinationStationId) {
                        Toast.makeText(BaseIxrivikSelectTransportNew.this, getString(R.string.same_origin_and_destination), Toast.LENGTH_SHORT).show();
                    } else if (originStationId == -1) {
                        if (routeReversed) {
                            Toast.makeText(BaseIxrivikSelectTransportNew.this, getString(R.string.missing_destination), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(BaseIxrivikSelectTransportNew.this, getString(R.string.missing_origin), Toast.LENGTH_SHORT).show();
                        }
                    } else if (destinationStationId == -1) {
                        if (routeReversed) {
                            Toast.makeText(BaseIxrivikSelectTransportNew.this, getString(R.string.missing_origin), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(BaseIxrivikSelectTransportNew.this, getString(R.string.missing_destination), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.select_transport), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Applies the saved RouteState to the fields, icons, markers, selector and panels. Without
     * saved state, it asks for the device location for the origin field instead.
     */
    public void restoreSavedRoute() {
        if (savedState != null) {
            originText.setText(savedState.getOriginText());
            destinationText.setText(savedState.getDestinationText());
            originStationId = savedState.getOriginStationId();
            destinationStationId = savedState.getDestinationStationId();
            originIsLocation = savedState.getOriginIsLocation();
            destinationIsLocation = savedState.getDestinationIsLocation();
            originLocation = savedState.getOriginLocation();
            destinationLocation = savedState.getDestinationLocation();
            originType = savedState.getOriginType();
            destinationType = savedState.getDestinationType();
            // A PlaceOwn is built from the saved JSON, or from the empty string saved for no
            // place. One whose name comes back null is set to null a few lines below.
            originPlace = new PlaceOwn(savedState.getOriginPlace());
            destinationPlace = new PlaceOwn(savedState.getDestinationPlace());
            // A latitude of 0 was saved for a missing marker, so a marker is rebuilt only when the
            // latitude is not 0.
            if (savedState.getOriginLatitude() != 0) {
                originMarker = new MarkerOptions()
                        .position(new LatLng(savedState.getOriginLatitude(), savedState.getOriginLongitude()))
                        .title(savedState.getOriginText());
            }
            if (savedState.getDestinationLatitude() != 0) {
                destinationMarker = new MarkerOptions()
                        .position(new LatLng(savedState.getDestinationLatitude(), savedState.getDestinationLongitude()))
                        .title(savedState.getDestinationText());
            }
            if (originPlace != null && originPlace.getName() == null) {
                originPlace = null;
            }
            if (destinationPlace != null && destinationPlace.getName() == null) {
                destinationPlace = null;
            }

            // Type 0 leaves the icon as it is, types 1 to 3 show the point, station or location
            // icon, and any other value hides the icon.
            switch (originType) {
                case 0:
                    break;
                case 1:
                    originIcon.setImageResource(R.drawable.ic_marcador_origen_big);
                    originIcon.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    originIcon.setImageResource(R.drawable.ic_marcador_origen_estacion_big);
                    originIcon.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    originIcon.setImageResource(R.drawable.ic_turquesa_location_small);
                    originIcon.setVisibility(View.VISIBLE);
                    break;
                default:
                    originIcon.setVisibility(View.GONE);
                    break;
            }
            switch (destinationType) {
                case 0:
                    break;
                case 1:
                    destinationIcon.setImageResource(R.drawable.ic_marcador_origen_big);
                    destinationIcon.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    destinationIcon.setImageResource(R.drawable.ic_marcador_origen_estacion_big);
                    destinationIcon.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    destinationIcon.setImageResource(R.drawable.ic_turquesa_location_small);
                    destinationIcon.setVisibility(View.VISIBLE);
                    break;
                default:
                    destinationIcon.setVisibility(View.GONE);
                    break;
            }

            // A field turns white only when it shows a value instead of its original placeholder.
            if (originText.getText().toString().compareTo(getString(R.string.select_origin)) != 0) {
                originText.setTextColor(getResources().getColor(android.R.color.white));
            }
            if (destinationText.getText().toString().compareTo(getString(R.string.select_destination)) != 0) {
                destinationText.setTextColor(getResources().getColor(android.R.color.white));
            }
            // The saved list replaces transports. Variants without an agency list saved null here,
            // so the selector is skipped for them.
            transports = savedState.getTransports();
            if (transports != null) {
                transportSelector.setTransports(transports);
            }
            // hasSelection was restored in onRestoreInstanceState before this call, and it brings
            // back the route panel and the pulsing route button.
            if (hasSelection) {
                transportPanel.setVisibility(View.GONE);
                routeInfoLayout.setVisibility(View.VISIBLE);
                locationPulse.setVisibility(View.VISIBLE);
                startPulseAnimation();
            }
        } else {
            // No saved state means nothing to restore, so the origin field is filled from a device
            // fix when the permission and the setting allow it.
            requestOriginLocation();
        }
    }

    /**
     * Shows a five-step tour that starts at the first child of the selector's container, so the
     * selector must already have laid out its items. That is why it runs from the selector's ready
     * callback. It uses the same Preferences flag as showSimpleTutorial, so either tour marks both
     * as shown.
     */
    public void showPermissionTutorial() {
        final Preferences settings = new Preferences(this);
        if (!settings.isTutorialShown()) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                TapTargetSequence sequence = new TapTargetSequence(this);
                sequence.targets(
                        TapTarget.forView(transportSelector.container.getChildAt(0), getString(R.string.tutorial_transport_title), getString(R.string.tutorial_transport_description))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.tutorial_circle)
                                .targetCircleColor(android.R.color.white)
                                .drawShadow(true)
                                .textColor(android.R.color.black)
                                .id(1),
                        TapTarget.forView(originText, getString(R.string.select_origin), getString(R.string.tutorial_origin_description))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.tutorial_circle)
                                .targetCircleColor(android.R.color.white)
                                .drawShadow(true)
                                .textColor(android.R.color.black)
                                .id(2),
                        TapTarget.forView(destinationText, getString(R.string.select_destination), getString(R.string.tutorial_destination_description))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.tutorial_circle)
                                .targetCircleColor(android.R.color.white)
                                .drawShadow(true)
                                .textColor(android.R.color.black)
                                .id(3),
                        TapTarget.forView(swapButton, getString(R.string.tutorial_swap_title), getString(R.string.tutorial_swap_description))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.tutorial_circle)
                                .targetCircleColor(android.R.color.white)
                                .drawShadow(true)
                                .textColor(android.R.color.black)
                                .id(4),
                        TapTarget.forView(transportPanel, getString(R.string.tutorial_options_title), getString(R.string.tutorial_options_description))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.tutorial_circle)
                                .targetCircleColor(android.R.color.white)
                                .drawShadow(true)
                                .textColor(android.R.color.black)
                                .id(5)
                );
                // As in showSimpleTutorial, cancelling and finishing both refresh the option
                // buttons, request the origin location when location is on and set the tutorial
                // flag.
                sequence.listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget view) {
                        updateVisibleOptions();
                        LocationHelper.init(BaseIxrivikSelectTransportNew.this);
                        if (LocationUtils.isLocationEnabled()) {
                            requestOriginLocation();
                        }
                        settings.setTutorialShown(true);
                    }

                    @Override
                    public void onSequenceFinish() {
                        updateVisibleOptions();
                        LocationHelper.init(BaseIxrivikSelectTransportNew.this);
                        if (LocationUtils.isLocationEnabled()) {
                            requestOriginLocation();
                        }
                        settings.setTutorialShown(true);
                    }

                    @Override
                    public void onSequenceStep(TapTarget view, boolean fromUser) {

                    }
                });
                sequence.start();
            } else {
                TapTargetSequence sequence = new TapTargetSequence(this);
                sequence.targets(
                        TapTarget.forView(transportSelector.container.getChildAt(0), getString(R.string.tutorial_transport_title), getString(R.string.tutorial_transport_description))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.tutorial_circle)
                                .targetCircleColor(android.R.color.white)
                                .drawShadow(true)
                                .textColor(android.R.color.black)
                                .id(1),
                        TapTarget.forView(originText, getString(R.string.select_origin), getString(R.string.tutorial_origin_description))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.tutorial_circle)
                                .targetCircleColor(android.R.color.white)
                                .drawShadow(true)
                                .textColor(android.R.color.black)
                                .id(2),
                        TapTarget.forView(destinationText, getString(R.string.select_destination), getString(R.string.tutorial_destination_description))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.tutorial_circle)
                                .targetCircleColor(android.R.color.white)
                                .drawShadow(true)
                                .textColor(android.R.color.black)
                                .id(3),
                        TapTarget.forView(swapButton, getString(R.string.tutorial_swap_title), getString(R.string.tutorial_swap_description))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.tutorial_circle)
                                .targetCircleColor(android.R.color.white)
                                .drawShadow(true)
                                .textColor(android.R.color.black)
                                .id(4),
                        TapTarget.forView(transportPanel, getString(R.string.tutorial_options_title), getString(R.string.tutorial_options_description))
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.tutorial_circle)
                                .targetCircleColor(android.R.color.white)
                                .drawShadow(true)
                                .textColor(android.R.color.black)
                                .id(5)
                );
                sequence.listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget view) {
                        updateVisibleOptions();
                        LocationHelper.init(BaseIxrivikSelectTransportNew.this);
                        if (LocationUtils.isLocationEnabled()) {
                            requestOriginLocation();
                        }
                        settings.setTutorialShown(true);
                    }

                    @Override
                    public void onSequenceFinish() {
                        updateVisibleOptions();
                        LocationHelper.init(BaseIxrivikSelectTransportNew.this);
                        if (LocationUtils.isLocationEnabled()) {
                            requestOriginLocation();
                        }
                        settings.setTutorialShown(true);
                    }

                    @Override
                    public void onSequenceStep(TapTarget view, boolean fromUser) {

                    }
                });
                sequence.start();
            }
        } else {
            // With the tour already shown, the location request runs at once, and only when the
            // location setting is on.
            LocationHelper.init(this);
            if (LocationUtils.isLocationEnabled()) {
                requestOriginLocation();
            }
        }
    }
}
