/*
 * A compound row view that, on construction, inflates its layout into itself and caches the child
 * images, texts and line found by ID. The string and int setters then push content straight into
 * those cached children. Both constructors run the same lookup, so every field is filled before
 * any setter runs. The ImageView and TextView setters only swap the cached reference.
 */
package com.ixrivik.objects;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrivik.shared.R;

public class RecorridoBusOnlineView extends LinearLayout {

    private ImageView imgTop;
    private ImageView imgCenter;
    private ImageView imgBottom;
    private TextView txtInfo;
    private TextView txtNombre;
    private TextView txtDireccion;
    private TextView txtInfoDown;
    private View lineView;

    public ImageView getImgTop() {
        return imgTop;
    }

    /**
     * This replaces only the field, and the inflated ImageView stays in the layout. Later
     * setImgTop(int) calls act on the view passed in here.
     */
    public void setImgTop(ImageView imgTop) {
        this.imgTop = imgTop;
    }

    public ImageView getImgCenter() {
        return imgCenter;
    }

    public void setImgCenter(ImageView imgCenter) {
        this.imgCenter = imgCenter;
    }

    public ImageView getImgBottom() {
        return imgBottom;
    }

    public void setImgBottom(ImageView imgBottom) {
        this.imgBottom = imgBottom;
    }

    public TextView getTxtInfo() {
        return txtInfo;
    }

    public void setTxtInfo(TextView txtInfo) {
        this.txtInfo = txtInfo;
    }

    public TextView getTxtInfoDown() {
        return txtInfoDown;
    }

    public void setTxtInfoDown(TextView txtInfoDown) {
        this.txtInfoDown = txtInfoDown;
    }

    public TextView getTxtNombre() {
        return txtNombre;
    }

    public void setTxtNombre(TextView txtNombre) {
        this.txtNombre = txtNombre;
    }

    public TextView getTxtDireccion() {
        return txtDireccion;
    }

    public void setTxtDireccion(TextView txtDireccion) {
        this.txtDireccion = txtDireccion;
    }

    public RecorridoBusOnlineView(Context context) {
        super(context);
        initializeViews(context);
    }

    public RecorridoBusOnlineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    /**
     * Inflating with this as root attaches the layout's children directly to this LinearLayout.
     * The casts assume each ID names a view of the cast type; otherwise a ClassCastException is
     * thrown.
     */
    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.recorrido_bus_online_layout, this);
        lineView= findViewById(R.id.lineView);
        imgTop = (ImageView) findViewById(R.id.imgTop);
        imgCenter = (ImageView) findViewById(R.id.imgCenter);
        imgBottom = (ImageView) findViewById(R.id.imgBottom);
        txtInfo = (TextView) findViewById(R.id.txtInfo);
        txtInfoDown = (TextView) findViewById(R.id.textInfoDown);
        txtNombre = (TextView) findViewById(R.id.txtNombreParada);
        txtDireccion =(TextView) findViewById(R.id.txtDireccionParada);
    }


    /**
     * Applies a drawable resource ID to whichever view the imgTop field currently references.
     */
    public void setImgTop(int id){
        this.imgTop.setImageResource(id);
    }

    public void setImgCenter(int id){
        this.imgCenter.setImageResource(id);
    }

    public void setImgBottom(int id){
        this.imgBottom.setImageResource(id);
    }



    public void setTxtInfo(String txt){
        this.txtInfo.setText(txt);
    }

    public void setTextInfoDown(String text){
        // Visibility is forced to VISIBLE on every call, and no method here hides the view again.
        this.txtInfoDown.setVisibility(VISIBLE);
        this.txtInfoDown.setText(text);
    }

    public void setLineViewColor(String color){
        // Color.parseColor takes forms like "#RRGGBB". For example, "#FF0000" paints the line red,
        // and an unparseable string throws IllegalArgumentException.
        this.lineView.setBackgroundColor(Color.parseColor(color));
    }

    public void setTxtNombre(String txt){
        this.txtNombre.setText(txt);
    }

    public void setTxtDireccion(String txt){
        this.txtDireccion.setText(txt);
    }
}
