// Part of the Google Maps SDK stand-in (the map renderer is not available here): the view a
// SupportMapFragment shows. It draws the map's polylines and markers (their icons) on a plain
// background at the camera's projection, and the title of the marker whose info window is shown.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

class MapRenderView extends View {
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    MapRenderView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xE6, 0xDF));
        Projection projection = map.getProjection();
        float density = getResources().getDisplayMetrics().density;
        for (Polyline line : map.polylines()) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth() * density);
            Point previous = null;
            for (LatLng point : line.getPoints()) {
                Point p = projection.toScreenLocation(point);
                if (previous != null) canvas.drawLine(previous.x, previous.y, p.x, p.y, paint);
                previous = p;
            }
        }
        int size = (int) (24 * density);
        for (Marker marker : map.markers()) {
            Point p = projection.toScreenLocation(marker.getPosition());
            Drawable icon = null;
            try {
                // Only drawable-resource icons are drawn. A missing or unloadable icon becomes a
                // plain red dot here, where the real map shows its default marker pin.
                if (marker.getIcon() != null && marker.getIcon().getResourceId() != 0)
                    icon = getResources().getDrawable(marker.getIcon().getResourceId(), null);
            } catch (RuntimeException ignored) {
            }
            if (icon != null) {
                icon.setBounds(p.x - size / 2, p.y - size, p.x + size / 2, p.y);
                icon.draw(canvas);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(p.x, p.y - size / 2f, size / 3f, paint);
            }
        }
        Marker shown = map.shownInfoWindow();
        if (shown != null && shown.getTitle() != null) {
            Point p = projection.toScreenLocation(shown.getPosition());
            paint.setColor(Color.BLACK);
            paint.setTextSize(14 * density);
            // Only the marker's title is drawn as plain text. The real map draws the view from the
            // InfoWindowAdapter, or its default window with the snippet.
            canvas.drawText(shown.getTitle(), p.x, p.y - size - 4 * density, paint);
        }
    }
}
