/*
 * Wraps the fleet backend's HTTP calls. The popup, info, position, flag and alert calls build a
 * URL through createUrl, which puts the target script and its query into the op parameter of one
 * relay endpoint. They send it through the shared HttpObjectServices client set up in the
 * constructor, asking for the entity class they return. The batch flag reads POST a vehicle list
 * and get an Integer array, and each flag setter sends a GET with imei, pass and a true/false
 * value. Device registration, vehicle update and vehicle removal POST a sorted map to their own
 * scripts and throw when the server answers false.
 */
package org.renralor.android.flottainfo;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.renralor.android.flottainfo.entities.Popup;
import org.renralor.android.flottainfo.entities.Vehicle;
import org.renralor.android.flottainfo.entities.VehicleBase;
import org.renralor.android.flottainfo.entities.VehicleBase2;
import org.renralor.android.flottainfo.entities.VehiclePosition;
import org.renralor.android.flottainfo.tools.Device;
import org.renralor.android.flottainfo.tools.HttpObjectServices;

public class RemoteServices {
	
	/**
	 * Built once in the constructor and used by every instance method; the static sendMessage does
	 * not use it.
	 */
	private HttpObjectServices http = null;
	private Application app;
	
	// Az UNICODE minden karakterét a PLAIN_ASCII azonos indexű karakterére cseréljük
	private static final String UNICODE = "ÀàÈèÌìÒòÙùÁáÉéÍíÓóÚúÂâÊêÎîÔôÛûÃãÕõÄäËëÏïÖöÜüÅåŐőŰű";
	/**
	 * Both strings hold 50 characters, so any index found in UNICODE is valid here: 'è' at index 3
	 * becomes 'é', and 'ő' at index 47 becomes 'ö'.
	 */
	private static final String PLAIN_ASCII = 
		"ÁáÉéÍíÓóÚú"
	  + "ÁáÉéÍíÓóÚú"
	  + "ÁáÉéÍíÖöÜü"
	  + "ÁáÖö"
	  + "ÁáÉéÍíÖöÜü"
	  + "ÁáÖöÜü";
	
	public RemoteServices (Application app) {
		this.app = app;
		
		http = new HttpObjectServices ("", "", "", null, app);
		http.setDefaultErrMessage(app.getString(R.string.msg_muvelet_hiba));
		http.setNetErrMessage(app.getString(R.string.msg_net_hiba));
		http.setNoNetErrMessage(app.getString(R.string.msg_no_net));
		HttpObjectServices.ErrorMessages errMessages = new HttpObjectServices.ErrorMessages();
		errMessages.put("not_found", app.getString(R.string.msg_bad_data));
		http.setErrMessages(errMessages);
    	http.setCompressionEnabled(true);
	}
	
	/**
	 * The whole op, including its own query string, is encoded into one parameter, so
	 * "popup.php?imei=1" becomes op=popup.php%3Fimei%3D1.
	 */
	private static String createUrl (String op) throws Exception {
		return "https://api.fleetinfo.example/flottainfo/relay_android.php?op=" 
				+ URLEncoder.encode(op, "UTF-8");
	}
	
	public Popup getVehiclePopup (String imei, String pass) throws Exception {
		// Values are encoded here and again by createUrl, so a space in pass is sent as %2B.
		String url = createUrl ("popup.php" + "?imei=" + URLEncoder.encode(imei, "UTF-8") + "&pass=" + URLEncoder.encode(pass, "UTF-8"));
		Popup result = (Popup) http.getObject(url, Popup.class);
		return result;			
	}
	
	public Vehicle getVehicleInfo (String imei, String tel, String pass) throws Exception {
		String url = createUrl ("get_vehicle_info.php" + "?imei=" + URLEncoder.encode(imei, "UTF-8") + "&pass=" + URLEncoder.encode(pass, "UTF-8"));
		Vehicle result = (Vehicle) http.getObject(url, Vehicle.class);
		return result;
	}
	
