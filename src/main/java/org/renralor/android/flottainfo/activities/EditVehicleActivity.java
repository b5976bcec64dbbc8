/*
 * Screen for adding a tracked vehicle or editing an existing one, including its photo and two
 * remote on/off flags (tiltva and szerviz). onCreate treats a missing or negative "vehicle_id"
 * extra as add mode. Otherwise it loads the vehicle from the local Database and starts background
 * tasks that fill in its last position, stored image, flag states and a server popup. Those tasks
 * write activity fields (position, popup, tiltva, szerviz, image) that the click handlers read
 * later. Saving validates the form, fetches the authoritative record from RemoteServices, rewrites
 * the local row and image, then returns RESULT_OK with the resulting id.
 */
package org.renralor.android.flottainfo.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.renralor.android.flottainfo.Database;
import org.renralor.android.flottainfo.FlottaInfo;
import org.renralor.android.flottainfo.R;
import org.renralor.android.flottainfo.RemoteServices;
import org.renralor.android.flottainfo.entities.Popup;
import org.renralor.android.flottainfo.entities.Vehicle;
import org.renralor.android.flottainfo.entities.VehicleBase;
import org.renralor.android.flottainfo.entities.VehiclePosition;
import org.renralor.android.flottainfo.tools.GraphicTools;
import org.renralor.android.flottainfo.tools.ProgressDialogTask;

/**
 * The activity result stays RESULT_CANCELED unless a save, a delete or a flag change succeeds.
 * Most work runs in ProgressDialogTask subclasses, and their onPostExecute methods update the
 * views.
 */
public class EditVehicleActivity extends BaseActivity {

	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult. They may reuse the
	 * values of the permission codes below because those arrive through a separate callback.
	 */
	private static final int ACTIVITY_GALLERY = 1;
	private static final int ACTIVITY_CAMERA = 2;
	/**
	 * Passed to GraphicTools.getPreview for both gallery and camera images, so both sources yield
	 * previews built with the same size argument.
	 */
	private static final int IMAGE_SIZE = 256;
	
	/**
	 * Request codes matched in onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 2;
	
	TextView tv_title;
	EditText edit_imei;
	EditText edit_phone;
	EditText edit_pass;
	EditText edit_name;
	TextView tv_info;
	TextView tv_state;
	private Button btn_delete;
	private Button btn_photo_edit_empty;
	private CheckBox cb_riasztas;
	ImageButton btn_photo_edit;

	/**
	 * Set in onCreate when the intent has no usable vehicle_id; cleared after a successful save.
	 */
	boolean addNew = false;
	Vehicle vehicle = null;
	Popup popup = null;
	/**
	 * Current photo shown on the photo button; null means no photo, and it is written to the
	 * database only through saveImage.
	 */
	Bitmap image = null;
	/**
	 * Tells saveImage whether to touch the stored image at all; it stays false when the user never
	 * picked, shot or removed a photo.
	 */
	boolean imageChanged = false;
	/**
	 * Temporary file that the camera app writes into; it is kept across activity recreation so
	 * onActivityResult can still read it.
	 */
	File capturedImage = null;
    String myPhoneNumber;
    SharedPreferences preferences;
	int vehicleId;
	VehiclePosition position = null;
	String statuszString;
	/**
	 * Null means the flag is still unknown; it is filled from intent extras or by
	 * TiltasLekerdezesTask, and the toggle handlers need it set.
	 */
	private Boolean tiltva = null, szerviz = null;
	/**
	 * Counts denied permission requests; any denial result reaches the check at the end of
	 * onRequestPermissionsResult and shows permDeniedPopUp.
	 */
	private int nincsEngedely = 0;
	
