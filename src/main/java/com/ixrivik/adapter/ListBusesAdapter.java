/*
 * Binds a list of BusView rows into bus_item views and adds two extra pieces of data to each: the
 * next arrival times from a parallel BusInfoTiempo list, and a favorite star. getView reuses
 * inflated rows through the ViewHolderBus tag and matches each bus to its arrival entry by route
 * id. It then recomputes the favorite flag from the "favorites" preference through isFavorite and
 * wires the star to the hosting activity. A star click rereads "isAuthenticated", then either
 * toggles the favorite and passes the id to the host's addToFavorite, or asks the host to
 * showDialog. updateResults swaps the list and redraws.
 */
package com.ixrivik.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import base.activity.BaseIxrivikHome;
import base.activity.BaseIxrivikStation;

import com.ixrivik.objects.BusInfoTiempo;
import com.ixrivik.objects.BusView;
import com.ixrivik.objects.ExpandableHeightGridView;
import com.ixrivik.shared.R;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import util.GridHorarioAdapter;

public class ListBusesAdapter extends BaseAdapter {

    private Context context;
    private List<BusView> values;
    private List<BusInfoTiempo> tiempoInfo;
    /**
     * The row being bound. Each getView call overwrites it, so the click listener looks its bus up
     * by position instead of reading this field.
     */
    private BusView bv;
    private SharedPreferences preferences;
    private String strFavorites;
    /**
     * Cached at construction and refreshed on every star click. getView sets the star icon only
     * while it is true.
     */
    private boolean isAuthenticated;

    /**
     * tiempoInfo may be null or empty; rows then show no arrival text, because the text is cleared
     * before the lookup.
     */
    public ListBusesAdapter(Context context, List<BusView> values, List<BusInfoTiempo> tiempoInfo) {
        this.context = context;
        this.values = values;
        this.tiempoInfo = tiempoInfo;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The favorites list, as ids separated by ";". isFavorite reads it again on every bind, so
        // the star state that getView computes follows the stored favorites.
        strFavorites = preferences.getString("favorites", "");

        isAuthenticated = preferences.getBoolean("isAuthenticated", false);
    }

    @Override
    public int getCount() {
        return values != null ? values.size() : -1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolderBus viewHolder;

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            viewHolder = new ViewHolderBus();
            convertView = inflater.inflate(R.layout.bus_item, null);

            viewHolder.lytVagon = (LinearLayout) convertView.findViewById(R.id.lytVagon);
            viewHolder.lytFavorite = (RelativeLayout) convertView.findViewById(R.id.lytFavorite);
            viewHolder.vwAlpha = convertView.findViewById(R.id.vwAlpha);
            viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtBusName);
            viewHolder.txtDesc = (TextView) convertView.findViewById(R.id.txtBusDescription);
            viewHolder.txtOperando = (TextView) convertView.findViewById(R.id.txtBusEstado);
            viewHolder.txtVagon = (TextView) convertView.findViewById(R.id.txtBusVagon);
            viewHolder.txtTiempo = (TextView) convertView.findViewById(R.id.txtTiempo);
            viewHolder.imgFavoritos = (ImageView) convertView.findViewById(R.id.imgFavorite);
            viewHolder.horarios = (ExpandableHeightGridView) convertView.findViewById(R.id.horariosGrid);

