/*
 * Supplies the pages of a tabbed pager, with the titles array fixing both how many pages exist and
 * each page's title. Each page is a new fragment chosen by tabType and given its page index in a
 * Bundle. Both constructors read the appID integer resource and look up three classes by name
 * under the app's package. instantiateItem and destroyItem keep a sparse array of the fragments
 * the pager currently holds, which getRegisteredFragment reads.
 */
package com.ixrivik.adapter;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.ixrivik.fragment.TabBusesFragment;
import com.ixrivik.fragment.TabEstacionesFragment;
import com.ixrivik.fragment.TabPuntosRecargaFragment;

/**
 * Pager whose tabs are chosen by tabType: 1 bus tabs, 2 station tabs, 4 recharge point tabs; it
 * also tracks the fragments currently alive.
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {

	private CharSequence titles[]; 
	private Context context;
	private int tabType;
	private boolean showAllBuses;
	
	/**
	 * These three stay null if loading any of them fails.
	 */
	public Class<?> _busStops;
	public Class<?> _mapClass;
	public Class<?> _stationClass;
	private int appId;
	
	// Sparse Array to keep track of registered fragments in memory
    SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
	
	public ViewPagerAdapter(Context context, FragmentManager fm,CharSequence[] mTitles, int tabType)
    {
        super(fm);
        this.titles = mTitles;
        this.context = context;
        this.tabType = tabType;
        // getIdentifier returns 0 when no such resource exists, and getInteger then throws
        // Resources.NotFoundException.
        int appIdResource = this.context.getResources().getIdentifier("appID", "integer", context.getPackageName());
		appId = context.getResources().getInteger(appIdResource);
		 
		try {
			// The lookups run in order, so if BusStops is missing, Map and Station are never
			// attempted and all three later fields stay null.
			_busStops = Class.forName(context.getPackageName()+".BusStops");
			_mapClass = Class.forName(context.getPackageName()+".Map");
			_stationClass = Class.forName(context.getPackageName()+".Station");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Identical to the first constructor except that it also sets showAllBuses, which only the bus
	 * tabs read and which otherwise defaults to false.
	 */
	public ViewPagerAdapter(Context context, FragmentManager fm,CharSequence[] mTitles, int tabType, boolean showAllBuses)
    {
        super(fm);
        this.titles = mTitles;
        this.context = context;
        this.tabType = tabType;
        this.showAllBuses = showAllBuses;
        int appIdResource = this.context.getResources().getIdentifier("appID", "integer", context.getPackageName());
		appId = context.getResources().getInteger(appIdResource);
		 
		try {
			_busStops = Class.forName(context.getPackageName()+".BusStops");
			_mapClass = Class.forName(context.getPackageName()+".Map");
			_stationClass = Class.forName(context.getPackageName()+".Station");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
    }
 
    @Override
    public Fragment getItem(int position) {
        Fragment f = null;
    	// Any tabType other than 1, 2 or 4 yields a null fragment.
    	if (this.tabType == 1) {
        	Bundle args = new Bundle();
    		args.putInt("PAGE", position);
    		// Only bus tabs receive the SHOW_ALL flag alongside the page index.
    		args.putBoolean("SHOW_ALL", showAllBuses);
    		// Fragment.instantiate builds the fragment reflectively and attaches args, so the
    		// fragment reads PAGE and SHOW_ALL from its arguments.
    		f = Fragment.instantiate(context, TabBusesFragment.class.getName(), args);
        } else if (this.tabType == 2) {
        	Bundle args = new Bundle();
    		args.putInt("PAGE", position);
    		f = Fragment.instantiate(context, TabEstacionesFragment.class.getName(), args);
        } else if (this.tabType == 4) {
        	Bundle args = new Bundle();
    		args.putInt("PAGE", position);
    		f = Fragment.instantiate(context, TabPuntosRecargaFragment.class.getName(), args);
        }
    	
       return f;
    
    }
 
    @Override
    public CharSequence getPageTitle(int position) {
        // Position must be within the titles array, or an ArrayIndexOutOfBoundsException is
        // thrown.
        return titles[position];
    }
 
    @Override
    public int getCount() {
        return titles.length;
    }
    
    // Register the fragment when the item is instantiated
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may hand back a fragment restored from saved state instead of calling
        // getItem, and it is registered either way.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    // Unregister when the item is inactive
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    // Returns the fragment for the position (if instantiated)
    public Fragment getRegisteredFragment(int position) {
        // Returns null for any position whose fragment is not currently held.
        return registeredFragments.get(position);
    }
}
