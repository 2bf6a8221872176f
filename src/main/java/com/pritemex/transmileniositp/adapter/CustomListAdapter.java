/*
 * Adapts a list of CardHistory entries to item_movimiento rows showing balance, date, transaction
 * name and amount, with the name colored by transaction type.
 */
package com.pritemex.transmileniositp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrivik.objects.CardHistory;
import com.pritemex.transmileniositp.R;

import java.util.List;

public class CustomListAdapter extends ArrayAdapter<CardHistory> {

    private Context ctx;

    public CustomListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);

        ctx = context;
    }

    public CustomListAdapter(Context context, int resource, List<CardHistory> items) {
        super(context, resource, items);

        ctx = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only a null convertView is inflated, with no parent
        // attached.
        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.item_movimiento, null);
        }

        CardHistory p = getItem(position);

        // A null item leaves the row untouched, so a recycled row keeps its previous text.
        if (p != null) {
            TextView tvSaldo = (TextView) v.findViewById(R.id.tvSaldo);
            TextView tvFecha = (TextView) v.findViewById(R.id.tvFecha);
            TextView tvTransaccion = (TextView) v.findViewById(R.id.tvTransaccion);
            TextView tvValor = (TextView) v.findViewById(R.id.tvValor);

            // %,d adds locale grouping, so 12500 prints as $12,500 in an English locale.
            tvSaldo.setText(String.format("$%,d", p.getFinalMoney()));

            tvFecha.setText(p.getsDate());

            tvTransaccion.setText(p.getsTransaction());

            tvValor.setText(String.format("$%,d", p.getTransactionMoney()));

            // Only an exact "Recarga" gets the tu_llave color; every other transaction uses
            // accentColor.
            if(p.getsTransaction().compareTo("Recarga") == 0) {
                tvTransaccion.setTextColor(ctx.getResources().getColor(R.color.tu_llave));
            }else{
                tvTransaccion.setTextColor(ctx.getResources().getColor(R.color.accentColor));
            }
        }

        return v;
    }

}
