/*
 * A container view that inflates its layout into itself and caches a header text and an inner
 * LinearLayout. Callers can then set the header's text and background color and append child views
 * to the inner layout.
 */
package com.ixrivik.objects;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrivik.shared.R;

public class RecorridoView extends LinearLayout {

    private LinearLayout mainRecorrido;
    private TextView txtTroncal;

    public RecorridoView(Context context) {
        super(context);
        initializeViews(context);
    }

    public RecorridoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.recorrido_layout, this);
        mainRecorrido = (LinearLayout) findViewById(R.id.mainRecorrido);
        txtTroncal = (TextView) findViewById(R.id.txtTroncal);
    }

    public void setTextTroncal(String txt) {
        this.txtTroncal.setText(txt);
    }

    /**
     * The string goes through Color.parseColor. A value such as "#00AA00" works, and an
     * unparseable one throws IllegalArgumentException.
     */
    public void setTroncalColor(String color) {
        this.txtTroncal.setBackgroundColor(Color.parseColor(color));
    }

    /**
     * Views are appended in call order, after any children the inflated inner layout already
     * holds.
     */
    public void addViewToMain(View v){
        this.mainRecorrido.addView(v);
    }
}
