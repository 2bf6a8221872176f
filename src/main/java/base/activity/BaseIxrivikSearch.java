/*
 * Lets the user pick one endpoint of a trip and hands it back to the caller through setResult
 * followed by finish. The choices are the current location, a point or station picked on a
 * separately launched map screen, the saved home or work place, a saved favourite, or a station
 * found by typing in the search box, which queries the database on each text change. The map
 * screen is started for results under four request codes. onActivityResult either forwards a map
 * selection to the caller or refreshes the home, work or favourites rows after an edit. The
 * preference manager pmm is the shared store for home, work and the favourites list, and
 * placesAdapter mirrors that list on screen.
 */
package base.activity;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.cardview.widget.CardView;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import base.BaseActivityAdMob;

import com.ixrivik.adapter.ListPlacesAdapter;
import com.ixrivik.adapter.ListStationsAdapter;
import com.ixrivik.database.DatabaseHelperTransmiSitp;
import com.ixrivik.objects.ExpandableHeightListView;
import com.ixrivik.objects.PlaceOwn;
import com.ixrivik.objects.PreferenceIxrivikManager;
import com.ixrivik.objects.StationView;
import com.ixrivik.shared.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends the ad-enabled base activity; sendScreenView and loadAd, called at the end of onCreate,
 * are not declared here and so come from that base class.
 */
public class BaseIxrivikSearch extends BaseActivityAdMob
{
    
    /**
     * Map screen class resolved by name in onCreate; it stays null if the lookup fails, and every
     * Intent this activity builds for the map uses it.
     */
    private Class<?> actMap;
    /**
     * Opened and closed around each station query in the text watcher rather than kept open for
     * the activity's lifetime.
     */
    private DatabaseHelperTransmiSitp dbt;
    private EditText etSearch;
    
    private CardView cardGpsMap, cardList, cardFavAdd, cardFavs;
    private RelativeLayout lytGps, lytMap, lytHome, lytWork, lytFavAdd;
    private TextView tvHome, tvWork, tvAdd;
    private ListView list;
    private ExpandableHeightListView listFavs;
    private PreferenceIxrivikManager pmm;
    private ListPlacesAdapter placesAdapter;
    
