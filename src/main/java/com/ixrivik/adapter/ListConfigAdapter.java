/*
 * Binds ItemConfig entries into config_item rows, each showing a title and an image, and reuses
 * inflated rows through the ViewHolderConfig tag; updateResults swaps the list reference and
 * redraws.
 */
package com.ixrivik.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrivik.shared.R;

import java.util.List;

import util.ItemConfig;

public class ListConfigAdapter extends BaseAdapter {

    private Context context;
    private List<ItemConfig> values;
    private ItemConfig itemConfig;
    private SharedPreferences preferences;
    private boolean isAuthenticated;

    public ListConfigAdapter(Context context, List<ItemConfig> values) {
        this.context = context;
        this.values = values;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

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
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolderConfig viewHolder;
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            viewHolder = new ViewHolderConfig();

            convertView = inflater.inflate(R.layout.config_item, null);

            viewHolder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
            viewHolder.imgConfig = (ImageView) convertView.findViewById(R.id.imgConfig);

            convertView.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolderConfig) convertView.getTag();
        }

        // itemConfig is a field that every bind overwrites. A null entry leaves the recycled row
        // showing whatever it last held.
        itemConfig = values.get(position);

        if(itemConfig != null) {

            viewHolder.txtTitle.setText(itemConfig.getTitle());
            // getImgConfig supplies a drawable resource id, which is applied as the image view's
            // background rather than as its image.
            viewHolder.imgConfig.setBackgroundResource(itemConfig.getImgConfig());
        }

        return convertView;
    }

    /**
     * Cached title and image views of one row, kept as the row's tag so that lookups happen only
     * at inflation.
     */
    static class ViewHolderConfig {

        TextView txtTitle;
        ImageView imgConfig;

    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes the caller makes to it show on
     * the next redraw.
     */
    public void updateResults(List<ItemConfig> data) {
        this.values = data;
        notifyDataSetChanged();
    }
}
