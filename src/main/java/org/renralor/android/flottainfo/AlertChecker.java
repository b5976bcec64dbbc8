/*
 * Runs a background check for alerts on fleet vehicles, started either by a push broadcast or by a
 * repeating alarm that it arms itself. onReceive re-arms the alarm when the intent carries no push
 * id, holds a partial wake lock and hands the intent to a worker thread. The worker reads the
 * vehicles with alerts enabled from the database, asks the remote service for their alerts, stores
 * the last alert per vehicle and posts one notification per alert. If there is no network, it
 * registers a connectivity listener that schedules a fresh check shortly after the network
 * returns.
 */
package org.renralor.android.flottainfo;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.renralor.android.flottainfo.activities.MyMapActivity;
import org.renralor.android.flottainfo.entities.Vehicle;
import org.renralor.android.flottainfo.entities.VehicleBase2;
import org.renralor.android.flottainfo.entities.VehiclePosition;
import org.renralor.android.flottainfo.tools.Device;

/**
 * Riasztások ellenőrzéséhez. Push üzenettel, valamint időzített alarmmal indul
 */
public class AlertChecker extends BroadcastReceiver {

	PowerManager pm;
	PowerManager.WakeLock wakeLock;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Push intents carry a non-negative push_id, while the alarm intent built in setAlarm has
		// none, so the default -1 identifies an alarm.
		int push_id = intent.getIntExtra("push_id", -1);
		if(push_id < 0) {
			// ha nincs push_id, akkor alarm volt, újra be kell állítani 
			setAlarm(context);
		}

		// a feldolgozás idejére ébren tartjuk a készüléket
		pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		// The lock is released only in the finally block of PushHandlerThread.run, so it is held
		// for the whole background check, network call included.
		wakeLock.acquire();

