/*
 * Shows StationView entries as station_item rows with a name, a description, a distance and a
 * colored zone band. getView inflates a fresh view on every call and ignores convertView, so no
 * view state carries over from one row to the next. convertDpToPixels is a static helper that
 * needs no adapter instance.
 */
package com.ixrivik.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrivik.objects.StationView;
import com.ixrivik.shared.R;

import java.util.List;

public class ListStationsAdapter extends BaseAdapter {

    private Context context;
    /**
     * Holds only the most recently inflated row, because each getView call overwrites it.
     */
    private View view;
    private List<StationView> values;

    public ListStationsAdapter(Context context, List<StationView> values) {

        this.context = context;
        this.values = values;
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
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view = inflater.inflate(R.layout.station_item, null);

        TextView txtName = (TextView) view.findViewById(R.id.txtEstName);
        TextView txtDesc = (TextView) view.findViewById(R.id.txtEstDescription);
        TextView txtZona = (TextView) view.findViewById(R.id.txtEstZone);
        TextView txtDistancia = (TextView) view.findViewById(R.id.txtEstDistancia);
        LinearLayout layoutEstZona = (LinearLayout) view.findViewById(R.id.layoutEstZone);

        String strName = values.get(position).getName();
        String strDesc = values.get(position).getDescription();

        // A distance of -1 leaves the fresh view's text as inflated. Any other value is rounded,
        // so 87.4 gives "87m".
        if(values.get(position).getDistancia() != -1) {

            txtDistancia.setText(String.valueOf(Math.round(values.get(position).getDistancia())) + "m");
        }

        txtName.setText(strName);
        txtDesc.setText(strDesc);

        // The zone band appears only when the troncal name is non-empty. For example, name "B"
        // with color "#FF0000" gives "Zona B" on red. Otherwise the band is hidden.
        if(values.get(position).getTroncalName() != null && values.get(position).getTroncalName().length() > 0) {

            layoutEstZona.setBackgroundColor(Color.parseColor(values.get(position).getColor()));

            String strZona = "Zona " + values.get(position).getTroncalName();
            txtZona.setText(strZona);
        }
        else
        {
            layoutEstZona.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Scales dp by the display density and then truncates. At density 1.5, 10 dp gives 15 px, and
     * 3 dp gives 4.5, which the cast turns into 4.
     */
    public static int convertDpToPixels(float dp, Context context) {

        Resources resources = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
        return (int) px;
    }

    /**
     * Stores the given list itself and redraws; every row is rebuilt from that list.
     */
    public void updateResults(List<StationView> data) {

        this.values = data;
        notifyDataSetChanged();
    }
}
