/*
 * Binds HelpItem topics to item_help rows and fills each row's container with one inflated text
 * view per function name. A function's URL comes from the same index of getUrls, so the two arrays
 * are read in parallel. Each function row's click handler captures its topic, function name, URL
 * and the bound position. On a tap it first starts the detail screen and then notifies the
 * listener.
 */
package shared.core.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrivik.base.activity.BaseIxrivikHelpDetail;
import com.ixrivik.objects.HelpItem;
import com.ixrivik.shared.R;

import java.util.ArrayList;

/**
 * Rows of help topics (layout type 1): the topic's name and its functions. Tapping a function
 * opens the help page (BaseIxrivikHelpDetail with "title", "section" and "url") and tells the
 * listener which item was tapped.
 */
public class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(Object object, int position);
    }

    private final Context context;
    private final ArrayList<Object> items;
    private final OnItemClickListener listener;

    public ItemsAdapter(Context context, int layoutType, ArrayList<Object> items, OnItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final LinearLayout functions;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.txtHelpTitle);
            functions = (LinearLayout) view.findViewById(R.id.lytHelpFunctions);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_help, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Items are held as Object; each one must be a HelpItem or the cast fails.
        final HelpItem item = (HelpItem) items.get(position);
        holder.title.setText(item.getNombre());
        // A recycled holder still carries the previous topic's function rows, so they are cleared
        // first to keep them from piling up.
        holder.functions.removeAllViews();
        // Example: a topic with functions {A, B} and urls {u1, u2} gets two rows, where A opens u1
        // and B opens u2.
        for (int i = 0; i < item.getFunciones().length; i++) {
            final String function = item.getFunciones()[i];
            final String url = item.getUrls()[i];
            TextView row = (TextView) LayoutInflater.from(context).inflate(R.layout.item_help_function, holder.functions, false);
            row.setText(function);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, BaseIxrivikHelpDetail.class);
                    intent.putExtra("title", item.getNombre());
                    intent.putExtra("section", function);
                    intent.putExtra("url", url);
                    context.startActivity(intent);
                    // The position passed here is the bind-time value captured by the closure, not
                    // one re-read when the row is tapped.
                    listener.onItemClick(item, position);
                }
            });
            holder.functions.addView(row);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