		// thread indítása
		new PushHandlerThread(context, intent).start();
	}	
	
    // Notification Object jön létre a paraméterek alapján
    public static Notification notification(Context ctx, String title, int icon, long when,	PendingIntent pIntent, String contentTitle, String contentText, int flags, int defaults) {
		// Builds the notification through the support library, then applies the raw flags
		// afterwards.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
		Notification notification = builder
				.setTicker(title)
				.setSmallIcon(icon)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(pIntent)
				.setDefaults(defaults).build();
		// Assigning after build replaces any flags the builder set, rather than adding to them.
		notification.flags = flags;
		return notification;
    }

	/**
	 * Alarm beállítás
	 * @param context
	 */
	public static void setAlarm(Context context) {
	    AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    Intent i = new Intent(context, AlertChecker.class);
		i.putExtra("log_info", "schedule alert check");
	    // Request code 0 and this component must match what cancelAlarm builds; PendingIntent
	    // matching ignores extras, so the missing log_info there still matches.
	    PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
	    // With ALERT_CHECK_INTERVAL at 10 this gives 1000 * 60 * 10 = 600000 ms, used both as the
	    // first delay and as the repeat period.
	    int delay = 1000 * 60 * Config.ALERT_CHECK_INTERVAL;
	    am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, delay, pi);
	}
	
	/**
	 * Alarm idejének törlése
	 * @param context
	 */
	public static void cancelAlarm(Context context) {
	    Intent intent = new Intent(context, AlertChecker.class);
	    // Recreates the same PendingIntent identity as setAlarm (same class, request code 0) so
	    // that the alarm manager can find and cancel the scheduled alarm.
	    PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    alarmManager.cancel(sender);
	}	

    /**
     * Háttér thread a riasztás ellenőrzéshez
     */
    private class PushHandlerThread extends Thread {
    	private Intent intent;
    	private Context context;
    	
        public PushHandlerThread(Context context, Intent intent) {
        	this.intent = intent;
        	this.context = context;
        }
 
        /**
         * Runs at minimum priority; the outer finally guarantees the wake lock taken in onReceive
         * is released even if any step throws.
         */
        public void run() {
            try {
            	setPriority(MIN_PRIORITY);
            	if(intent.hasExtra("log_info")) {
            		Log.d("FlottaInfo", intent.getStringExtra("log_info"));
            	} else {
            		Log.d("FlottaInfo", "no log info");
            	}
            	// tároló adatbázis megnyitása
	    		Database database = Database.getDatabase(context);
	    		// The read section only covers loading the vehicle rows, so the database is not
	    		// held during the network request below.
	    		database.beginReading();

	    		// riasztott járművek kigyüjtése
	    		List<Vehicle> list = null;
	    		List<VehicleBase2> vehicles = null;
	    		try {
	    			// Selects vehicles whose riasztas column is positive, and copies each one to
	    			// VehicleBase2, which is the form passed to the remote alert query.
	    			list = database.getVehicles("riasztas > 0", null);
	    			vehicles = new ArrayList<VehicleBase2>(list.size());
	    			for(Vehicle v : list) {
	    				vehicles.add(v.getBase2Copy());
	    			}
	    		} catch(Exception e) {
	    			e.printStackTrace();
	    		} finally {
	    			database.endReading();
	    		}

	    		// map létrehozása (imei -> vehicle)
	    		Map<String, Vehicle> imeiMap = new HashMap<String,Vehicle>();
	    		// Vehicles are indexed by imei so that each returned position can be paired with
	    		// its local vehicle in one lookup.
	    		for(Vehicle v : list) {
	    			imeiMap.put(v.imei, v);
	    		}

	    		Log.d("FlottaInfo", "Check alerts");

	    		// Without network, no query or write happens; the connectivity listener triggers a
	    		// new check instead.
	    		if(Device.isNetworkAvailable(context)) {
		    		// riasztások lekérése
		    		RemoteServices remoteServices = new RemoteServices((Application)context.getApplicationContext());
		    		List<VehiclePosition> positions = remoteServices.getAlerts(vehicles);

		    		// struktúra létrehozása
		    		List<Alert> alerts = new LinkedList<Alert>();
		    		for(VehiclePosition pos : positions) {
		    			// The position's rsz value is looked up among the imei keys; positions
		    			// that match no stored vehicle are dropped and produce neither a database
		    			// update nor a notification.
		    			Vehicle vehicle = imeiMap.get(pos.rsz);
		    			if(vehicle != null) {
		    				Alert alert = new Alert();
		    				alert.vehicle = vehicle;
		    				alert.position = pos;
		    				alerts.add(alert);
		    			}
		    		}

		    		// riasztás adatok módosítása az adatbázisban
		    		database.beginWriting();
		    		// All last-alert updates run inside one write section; an exception stops the
		    		// remaining updates but the section is still closed.
		    		try {
			    		for(Alert alert : alerts) {
			    			database.setLastAlertInfo(alert.vehicle.id, alert.position);
			    		}
		    		} catch(Exception e) {
		    			e.printStackTrace();
		    		} finally {
		    			database.endWriting();
		    		}
	
		    		// riasztás küldése
					Gson gson = new Gson();
					for(Alert alert : alerts) {
			    		Intent myintent = new Intent(context.getApplicationContext(), MyMapActivity.class);
			    		// The vehicle and the alert position travel to MyMapActivity as JSON
			    		// strings in the intent extras.
			    		myintent.putExtra("vehicle", gson.toJson(alert.vehicle));
			    		myintent.putExtra("alert", gson.toJson(alert.position));
			    		// Serves as both the PendingIntent request code and the notification id,
			    		// so distinct pairs get separate notifications; for example vehicle id 3
			    		// and position id 42 give 3 * 10000 + 42 = 30042.
			    		int uniqueId = (alert.vehicle.id * 10000) + alert.position.id;
			    		String text = context.getString(R.string.msg_alarm_received) + " " + alert.vehicle.megnevezes;

						// Creates the PendingIntent
						PendingIntent contentIntent = PendingIntent.getActivity(
								context, 
								uniqueId,
								myintent,
								0
								);
						
						// These bits become notification.flags in notification(), overwriting the
						// builder's flags.
						int flags = 0;
						flags |= Notification.DEFAULT_SOUND;
						flags |= Notification.FLAG_SHOW_LIGHTS;
						
						// Vibration and sound defaults are applied through the builder's
						// setDefaults.
						int defaults = 0;
						defaults |= Notification.DEFAULT_VIBRATE;
						defaults |= Notification.DEFAULT_SOUND;
						
						Notification note = notification(
								context,
								context.getString(R.string.app_name), 
								R.drawable.marker_red, 
								0, 
								contentIntent, 
								context.getString(R.string.app_name), 
								text,
								flags, 
								defaults
								);
						((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(uniqueId, note);
					}
				} else {
					// nincs internet, hálózatra figyelés
					registerNetworkListener(context);
				}
            }
    		catch(Exception e) {
    			e.printStackTrace();
    		}
    		finally {
            	wakeLock.release();
    		}
        }	
    }
    
    // vehicle-alert párosítás
	private static class Alert {
		/**
		 * Pairs a stored vehicle with the position returned for it, so the write loop and the
		 * notification loop share one list.
		 */
		public Vehicle vehicle;
		public VehiclePosition position;
	}

	/**
	 * Hálózati állapot monitorozás
	 * Ha szükséges, azaz a háttérben ellenőrzésnél nincs internet, akkor figyeli a Connectivity esemény-re
	 * és ha csatlakozott a hálózatra, akkor levedlik magát és újra meghívja a riasztás ellenőrzést, azaz
	 * a mögöttes thread-et.
	 */
	BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {

        @Override
         public void onReceive(Context context, Intent intent) {
            // Connectivity broadcasts can arrive while still offline, so the listener acts only
            // once the network is actually available, unregistering itself first.
            if (Device.isNetworkAvailable(context)) {
            	unregisterNetworkListener(context);
        	    AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        	    Intent i = new Intent(context, AlertChecker.class);
        		i.putExtra("log_info", "network connected");
        	    // Request code -2 keeps this one-shot PendingIntent distinct from the periodic
        	    // alarm's code 0, so FLAG_CANCEL_CURRENT here does not cancel that alarm.
        	    PendingIntent pi = PendingIntent.getBroadcast(context, -2, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
            	// The check runs 500 ms later; the intent has no push_id, so onReceive will also
            	// re-arm the periodic alarm.
            	am.set(AlarmManager.RTC_WAKEUP,  System.currentTimeMillis() + 500, pi);
            }
         }
    };

	/**
	 * Hálózati monitor aktivizálása
	 * @param context
	 */
	private void registerNetworkListener(Context context) {
		FlottaInfo app = (FlottaInfo)context.getApplicationContext();
		// The registered flag lives on the Application object, so it is shared across AlertChecker
		// instances and prevents registering the receiver twice.
		if(!app.networkListenerRegistered) {
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			context.getApplicationContext().registerReceiver(networkStateReceiver, filter);
			app.networkListenerRegistered = true;
		}
	}

	/**
	 * Hálózati monitor leállítása
	 * @param context
	 */
	private void unregisterNetworkListener(Context context) {
		FlottaInfo app = (FlottaInfo)context.getApplicationContext();
		if(app.networkListenerRegistered) {
			try {
				// An exception here is only printed; the flag below is cleared in either case, so
				// a later offline check can register again.
				context.getApplicationContext().unregisterReceiver(networkStateReceiver);
			} catch(Exception e) {
				e.printStackTrace();
			}
			app.networkListenerRegistered = false;
		}
	}
}
