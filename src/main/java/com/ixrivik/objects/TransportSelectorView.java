package com.ixrivik.objects;

import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The planner's row of transport modes. Each option shows its icon and name, on its own colour
 * while selected and on grey otherwise. A tap reports the option's position to the item listener;
 * the transport listener hears once the option views are on screen.
 */
public class TransportSelectorView extends LinearLayout {

    public interface TransportListener {
        void onReady();
    }

    /** The screen the selector is shown on, set by the caller. */
    public Display display;
    /** Holds one view per option, in list order. */
    public LinearLayout container;

    private AdapterView.OnItemClickListener itemClickListener;
    private TransportListener transportListener;

    public TransportSelectorView(Context context) {
        super(context);
        container = new LinearLayout(context);
        container.setOrientation(HORIZONTAL);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTransports(ArrayList<TransportOption> transports) {
        container.removeAllViews();
        for (int i = 0; i < transports.size(); i++) {
            final int position = i;
            TransportOption option = transports.get(i);
            TextView view = new TextView(getContext());
            view.setText(option.getName());
            view.setGravity(Gravity.CENTER);
            view.setTextColor(Color.WHITE);
            view.setPadding(16, 24, 16, 24);
            view.setCompoundDrawablesWithIntrinsicBounds(option.getIconRes(), 0, 0, 0);
            view.setCompoundDrawablePadding(8);
            view.setBackgroundColor(option.isSelected() ? option.getColor() : Color.GRAY);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(null, v, position, position);
                    }
                }
            });
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(4, 4, 4, 4);
            container.addView(view, params);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (transportListener != null) {
                    transportListener.onReady();
                }
            }
        });
    }

    public void setOnItemClick(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnTransportListener(TransportListener listener) {
        transportListener = listener;
    }
}
