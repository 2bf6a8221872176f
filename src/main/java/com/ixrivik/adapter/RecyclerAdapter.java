/*
 * Adapts one mixed list of home cards, headers, buses, stations, recharge points, news items and
 * trunk lines to a RecyclerView, choosing a layout and holder for each row from the runtime class
 * of its element. getItemViewType maps each element class to an integer code, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder casts the holder back and calls its bind with
 * the element and whatever adapter state that row needs. Each constructor sets only some of that
 * state: the database helper, the map activity class, the arrival times and the preferences. Row
 * taps go to one OnItemClickListener, and fast-scroll labels come from getSectionText. Replacing
 * the list or the arrival times redraws every row.
 */
package com.ixrivik.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import base.activity.BaseActivityFragment;
import base.activity.BaseIxrivikHome;
import base.activity.BaseIxrivikStation;

import com.l4digital.fastscroll.FastScroller;
import com.ixrivik.database.DatabaseHelperTransmiSitp;
import com.ixrivik.objects.BusInfoTiempo;
import com.ixrivik.objects.BusView;
import com.ixrivik.objects.CardHome;
import com.ixrivik.objects.ExpandableHeightGridView;
import com.ixrivik.objects.HeaderHome;
import com.ixrivik.objects.HeaderNews;
import com.ixrivik.objects.HeaderStations;
import com.ixrivik.objects.NewsView;
import com.ixrivik.objects.PuntoRecargaView;
import com.ixrivik.objects.SectionHomeView;
import com.ixrivik.objects.StationView;
import com.ixrivik.objects.Troncal;
import com.ixrivik.shared.R;
import com.ixrivik.util.FavoriteManagement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import util.GridHorarioAdapter;

/**
 * Fast scrolling asks getSectionText for the label shown at a position.
 */