	public List<VehiclePosition> getVehiclePositions (String imei, String tel, String pass, int limit) throws Exception {
		// Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
		// remove entries.
		String url = createUrl ("get_vehicle_positions.php" + "?imei=" + URLEncoder.encode(imei, "UTF-8") + "&pass=" + URLEncoder.encode(pass, "UTF-8") + "&limit=" + limit);
		VehiclePosition[] result = (VehiclePosition[]) http.getObject(url, VehiclePosition[].class);
		return Arrays.asList (result);
	}
	
	public Integer[] getDisabledVehicles (List<VehicleBase> vehicles) throws Exception {
		String url = RemoteServices.createUrl("get_disabled_vehicles.php");             
		Integer[] result = (Integer[]) http.postObject(url, vehicles, Integer[].class);
		return result;
	}
	
	public void setVehicleDisabled (VehicleBase vehicle, boolean tiltas) throws Exception {
		// The vehicle's terulet field is sent as the pass parameter.
		String url = RemoteServices.createUrl("set_vehicle_disabled.php"
				+ "?imei=" + URLEncoder.encode(vehicle.imei, "UTF-8") 
				+ "&pass=" + URLEncoder.encode(vehicle.terulet, "UTF-8") 
				+ "&tiltas=" + (tiltas?"true":"false"));             
		// The Boolean reply is read but not returned.
		http.getObject(url, Boolean.class);			
	}
	
	public Integer[] getPinpointVehicles (List<VehicleBase> vehicles) throws Exception {
		String url = RemoteServices.createUrl("get_vehicle_pinpoint.php");             
		Integer [] result = (Integer[]) http.postObject(url, vehicles, Integer[].class);	
		return result;
	}
	
	public void setVehiclePinpoint (VehicleBase vehicle, boolean pinpoint) throws Exception {
		String url = RemoteServices.createUrl("set_vehicle_pinpoint.php"
				+ "?imei=" + URLEncoder.encode(vehicle.imei, "UTF-8") 
				+ "&pass=" + URLEncoder.encode(vehicle.terulet, "UTF-8") 
				+ "&pinpoint=" + (pinpoint?"true":"false"));
		http.getObject(url, Boolean.class);			
	}
	
	public Integer[] getSzervizVehicles (List<VehicleBase> vehicles) throws Exception {
		String url = RemoteServices.createUrl("get_vehicle_szerviz.php");             
		Integer[] result = (Integer[]) http.postObject(url, vehicles, Integer[].class);
		return result;
	}
	
	public void setVehicleSzerviz (VehicleBase vehicle, boolean szerviz) throws Exception {
		String url = RemoteServices.createUrl("set_vehicle_szerviz.php"
				+ "?imei=" + URLEncoder.encode(vehicle.imei, "UTF-8") 
				+ "&pass=" + URLEncoder.encode(vehicle.terulet, "UTF-8") 
				+ "&szerviz=" + (szerviz?"true":"false"));
		http.getObject(url, Boolean.class);			
	}
	
	public List<VehiclePosition> getAlerts (List<VehicleBase2> vehicles) throws Exception {
		String url = RemoteServices.createUrl("check_alert.php");
		VehiclePosition[] result = (VehiclePosition[]) http.postObject(url, vehicles, VehiclePosition[].class);
		return Arrays.asList (result);
	}

	public void cancelAlert (VehiclePosition riasztas) throws Exception {
		// The rsz field is sent as imei, and id is appended without encoding.
		String url = RemoteServices.createUrl("cancel_alert.php"
				+ "?imei=" + URLEncoder.encode(riasztas.rsz, "UTF-8") 
				+ "&datum=" + URLEncoder.encode(riasztas.datum, "UTF-8")
				+ "&id=" + riasztas.id);             

		http.getObject(url, Integer.class);
	}