	/**
	 * Reads the vehicle id, restores photo state after recreation, and then branches into add mode
	 * or edit mode.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_vehicle);
		// Default result, so leaving through Cancel or Back tells the caller nothing changed.
		setResult(RESULT_CANCELED);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

		btn_delete = (Button) findViewById(R.id.btn_delete);
		btn_photo_edit_empty = (Button) findViewById(R.id.btn_photo_edit_empty);
		btn_photo_edit = (ImageButton) findViewById(R.id.btn_photo_edit);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_state = (TextView) findViewById(R.id.tv_state);
		edit_imei = (EditText) findViewById(R.id.edit_imei);
		edit_phone = (EditText) findViewById(R.id.edit_phone);
		edit_pass = (EditText) findViewById(R.id.edit_pass);
		edit_name = (EditText) findViewById(R.id.edit_name);
		tv_info = (TextView) findViewById(R.id.tv_info);
		cb_riasztas = (CheckBox) findViewById(R.id.cb_riasztas);
		
		tv_info.setText("");
		
		// -1 is the fallback, and any negative id means add mode.
		vehicleId = getIntent().getIntExtra("vehicle_id", -1);
		if(vehicleId < 0) {
			addNew = true;
		}
		
		// Restoring the bitmap through setImage also fixes which photo button is visible; for
		// example, after a rotation with a freshly picked photo, that photo stays shown and
		// imageChanged stays true.
		if(savedInstanceState != null) {
			setImage((Bitmap) savedInstanceState.getParcelable("image"));
			imageChanged = savedInstanceState.getBoolean("imageChanged");
			// The key exists only when onSaveInstanceState had a non-null file, which matches the
			// null check there.
			if(savedInstanceState.containsKey("capturedImage")) {
				capturedImage = new File(savedInstanceState.getString("capturedImage"));
			}
		}
		
		if(addNew) {
			vehicle = new Vehicle();
			btn_delete.setVisibility(View.INVISIBLE);
			tv_state.setVisibility(View.INVISIBLE);

            // The phone number and terulet last saved in onSaveClick prefill a new vehicle; the
            // phone field falls back to "+36" when nothing is stored yet.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            edit_phone.setText(preferences.getString("phone_number", "+36"));
            edit_pass.setText(preferences.getString("password", ""));
		} else {
			Log.i("flottainfo", "onCreate edit");
			
			Database database = Database.getDatabase(getApplicationContext());
			// endReading runs in finally, so an exception from getVehicleById still closes the
			// read bracket and leaves vehicle null.
			database.beginReading();
			try {
				vehicle = database.getVehicleById(vehicleId);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endReading();
			}
			// A vehicle that was not found, or a lookup that threw, closes the screen instead of
			// editing nothing.
			if(vehicle == null) {
				finish();
			} else {
				new PositionListLoaderTask().execute(vehicle);
				// If a bitmap was restored from saved state it may be an unsaved new photo, so the
				// stored image is not loaded over it.
				if(image == null) {
					new ImageLoaderTask().execute(getApplicationContext());
				}
				
				// The caller can pass known flag values as extras; the remote query below runs
				// only if at least one of them is still unknown.
				if(getIntent().hasExtra("tiltva"))
					setVehicleDisabled(getIntent().getBooleanExtra("tiltva", false));
				if(getIntent().hasExtra("szerviz"))
					setVehicleSzerviz(getIntent().getBooleanExtra("szerviz", false));

				if(tiltva == null || szerviz == null) {
					new TiltasLekerdezesTask().execute(vehicle);
					Log.i("flottainfo", "tiltva = null, szerviz = null > TiltasLekerdezesTask");
				}

				// Fills the form from local data right away; the background tasks started here
				// update the state, image and flags when they finish.
				updateGui();
				
				// The loaded popup also controls whether the flag toggles proceed, in
				// onEnableDisableClick and onSzervizClick.
				new PopupLoaderTask().execute(vehicle);
			}
		}
		
	}

	/**
	 * When storage is granted, the app storage is initialised and the method returns without
	 * opening the photo dialog, so the user taps the photo button again. When the camera is
	 * granted, the camera opens directly. Any denial increments nincsEngedely and falls through to
	 * the denial popup.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	FlottaInfo app = (FlottaInfo) getApplication();
	        		app.initStorage();
	        		// permission was granted, yay!
	        		return;
	            } else {
					nincsEngedely++;
	            }
	            break;
	        }
	        case MY_PERMISSIONS_REQUEST_CAMERA: {
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        			capturedImage = GraphicTools.takePicture(this, ACTIVITY_CAMERA);
        			return;
	            } else {
					nincsEngedely++;
	            }
	        }
	    }
		if(nincsEngedely > 0)
			permDeniedPopUp();
	}

	/**
	 * Rationale dialog shown when the system says one is due; OK asks for storage permission
	 * again, and the skip button only dismisses the dialog.
	 */
	private void storagePermPopUp() {
		AlertDialog.Builder askBuilder = new AlertDialog.Builder(this);
		askBuilder.setTitle("Figyelem!");
		askBuilder.setMessage("Az APP-nak szüksége van a rendszer \"Tároló\" engedélyére, hogy kezelje a jármű fényképét.");
		askBuilder.setPositiveButton(getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ActivityCompat.requestPermissions(EditVehicleActivity.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
			}
		});
		askBuilder.setNegativeButton(getString(R.string.pop_btn_kihagy), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog askDialog = askBuilder.create();
		askDialog.show();
	}