public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScroller.SectionIndexer {

	
	  /**
	   * Rows shown, in order, held by reference; updateResults replaces the reference rather than
	   * copying. Elements are matched by class, so an element of any other class gets view type
	   * -1.
	   */
	  private List<Object> mItemList;
	  /**
	   * Activity class whose name is the app package plus ".Map", loaded by reflection in the
	   * listener constructors and used as the target of the station header's map intent. It stays
	   * null if the class is absent or another constructor was used.
	   */
	  private Class<?> _mapClass;
      /**
       * Arrival data per route, matched to a BusView by route id during bus binding; null or empty
       * leaves the arrival text blank.
       */
      private List<BusInfoTiempo> tiempoInfo;
	
	  /**
	   * Used for resources and for starting activities, and cast to host activity types when a
	   * favorite star is tapped.
	   */
	  private Context context;
	  /**
	   * Set only by the constructor that takes it; recharge point rows use it when their share
	   * icon is tapped.
	   */
	  private DatabaseHelperTransmiSitp db;	  
	  /**
	   * Set only by the arrival-times constructor. Bus holders read favorites and the login flag
	   * from it, starting in their own constructor, so bus rows need that constructor.
	   */
	  private SharedPreferences preferences;
	  /**
	   * Semicolon-separated favorite ids, first read in the BusInfoTiempo constructor and read
	   * again by isFavorite on every bus bind.
	   */
	  private String strFavorites;
	  /**
	   * Login flag shared by every bus row: refreshed from preferences on each star tap and read
	   * on bind to decide whether the star image is set.
	   */
	  private boolean isAuthenticated;
	  
	  /**
	   * View type codes 1 to 10, one per element class; getItemViewType returns -1 for anything
	   * else.
	   */
	  private static int TYPE_HEADER = 1;
	  private static int TYPE_SECTION = 2;
	  private static int TYPE_CARD = 3;
	  private static int TYPE_BUS= 4;
	  private static int TYPE_STATION = 5;
	  private static int TYPE_HEADER_STATION = 6;
	  private static int TYPE_PUNTO_RECARGA = 7;
	  private static int TYPE_NEWS = 8;
	  private static int TYPE_HEADER_NEWS = 9;
	  private static int TYPE_TRONCAL = 10;
	  
	  /**
	   * Stays null with the two-argument constructor, and the row click handlers call it without a
	   * check.
	   */
	  private OnItemClickListener listener = null;
	     
	  /**
	   * The class of element 0 decides how every position is read, and the label is the first
	   * character of that element's name, so a bus named B12 yields B. Lists of any other kind get
	   * an empty label.
	   */
	  @Override
	  public String getSectionText(int position) {
	       return mItemList.get(0) instanceof BusView ? String.valueOf(((BusView)mItemList.get(position)).getName().charAt(0)):
	    	   mItemList.get(0) instanceof StationView ?String.valueOf(((StationView)mItemList.get(position)).getName().charAt(0)) : 
	    			   	mItemList.get(0) instanceof PuntoRecargaView ?String.valueOf(((PuntoRecargaView)mItemList.get(position)).getNombre().charAt(0)) : 
	    			   		"";
	  }
	  
	  /**
	   * Sets no listener, database, map class or preferences, so it suits only rows whose bind
	   * uses none of them, such as home headers, sections and news.
	   */
	  public RecyclerAdapter(Context c, List<Object> itemList)
	  {
	    this.mItemList = itemList;	
        this.context   = c;
	  }
	  
	  public RecyclerAdapter(Context c, List<Object> itemList, OnItemClickListener listener)
	  {
	    this.mItemList = itemList;	
	    this.listener  = listener;
	    this.context   = c;	 
	    // On failure the stack trace is printed and _mapClass stays null.
	    try {
			_mapClass = Class.forName(c.getPackageName()+".Map");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	  }
	  
	  public RecyclerAdapter(Context c, List<Object> itemList, DatabaseHelperTransmiSitp db, OnItemClickListener listener)
	  {
		this.mItemList = itemList;	
		this.db	       = db;
		this.listener  = listener;
        this.context   = c;        
        try {
			_mapClass = Class.forName(c.getPackageName()+".Map");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	  }
	  	  
	  /**
	   * The only constructor that sets preferences, which bus holders need from the moment they
	   * are created.
	   */
	  public RecyclerAdapter(Context c, List<Object> itemList, List<BusInfoTiempo> tInfos, OnItemClickListener listener)
	  {
		this.mItemList   = itemList;	
	    this.tiempoInfo  = tInfos;
	    this.listener    = listener;
	    this.context     = c;	    
	    this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
	    
	    // isFavorite reads the favorites again during bind; the holders keep their own copies.
	    this.strFavorites = this.preferences.getString("favorites", "");
	    this.isAuthenticated = this.preferences.getBoolean("isAuthenticated", false);
	  }
	  
	  /**
	   * Inflates the layout for viewType and wraps it in the matching holder. A code with no
	   * branch, such as -1, leaves holder null, so a new element class needs a branch here, in
	   * getItemViewType and in onBindViewHolder.
	   */
	  @Override
	  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context    mcontext = parent.getContext();
		View       itemView = null;

		RecyclerView.ViewHolder holder = null;

		if(viewType == TYPE_HEADER) {
	        itemView = LayoutInflater.from(mcontext).inflate(R.layout.header_recycler, parent, false);
	        holder = new RecyclerHeaderViewHolder(itemView);
	    }
		else if(viewType == TYPE_SECTION) {
	        itemView = LayoutInflater.from(mcontext).inflate(R.layout.section_recycler, parent, false);
	        holder = new RecyclerSectionViewHolder(itemView);
	    }
		else if(viewType == TYPE_CARD){
	        itemView = LayoutInflater.from(mcontext).inflate(R.layout.grid_home, parent, false);
	    	holder = new RecyclerItemViewHolder(itemView);
	    }
		else if(viewType == TYPE_BUS){
			itemView = LayoutInflater.from(mcontext).inflate(R.layout.bus_item, parent, false);
			holder = new RecyclerBusViewHolder(itemView);
		}
		else if(viewType == TYPE_PUNTO_RECARGA){
			itemView = LayoutInflater.from(mcontext).inflate(R.layout.punto_recarga_item, parent, false);
			holder = new RecyclerPuntoViewHolder(itemView);
		}
		else if(viewType == TYPE_STATION){			
			itemView = LayoutInflater.from(mcontext).inflate(R.layout.station_item, parent, false);
			holder = new RecyclerStationViewHolder(itemView);			
		}
		else if(viewType == TYPE_HEADER_STATION) {
			itemView =  LayoutInflater.from(mcontext).inflate(R.layout.header_station, parent, false);
			holder = new RecyclerHeaderStationViewHolder(itemView);
		}
		else if(viewType == TYPE_NEWS) {
			itemView =  LayoutInflater.from(mcontext).inflate(R.layout.news_item, parent, false);
			holder = new RecyclerNewsViewHolder(itemView);
		}
		else if(viewType == TYPE_HEADER_NEWS) {
			itemView =  LayoutInflater.from(mcontext).inflate(R.layout.header_news, parent, false);
			holder = new RecyclerHeaderNewsViewHolder(itemView);
		}
		else if(viewType == TYPE_TRONCAL) {
			itemView =  LayoutInflater.from(mcontext).inflate(R.layout.troncal_item, parent, false);
			holder = new RecyclerTroncalViewHolder(itemView);
		}
			
	    return holder;
	  }

	  /**
	   * Branches on the element's class the same way getItemViewType does, so each cast holder is
	   * the one onCreateViewHolder built for that class. Recharge points also receive the list and
	   * database, and station headers the list and map class.
	   */
	  @Override
	  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
	    Object currentItem = mItemList.get(position);
	    
	    if (currentItem instanceof HeaderHome) {
	      RecyclerHeaderViewHolder headerHolder = (RecyclerHeaderViewHolder) viewHolder;
	      HeaderHome mCurrentItem = (HeaderHome) currentItem;
	      headerHolder.bind(mCurrentItem.getTitle());
	    }
	    else if(currentItem instanceof SectionHomeView){
	      RecyclerSectionViewHolder sectionHolder = (RecyclerSectionViewHolder) viewHolder;	      
	      SectionHomeView mCurrentItem = (SectionHomeView) currentItem;
	      sectionHolder.bind(mCurrentItem.getTitles());
	    }
	    else if(currentItem instanceof CardHome) {	    	
	      RecyclerItemViewHolder itemHolder = (RecyclerItemViewHolder) viewHolder;
	      CardHome mCurrentItem = (CardHome) currentItem;
	      itemHolder.bind(mCurrentItem, position, listener);
	    }
	    else if(currentItem instanceof BusView) {	    	
	  	  RecyclerBusViewHolder busHolder = (RecyclerBusViewHolder) viewHolder;
	      BusView mCurrentItem = (BusView) currentItem;
	      busHolder.bind(mCurrentItem, position, listener);
	    }
	    else if(currentItem instanceof StationView) {
		  RecyclerStationViewHolder estHolder = (RecyclerStationViewHolder) viewHolder;
		  StationView mCurrentItem = (StationView) currentItem;
		  estHolder.bind(mCurrentItem, position, listener);
		}
	    else if(currentItem instanceof PuntoRecargaView) {
		  RecyclerPuntoViewHolder pRHolder = (RecyclerPuntoViewHolder) viewHolder;
		  PuntoRecargaView mCurrentItem = (PuntoRecargaView) currentItem;
		  pRHolder.bind(mCurrentItem, position, mItemList, this.db, listener);			    
		}
	    else if(currentItem instanceof HeaderStations) {
		  RecyclerHeaderStationViewHolder hsHolder = (RecyclerHeaderStationViewHolder) viewHolder;
		  HeaderStations mCurrentItem = (HeaderStations) currentItem;
		  hsHolder.bind(mCurrentItem, mItemList, this._mapClass);
		}
	    else if(currentItem instanceof NewsView) {
		  RecyclerNewsViewHolder newsHolder = (RecyclerNewsViewHolder) viewHolder;
		  NewsView mCurrentItem = (NewsView) currentItem;
		  newsHolder.bind(mCurrentItem);
		}
	    else if(currentItem instanceof HeaderNews) {
		  RecyclerHeaderNewsViewHolder newsHolder = (RecyclerHeaderNewsViewHolder) viewHolder;
		  HeaderNews mCurrentItem = (HeaderNews) currentItem;
		  newsHolder.bind(mCurrentItem.getTitle());
		}
	    else if(currentItem instanceof Troncal) {
		  RecyclerTroncalViewHolder troncalHolder = (RecyclerTroncalViewHolder) viewHolder;
		  Troncal mCurrentItem = (Troncal) currentItem;
	      troncalHolder.bind(mCurrentItem, position, listener);
		}
	  }

	  @Override
	  public int getItemCount() {
	    // A null list counts as empty.
	    return (null == mItemList ? 0 : mItemList.size());
	  }
	  
	  @Override
	  public int getItemViewType(int position) {
		// The checks run in order, so an element that matches more than one class gets the first
		// type listed.
		Object currentItem = mItemList.get(position);
	    if(currentItem instanceof HeaderHome)
	      return TYPE_HEADER;
	    else if(currentItem instanceof SectionHomeView)
		  return TYPE_SECTION;
	    else if(currentItem instanceof CardHome)
		  return TYPE_CARD;
	    else if(currentItem instanceof BusView)
	      return TYPE_BUS;
	    else if(currentItem instanceof PuntoRecargaView)
		  return TYPE_PUNTO_RECARGA;
	    else if(currentItem instanceof StationView)
		  return TYPE_STATION;
	    else if(currentItem instanceof HeaderStations)
		  return TYPE_HEADER_STATION;
	    else if(currentItem instanceof NewsView)
		  return TYPE_NEWS;
	    else if(currentItem instanceof HeaderNews)
		  return TYPE_HEADER_NEWS;
	    else if(currentItem instanceof Troncal)
		  return TYPE_TRONCAL;
	    
	    return -1;
	  }
	  
	  /**
	   * Formats one arrival entry from a key and its mapped value. -1 and -2 give fixed labels and
	   * any other value is shown as a stop count: key 5 with value 3 gives "5m (3 Paradas)", and
	   * key 5 with value -2 gives "5m (No para)".
	   */
	  public String getMessageTimeBus(HashMap map, Integer key) {
			
		  String ret = "";
			
		  if((Integer)map.get(key) == -1) ret = "" + key + "m (Desviado)";		  			
		  else if((Integer)map.get(key) == -2) ret = key + "m (No para)";
		  else ret = key + "m (" + map.get(key) + " Paradas)";
			
		  return ret; 
	  }
	  
	  
		/**
		 * Orders keys by their mapped value, highest first. It never returns 0, so equal values
		 * still count as different and a tie puts the first argument ahead of the second.
		 */
		class ValueComparator implements Comparator
		{
			Map<Integer, Integer> base;
			
			public ValueComparator(Map base) {
				this.base = base;
			}
			
			public int compare(Object a, Object b)
			{
				if(base.get(a) >= base.get(b)) {
					return -1;
				}
				else {
					return 1;
				}
			}
			
		}
	  
	    /**
	     * Rebinding every row also renews the positions and list captured by the click handlers.
	     */
	    public void updateResults(List<Object> results) {
	        mItemList = results;	        
	        
	        //Triggers the list update
	        notifyDataSetChanged();	    	
	    }
		  
		/**
		 * Rebinding all rows recomputes each bus row's arrival text from the new data.
		 */
		public void updateTimes(List<BusInfoTiempo> tInfo) {	        
		    this.tiempoInfo = tInfo;	        
		    //Triggers the list update
		    notifyDataSetChanged();	    	
	    }
		  
		/**
		 * Rereads favorites from preferences and tests for an exact entry, so with "12;40" the
		 * input "40" matches and "4" does not. An empty string means no favorites.
		 */
		private boolean isFavorite( String input ) {
			boolean existe = false;
			strFavorites = preferences.getString("favorites", "");
			  
			if( !strFavorites.isEmpty() ){
				List<String> favoritos = Arrays.asList( strFavorites.split(";") );
				existe = favoritos.contains( input );  
			}
			  
			return existe;
		}
	  
	  /**
	   * Home header row. It is marked clickable, but no click handler is attached.
	   */
	  public static class RecyclerHeaderViewHolder extends RecyclerView.ViewHolder{
	    
	    private TextView txtTitle;
	    
	    public RecyclerHeaderViewHolder(View itemView) {
	      super(itemView);
	      itemView.setClickable(true);
	      txtTitle = (TextView) itemView.findViewById(R.id.txtHomeHeader);
	    }
	    
	    public void bind(CharSequence title){
	      txtTitle.setText(title);
	    }
	  }
	  
	  public static class RecyclerSectionViewHolder extends RecyclerView.ViewHolder{
	    
	    private TextView txtLeft;
	    private TextView txtRight;
	    
	    public RecyclerSectionViewHolder(View itemView) {
	      super(itemView);
	      itemView.setClickable(true);
	      txtLeft = (TextView) itemView.findViewById(R.id.txtLeft);
	      txtRight = (TextView) itemView.findViewById(R.id.txtRight);
	    }
	    
	    /**
	     * Expects at least one title. The second, if present, goes on the right; otherwise the
	     * right text is cleared so a reused row shows nothing there.
	     */
	    public void bind(String[] title){
	      txtLeft.setText(title[0]);
	      if (title.length > 1)
	    	  txtRight.setText(title[1]);
	      else
	    	  txtRight.setText("");
	    }
	  }  
	  
	  public static class RecyclerTroncalViewHolder extends RecyclerView.ViewHolder{	    
		    
		    private TextView txtTroncalName;
		    private TextView txtTroncalDesc;
		    private RelativeLayout lytTroncal;
		    
		    public RecyclerTroncalViewHolder(View itemView) {
		      super(itemView);
		      itemView.setClickable(true);
		      
		      lytTroncal     = (RelativeLayout) itemView.findViewById(R.id.lytTroncal);
		      txtTroncalName = (TextView) itemView.findViewById(R.id.txtTroncalName);
		      txtTroncalDesc = (TextView) itemView.findViewById(R.id.txtTroncalDesc);
		    }
		    
		    /**
		     * Sets name and description, paints the row with the trunk line's color, and reports
		     * taps with the position bound here. Color.parseColor throws on a color string it
		     * cannot read.
		     */
		    public void bind(final Troncal troncal, final int position, final OnItemClickListener listener) {
			      txtTroncalName.setText(troncal.getName());
			      txtTroncalDesc.setText(troncal.getDescription());
			      
			      // The layout background must be a GradientDrawable. Mutated first, so recoloring
			      // it changes this row's shape alone, not the other rows built from the same resource.
			      GradientDrawable lytBackground = (GradientDrawable) lytTroncal.getBackground().mutate();
			      lytBackground.setColor(Color.parseColor(troncal.getColor()));
			      
			      itemView.setOnClickListener(new View.OnClickListener() {
				      @Override public void onClick(View v) {
				    	listener.onItemClick(troncal, position);
				      }
				    });
		    }		    
	  }
	  
	  public static class RecyclerHeaderNewsViewHolder extends RecyclerView.ViewHolder{
		    
		    private TextView txtTitle;
		    
		    public RecyclerHeaderNewsViewHolder(View itemView) {
		      super(itemView);
		      itemView.setClickable(true);
		      txtTitle = (TextView) itemView.findViewById(R.id.txtHeaderNews);
		    }
		    
		    /**
		     * The title is parsed as HTML, so tags in it format the text instead of appearing in
		     * it.
		     */
		    public void bind(String title){
		    	txtTitle.setText(Html.fromHtml(title));
		    }
		  }
	  
	  /**
	   * Header above station or recharge point lists, with an action link that opens the map.
	   */
	  public static class RecyclerHeaderStationViewHolder extends RecyclerView.ViewHolder{
		    
		    private TextView txtTitle;
		    private TextView txtAction;
		    
		    public RecyclerHeaderStationViewHolder(View itemView) {
		      super(itemView);
		      itemView.setClickable(true);
		      txtTitle = (TextView) itemView.findViewById(R.id.txtHeaderStation);
		      txtAction = (TextView) itemView.findViewById(R.id.txtStationAction);
		    }
		    
		    /**
		     * The action link opens the map with up to eight ids from the list. Element 0 is taken
		     * to be this header, and every later element is cast to the type of element 1. The
		     * list must therefore hold one header followed only by stations or only by recharge
		     * points.
		     */
		    public void bind(final HeaderStations header, final List<Object> mItemList, final Class<?> _mapClass){
		      txtTitle.setText(header.getTitle());
		      
		      txtAction.setOnClickListener(new View.OnClickListener() {
				      @Override public void onClick(View v) {
				    	  // Element 1 decides which kind of id is collected and which extra names
				    	  // are sent.
				    	  if(mItemList.get(1) instanceof StationView) {		    	  		
				    	  
				    		    List<StationView> stations = new ArrayList<StationView>();
				    		   	int cont = 0;
				    		   	for(Object curr : mItemList) {
				    		   		if(cont > 0) {
				    		   			stations.add((StationView)curr);
				    		   		}
				    		   		cont++;
				    		   	}
				    		   	
				    			String sEstationIds = "";
				        	    for (StationView station: stations) { 	    	
				        	    	// The id string is split on each pass to count its entries.
				        	    	// Splitting "" gives one part, so ids are added while fewer
				        	    	// than eight parts exist: after seven ids the eighth is added,
				        	    	// and the next check breaks. The separator is added from the
				        	    	// second id on.
				        	    	if(sEstationIds.split(";").length < 8) {
				        	    		sEstationIds += ((sEstationIds != "") ? ";" : "")+ String.valueOf(station.getId());
				        	    	}
				        	    	else
				        	    		break;	    	    			    		
				        	    }
				    		   		    		  
				            	// The header supplies both the context that starts the map and the
				            	// coordinate extra.
				            	Intent mapIntent = new Intent(header.getContext(), _mapClass);	
				            	mapIntent.putExtra("ESTACION_MYCOORD",header.getsMyCoord());
				            	mapIntent.putExtra("ESTACION_CLOSETS_IDS",sEstationIds);
				            	header.getContext().startActivity(mapIntent);
				    	  
				    	  }
				    	  else if(mItemList.get(1) instanceof PuntoRecargaView) {			    		  					
					    	  
			    		    List<PuntoRecargaView> puntos = new ArrayList<PuntoRecargaView>();
			    		   	int cont = 0;
			    		   	for(Object curr : mItemList) {
			    		   		if(cont > 0) {
			    		   			puntos.add((PuntoRecargaView)curr);
			    		   		}
			    		   		cont++;
			    		   	}
		    		   	
				        	// Same eight-id limit as for stations.
				        	String sTuLlaveIds = "";
				        	for (PuntoRecargaView punto: puntos) {
				        		if(sTuLlaveIds.split(";").length < 8)
					    	    	    sTuLlaveIds += (sTuLlaveIds != "" ? ";" : "") + String.valueOf(punto.getId());
				        		else break;
				        	}
						    
			            	// Recharge points are sent under their own extra names.
			            	Intent mapIntent = new Intent(header.getContext(), _mapClass);
					    	mapIntent.putExtra("TULLAVE_MYCOORD",header.getsMyCoord());
					    	mapIntent.putExtra("TULLAVE_ESTATIONSID",sTuLlaveIds);
					    	header.getContext().startActivity(mapIntent);				        	
				    	  }
				      }
			    });
		    }
		}
	  	  
	  public class RecyclerItemViewHolder extends RecyclerView.ViewHolder{
	    
	    private TextView txtTitleCard;
	    private ImageView imgCardHome;
	    private LinearLayout lytTitle;
	    
	    public RecyclerItemViewHolder(View itemView) {
	      super(itemView);
	      itemView.setClickable(true);
	      txtTitleCard = (TextView) itemView.findViewById(R.id.txtTitleCardHome);
	      imgCardHome  = (ImageView) itemView.findViewById(R.id.imgCardHome);
	      lytTitle     = (LinearLayout) itemView.findViewById(R.id.lytTitle);
	    }
	    
	    /**
	     * A non-empty title shows the title bar with that text, and an empty one hides the bar so
	     * only the image shows.
	     */
	    public void bind(final CardHome item, final int position, final OnItemClickListener listener){	
	    	if(item.getTitle().compareTo("") != 0) {
		      lytTitle.setVisibility(View.VISIBLE);
		      txtTitleCard.setText(item.getTitle());	      
	    	}else{
	    		lytTitle.setVisibility(View.GONE);
	    	}
	      imgCardHome.setAdjustViewBounds(true);
	      imgCardHome.setImageDrawable(item.getImgCard());
	      
	      itemView.setOnClickListener(new View.OnClickListener() {
		    @Override public void onClick(View v) {
		      listener.onItemClick(item, position);
		    }
		  });
	    }
	  }
	  
	  /**
	   * Bus row with arrival times, a timetable grid, status, platform and a favorite star.
	   * Because it is an inner class, it reads the adapter's preferences, times, login flag and
	   * context.
	   */
	  public class RecyclerBusViewHolder extends RecyclerView.ViewHolder{		  
		  private FavoriteManagement fManagement;
		  private ExpandableHeightGridView horarios;
		  
		  private TextView txtName;		      
	      private TextView txtDesc;
	      private TextView txtOperando;
	      private TextView txtVagon;
	      private TextView txtTiempo;
	      
	      private LinearLayout lytVagon;
	      private RelativeLayout lytFavorite;
	      private View vwAlpha;
	      
	      private ImageView imgFavoritos;		    
		  private String sFavorites;
		    
		    public RecyclerBusViewHolder(View itemView) {
		      super(itemView);
		      
		      itemView.setClickable(true);
		      
		      this.fManagement = new FavoriteManagement();
		      // Read again on every bind and star tap, so the star follows the stored favorites.
		      this.sFavorites  = RecyclerAdapter.this.preferences.getString("favorites","");
		      
		      lytVagon    = (LinearLayout) itemView.findViewById(R.id.lytVagon);
		      lytFavorite = (RelativeLayout) itemView.findViewById(R.id.lytFavorite);
		      vwAlpha     = itemView.findViewById(R.id.vwAlpha);
		      txtName     = (TextView) itemView.findViewById(R.id.txtBusName);
		      txtDesc     = (TextView) itemView.findViewById(R.id.txtBusDescription);
		      txtOperando = (TextView) itemView.findViewById(R.id.txtBusEstado);
		      txtVagon    = (TextView) itemView.findViewById(R.id.txtBusVagon);
		      txtTiempo   = (TextView) itemView.findViewById(R.id.txtTiempo);
		      
		      imgFavoritos = (ImageView) itemView.findViewById(R.id.imgFavorite);
		      
		      horarios = (ExpandableHeightGridView) itemView.findViewById(R.id.horariosGrid);
		    }
		    
		    public void bind(final BusView item, final int position, final OnItemClickListener listener){
		    	
		      // A null item skips all content binding, and only the row click handler is still
		      // set.
		      if (item != null) { 

		      txtTiempo.setText("");
		  	// Uses the first time entry whose route id equals the bus id, then stops.
		  	if(tiempoInfo != null && !tiempoInfo.isEmpty()) {
		      	
		      	String strTiempos = "";
				for(int i = 0; i < tiempoInfo.size(); i++) {
					if(item.getId() == tiempoInfo.get(i).getRoute_id()) {
						  
						HashMap map = tiempoInfo.get(i).getMap();
				  
			          	ValueComparator vc =  new ValueComparator(map);
			            TreeMap sorted_map = new TreeMap(vc);
			            // The TreeSet sorts the map's keys in ascending order, so keys 12, 3 and 7
			            // give "Llegada: 3m (...), 7m (...)".
			            SortedSet<Integer> keys = new TreeSet<Integer>(map.keySet());			            
			    		
			    		// Only the first two arrival times are shown
			    		int j = 0;
			    		for (Integer key : keys) {			    		
			    			 if(j <= 1) {			    			 
			    		    	 strTiempos = (j == 0) ? getMessageTimeBus(map, key) : strTiempos + ", " + getMessageTimeBus(map, key);
			    			 }
			    			 j++;
			    		}				    		
			    		
			    		txtTiempo.setText("Llegada: " + strTiempos);			    		
						break;						
					}
				}
			  }
		      
		      // Read from the stored favorites, as the holder's sFavorites is below.
		      item.setFavorite(isFavorite(String.valueOf(item.getId())));
		      
		      // The bus color tints both the overlay view and the name background.
		      vwAlpha.setBackgroundColor(Color.parseColor(item.getColor()));
		      txtName.setBackgroundColor(Color.parseColor(item.getColor()));
		      
		      GridHorarioAdapter adapter = null;
		      // A new timetable adapter is built on each bind, so a reused row shows this bus's
		      // schedule.
		      horarios.setExpanded(true);		      
		      adapter = new GridHorarioAdapter(context, item.getHorarios());
		      horarios.setAdapter(adapter);		      		     		      
		      
		      txtName.setText(item.getName());
		      txtName.setContentDescription(item.getName());
		      txtDesc.setText(item.getDescripcion());
		      txtDesc.setContentDescription(item.getDescripcion());
		      
		      // Both branches set the color and typeface of both texts, so nothing from a previous
		      // bus carries over on a reused row.
		      if(item.isEnOperacion()){
			      txtOperando.setText(R.string.bus_funcionando);
			      txtOperando.setTextColor(Color.BLACK);
			      txtOperando.setTypeface(null, Typeface.BOLD);
			      txtDesc.setTextColor(Color.BLACK);
			      txtDesc.setTypeface(null, Typeface.BOLD);
			  }				  
			  else{				  
			      txtOperando.setText(R.string.bus_no_funcionando);
			      txtOperando.setTextColor(context.getResources().getColor(R.color.bus_no_funcionando));				      
			      txtOperando.setTypeface(null, Typeface.NORMAL);
			      txtDesc.setTextColor(Color.DKGRAY);
			      txtDesc.setTypeface(null, Typeface.NORMAL);
			  }
		      
		      // A null or empty platform hides the platform block.
		      if(item.getVagon() != null && item.getVagon().compareTo("") != 0) {
		     	  lytVagon.setVisibility(View.VISIBLE);
		          txtVagon.setText(context.getResources().getString(R.string.vagon) + " " + item.getVagon());
		      }else{
		    	  lytVagon.setVisibility(View.GONE);
		      }
		      
		      // The tap rereads the login state and favorites. When signed in, it flips the star
		      // based on the stored state before the change and passes the id to whichever host
		      // activity type the context is. When signed out, only fragment and station hosts
		      // show a dialog.
		      lytFavorite.setOnClickListener(new View.OnClickListener() {
		    	  
				  @Override
				  public void onClick(View v) {
						isAuthenticated = preferences.getBoolean("isAuthenticated", false);								
						sFavorites = preferences.getString("favorites", "");
						if(isAuthenticated)
						{					
							if(fManagement.isFavorite( String.valueOf(item.getId()), sFavorites )){   
							    item.setFavorite(false);
							    imgFavoritos.setImageResource(R.drawable.star_line);
						    }
						    else{  
							    item.setFavorite(true);
							    imgFavoritos.setImageResource(R.drawable.star);
						    }
							
							if(context instanceof BaseIxrivikHome) {
								((BaseIxrivikHome)context).addToFavorite( item.getId() );
							}
							else if(context instanceof BaseIxrivikStation) {
								((BaseIxrivikStation)context).addToFavorite( item.getId() );
							}
							else if(context instanceof BaseActivityFragment) {
								((BaseActivityFragment)context).addToFavorite( item.getId() );
							}
						}
						else
						{
							if(context instanceof BaseActivityFragment) ((BaseActivityFragment)context).showDialog();
							else if(context instanceof BaseIxrivikStation) ((BaseIxrivikStation)context).showDialog();
						}
				  }
			  });
		      
			  // The star is set only when signed in, using the adapter's isAuthenticated as last
			  // read. When signed out, the image is left as it was.
			  sFavorites = preferences.getString("favorites", "");
			  if(isAuthenticated)
				  if(fManagement.isFavorite( String.valueOf(item.getId()), sFavorites )) imgFavoritos.setImageResource(R.drawable.star);
			      else imgFavoritos.setImageResource(R.drawable.star_line);
			  
		      }
			  
		      // Set even for a null item, passing it and the bound position to the listener.
		      itemView.setOnClickListener(new View.OnClickListener() {
				  @Override public void onClick(View v) {
				      listener.onItemClick(item, position);
				  }
			  });
			    
		    }
	  }
	  	  
	  public class RecyclerPuntoViewHolder extends RecyclerView.ViewHolder{
		    
		    private TextView txtName;
		    private TextView txtDesc;
		    private TextView txtTipo;
		    private TextView txtDistancia;
		    private ImageView imgShare;
		    
		    public RecyclerPuntoViewHolder(View itemView) {
		      super(itemView);  
		      itemView.setClickable(true);
		      txtName = (TextView) itemView.findViewById(R.id.txtPuntoName);
		      txtDesc = (TextView) itemView.findViewById(R.id.txtPuntoDireccion);
		      txtTipo = (TextView) itemView.findViewById(R.id.txtPuntoTipo);
		      txtDistancia = (TextView) itemView.findViewById(R.id.txtPuntoDistancia);
		      imgShare = (ImageView) itemView.findViewById(R.id.imgSharePunto);
		    }
		    
		    /**
		     * Fills in the point's name, address, kind and distance; tipo 1 shows Recarga and any
		     * other value shows Personalizar.
		     */
		    public void bind(final PuntoRecargaView item, final int position, final List<Object> mItemList, final DatabaseHelperTransmiSitp db, final OnItemClickListener listener){
		      
		      txtName.setText(item.getNombre());
		      txtName.setContentDescription(item.getNombre());
		      txtDesc.setText(item.getDireccion());
		      txtDesc.setContentDescription(item.getDireccion());
			  if(item.getTipo() == 1) {
				  txtTipo.setText("Recarga");
				  txtTipo.setContentDescription("Recarga");
		      } else { 
		    	  txtTipo.setText("Personalizar");
		    	  txtTipo.setContentDescription("Personalizar");
		      }
			  // -1 marks an unknown distance, in which case the text is cleared.
			  if(item.getDistancia() != -1) {
				    // Rounded to whole meters, so 152.6 shows as 153m.
				    txtDistancia.setText(""+String.valueOf(Math.round(item.getDistancia()))+"m");				    
			  } else txtDistancia.setText("");
			  
			  imgShare.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						 // Needs an adapter built with a database helper. The point is looked up
						 // again by id for its coordinates, with the database open only around the
						 // query.
						 db.openDataBase();
						 PuntoRecargaView punto = db.getPuntoRecarga(item.getId());
						 db.close();
						 
			    		 Intent sendIntent = new Intent();
			    		 sendIntent.setAction(Intent.ACTION_SEND);
			    		 sendIntent.setType("text/plain");
			    		 // The shared text is a map query URL built from the point's latitude and
			    		 // longitude.
			    		 sendIntent.putExtra(Intent.EXTRA_TEXT, "TransmiSitp punto de recarga http://maps.google.com/maps?q="+punto.getLatitud()+","+punto.getLongitud()+"&iwloc=A");
			    		 context.startActivity(Intent.createChooser(sendIntent, "Compartir via "));
					}
			    	  
			  });
			            
			  itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onItemClick(item, position);
					}
			  });
		    }
		  }
	  
	  public class RecyclerStationViewHolder extends RecyclerView.ViewHolder{
		    
		    private TextView txtName;
		    private TextView txtDesc;
		    private TextView txtZona;
		    private TextView txtDistancia;
		    private LinearLayout layoutEstZona;
		    
		    public RecyclerStationViewHolder(View itemView) {
		      super(itemView);  
		      itemView.setClickable(true);
		      txtName    = (TextView) itemView.findViewById(R.id.txtEstName);
		      txtDesc    = (TextView) itemView.findViewById(R.id.txtEstDescription);
		      txtZona    = (TextView) itemView.findViewById(R.id.txtEstZone);
		      txtDistancia = (TextView) itemView.findViewById(R.id.txtEstDistancia);
		      layoutEstZona = (LinearLayout) itemView.findViewById(R.id.layoutEstZone);
		    }
		    
		    /**
		     * A distance of -1 clears the distance text, and any other value is rounded to meters.
		     * An empty trunk name hides the zone block; otherwise the block shows Zona plus the
		     * name on the station's color.
		     */
		    public void bind(final StationView item, final int position, final OnItemClickListener listener){
		      
		      String strName   = item.getName();
		      String strZona   = "";
		      String strDesc   = item.getDescription();		     
		      
		      if(item.getDistancia() != -1) {
			    txtDistancia.setText(""+String.valueOf(Math.round(item.getDistancia()))+"m");
				    
			  } else txtDistancia.setText("");
		      
		      txtName.setText(strName);
		      txtDesc.setText(strDesc);		            
		      
		      if(item.getTroncalName().length() > 0) {		          
		          layoutEstZona.setVisibility(View.VISIBLE);
		          layoutEstZona.setBackgroundColor(Color.parseColor(item.getColor()));
		    	  strZona = "Zona " + item.getTroncalName();
		    	  txtZona.setText(strZona);		          
		      } else { layoutEstZona.setVisibility(View.GONE); }
		      
		      itemView.setOnClickListener(new View.OnClickListener() {
				  @Override public void onClick(View v) {
				    listener.onItemClick(item, position);
				  }
			  });
		    }
		  }
	  
	  public class RecyclerNewsViewHolder extends RecyclerView.ViewHolder{
		    
		    private TextView txtUser;
		    private TextView txtStatus;
		    private TextView txtDate;
		    
		    public RecyclerNewsViewHolder(View itemView) {
		      super(itemView);
		      itemView.setClickable(true);
		      txtUser   = (TextView) itemView.findViewById(R.id.txtMvUser);
		      txtStatus = (TextView) itemView.findViewById(R.id.txtMvStatus);
		      txtDate   = (TextView) itemView.findViewById(R.id.txtMvDate);
		    }
		    
		    /**
		     * Text fields only; news rows get no click handler.
		     */
		    public void bind(NewsView item){
		      txtUser.setText(item.getUser());
		      txtStatus.setText(item.getStatus());
		      txtDate.setText(item.getDate());
		    }
		  }
	  
	  /**
	   * Receives the bound element itself and the position captured when its row was last bound.
	   */
	  public interface OnItemClickListener {
         void onItemClick(Object item, int position);
      }
}
