package com.pritemex.transmileniositp;

import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Reads a list screen as its adapter binds it, one row at a time, and sets the day and hour the screens see. */
public final class ListRows {
    private ListRows() {
    }

    /** The row at the position, bound by the list's adapter. */
    public static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    public static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The text each row shows in the view with that id (null for rows without one). */
    public static List<String> column(RecyclerView list, int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            texts.add(text(row(list, i), id));
        return texts;
    }

    /** Sets the clock the screens read (Robolectric's) to the hour of the day, in the default time zone. */
    public static void clockAt(int year, int month, int day, int hour) {
        Calendar at = Calendar.getInstance();
        at.clear();
        at.set(year, month, day, hour, 0);
        SystemClock.setCurrentTimeMillis(at.getTimeInMillis());
    }
}
