package com.pritemex.transmileniositp;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Reads a list screen as its adapter binds it, one row at a time, and sets the hour the screens see. */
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

    /**
     * Moves the default time zone so that it is 22h (21h in the last minutes of an hour) where the
     * screens read the clock: A52 and F23 run then every day, A61 on no day.
     * @return the time zone to put back
     */
    public static TimeZone clockAtNight() {
        TimeZone before = TimeZone.getDefault();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int hour = utc.get(Calendar.MINUTE) < 50 ? 22 : 21;
        int offset = ((hour - utc.get(Calendar.HOUR_OF_DAY)) % 24 + 36) % 24 - 12;
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset)));
        return before;
    }
}
