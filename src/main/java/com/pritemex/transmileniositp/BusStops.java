package com.pritemex.transmileniositp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.PolylineOptions;
import com.ixrivik.database.DatabaseHelperTransmiSitp;
import com.ixrivik.objects.BusView;
import com.ixrivik.objects.RecorridoBusOnlineView;
import com.ixrivik.objects.RecorridoView;
import com.ixrivik.objects.UbicacionMapa;

import java.util.Collections;
import java.util.List;

import base.BaseActivityAdMob;

/**
 * The stops of one route in the order the bus makes them, under the route's description and
 * whether it runs now; the map action shows the route on the map. The route lists send APP_ID,
 * BUS_ID, BUS_NAME and EN_OPERACION; favourites send only BUS_ID and BUS_NAME, so the app's id and
 * the route's state from the database stand in for the other two.
 */
public class BusStops extends BaseActivityAdMob {
    private int busId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_stops);

        int appId = getIntent().getIntExtra("APP_ID", getResources().getInteger(R.integer.appID));
        busId = getIntent().getIntExtra("BUS_ID", 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("BUS_NAME"));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Today as yyyyMMdd, for the holiday lookup and the route's schedule.
        Time hora = new Time();
        hora.setToNow();
        String sFechaActual = hora.toString().substring(0, 8);

        DatabaseHelperTransmiSitp db = new DatabaseHelperTransmiSitp(getApplicationContext(), appId);
        db.openDataBase();
        boolean esFestivo = db.isFestivo(sFechaActual);
        List<BusView> buses = db.getBusesFavorites(Collections.singletonList(String.valueOf(busId)), sFechaActual, esFestivo);
        List<UbicacionMapa> stops = db.getRouteBus(new PolylineOptions(), 0, 0, false, busId);
        db.close();
        BusView bus = buses.isEmpty() ? null : buses.get(0);

        boolean enOperacion = getIntent().getBooleanExtra("EN_OPERACION", bus != null && bus.isEnOperacion());
        TextView txtEstado = (TextView) findViewById(R.id.txtBusEstado);
        txtEstado.setText(enOperacion ? R.string.bus_funcionando : R.string.bus_no_funcionando);
        txtEstado.setTextColor(enOperacion ? Color.BLACK : getResources().getColor(R.color.bus_no_funcionando));

        // One section for the route, one row per stop: a line runs between the first (green) and
        // the last (red) stop.
        RecorridoView recorrido = new RecorridoView(this);
        recorrido.setOrientation(LinearLayout.VERTICAL);
        if (bus != null) {
            recorrido.setTextTroncal(bus.getDescripcion());
            recorrido.setTroncalColor(bus.getColor());
        }
        for (int i = 0; i < stops.size(); i++) {
            UbicacionMapa stop = stops.get(i);
            boolean first = i == 0;
            boolean last = i == stops.size() - 1;
            RecorridoBusOnlineView row = new RecorridoBusOnlineView(this);
            row.setTxtInfo(String.valueOf(i + 1));
            row.setTxtNombre(stop.getTitle());
            row.setTxtDireccion(stop.getSubTitle());
            row.setImgTop(first ? R.drawable.recorrido_vacio : R.drawable.recorrido_linea);
            row.setImgCenter(first ? R.drawable.recorrido_inicio : last ? R.drawable.recorrido_fin : R.drawable.recorrido_parada);
            row.setImgBottom(last ? R.drawable.recorrido_vacio : R.drawable.recorrido_linea);
            if (bus != null)
                row.setLineViewColor(bus.getColor());
            recorrido.addViewToMain(row);
        }
        ((LinearLayout) findViewById(R.id.lytRecorrido)).addView(recorrido);

        sendScreenView("BusStops");
        loadAd((LinearLayout) findViewById(R.id.lytMain));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bus_stops, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_map) {
            // The map is found by name in the app's package, as the other screens find it; with
            // BUS_ID alone it draws this route's stops.
            Intent intent = new Intent().setClassName(this, getPackageName() + ".Map");
            intent.putExtra("BUS_ID", busId);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