    /**
     * type comes from the TYPE extra: 0 selects the origin hint, and any other value, including
     * the default -1, selects the destination hint. appID comes from an integer resource and is
     * passed to the database helper.
     */
    private int type, appID;
    private String strAgency;
    /**
     * isLocation hides the GPS row; locationMap is the centre handed to the map screen and is
     * replaced by the centre the map returns.
     */
    private boolean isLocation;
    private Location locationMap;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);
        
        // Resources are looked up by name against getPackageName(), so the values come from
        // whichever package runs the activity; getIdentifier returns 0 for a missing name, and
        // getInteger or getString would then throw Resources.NotFoundException.
        final int appIdResource = getResources().getIdentifier("appID", "integer", getPackageName());
        final int origenHint = getResources().getIdentifier("searchOrigenHint", "string", getPackageName());
        final int destinoHint = getResources().getIdentifier("searchDestinoHint", "string", getPackageName());
        
        appID = getResources().getInteger(appIdResource);
        
        try
        {
            // The class name is the package name plus ".Map", e.g. package com.example.app gives
            // com.example.app.Map; if it is absent the exception is only printed and actMap stays
            // null.
            actMap = Class.forName(getPackageName() + ".Map");
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        
        pmm = new PreferenceIxrivikManager(this);
        dbt = new DatabaseHelperTransmiSitp(getApplicationContext(), appID);
        
        type = getIntent().getIntExtra("TYPE", -1);
        strAgency = getIntent().getStringExtra("AGENCY");
        
        isLocation = getIntent().getBooleanExtra("IS_LOCATION", false);
        locationMap = getIntent().getParcelableExtra("LOCATION");
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just given the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        
        CardView cardSearch = (CardView) findViewById(R.id.cardSearch);
        cardSearch.setBackgroundColor(Color.WHITE);
        
        etSearch = (EditText) findViewById(R.id.etSearch);
        
        cardGpsMap = (CardView) findViewById(R.id.cardGpsMap);
        
        cardList = (CardView) findViewById(R.id.cardList);
        cardFavAdd = (CardView) findViewById(R.id.cardFavAdd);
        cardFavs = (CardView) findViewById(R.id.cardFavs);
        
        list = (ListView) findViewById(R.id.list);
        listFavs = (ExpandableHeightListView) findViewById(R.id.listFavs);
        
        lytGps = (RelativeLayout) findViewById(R.id.lytGps);
        lytMap = (RelativeLayout) findViewById(R.id.lytMap);
        
        lytHome = (RelativeLayout) findViewById(R.id.lytHome);
        lytWork = (RelativeLayout) findViewById(R.id.lytWork);
        lytFavAdd = (RelativeLayout) findViewById(R.id.lytFavAdd);
        
        tvHome = (TextView) findViewById(R.id.tvHome);
        tvWork = (TextView) findViewById(R.id.tvWork);
        tvAdd = (TextView) findViewById(R.id.tvAdd);
        
        // Station results stay hidden until the search box has text; the text watcher toggles this
        // card.
        cardList.setVisibility(View.GONE);
        
        lytGps.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent resultIntent = new Intent();
                // Returns only the boolean LOCATION flag, with no coordinates, unlike the other
                // choices, which return a place or a station.
                resultIntent.putExtra("LOCATION", true);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
        
        lytMap.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the map in selection mode for the same agency, centred on locationMap only
                // when one was passed in; the answer arrives in onActivityResult under 34562.
                final Intent i = new Intent(BaseIxrivikSearch.this, actMap);
                i.putExtra("SEARCH_SELECT", 1);
                i.putExtra("SELECT_LOCATION", true);
                i.putExtra("AGENCY", strAgency);
                if (locationMap != null)
                    i.putExtra("LOCATION_CENTER", locationMap);
                startActivityForResult(i, 34562);
            }
        });
        
        // A true IS_HOME or IS_WORK extra hides the matching row instead of offering it as a
        // choice.
        final boolean isHome = getIntent().getBooleanExtra("IS_HOME", false);
        final boolean isWork = getIntent().getBooleanExtra("IS_WORK", false);
        
        if (isHome)
        {
            lytHome.setVisibility(View.GONE);
            findViewById(R.id.divisorHome).setVisibility(View.GONE);
        }
        else
        {
            // With a saved home, tapping the row returns it and the edit icon reopens the map on
            // that place. Without one, tapping opens the map to create it. Both paths use request
            // code 34563, so either one refreshes the row in onActivityResult.
            if (pmm.isHome())
            {
                final PlaceOwn home = pmm.getHomePlace();
                tvHome.setText(home.getAddress());
                lytHome.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // pmm.isHome() is read at click time, not when the listener is built.
                        placeClick(home, pmm.isHome(), false);
                    }
                });
                final ImageView imgHomeEdit = (ImageView) findViewById(R.id.imgEditHome);
                imgHomeEdit.setVisibility(View.VISIBLE);
                imgHomeEdit.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The home place is re-read on each tap, so a second edit starts from the
                        // latest saved version.
                        final PlaceOwn po = pmm.getHomePlace();
                        Intent iMap = new Intent(BaseIxrivikSearch.this, actMap);
                        iMap.putExtra("ADD_PLACE", true);
                        iMap.putExtra("IS_HOME", true);
                        iMap.putExtra("PLACE", po);
                        startActivityForResult(iMap, 34563);
                    }
                });
            }
            else
            {
                lytHome.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent iMap = new Intent(BaseIxrivikSearch.this, actMap);
                        iMap.putExtra("ADD_PLACE", true);
                        iMap.putExtra("IS_HOME", true);
                        startActivityForResult(iMap, 34563);
                    }
                });
            }
        }
        
        if (isWork)
        {
            lytWork.setVisibility(View.GONE);
            findViewById(R.id.divisorHome).setVisibility(View.GONE);
        }
        else
        {
            // Same arrangement as home, using the work place and request code 34564.
            if (pmm.isWork())
            {
                final PlaceOwn work = pmm.getWorkPlace();
                tvWork.setText(work.getAddress());
                lytWork.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The work flag goes in the third argument, and isHome is passed as false.
                        placeClick(work, false, pmm.isWork());
                    }
                });
                final ImageView imgWorkEdit = (ImageView) findViewById(R.id.imgEditWork);
                imgWorkEdit.setVisibility(View.VISIBLE);
                imgWorkEdit.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        final PlaceOwn po = pmm.getWorkPlace();
                        Intent iMap = new Intent(BaseIxrivikSearch.this, actMap);
                        iMap.putExtra("ADD_PLACE", true);
                        iMap.putExtra("IS_WORK", true);
                        iMap.putExtra("PLACE", po);
                        startActivityForResult(iMap, 34564);
                    }
                });
            }
            else
            {
                lytWork.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent iMap = new Intent(BaseIxrivikSearch.this, actMap);
                        iMap.putExtra("ADD_PLACE", true);
                        iMap.putExtra("IS_WORK", true);
                        startActivityForResult(iMap, 34564);
                    }
                });
            }
        }
        
        // The caller can suppress the GPS choice; its divider is hidden with it so no stray
        // separator remains.
        if (isLocation)
        {
            lytGps.setVisibility(View.GONE);
            findViewById(R.id.divisorView).setVisibility(View.GONE);
        }
        
        if (type == 0)
            etSearch.setHint(getString(origenHint));
        else
            etSearch.setHint(getString(destinoHint));
        etSearch.addTextChangedListener(new TextWatcher()
        {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Empty text brings back the GPS/map and home/work cards, and the favourites card
                // when places are saved. Any text hides them and shows only the station results.
                if (s.length() == 0)
                {
                    cardGpsMap.setVisibility(View.VISIBLE);
                    lytFavAdd.setVisibility(View.VISIBLE);
                    cardFavAdd.setVisibility(View.VISIBLE);
                    // Follows the current stored list rather than the list loaded at startup, so
                    // favourites deleted since onCreate are taken into account.
                    cardFavs.setVisibility(pmm.getPlaces().isEmpty() ? View.GONE : View.VISIBLE);
                    cardList.setVisibility(View.GONE);
                }
                else
                {
                    cardGpsMap.setVisibility(View.GONE);
                    lytFavAdd.setVisibility(View.GONE);
                    cardFavAdd.setVisibility(View.GONE);
                    cardFavs.setVisibility(View.GONE);
                    cardList.setVisibility(View.VISIBLE);
                    
                    // Each text change runs a synchronous query on the UI thread with the full
                    // text and agency; typing "cal" runs three queries, for "c", "ca" and "cal".
                    // The list is loaded and the adapter built before close, so nothing reads the
                    // database after it closes.
                    dbt.openDataBase();
                    final List<StationView> stations = dbt.getStationsSearch(s.toString(), strAgency);
                    final ListStationsAdapter myAdapter = new ListStationsAdapter(BaseIxrivikSearch.this, stations);
                    dbt.close();
                    
                    list.setAdapter(myAdapter);
                    // The listener is replaced on every change, and its closure holds that
                    // change's stations list, so position indexes the same list the adapter is
                    // showing.
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            Intent i = new Intent();
                            
                            final int estacionId = stations.get(position).getId();
                            
                            // A station chosen here returns only ID and name; a station picked
                            // through the map also carries ESTACION_LOCATION.
                            i.putExtra("ESTACION_ID", estacionId);
                            i.putExtra("ESTACION_NAME", stations.get(position).getName());
                            setResult(RESULT_OK, i);
                            finish();
                        }
                    });
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        // Opens the map in add mode with neither home nor work set; request code 34565 makes
        // onActivityResult rebuild the favourites list.
        tvAdd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent iMap = new Intent(BaseIxrivikSearch.this, actMap);
                iMap.putExtra("ADD_PLACE", true);
                startActivityForResult(iMap, 34565);
            }
        });
        listFavs.setExpanded(true);
        // Multiple modal mode starts the action mode defined by the listener below when an item is
        // long-pressed.
        listFavs.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        // Hidden at startup when nothing is saved; it reappears on empty text only if places
        // exist, and after an add in onActivityResult.
        final ArrayList<PlaceOwn> places = pmm.getPlaces();
        // Para ocultar etiqueta Favoritos
        if (places.isEmpty())
            cardFavs.setVisibility(View.GONE);
        placesAdapter = new ListPlacesAdapter(BaseIxrivikSearch.this, R.layout.item_place, places);
        listFavs.setAdapter(placesAdapter);
        listFavs.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Reads the place from the stored list at click time by position, which relies on
                // the stored list and the adapter keeping the same order.
                final PlaceOwn po = pmm.getPlaces().get(position);
                placeClick(po, false, false);
            }
        });
        listFavs.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
        {
            
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
            {
                // The title uses the list's own checked count, while the adapter keeps a separate
                // selection that the delete action reads.
                final int checkedCount = listFavs.getCheckedItemCount();
                mode.setTitle(checkedCount + " selected");
                placesAdapter.toggleSelection(position);
            }
            
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                mode.getMenuInflater().inflate(R.menu.delete_menu, menu);
                return true;
            }
            
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                // Returning false means the menu was not changed.
                return false;
            }
            
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                if (item.getItemId() == R.id.delete_mode)
                {
                    final SparseBooleanArray selected = placesAdapter.getSelectedIds();
                    // Walks the selection from the highest key down. SparseBooleanArray keeps keys
                    // in ascending order, and removing an item shifts later positions. With
                    // positions 1 and 3 selected, removing 3 first leaves position 1 still
                    // pointing at its item; going the other way, the item that was at 4 would sit
                    // at 3 and be deleted instead.
                    for (int i = (selected.size() - 1); i >= 0; i--)
                    {
                        // Entries stored as false are skipped, so only positions whose value is
                        // true are deleted.
                        if (selected.valueAt(i))
                        {
                            final PlaceOwn selectedPlace = placesAdapter.getItem(selected.keyAt(i));
                            // Removes the place both from preferences and from the adapter so the
                            // stored list and the screen stay in step.
                            pmm.removePlace(selectedPlace);
                            placesAdapter.remove(selectedPlace);
                        }
                    }
                    
                    // Para ocultar etiqueta Favoritos
                    if (pmm.getPlaces().isEmpty())
                        cardFavs.setVisibility(View.GONE);
                    
                    // Finishing the mode triggers onDestroyActionMode, which clears the adapter's
                    // selection.
                    mode.finish();
                    return true;
                }
                return false;
            }
            
            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
                // Runs after a delete and also after a cancel, so no stale selection carries into
                // the next action mode.
                placesAdapter.removeSelection();
            }
        });
        etSearch.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        
        sendScreenView("Search");
        loadAd((LinearLayout) findViewById(R.id.mainLayout));
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled map screen leaves this activity open and
        // unchanged.
        if (resultCode == RESULT_OK)
        {
            // A map selection is forwarded as this activity's own result. A centre location takes
            // precedence, then a nonzero station ID; otherwise the result is cancelled. For
            // example, a reply with ESTACION_ID 15 and no centre forwards 15 with its name and
            // location. An ID of 0 counts as no station.
            if (requestCode == 34562)
            {
                final Intent i = new Intent();
                if (data.getParcelableExtra("LOCATION_CENTER") != null)
                {
                    locationMap = data.getParcelableExtra("LOCATION_CENTER");
                    
                    i.putExtra("LOCATION_CENTER", locationMap);
                    
                    setResult(RESULT_OK, i);
                }
                else if (data.getIntExtra("ESTACION_ID", 0) != 0)
                {
                    final int estacionId = data.getIntExtra("ESTACION_ID", 0);
                    
                    i.putExtra("ESTACION_ID", estacionId);
                    i.putExtra("ESTACION_NAME", data.getStringExtra("ESTACION_NAME"));
                    // The cast picks the Parcelable overload of putExtra for the generic
                    // getParcelableExtra result.
                    i.putExtra("ESTACION_LOCATION", (Parcelable) data.getParcelableExtra("ESTACION_LOCATION"));
                    setResult(RESULT_OK, i);
                }
                else
                    setResult(RESULT_CANCELED);
                // Finishes in all three branches, so the caller always gets an answer for a map
                // pick.
                finish();
            }
            else if (requestCode == 34563)
            {
                // Rereads the home place from preferences and rebinds the text, tap and edit icon
                // the same way onCreate does for a saved home, turning a former add row into a
                // saved-home row.
                final PlaceOwn home = pmm.getHomePlace();
                tvHome.setText(home.getAddress());
                lytHome.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Here isHome is passed as a literal true instead of being read from pmm
                        // at click time.
                        placeClick(home, true, false);
                    }
                });
                final ImageView imgHomeEdit = (ImageView) findViewById(R.id.imgEditHome);
                imgHomeEdit.setVisibility(View.VISIBLE);
                imgHomeEdit.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        final PlaceOwn po = pmm.getHomePlace();
                        Intent iMap = new Intent(BaseIxrivikSearch.this, actMap);
                        iMap.putExtra("ADD_PLACE", true);
                        iMap.putExtra("IS_HOME", true);
                        iMap.putExtra("PLACE", po);
                        startActivityForResult(iMap, 34563);
                    }
                });
            }
            else if (requestCode == 34564)
            {
                // Same refresh as home, for the work row under request code 34564.
                final PlaceOwn work = pmm.getWorkPlace();
                tvWork.setText(work.getAddress());
                lytWork.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        placeClick(work, false, true);
                    }
                });
                final ImageView imgWorkEdit = (ImageView) findViewById(R.id.imgEditWork);
                imgWorkEdit.setVisibility(View.VISIBLE);
                imgWorkEdit.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        final PlaceOwn po = pmm.getWorkPlace();
                        Intent iMap = new Intent(BaseIxrivikSearch.this, actMap);
                        iMap.putExtra("ADD_PLACE", true);
                        iMap.putExtra("IS_WORK", true);
                        iMap.putExtra("PLACE", po);
                        startActivityForResult(iMap, 34564);
                    }
                });
            }
            else if (requestCode == 34565)
            {
                // After an add, the card is shown and a new adapter built from the current stored
                // list replaces the old one. The field is reassigned so the delete action mode
                // works on the new adapter.
                cardFavs.setVisibility(View.VISIBLE);
                placesAdapter = new ListPlacesAdapter(BaseIxrivikSearch.this, R.layout.item_place, pmm.getPlaces());
                listFavs.setAdapter(placesAdapter);
                listFavs.setExpanded(true);
            }
        }
    }
    
    // Metodo para cuando se selcciona una localizacion ya sea por favoritos, casa, trabajo
    private void placeClick(PlaceOwn placeOwn, boolean isHome, boolean isWork)
    {
        // The result carries the place's coordinates as a Location with provider name "GPS", the
        // place serialised with toJson, and the two flags that tell the caller whether home or
        // work was picked; favourites pass false for both.
        Location loc = new Location("GPS");
        loc.setLatitude(placeOwn.getLatitude());
        loc.setLongitude(placeOwn.getLongitude());
        
        Intent i = new Intent();
        i.putExtra("LOCATION_CENTER", loc);
        i.putExtra("PLACE", placeOwn.toJson());
        i.putExtra("IS_HOME", isHome);
        i.putExtra("IS_WORK", isWork);
        
        setResult(RESULT_OK, i);
        finish();
    }
}
