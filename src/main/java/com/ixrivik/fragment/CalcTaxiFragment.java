/*
 * Computes and shows a taxi fare from a typed unit count plus optional surcharges. onCreate reads
 * per-unit, minimum and surcharge amounts from the arguments Bundle, and onCreateView wires the
 * views. Each edit to the units field and each tap on a surcharge card calls calculatePrice, which
 * rewrites the total text. The four boolean flags are shared by the card listeners, drawCard and
 * calculatePrice. A details link opens a dialog whose layout and cancel button ids also come from
 * the arguments.
 */
package com.ixrivik.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.cardview.widget.CardView;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import base.activity.BaseIxrivikHome;

import com.ixrivik.shared.R;

import util.UtilsXa;

public class CalcTaxiFragment extends Fragment {

	/**
	 * Surcharge switches flipped by the card listeners; calculatePrice adds the matching amount
	 * for each one that is true.
	 */
	private boolean			isDoor			= false;
	private boolean			isNight			= false;
	private boolean			isTerminal		= false;
	private boolean			isAirport		= false;

	/**
	 * The toolbar of this fragment's current view, which onResume passes to the activity.
	 */
	private Toolbar			toolbar;
	private TextView		txtTotal;
	private EditText		editUnits;

	/**
	 * Amounts read once in onCreate; Bundle.getInt yields 0 for any key that is absent.
	 */
	private int				unitValue;
	private int				nightValue;
	private int				minimum;
	private int				doorValue;
	private int				terminalValue;
	private int				airportValue;
	/**
	 * Resource ids rather than amounts: the dialog layout and the id of its cancel button, used by
	 * showRecargosDetail.
	 */
	private int				lytRecagos;
	private int				btnCancelId;
	private UtilsXa			utx;

	public CalcTaxiFragment() {

	}

	/**
	 * Attaches an empty Bundle, so getArguments in onCreate returns a non-null Bundle even when no
	 * values are put into it.
	 */
	public static CalcTaxiFragment newInstance() {
		CalcTaxiFragment fragment = new CalcTaxiFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		unitValue = args.getInt("UNIT");
		minimum = args.getInt("MINIMUM");
		nightValue = args.getInt("NIGHT");
		doorValue = args.getInt("DOOR");
		terminalValue = args.getInt("TERMINAL");
		airportValue = args.getInt("AIRPORT");
		lytRecagos = args.getInt("LYT_RECARGOS");
		btnCancelId = args.getInt("BTN_CANCEL");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_calc, container, false);

		toolbar = (Toolbar) v.findViewById(R.id.toolbar);

		utx = new UtilsXa(getActivity());

		txtTotal = (TextView) v.findViewById(R.id.txtTotal);
		// Placeholder text; the door click below replaces it with a full calculation before the
		// view is returned.
		txtTotal.setText("$" + String.format("%,d", minimum));