	/**
	 * Same flow as storagePermPopUp for the camera permission, used from the photo dialog's first
	 * item.
	 */
	private void cameraPermPopUp() {
		AlertDialog.Builder askBuilder = new AlertDialog.Builder(this);
		askBuilder.setTitle("Figyelem!");
		askBuilder.setMessage("Az APP-nak szüksége van a rendszer \"Kamera\" engedélyére, hogy fényképet készíthessen a járműhöz.");
		askBuilder.setPositiveButton(getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ActivityCompat.requestPermissions(EditVehicleActivity.this,
						new String[]{Manifest.permission.CAMERA},
						MY_PERMISSIONS_REQUEST_CAMERA);
			}
		});
		askBuilder.setNegativeButton(getString(R.string.pop_btn_kihagy), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog askDialog = askBuilder.create();
		askDialog.show();
	}
	
	/**
	 * Informational only; its single button dismisses the dialog without requesting anything.
	 */
	private void permDeniedPopUp() {
		AlertDialog.Builder askBuilder = new AlertDialog.Builder(this);
		askBuilder.setTitle("Figyelem!");
		askBuilder.setMessage("A szükséges engedély nélkül a járműhöz nem lehet fényképet adni!\nA Beállítások > Alkalmazások > FlottaInfo > Engedélyek menüben engedélyezheted.");
		askBuilder.setPositiveButton(getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog askDialog = askBuilder.create();
		askDialog.show();
	}

	/**
	 * Saves the three photo-related fields that onCreate reads back; the file is stored as an
	 * absolute path string, and only when it exists.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("image", image);
		outState.putBoolean("imageChanged", imageChanged);
		if(capturedImage != null) {
			outState.putString("capturedImage", capturedImage.getAbsolutePath());
		}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Turns the picked or captured picture into a preview bitmap of IMAGE_SIZE and shows it;
	 * cancelled results leave everything as it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
			case ACTIVITY_GALLERY:
				if(resultCode == RESULT_OK) {
					imageChanged = true;
					
					Uri uri = data.getData();
					if(uri != null) {
						Log.i("IMAGE URI", uri.toString());
						
						// The content URI is resolved to a file path; when that fails, a toast is
						// shown and the current image is kept.
						String fileName = GraphicTools.getPathFromURI(this, uri);
						Log.i("flottainfo", "filename: "+fileName);
						if(fileName != null) {
							File image = new File(fileName);
							
							Log.i("flottainfo", "image.getPath(): "+image.getPath());
							
							this.image = GraphicTools.getPreview(image, IMAGE_SIZE);
							setImage(this.image);
							
						} else {
							Toast.makeText(this, "A kép nem tölthető be.", Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
				
			case ACTIVITY_CAMERA:
				if(resultCode == RESULT_OK) {
					if(capturedImage != null) {
						// A decoding exception is swallowed and leaves bitmap null, so a failed
						// capture neither changes the image nor sets imageChanged.
						Bitmap bitmap = null;
						try {
							bitmap = GraphicTools.getPreview(capturedImage, IMAGE_SIZE);
						} catch (Exception e) {
						}

						// The temporary file is deleted whether or not decoding worked; the
						// preview bitmap is all that is kept.
						capturedImage.delete();
						
						if(bitmap != null) {
							imageChanged = true;
							setImage(bitmap);
						}
					}
				}
				break;
		}
	}

	//==============================================================================================
	
	private void updateGui() {
		// Also used after a successful save, which is why it forces the delete button visible and
		// hides the title that add mode shows. The edit_pass field holds vehicle.terulet.
		tv_title.setVisibility(View.GONE);
		btn_delete.setVisibility(View.VISIBLE);

		edit_imei.setText(vehicle.imei);
		edit_phone.setText(vehicle.telszam);
		edit_pass.setText(vehicle.terulet);
		edit_name.setText(vehicle.megnevezes);
		cb_riasztas.setChecked(vehicle.riasztas);
		
		// Builds HTML with bold labels and skips empty parts; for example, a vehicle with only rsz
		// set produces just the vehicle-number line, and one with neither produces an empty info
		// text.
		StringBuilder builder = new StringBuilder();
		
		if(vehicle.nev != null && vehicle.nev.length() > 0) {
			builder.append("<b>"+getString(R.string.tv_info_name)+"</b> ");
			builder.append(vehicle.nev);
			builder.append("<br>");
		}
		
		if(vehicle.rsz != null && vehicle.rsz.length() > 0) {
			builder.append("<b>"+getString(R.string.tv_info_vehicle_number)+"</b> ");
			builder.append(FlottaInfo.rendszamFormazas(vehicle.rsz));
		}
		
		tv_info.setText(Html.fromHtml(builder.toString()));
		
	}

	//==============================================================================================

	public void onCancelClick(View view) {
		// Any RESULT_OK already set by a flag task stays in effect when the activity closes here.
		finish();
	}

	//==============================================================================================
	
	public void onDeleteClick(View view) {
		// Asks for confirmation; only "yes" starts DeleteVehicleTask with the vehicle currently
		// being edited.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.pop_msg_delete_vehicle));
		builder.setPositiveButton(getString(R.string.pop_btn_igen), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new DeleteVehicleTask().execute(vehicle);
			}
		});
		builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	//==============================================================================================

	public void onPhotoClick(View view) {
			// Storage permission is checked first. If it is missing, a rationale dialog or a
			// direct request is shown and the photo dialog does not open until the user taps again
			// after granting.
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					storagePermPopUp();
				} else {
					// Request the permission. The result will be received in onRequestPermissionResult().
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
				}
			} else {
				photo(view);
			}
	}

	/**
	 * Item indexes are fixed: 0 is the camera, 1 is the gallery, and 2 removes the photo. Item 2
	 * is offered only when the tap came from btn_photo_edit, which setImage shows only while a
	 * bitmap is set.
	 */
	void photo(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.add_photo));

		List<String> items = new LinkedList<String>();
		items.add(getString(R.string.take_photo));
		items.add(getString(R.string.from_library));
		if(view == btn_photo_edit) {
			items.add(getString(R.string.remove_image));
		}

		builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
					case 0:
						// The camera needs its own permission. takePicture returns the file the
						// camera will write, and onActivityResult reads it under ACTIVITY_CAMERA.
						if (ContextCompat.checkSelfPermission(EditVehicleActivity.this,
								Manifest.permission.CAMERA)
								!= PackageManager.PERMISSION_GRANTED) {
							if (ActivityCompat.shouldShowRequestPermissionRationale(EditVehicleActivity.this,
									Manifest.permission.CAMERA)) {
								cameraPermPopUp();
							} else {
								ActivityCompat.requestPermissions(EditVehicleActivity.this,
										new String[]{Manifest.permission.CAMERA},
										MY_PERMISSIONS_REQUEST_CAMERA);
							}
						}else{
							capturedImage = GraphicTools.takePicture(EditVehicleActivity.this, ACTIVITY_CAMERA);
						}
						break;

					case 1:
						Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(photoPickerIntent, ACTIVITY_GALLERY);
						break;

					case 2:
						// Setting imageChanged with a null image makes saveImage delete the stored
						// image on the next save.
						image = null;
						imageChanged = true;
						setImage(null);
						break;
				}
			}
		}).show();
	}
	
	/**
	 * Keeps exactly one of the two photo buttons visible: the empty-state button for null, the
	 * image button otherwise.
	 */
	private void setImage(Bitmap bitmap) {
		image = bitmap;
		
		btn_photo_edit_empty.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
		btn_photo_edit.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);

		if(bitmap != null) {
			btn_photo_edit.setImageBitmap(image);
		}
	}

	//==============================================================================================
	
	public void onSaveClick(View view) {
		// Fields are checked in order (name, then imei, then terulet); the first empty one shows a
		// toast, takes focus and stops the save. Values are copied into vehicle as they are read.
		vehicle.megnevezes = edit_name.getText().toString().trim();
		if(vehicle.megnevezes.length() == 0) {
			Toast.makeText(this, getString(R.string.pop_msg_name_empty), Toast.LENGTH_LONG).show();
			edit_name.requestFocus();
		} else {
			vehicle.imei = edit_imei.getText().toString().trim();
			if(vehicle.imei.length() == 0) {
				Toast.makeText(this, getString(R.string.pop_msg_imei_empty), Toast.LENGTH_LONG).show();
				edit_imei.requestFocus();
			} else {
				vehicle.telszam = edit_phone.getText().toString().trim();
				vehicle.terulet = edit_pass.getText().toString().trim();
				vehicle.riasztas = cb_riasztas.isChecked();

				// Keeps only digits, plus a leading "+" when present; "+36 (30) 123-4567" becomes
				// "+36301234567" and "06-30 123" becomes "0630123".
				if(!vehicle.telszam.startsWith("+"))
					vehicle.telszam = vehicle.telszam.replaceAll("[^0-9]", "");
				else vehicle.telszam = "+"+vehicle.telszam.replaceAll("[^0-9]", "");

				if(vehicle.terulet.length() == 0) {
					Toast.makeText(this, getString(R.string.pop_msg_pass_empty), Toast.LENGTH_LONG).show();
					edit_pass.requestFocus();
				} else {
						// The normalised phone and terulet become the defaults prefilled for the
						// next new vehicle in onCreate.
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						preferences.edit().putString("phone_number", vehicle.telszam).commit();
						preferences.edit().putString("password", vehicle.terulet).commit();

						new SaveVehicleTask().execute(vehicle);
					}
				}
			}
	}

	/**
	 * A popup with type above 1 is shown first; on OK, type 2 continues to enableDisable while
	 * type 3 or higher stops there. With no popup, or type 1 or lower, the toggle proceeds at
	 * once.
	 */
	public void onEnableDisableClick(View v) {
		if(popup != null && popup.type > 1) {
			AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
			helpBuilder.setTitle("Figyelem!");
			helpBuilder.setMessage(popup.msg);
			helpBuilder.setPositiveButton(getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(popup.type < 3)
						enableDisable();
				}
			});
			AlertDialog helpDialog = helpBuilder.create();
			helpDialog.show();
		} else {
			enableDisable();
		}
	}

	/**
	 * Turning the flag on asks for confirmation before sending true; turning it off sends false
	 * without asking. Both cases read tiltva, which must already be set.
	 */
	void enableDisable() {
		if(!tiltva) {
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
		} else {
			new TiltasEngedelyezesTask().execute(!tiltva);
		}
	}

	/**
	 * Same popup gating as onEnableDisableClick, but it sends the negation of the current szerviz
	 * value without any confirmation.
	 */
	public void onSzervizClick(View v) {
		if(popup != null && popup.type > 1) {
			AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
			helpBuilder.setTitle("Figyelem!");
			helpBuilder.setMessage(popup.msg);
			helpBuilder.setPositiveButton(getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(popup.type < 3)
						new SetSzervizTask().execute(!szerviz);
				}
			});
			AlertDialog helpDialog = helpBuilder.create();
			helpDialog.show();
		} else {
			new SetSzervizTask().execute(!szerviz);
		}
	}

	/**
	 * Shown from PopupLoaderTask for types above 1; the OK handler has no action for any type, so
	 * it only closes the dialog.
	 */
	private void showPopUp() {
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
		helpBuilder.setTitle("Figyelem!");
		helpBuilder.setMessage(popup.msg);
		helpBuilder.setPositiveButton(getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (popup.type) {
				case 2: break;
				case 3: break;
				}
			}
		});
		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
	}
	
	//==========================================================================
	
	private class SaveVehicleTask extends ProgressDialogTask<Vehicle, Object, String> {

		/**
		 * Record returned by the server; onPostExecute replaces the activity's vehicle with it.
		 */
		private Vehicle v = null;

		/**
		 * The ProgressDialogTask constructor takes the activity, a message and a flag; this task
		 * passes true.
		 */
		public SaveVehicleTask() {
			super(EditVehicleActivity.this, getString(R.string.pop_msg_saving), true);
		}
		
		/**
		 * The server's getVehicleInfo answer for the entered imei, telszam and terulet is treated
		 * as authoritative; null means the data was rejected. Only megnevezes and riasztas are
		 * copied from the form. Errors from the update and the local write go into result, but
		 * later steps still run.
		 */
		@Override
		protected String doInBackground(Vehicle... params) {
			Vehicle param = params[0];
			String result = null;
			
			try {
				RemoteServices remoteServices = new RemoteServices(getApplication());
				v = remoteServices.getVehicleInfo(param.imei, param.telszam, param.terulet);
				
				if(v != null) {
					v.megnevezes = param.megnevezes;
					v.riasztas = param.riasztas;
					// A changed imei means a different remote vehicle, so the old one is removed
					// first; a failure there is only logged.
					if(!vehicle.imei.equals(v.imei)) {
						try {
							remoteServices.removeVehicle(vehicle);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					try {
						remoteServices.updateVehicle(v);
					} catch(Exception e) {
						result = e.getMessage();
					}
					
					// A different id means the server gave another record. The old local row is
					// dropped, ignoring errors (in add mode it may not exist), and the new record
					// is added; with the same id the row is edited in place.
					Database database = Database.getDatabase(getApplicationContext());
					database.beginWriting();
					try {
						if(v.id != vehicle.id)
							database.deleteVehicle(vehicle.id);
					} catch(Exception e) {}
					try {
						if(v.id != vehicle.id)
							database.addVehicle(v);
						else database.editVehicle(v);
					} catch(Exception e) {
						e.printStackTrace();
						result = e.getMessage();
					} finally {
						database.endWriting();
					}
					// The image is stored under the server-side id, so a new or changed vehicle
					// keeps the photo chosen in this screen.
					saveImage(v.id);
				} else {
					result = getString(R.string.msg_bad_data);
				}
			} catch(Exception e) {
				e.printStackTrace();
				result = e.getMessage();
			}
			return result;
		}
		
		/**
		 * On error, a toast shows the message and the form stays open for another try. On success,
		 * the caller receives RESULT_OK with the saved id and the screen closes.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result != null) {
				Toast.makeText(EditVehicleActivity.this, result, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(EditVehicleActivity.this, getString(R.string.pop_msg_saved), Toast.LENGTH_LONG).show();
				addNew = false;
				vehicle = v;
				updateGui();
				Intent resultData = new Intent();
				resultData.putExtra("vehicle_id", vehicle.id);
				setResult(EditVehicleActivity.RESULT_OK, resultData);
				finish();
			}
		}
		
	}
	
	/**
	 * Runs on SaveVehicleTask's background thread; without imageChanged the stored image is left
	 * alone, otherwise a null image deletes it and a bitmap replaces it.
	 */
	private void saveImage(int vehicleId) {
		Database database = Database.getDatabase(getApplicationContext());
		if(imageChanged) {
			if(image == null) {
				database.deleteVehicleImage(vehicleId);
			} else {
				database.setVehicleImage(vehicleId, image);
			}
		}
	}
	
	//==========================================================================

	private class DeleteVehicleTask extends ProgressDialogTask<Vehicle, Object, Object> {
		
		/**
		 * Passes false as the last constructor argument, whereas the loader and save tasks pass
		 * true.
		 */
		public DeleteVehicleTask() {
			super(EditVehicleActivity.this, getString(R.string.pop_msg_torles), false);
		}
		
		/**
		 * A failed remote removal is only logged, and the local row is deleted anyway. setResult
		 * and finish run only if deleteVehicle does not throw; otherwise the screen stays open.
		 */
		@Override
		protected Object doInBackground(Vehicle... params) {
			Vehicle vehicle = params[0];
			
			try {
				RemoteServices rs = new RemoteServices(getApplication());
				rs.removeVehicle(vehicle);
			} catch(Exception e) {
				e.printStackTrace();
			}

			Database database = Database.getDatabase(getApplicationContext());
			database.beginWriting();
			try {
				database.deleteVehicle(vehicle.id);
				Intent resultData = new Intent();
				resultData.putExtra("vehicle_id", vehicle.id);
				setResult(RESULT_OK, resultData);
				finish();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				database.endWriting();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}
		
	}
	
	//==============================================================================================

	private class PositionListLoaderTask extends ProgressDialogTask<Vehicle, Object, String> {

		/**
		 * Fills tv_state with the vehicle's latest reported state in edit mode.
		 */
		public PositionListLoaderTask() {
			super(EditVehicleActivity.this, getString(R.string.pop_msg_downloading_data), true);
		}

		/**
		 * Reads the activity's vehicle field rather than params. The first list element becomes
		 * position; an empty list throws IndexOutOfBoundsException, whose message is then shown as
		 * a toast.
		 */
		@Override
		protected String doInBackground(Vehicle... params) {
			String result = null;
			
			try {
				RemoteServices remoteServices = new RemoteServices(getApplication());
				ArrayList<VehiclePosition> list = new ArrayList<VehiclePosition>(
						remoteServices.getVehiclePositions(vehicle.imei, vehicle.telszam, vehicle.terulet, 1));
				position = list.get(0);
			} catch(Exception e) {
				e.printStackTrace();
				result = e.getMessage();
			}
			
			return result;
		}
		
		/**
		 * The state text is kept in statuszString as well as shown in tv_state.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result != null) {
				Toast.makeText(EditVehicleActivity.this, result, Toast.LENGTH_LONG).show();
			} else {
				if(position != null) {
					statuszString = position.getStateString(getResources());
					tv_state.setText(statuszString);
				}
			}
		}
		
	}

	//==============================================================================================

	private class PopupLoaderTask extends ProgressDialogTask<Vehicle, Object, String> {

		public PopupLoaderTask() {
			super(EditVehicleActivity.this, getString(R.string.pop_msg_downloading_data), true);
		}

		/**
		 * Stores the server popup for this imei and terulet in the activity field; a failure
		 * leaves popup as it was and returns the message.
		 */
		@Override
		protected String doInBackground(Vehicle... params) {			
			String result = null;
			
			try {
				RemoteServices remoteServices = new RemoteServices(getApplication());
				popup = remoteServices.getVehiclePopup(vehicle.imei, vehicle.terulet);
				} catch(Exception e) {
				e.printStackTrace();
				result = e.getMessage();
			}
			
			return result;
		}
		
		/**
		 * Only types above 1 are shown, which is the same threshold the toggle handlers use to
		 * show the message before acting.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result == null && popup != null && popup.type > 1) {
				showPopUp();
			}
		}
		
	}

	//==============================================================================================

	private class ImageLoaderTask extends AsyncTask<Object, Object, Bitmap> {
		
		/**
		 * A plain AsyncTask without a progress dialog; a missing or failed image returns null and
		 * leaves the empty photo button in place.
		 */
		@Override
		protected Bitmap doInBackground(Object... params) {
			Bitmap bitmap = null;
			
			Database database = Database.getDatabase(getApplicationContext());
			try {
				bitmap = database.getVehicleImage(vehicle.id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if(result != null) {
				setImage(result);
			}
		}
		
	}

	//==============================================================================================

	private class TiltasLekerdezesTask extends ProgressDialogTask<Vehicle, Object, Object> {

		/**
		 * Results held per task; they shadow the activity's fields and are applied only in
		 * onPostExecute.
		 */
		private Boolean tiltas = null, szerviz = null;

		public TiltasLekerdezesTask() {
			super(EditVehicleActivity.this, getString(R.string.pop_tit_please_wait), true);
		}

		/**
		 * Each remote call gets a one-element list and returns ids; a non-empty array means the
		 * flag is on. szerviz is set only if the tiltott query also succeeded, and any exception
		 * leaves both null so no view changes.
		 */
		@Override
		protected Object doInBackground(Vehicle... params) {
			VehicleBase base = params[0].getBaseCopy();

			Integer[] tiltottIds = null, szervizIds = null;

			try {
				LinkedList<VehicleBase> list = new LinkedList<VehicleBase>();
				list.add(base);
				RemoteServices rs = new RemoteServices(getApplication());
				tiltottIds = rs.getDisabledVehicles(list);
				szervizIds = rs.getSzervizVehicles(list);
			} catch(Exception e) {
				e.printStackTrace();
			}

			if(tiltottIds != null) {
				tiltas = (tiltottIds.length > 0);
				if(szervizIds != null)
					szerviz = (szervizIds.length > 0);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if(tiltas != null)
				setVehicleDisabled(tiltas);
			if(szerviz != null)
				setVehicleSzerviz(szerviz);
		}

		/**
		 * Cancelling this check closes the whole editor, since the flag toggles cannot work
		 * without the states.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			finish();
		}

	}

	//==============================================================================================

	private void setVehicleDisabled(boolean tiltas) {
		// Records the state that enableDisable reads, reveals the engine row, and shows the on
		// image only when the flag is set.
		tiltva = tiltas;
		LinearLayout engine_onoff = (LinearLayout)findViewById(R.id.engine_onoff);
		ImageView engine_on_btn = (ImageView)findViewById(R.id.engine_on_btn);
		ImageView engine_off_btn = (ImageView)findViewById(R.id.engine_off_btn);
		engine_onoff.setVisibility(View.VISIBLE);
		if(tiltva){
			engine_on_btn.setVisibility(View.VISIBLE);
			engine_off_btn.setVisibility(View.GONE);
		}
		else{
			engine_on_btn.setVisibility(View.GONE);
			engine_off_btn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same pattern as setVehicleDisabled for the szerviz row; the parameter shadows the field,
	 * hence this.szerviz.
	 */
	private void setVehicleSzerviz(boolean szerviz) {
		this.szerviz = szerviz;
		LinearLayout szerviz_onoff = (LinearLayout)findViewById(R.id.szerviz_onoff);
		ImageView szerviz_on_btn = (ImageView)findViewById(R.id.szerviz_on_btn);
		ImageView szerviz_off_btn = (ImageView)findViewById(R.id.szerviz_off_btn);
		szerviz_onoff.setVisibility(View.VISIBLE);
		if(this.szerviz){
			szerviz_on_btn.setVisibility(View.VISIBLE);
			szerviz_off_btn.setVisibility(View.GONE);
		}
		else{
			szerviz_on_btn.setVisibility(View.GONE);
			szerviz_off_btn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sends the requested tiltva value to the server and applies it to the views only after the
	 * call succeeds.
	 */
	private class TiltasEngedelyezesTask extends ProgressDialogTask<Boolean, Object, String> {

		/**
		 * Requested value stored in doInBackground so onPostExecute can apply it; it shadows the
		 * activity field of the same name.
		 */
		private boolean tiltva;

		public TiltasEngedelyezesTask() {
			super(EditVehicleActivity.this, getString(R.string.pop_tit_please_wait), false);
		}

		@Override
		protected String doInBackground(Boolean... params) {
			String result = null;

			tiltva = params[0];

			try {
				RemoteServices rs = new RemoteServices(getApplication());
				VehicleBase base = vehicle.getBaseCopy();
				rs.setVehicleDisabled(base, tiltva);
			} catch(Exception e) {
				result = e.getMessage();
				e.printStackTrace();
			}

			return result;
		}

		/**
		 * Success sets RESULT_OK at once, so the caller learns of the change even if the user then
		 * leaves with Cancel; on failure the old state stays shown.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if(result != null) {
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
			} else {
				setResult(RESULT_OK);
				setVehicleDisabled(tiltva);
				Toast.makeText(EditVehicleActivity.this, (tiltva ? R.string.toast_vehicle_disabled : R.string.toast_vehicle_enabled), Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Counterpart of TiltasEngedelyezesTask for szerviz; on success it sets RESULT_OK, updates the
	 * szerviz row and shows the active or inactive toast.
	 */
	private class SetSzervizTask extends ProgressDialogTask<Boolean, Object, String> {

		private boolean szerviz;

		public SetSzervizTask() {
			super(EditVehicleActivity.this, getString(R.string.pop_tit_please_wait), false);
		}

		@Override
		protected String doInBackground(Boolean... params) {
			String result = null;

			szerviz = params[0];

			try {
				RemoteServices rs = new RemoteServices(getApplication());
				VehicleBase base = vehicle.getBaseCopy();
				rs.setVehicleSzerviz(base, szerviz);
			} catch(Exception e) {
				result = e.getMessage();
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if(result != null) {
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
			} else {
				setResult(RESULT_OK);
				setVehicleSzerviz(szerviz);
				Toast.makeText(EditVehicleActivity.this, (szerviz ? R.string.tv_aktiv : R.string.tv_inaktiv), Toast.LENGTH_LONG).show();
			}
		}

	}

}