	/**
	 * Posts the message as JSON straight to the mail script and returns true only when the reply
	 * body is exactly "<ok>"; it never throws.
	 */
	public static boolean sendMessage (Context context, String dest, String subject, String from, String name, String msg) {
		boolean success = false;
		try{
			// Only msg, subject and name get accent replacement; dest and from are sent as given.
			msg = RemoteServices.ekezetCsere(msg);
			subject = RemoteServices.ekezetCsere(subject);
			name = RemoteServices.ekezetCsere(name);

    		// TreeMap sorts the keys, so the JSON fields come out as dest, from, msg, name, send,
    		// subject.
    		Map<String, String> postParameters = new TreeMap<String, String>();
    		postParameters.put ("send", "true");
    		postParameters.put ("dest", dest);
    		postParameters.put ("subject", subject);
    		postParameters.put ("from", from);
    		postParameters.put ("name", name);
    		postParameters.put ("msg", msg);
    		Gson gson = new Gson ();
    		String postParamStr = gson.toJson(postParameters);    
    		StringBuffer returnBuf = CustomHttpClient.executeHttpPost("https://api.fleetinfo.example/flottainfo/mail.php", 
    			postParamStr, false);
    		if (returnBuf.toString().equals("<ok>")) {
    			success = true;    			
    		}
		} catch (Exception ex) {
			// Any failure is printed and swallowed, leaving success false.
			ex.printStackTrace ();
		}
		return success;
	}
	
	public void registerDevice (String regId) throws Exception {
		
		String device_id = Device.getUniqueId(app);
		// The email field is always sent empty.
		String email = "";
		
		Map<String, String> postParams = new TreeMap<String, String>();
		postParams.put ("device_id", device_id);
		postParams.put ("email", email);
		postParams.put ("reg_id", regId);
		String url = "https://api.fleetinfo.example/flottainfo/register_device.php";		
		Boolean result = (Boolean) http.postObject(url, postParams, Boolean.class);
		// A null reply throws NullPointerException on unboxing, and false throws an Exception with
		// no message.
		if (!result) {
			throw new Exception ();
		}		
	}
	
	public void updateVehicle (Vehicle vehicle) throws Exception {

		String device_id = Device.getUniqueId(app);
		String email = "";
		
		Map<String, String> postParams = new TreeMap<String, String>();
		postParams.put ("device_id", device_id);
		postParams.put ("email", email);
		postParams.put ("imei", vehicle.imei);
		// The alarm flag is sent as the string "true" or "false".
		postParams.put ("alarm_enabled", (vehicle.riasztas?"true":"false"));
		String url = "https://api.fleetinfo.example/flottainfo/update_vehicle.php";		
		Boolean result = (Boolean) http.postObject(url, postParams, Boolean.class);
		if (!result) {
			throw new Exception ();
		}		
	}
	
	public void removeVehicle (Vehicle vehicle) throws Exception {
		String device_id = Device.getUniqueId(app);
		String email = "";
		
		Map<String, String> postParams = new TreeMap<String, String>();
		postParams.put("device_id", device_id);
		postParams.put("email", email);
		postParams.put("imei", vehicle.imei);
		String url = "https://api.fleetinfo.example/flottainfo/remove_vehicle.php";		
		Boolean result = (Boolean) http.postObject(url, postParams, Boolean.class);
		if (!result) {
			throw new Exception ();
		}		
	}

	/**
	 * Replaces each character listed in UNICODE with the character at the same index in
	 * PLAIN_ASCII; null is returned unchanged.
	 */
	public static String ekezetCsere(String s) {
	    if (s == null) return s;
	    StringBuilder sb = new StringBuilder(s.length());
	    boolean found = false;
	    for (int i = 0, n = s.length(); i < n; i++) {
	      char c = s.charAt(i);
	      // Characters up to '~' are never looked up.
	      int pos = c > '~' ? UNICODE.indexOf(c) : -1;
	      if (pos > -1) {
	        found = true;
	        sb.append(PLAIN_ASCII.charAt(pos));
	      } else {
	        sb.append(c);
	      }
	    }
	    // When nothing was replaced, the original string is returned rather than the copy.
	    return found ? sb.toString() : s;
	}   
	
}
