/*
 * Shows PuntoRecargaView entries as punto_recarga_item rows with a name, an address, a type and a
 * distance, reusing inflated rows through ViewHolderPunto. The share icon opens the database
 * passed to the constructor, reloads the point by id to get its coordinates, and closes the
 * database again. It then sends a map link through a share chooser. updateResults swaps the list
 * reference and redraws.
 */
package com.ixrivik.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrivik.database.DatabaseHelperTransmiSitp;
import com.ixrivik.objects.PuntoRecargaView;
import com.ixrivik.shared.R;

import java.util.List;

public class ListPuntosAdapter extends BaseAdapter {

    private Context context;
    private List<PuntoRecargaView> values;
    /**
     * Used only by the share click, which opens and closes it around each lookup.
     */
    private DatabaseHelperTransmiSitp db;

    public ListPuntosAdapter(Context context, List<PuntoRecargaView> values, DatabaseHelperTransmiSitp db) {
        this.context = context;
        this.values = values;
        this.db = db;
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

        ViewHolderPunto viewHolder;
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            viewHolder = new ViewHolderPunto();

            convertView = inflater.inflate(R.layout.punto_recarga_item, null);

            viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtPuntoName);
            viewHolder.txtDesc = (TextView) convertView.findViewById(R.id.txtPuntoDireccion);
            viewHolder.txtTipo = (TextView) convertView.findViewById(R.id.txtPuntoTipo);
            viewHolder.txtDistancia = (TextView) convertView.findViewById(R.id.txtPuntoDistancia);
            viewHolder.imgShare = (ImageView) convertView.findViewById(R.id.imgSharePunto);

            convertView.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolderPunto) convertView.getTag();
        }

        final PuntoRecargaView prv = values.get(position);

        if(prv != null) {

            viewHolder.txtName.setText(prv.getNombre());
            viewHolder.txtName.setContentDescription(prv.getNombre());
            viewHolder.txtDesc.setText(prv.getDireccion());
            viewHolder.txtDesc.setContentDescription(prv.getDireccion());

            // Type 1 shows "Recarga", and any other value shows "Personalizar". The text and the
            // content description are kept equal for accessibility.
            if(prv.getTipo() == 1) {

                viewHolder.txtTipo.setText("Recarga");
                viewHolder.txtTipo.setContentDescription("Recarga");
            }
            else
            {
                viewHolder.txtTipo.setText("Personalizar");
                viewHolder.txtTipo.setContentDescription("Personalizar");
            }

            // -1 means the distance is unknown. In that case the text is cleared.
            if(prv.getDistancia() != -1) {

               // The distance is rounded to a whole number, so 123.6 becomes "124m".
               viewHolder.txtDistancia.setText(String.valueOf(Math.round(prv.getDistancia())) + "m");
            }
            else
            {
                viewHolder.txtDistancia.setText("");
            }

            viewHolder.imgShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The coordinates come from this reload by id, not from the row's own object.
                    db.openDataBase();
                    PuntoRecargaView punto = db.getPuntoRecarga(prv.getId());
                    db.close();

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // For example, latitude 4.6 and longitude -74.1 put "q=4.6,-74.1" into the
                    // shared text.
                    intent.putExtra(Intent.EXTRA_TEXT, "TransmiSitp punto de recarga http://maps.google.com/maps?q=" + punto.getLatitud() + "," + punto.getLongitud() + "&iwloc=A");
                    context.startActivity(Intent.createChooser(intent, "Compartir via "));
                }
            });
        }

        return convertView;
    }

    /**
     * Keeps the caller's list itself. Each share still reads fresh coordinates from the database.
     */
    public void updateResults(List<PuntoRecargaView> data) {
        this.values = data;
        notifyDataSetChanged();
    }

    static class ViewHolderPunto {

        TextView txtName;
        TextView txtDesc;
        TextView txtTipo;
        TextView txtDistancia;
        ImageView imgShare;
    }

    /**
     * Starts v DIST pixels below its place and slides it back over DIST milliseconds;
     * clearAnimation first stops any animation that is running.
     */
    public void animateView(View v, int DIST) {
        TranslateAnimation translateAnim = new TranslateAnimation(0f, 0f, DIST, 0f);
        v.clearAnimation();
        translateAnim.setDuration(DIST);
        translateAnim.setFillBefore(true);
        v.startAnimation(translateAnim);
    }
}
