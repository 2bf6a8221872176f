/*
 * Binds a caller-owned list of RecentSearch entries to rows inflated from item_recent_search,
 * showing the origin and destination names and routing taps to two caller-supplied listeners. The
 * list is kept by reference, so the caller changes it and must notify the adapter afterwards.
 * Items are held as Object and cast to RecentSearch when a row is bound. Each bind reattaches both
 * click handlers, and these read the row's position at tap time rather than at bind time.
 */
package com.transit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrivik.objects.RecentSearch;
import com.transit.base.R;

import java.util.ArrayList;

/**
 * The planner's recent searches: each row shows origin and destination; tapping the row runs it
 * again and its delete control removes it.
 */
public class RecentSearchAdapter extends RecyclerView.Adapter<RecentSearchAdapter.Holder> {

    /**
     * Receives the tapped RecentSearch, typed as Object, and the row's position at the moment of
     * the tap.
     */
    public interface OnItemClickListener {
        void onItemClick(Object object, int position);
    }

    /**
     * Receives the entry whose delete control was tapped; the adapter itself removes nothing from
     * the list.
     */
    public interface OnDeleteListener {
        void onDelete(Object object, int position);
    }

    private final Context context;
    private final ArrayList<Object> items;
    private final OnItemClickListener itemClickListener;
    private final OnDeleteListener deleteListener;

    public RecentSearchAdapter(Context context, ArrayList<Object> items, OnItemClickListener itemClickListener, OnDeleteListener deleteListener) {
        this.context = context;
        this.items = items;
        this.itemClickListener = itemClickListener;
        this.deleteListener = deleteListener;
    }

    /**
     * Caches the three child views so a rebind does not search the row again.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView origin;
        final TextView destination;
        final View delete;

        Holder(View view) {
            super(view);
            origin = view.findViewById(R.id.recent_origin);
            destination = view.findViewById(R.id.recent_destination);
            delete = view.findViewById(R.id.recent_delete);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_recent_search, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        // Every element must be a RecentSearch; any other type fails here with a
        // ClassCastException.
        final RecentSearch search = (RecentSearch) items.get(position);
        holder.origin.setText(search.getOriginName());
        holder.destination.setText(search.getDestinationName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition gives the row's current position, which can differ from the
                // bound one after earlier rows were deleted; it is NO_POSITION (-1) while a layout
                // is pending.
                itemClickListener.onItemClick(search, holder.getAdapterPosition());
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteListener.onDelete(search, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
