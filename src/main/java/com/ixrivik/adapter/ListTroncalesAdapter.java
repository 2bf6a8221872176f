/*
 * Backs a list of trunk lines, each row a coloured box with the line's name and description. The
 * caller supplies the list and replaces it through updateResults, which makes the list redraw its
 * rows. animateView is a standalone helper that slides any view upward into place.
 */
package com.ixrivik.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrivik.objects.Troncal;
import com.ixrivik.shared.R;

import java.util.List;

public class ListTroncalesAdapter extends BaseAdapter {

	private Context context;
	private List<Troncal> values;
	private SharedPreferences preferences;
	private boolean isAuthenticated;
	/**
	 * Holds only the item most recently bound in getView and is overwritten on every call.
	 */
	private Troncal troncal;
	
	public ListTroncalesAdapter(Context context, List<Troncal> values) {
		this.context = context;
		this.values = values;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A new row is inflated on each call, and convertView is never reused, so every row gets
		// its own views.
		View rowView = inflater.inflate(R.layout.troncal_item, null);
		RelativeLayout lytTroncal = (RelativeLayout) rowView.findViewById(R.id.lytTroncal);
		TextView txtName = (TextView) rowView.findViewById(R.id.txtTroncalName);
		TextView txtDesc = (TextView) rowView.findViewById(R.id.txtTroncalDesc);
		
		troncal = values.get(position);
		
		if (troncal != null) {
		    // The row layout's background must be a GradientDrawable, or this cast throws
		    // ClassCastException.
		    GradientDrawable lytBackground = (GradientDrawable) lytTroncal.getBackground();
		    // Color.parseColor throws IllegalArgumentException when the stored colour string
		    // cannot be parsed.
		    lytBackground.setColor(Color.parseColor(troncal.getColor()));
            txtName.setText(troncal.getName());
            txtName.setContentDescription(troncal.getName());
            txtDesc.setText(troncal.getDescription());
            txtDesc.setContentDescription(troncal.getDescription());
		}
		
		return rowView;
	}

	@Override
	public int getCount() {
		return (values!=null?values.size():-1);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Swaps the list reference rather than copying it, then notifies observers so every visible
	 * row is rebuilt from the new data.
	 */
	public void updateResults(List<Troncal> data) {
        values = data;
        this.notifyDataSetChanged(); 
        }
	
	public void animateView(View v, int timeAnimation)
    {
        // The same number sets both the starting vertical offset in pixels and the duration in
        // milliseconds, so 300 starts the view 300 px below its place and slides it up in 300 ms.
        final TranslateAnimation translateAnim = new TranslateAnimation(0.0f, 0.0f, timeAnimation, 0.0f);
        // Cancels any running animation so the new one always starts from its own first frame.
        v.clearAnimation();
        translateAnim.setDuration(timeAnimation);
        translateAnim.setFillBefore(true);
        v.startAnimation(translateAnim);
    }
}
