/*
 * Supplies one 12sp TextView per schedule string to an AdapterView grid, reusing the recycled view
 * when it is a TextView.
 */
package util;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Cells of a route's schedule grid: one line per schedule row, e.g. "L-V 04:30 - 23:00".
 */
public class GridHorarioAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> horarios;

    public GridHorarioAdapter(Context context, List<String> horarios) {
        this.context = context;
        this.horarios = horarios;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows no cells instead of failing.
        return horarios == null ? 0 : horarios.size();
    }

    @Override
    public Object getItem(int position) {
        return horarios.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, because plain strings carry no id of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view of any other type is ignored, and a new cell is built in its place.
        TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        cell.setText(horarios.get(position));
        return cell;
    }
}