            convertView.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolderBus) convertView.getTag();
        }

        bv = values.get(position);

        if (bv != null) {

            // Cleared first so a recycled row does not show another bus's arrivals when this bus
            // has none.
            viewHolder.txtTiempo.setText("");
            if(tiempoInfo != null && !tiempoInfo.isEmpty()) {
                
                // Scans the arrival entries in order and uses only the first one whose route id
                // equals the bus id; the break stops the scan there.
                for(int i=0; i<tiempoInfo.size(); i++)
                {
                    if(bv.getId() == tiempoInfo.get(i).getRoute_id())
                    {
                        String strTiempos="";
                        HashMap<Integer, Integer> hmp = tiempoInfo.get(i).getMap();
                        ValueComparator vc = new ValueComparator(hmp);  //sort by values
                        Map<Integer, Integer> sortedMap = new TreeMap(vc);

                        // Keys are sorted ascending, so the two smallest keys are the ones shown.
                        // For a map {12→5, 2→1, 7→3} the text becomes "Llegada: 2m (1 Paradas), 7m
                        // (3 Paradas)".
                        SortedSet<Integer> sortedKeys = new TreeSet<Integer>(hmp.keySet());
                        int j=0;

                        // only the first two arrival times are shown
                        for(Integer key : sortedKeys)
                        {
                            if(j<=1)
                            {
                                // The first entry has no leading separator; the second is joined
                                // with ", ".
                                if(j == 0) {
                                    strTiempos += "" + key + "m (" + hmp.get(key) + " Paradas)";
                                } else {
                                    strTiempos += ", " + key + "m" + " (" + hmp.get(key) + " Paradas)";
                                }
                            }

                            j++;
                        }

                        viewHolder.txtTiempo.setText("Llegada: " + strTiempos);

                        break;
                    }
                }
            }

            // The flag is recomputed from the stored favorites on every bind, which a click on
            // this BusView has already changed through the hosting activity.
            bv.setFavorite(isFavorite(String.valueOf(bv.getId())));

            // getColor must be a string that Color.parseColor accepts, such as "#RRGGBB";
            // otherwise the call throws IllegalArgumentException. The same color fills the overlay
            // and the name background.
            viewHolder.vwAlpha.setBackgroundColor(Color.parseColor(bv.getColor()));
            viewHolder.txtName.setBackgroundColor(Color.parseColor(bv.getColor()));

            viewHolder.horarios.setExpanded(true);
            // A new GridHorarioAdapter is set on every bind, so a recycled row's grid shows this
            // bus's horarios rather than the previous bus's.
            viewHolder.horarios.setAdapter(new GridHorarioAdapter(context, bv.getHorarios()));

            viewHolder.txtName.setText(bv.getName());
            viewHolder.txtName.setContentDescription(bv.getName());
            viewHolder.txtDesc.setText(bv.getDescripcion());
            viewHolder.txtDesc.setContentDescription(bv.getDescripcion());

            // Both branches set the text, color and typeface of both views, so a recycled row
            // never keeps the other state's styling.
            if (bv.isEnOperacion()) {
                viewHolder.txtOperando.setText(R.string.bus_funcionando);
                viewHolder.txtOperando.setTextColor(Color.BLACK);
                viewHolder.txtOperando.setTypeface(null, Typeface.BOLD);
                viewHolder.txtDesc.setTextColor(Color.BLACK);
                viewHolder.txtDesc.setTypeface(null, Typeface.BOLD);

            } else {

                viewHolder.txtOperando.setText(R.string.bus_no_funcionando);
                viewHolder.txtOperando.setTextColor(context.getResources().getColor(R.color.bus_no_funcionando));
                viewHolder.txtOperando.setTypeface(null, Typeface.NORMAL);
                viewHolder.txtDesc.setTextColor(Color.DKGRAY);
                viewHolder.txtDesc.setTypeface(null, Typeface.NORMAL);
            }

            // The vagon section is shown only for a non-null, non-empty value. Otherwise it is
            // hidden, which also resets a recycled row that showed one.
            if(bv.getVagon() != null && bv.getVagon().compareTo("") != 0)
            {
                viewHolder.lytVagon.setVisibility(View.VISIBLE);
                viewHolder.txtVagon.setText(context.getResources().getString(R.string.vagon) + " " + bv.getVagon());
            }
            else
            {
                viewHolder.lytVagon.setVisibility(View.GONE);
            }

            // The listener is replaced on every bind and captures position. By the time of the
            // click, bv may hold a later row.
            viewHolder.lytFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Read again here so that a login made after the adapter was built takes
                    // effect. The updated field also governs icon updates in later getView calls.
                    isAuthenticated = preferences.getBoolean("isAuthenticated", false);

                    if(isAuthenticated)
                    {
                        // Flips the flag and the icon at once. The host's addToFavorite is called
                        // with the id whether the bus was just starred or unstarred.
                        if(values.get(position).isFavorite())
                        {
                            values.get(position).setFavorite(false);
                            viewHolder.imgFavoritos.setImageResource(R.drawable.star_line);
                        }
                        else
                        {
                            values.get(position).setFavorite(true);
                            viewHolder.imgFavoritos.setImageResource(R.drawable.star);
                        }

                        // Only these two host activity types are handled. With any other context,
                        // the change stays on the BusView object alone.
                        if(context instanceof BaseIxrivikHome)
                        {
                            ((BaseIxrivikHome) context).addToFavorite(values.get(position).getId());
                        }
                        else if(context instanceof BaseIxrivikStation)
                        {
                            ((BaseIxrivikStation) context).addToFavorite(values.get(position).getId());
                        }
                    }
                    else
                    {
                        // Signed-out users get the host's dialog instead, and the favorite flag is
                        // left unchanged.
                        if(context instanceof BaseIxrivikHome)
                        {
                            ((BaseIxrivikHome) context).showDialog();
                        }
                        else if(context instanceof BaseIxrivikStation)
                        {
                            ((BaseIxrivikStation) context).showDialog();
                        }
                    }
                }
            });

            if(isAuthenticated) {

                if (bv.isFavorite()) {
                    viewHolder.imgFavoritos.setImageResource(R.drawable.star);
                }
                else
                {
                    viewHolder.imgFavoritos.setImageResource(R.drawable.star_line);
                }
            }
        }

        return convertView;
    }

    /**
     * Keeps the given list itself, not a copy, and every later bind reads from it directly.
     */
    public void updateResults(List<BusView> data) {
        this.values = data;
        notifyDataSetChanged();
    }

    /**
     * Cached child views of one bus_item row, stored as the row's tag so that findViewById runs
     * only when a row is inflated.
     */
    static class ViewHolderBus {
        LinearLayout lytVagon;
        RelativeLayout lytFavorite;
        View vwAlpha;
        TextView txtName;
        TextView txtDesc;
        TextView txtOperando;
        TextView txtVagon;
        TextView txtTiempo;
        ImageView imgFavoritos;
        ExpandableHeightGridView horarios;
    }

    /**
     * Slides v up from DIST pixels below its place back to its place, and uses DIST also as the
     * duration in milliseconds. For example, 300 moves 300 px over 300 ms. clearAnimation first
     * stops any animation in progress.
     */
    public void animateView(View v, int DIST) {
        TranslateAnimation translateAnim = new TranslateAnimation(0f, 0f, DIST, 0f);
        v.clearAnimation();
        translateAnim.setDuration(DIST);
        translateAnim.setFillBefore(true);
        v.startAnimation(translateAnim);
    }

    /**
     * Rereads the stored string on each call and compares whole ids. With "12;45", input "45"
     * gives true and "4" gives false. An empty stored string gives false.
     */
    private boolean isFavorite(String input)
    {
        boolean ret = false;
        strFavorites = preferences.getString("favorites", "");

        if(!strFavorites.isEmpty()) {

            String sep = ";";
            List<String> favoriteIds = Arrays.asList(strFavorites.split(sep));
            if(favoriteIds.contains(input)) {
                ret= true;
            }
        }

        return ret;
    }

    class ValueComparator implements Comparator {
        Map<Integer, Integer> base;

        public ValueComparator(Map base) {
            this.base = base;
        }

        @Override
        public int compare(Object a, Object b)
        {
            if(base.get(a)>=base.get(b))
                return -1;
            else
                return 1;
        }
    }
}
