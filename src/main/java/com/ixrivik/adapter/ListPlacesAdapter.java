/*
 * Lists saved PlaceOwn entries as item_place rows with a name, an address and an edit icon. It
 * builds on ArrayAdapter, so the base class holds the same list. The edit icon starts the app's
 * Map activity, which is found by name at construction, for a result to the hosting
 * BaseIxrivikSearch. A SparseBooleanArray keyed by position tracks selected rows for the host;
 * toggleSelection, removeSelection and getSelectedIds read and change it, and each change triggers
 * a redraw.
 */
package com.ixrivik.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import base.activity.BaseIxrivikSearch;

import com.ixrivik.objects.PlaceOwn;
import com.ixrivik.shared.R;

import java.util.ArrayList;
import java.util.List;

public class ListPlacesAdapter extends ArrayAdapter<PlaceOwn> {

    private Context context;
    private List<PlaceOwn> values;
    private SparseBooleanArray mSelectedItemsIds;
    private Class<?> actMap;

    public ListPlacesAdapter(Context context, int textViewResourceId, List<PlaceOwn> values) {
        super(context, textViewResourceId, values);
        this.context = context;
        this.values = values;

        try {
            // The activity class is resolved as the app's package name plus ".Map". If that class
            // is absent, the stack trace is printed and actMap stays null.
            actMap = Class.forName(context.getPackageName() + ".Map");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        mSelectedItemsIds = new SparseBooleanArray();
    }

    @Override
    public int getCount() {
        return values != null ? values.size() : -1;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolderPlace viewHolder;

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            viewHolder = new ViewHolderPlace();

            convertView = inflater.inflate(R.layout.item_place, null);

            viewHolder.tvPlaceName = (TextView) convertView.findViewById(R.id.tvPlaceName);
            viewHolder.tvPlaceAddress = (TextView) convertView.findViewById(R.id.tvPlaceAddress);
            viewHolder.imgEdit = (ImageView) convertView.findViewById(R.id.imgEditPlace);

            convertView.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolderPlace) convertView.getTag();
        }

        final PlaceOwn place = values.get(position);

        if (place != null) {

            viewHolder.tvPlaceName.setText(place.getName());
            viewHolder.tvPlaceAddress.setText(place.getAddress());
            viewHolder.imgEdit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The intent carries ADD_PLACE=true and the PlaceOwn itself. Because putExtra
                    // accepts it, PlaceOwn is Serializable or Parcelable. The context must be a
                    // BaseIxrivikSearch, or the cast throws ClassCastException.
                    Intent iMap = new Intent(context, actMap);
                    iMap.putExtra("ADD_PLACE", true);
                    iMap.putExtra("PLACE", place);
                    ((BaseIxrivikSearch) context).startActivityForResult(iMap, 34565);
                }
            });
        }

        return convertView;
    }

    public void updateResults(List<PlaceOwn> data) {
        // Swapped through the base adapter, which holds values as its own list, so getItem,
        // getPosition and the filter see the new places too. Copied first in case data is values.
        List<PlaceOwn> places = new ArrayList<PlaceOwn>(data);
        clear();
        addAll(places);
        notifyDataSetChanged();
    }

    static class ViewHolderPlace {

        TextView tvPlaceName;
        TextView tvPlaceAddress;
        ImageView imgEdit;
    }

    public void animateView(View v, int DIST) {
        TranslateAnimation translateAnim = new TranslateAnimation(0f, 0f, DIST, 0f);
        v.clearAnimation();
        translateAnim.setDuration(DIST);
        translateAnim.setFillBefore(true);
        v.startAnimation(translateAnim);
    }

    //Clear all selected items
    public void removeSelection() {
        // Selection is keyed by position, not by place. After updateResults, the same positions
        // stay selected even if different places now sit there.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    //Toggle the selection state of an item
    public void toggleSelection(int position) {
        // get returns false for a position that is absent, so the first toggle selects a row and
        // the second deselects it.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    private void selectView(int position, boolean value)
    {
        // Only true entries are stored, and deselection deletes the key, so the array's size
        // equals the number of selected rows.
        if(value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);

        notifyDataSetChanged();
    }

    //Get a list of selected items
    public SparseBooleanArray getSelectedIds() {
        // Returns the live array, not a copy. removeSelection replaces it, so a reference obtained
        // earlier no longer tracks later changes.
        return mSelectedItemsIds;
    }
}
