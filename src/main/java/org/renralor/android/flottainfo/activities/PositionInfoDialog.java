/*
 * Shows one recorded vehicle position in a full-width dialog: the vehicle name as title, the date,
 * time and arrival fields, the speed in the unit chosen in settings, and the status when one is
 * present. The street address comes later from LocationToAddressTask, which reverse-geocodes the
 * coordinates off the main thread. The task only reveals the address row when it gets a non-empty
 * result. The views are kept in fields so the task's onPostExecute can reach them after the
 * constructor returns.
 */
package org.renralor.android.flottainfo.activities;

import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import org.renralor.android.flottainfo.R;
import org.renralor.android.flottainfo.entities.Vehicle;
import org.renralor.android.flottainfo.entities.VehiclePosition;

public class PositionInfoDialog extends Dialog {

	LinearLayout ll_address;
	TextView tv_speed;
	TextView tv_address;
	TextView tv_date;
	TextView tv_ido;
	TextView tv_beerkezes;
	TextView tv_state;

	public PositionInfoDialog(final Context context, VehiclePosition position,
			Vehicle vehicle) {
		super(context);
		setContentView(R.layout.event_info_dialog);
		// Width is set after setContentView and then written back through setAttributes so the
		// dialog spans the screen width.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);
		
		ll_address = (LinearLayout) findViewById(R.id.ll_address);
		tv_speed = (TextView) findViewById(R.id.tv_speed);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_date = (TextView) findViewById(R.id.tv_date);
		tv_ido = (TextView) findViewById(R.id.tv_ido);
		tv_beerkezes = (TextView) findViewById(R.id.tv_beerkezes);
		tv_state = (TextView) findViewById(R.id.tv_state);

		// The "metric" setting defaults to true, so km/h is shown unless the user has turned it
		// off.
		boolean metric = PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("metric", true);

		setTitle(vehicle.megnevezes);
		tv_date.setText(position.datum);
		tv_ido.setText(position.ido);
		tv_beerkezes.setText(position.beerkezes);
		DecimalFormat speedFormat = new DecimalFormat("0.0");
		if (metric) {
			// Metric shows sebesseg (mph) times 1.609344 with one decimal: 10 becomes "16.1 Km/h".
			tv_speed.setText(speedFormat.format(position.sebesseg * 1.609344)
					+ " Km/h");
		} else {
			tv_speed.setText(speedFormat.format(position.sebesseg) + " Mph");
		}

		// When statusz is null, tv_state is left as the layout defines it.
		if (position.statusz != null)
			tv_state.setText(position.getStateString(getContext()
					.getResources()));

		// Geocoding can block on the network, so it runs in an AsyncTask; all other fields are
		// already filled before it starts.
		new LocationToAddressTask().execute(position);

		findViewById(R.id.btn_close).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
	}

	private class LocationToAddressTask extends
			AsyncTask<VehiclePosition, Object, String> {

		@Override
		protected String doInBackground(VehiclePosition... params) {
			String s = null;
			VehiclePosition p = params[0];

			// If either lat or lng is exactly zero, no lookup is made and the task returns null.
			if (p.lat != 0 && p.lng != 0) {
				Geocoder gc = new Geocoder(getContext());

				try {
					List<Address> addresses = gc.getFromLocation(p.lat, p.lng,
							1);
					if (addresses != null && !addresses.isEmpty()) {
						Address addr = addresses.get(0);
						s = "";
						boolean first = true;
						int i = 0;

						try {
							while (true) {
								String line = addr.getAddressLine(i);
								if (line == null)
									break;
								if (!first)
									s += ", ";
								else
									first = false;
								s += line;

								i++;
							}
						} catch (Exception ex) {
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result (skipped coordinates, no match or a geocoder error) and an empty one
			// both leave the address row hidden or unchanged.
			if (result != null && result.length() > 0) {
				ll_address.setVisibility(View.VISIBLE);
				tv_address.setText(result);
			}
		}

	}

}
