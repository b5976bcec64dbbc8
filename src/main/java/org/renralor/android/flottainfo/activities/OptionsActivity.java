/*
 * Offers alarm and vehicle actions for the vehicle passed in from the map: cancelling the current
 * alert, dialling a number, remotely disabling or enabling the vehicle, and returning home. The
 * vehicle and the alert arrive as JSON extras. The result starts as RESULT_CANCELED, becomes
 * RESULT_OK after a successful remote call, and becomes RESULT_GO_TO_HOME from the home button;
 * the last setResult before finishing is the one delivered.
 */
package org.renralor.android.flottainfo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;

import org.renralor.android.flottainfo.R;
import org.renralor.android.flottainfo.RemoteServices;
import org.renralor.android.flottainfo.entities.Vehicle;
import org.renralor.android.flottainfo.entities.VehicleBase;
import org.renralor.android.flottainfo.entities.VehiclePosition;
import org.renralor.android.flottainfo.tools.ProgressDialogTask;

public class OptionsActivity extends BaseActivity {
	
	/**
	 * The map screen answers this result code by starting the home activity. It has to differ from
	 * RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	public static final int RESULT_GO_TO_HOME = 2;
	
	private VehiclePosition alert = null;
	private Vehicle vehicle = null;
	private Button btn_cancel_alarm;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, because Android rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		// A colour of 0 is fully transparent, so only the layout's own views are visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
        
		setContentView(R.layout.alarm_options);
		
		// The result stays this unless a later action sets another.
		setResult(Activity.RESULT_CANCELED);
		
		// Stretches the window to the full screen width.
		WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(params);
        
        btn_cancel_alarm = (Button)findViewById(R.id.btn_cancel_alarm);
		
		Gson gson = new Gson();
		if (getIntent().hasExtra("alert")) {
			alert = gson.fromJson(getIntent().getStringExtra("alert"), VehiclePosition.class);
			if (getIntent().hasExtra("vehicle")) {
				vehicle = gson.fromJson(getIntent().getStringExtra("vehicle"), Vehicle.class);
			} else {
				// An alert without a vehicle closes the screen at once.
				finish();
			}
		} else {
			// Without an alert there is nothing to cancel; the vehicle is still needed to disable or enable it.
			btn_cancel_alarm.setVisibility(View.GONE);
			if (getIntent().hasExtra("vehicle")) vehicle = gson.fromJson(getIntent().getStringExtra("vehicle"), Vehicle.class);
		}
	}
	
	
	/**
	 * The button is hidden when there is no alert, so this runs only with an alert to send.
	 */
	public void onCancelAlertClick(View v) {
		new CancelAlarmTask().execute(getApplicationContext());
	}
	
	
	/**
	 * ACTION_DIAL only opens the dialer with the number filled in and places no call. Any failure
	 * to start it, such as having no dialer app, shows a generic error toast.
	 */
	public void onCallDispatcherClick(View v) {
		try {
			Intent dialIntent = new Intent();
			dialIntent.setAction(Intent.ACTION_DIAL);
			dialIntent.setData(Uri.parse("tel:+36000000000"));
			startActivity(dialIntent);  
		} catch (Exception ex) {
			Toast.makeText(this, R.string.msg_muvelet_hiba, Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Disabling asks for confirmation first; enabling does not.
	 */
	public void onDisableClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.pop_msg_engine_disable_warning);
		builder.setPositiveButton(getString(R.string.pop_btn_igen), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	new TiltasEngedelyezesTask().execute(true);
		    }
		});
		builder.setNegativeButton(getString(R.string.pop_btn_nem), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    }
		});
		builder.show();
	}

	
	public void onEnableClick(View v) {
		new TiltasEngedelyezesTask().execute(false);
	}
	
	
	public void onHomeClick(View v) {
		setResult(RESULT_GO_TO_HOME);
		finish();
	}
	
	
	/**
	 * Sends the disable flag for the vehicle: true from onDisableClick, false from onEnableClick.
	 */
	private class TiltasEngedelyezesTask extends ProgressDialogTask<Boolean, Object, String> {
		
		/**
		 * Kept from doInBackground so that onPostExecute can choose between the disabled and the
		 * enabled toast.
		 */
		private boolean tiltva;
			
		public TiltasEngedelyezesTask() {
			super(OptionsActivity.this, getString(R.string.pop_tit_please_wait), false);
		}
		
		@Override
		protected String doInBackground(Boolean... params) {
				
			String result = null;
				
			tiltva = params[0].booleanValue();
			try {
					
				RemoteServices rs = new RemoteServices(getApplication());
				VehicleBase base = vehicle.getBaseCopy();
				rs.setVehicleDisabled(base, tiltva);
					
			} catch (Exception e) {
				// Falls back to a generic message, so a failure with no exception message is still
				// reported and not taken for success.
				result = e.getMessage() != null ? e.getMessage() : getString(R.string.msg_muvelet_hiba);
				e.printStackTrace();
			}
				
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
				
			} else {
				// Success sets RESULT_OK but leaves the screen open; a later home click overrides
				// it.
				setResult(Activity.RESULT_OK);
				Toast.makeText(OptionsActivity.this, tiltva ? R.string.toast_vehicle_disabled : R.string.toast_vehicle_enabled, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	
	private class CancelAlarmTask extends ProgressDialogTask<Object, Object, String> {
		
		public CancelAlarmTask() {
			super(OptionsActivity.this, getString(R.string.pop_tit_please_wait), false);
		}
		
		@Override
		protected String doInBackground(Object... params) {
				
			String result = null;
				
			try {
					
				RemoteServices rs = new RemoteServices(getApplication());
				rs.cancelAlert(alert);
					
			} catch (Exception ex) {
				result = ex.getMessage() != null ? ex.getMessage() : getString(R.string.msg_muvelet_hiba);
				ex.printStackTrace();
			}
				
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
				
			} else {
				// Handled like the disable task: RESULT_OK is set and the screen stays open.
				setResult(Activity.RESULT_OK);
				Toast.makeText(OptionsActivity.this, R.string.toast_alarm_canceled, Toast.LENGTH_LONG).show();
			}
		}
	}
}