		editUnits = (EditText) v.findViewById(R.id.editUnits);
		editUnits.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An emptied field triggers no recalculation, so the previous total stays on
				// screen.
				if (!editUnits.getText().toString().isEmpty()) {
					calculatePrice();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		CardView cardAirport = (CardView) v.findViewById(R.id.cardAirport);
		CardView cardNight = (CardView) v.findViewById(R.id.cardNight);
		CardView cardDoor = (CardView) v.findViewById(R.id.cardDoor);
		CardView cardTerminal = (CardView) v.findViewById(R.id.cardTerminal);
		CardView cardTotal = (CardView) v.findViewById(R.id.cardTotal);

		// A recreated view shows the surcharges this fragment still has on.
		drawCard(cardAirport, isAirport);
		drawCard(cardNight, isNight);
		drawCard(cardDoor, isDoor);
		drawCard(cardTerminal, isTerminal);
		cardTotal.setBackgroundColor(utx.getPrimaryColor(getActivity()));

		cardDoor.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each card listener follows the same pattern: invert its flag, recolour the
				// tapped card, then recompute the total.
				if (isDoor) {
					isDoor = false;
				} else {
					isDoor = true;

				}
				drawCard(v, isDoor);
				calculatePrice();
			}
		});
		// Runs after txtTotal and editUnits are set, because calculatePrice reads both. Each view,
		// a recreated one too, starts with the door surcharge on, highlights its card and replaces
		// the bare minimum shown above.
		isDoor = false;
		cardDoor.callOnClick();

		cardNight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isNight) {
					isNight = false;
				} else {
					isNight = true;
				}
				drawCard(v, isNight);
				calculatePrice();
			}
		});

		cardTerminal.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isTerminal) {
					isTerminal = false;
				} else {
					isTerminal = true;
				}
				drawCard(v, isTerminal);
				calculatePrice();
			}
		});

		cardAirport.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isAirport) {
					isAirport = false;
				} else {
					isAirport = true;
				}
				drawCard(v, isAirport);
				calculatePrice();
			}
		});

		TextView txtDeatils = (TextView) v.findViewById(R.id.txtDetails);
		// The underline spans the layout's existing text from index 0 to its full length.
		SpannableString content = new SpannableString(txtDeatils.getText());
		content.setSpan(new UnderlineSpan(), 0, txtDeatils.getText().length(),
				0);
		txtDeatils.setText(content);
		txtDeatils.setTextColor(utx.getAccentColor(getActivity()));
		txtDeatils.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showRecargosDetail();
			}
		});

		return v;
	}

	/**
	 * The accent colour marks an active surcharge and the primary colour an inactive one.
	 */
	private void drawCard(View v, boolean isActive) {
		if (isActive) {
			v.setBackgroundColor(utx.getAccentColor(getActivity()));
		} else {
			v.setBackgroundColor(utx.getPrimaryColor(getActivity()));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Analytics and the ad load only when the host is a BaseIxrivikHome.
		if (getActivity() instanceof BaseIxrivikHome) {
			((BaseIxrivikHome) getActivity()).sendScreenView("Calculator");
			((BaseIxrivikHome) getActivity()).loadAd((LinearLayout) getView()
					.findViewById(R.id.lytFrgMain));
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		// Runs on every resume so the activity gets the toolbar of the view currently shown.
		if (getActivity() instanceof BaseIxrivikHome)
			((BaseIxrivikHome) getActivity()).configureToolbar(toolbar);
		super.onResume();
	}

	private void showRecargosDetail() {

		// The dialog body is inflated from lytRecagos, so btnCancelId must name a Button inside
		// that layout for the lookup below to find it.
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(lytRecagos);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		Button btnCancel = (Button) dialog.findViewById(btnCancelId);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.show();
	}

	private void calculatePrice() {

		int units;
		// Reached from the card listeners and the door call in onCreateView, where the field may
		// be empty; an empty field is treated as 28 units. Text that is not an int makes
		// Integer.valueOf throw NumberFormatException.
		if (editUnits.getText().toString().isEmpty()) {
			units = 28;
		} else {
			units = Integer.valueOf(editUnits.getText().toString());
		}
		int total;
		// Up to 50 units, including the empty-field case, the fare is the flat minimum. Above that
		// it is units times unitValue; for example, 60 units at 87 gives 5220.
		if (units <= 50) {
			total = minimum;
		} else {
			total = units * unitValue;
		}
		// Round to the nearest hundred
		int aprox = total % 100;

		// Only the base fare is rounded, and surcharges are added afterwards unrounded. For
		// example, 5220 has a remainder of 20 and drops to 5200, while 5270 has a remainder of 70
		// and rises by 30 to 5300; a remainder of exactly 50 rounds up.
		if (aprox < 50) {
			total = total - aprox;
		} else {
			total = total + (100 - aprox);
		}

		if (isNight) {
			total += nightValue;
		}
		if (isDoor) {
			total += doorValue;
		}
		if (isTerminal) {
			total += terminalValue;
		}
		if (isAirport) {
			total += airportValue;
		}

		// %,d adds locale grouping separators, so 5300 shows as $5,300 in an English locale.
		txtTotal.setText("$" + String.format("%,d", total));

	}

}
