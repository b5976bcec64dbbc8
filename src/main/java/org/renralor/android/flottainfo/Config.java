package org.renralor.android.flottainfo;

/**
 * Beállítási paraméterek
 */
public class Config 
{
	/**
	 * A termék fejlesztőinek szóló címek
	 */
	public static final String renralor_url = "http://dev.vendor.example";

	/**
	 * A szolgáltatást futtató szerver címe 
	 */
	public static final String service_url =  "http://www.service.example";
 
	/**
	 * Fejlesztői vagy release verzió?
	 */
	public static final boolean developer_version = BuildConfig.DEBUG; 
	
	/**
	 * API URL
	 */
	public static final String api_url = "https://api.vendor.example/app/";

	/**
	 * API Referer
	 */
	public static final String api_referer = "https://api.vendor.example";

	/**
	 * Relay URL
	 */
	public static final String relay_url = api_url + "relay_android.php?op=";

	/**
	 * Push küldő azonosítója
	 */
	public static final String sender_id = "YOUR_GCM_SENDER_ID";

	/**
	 * Az adatbázis neve
	 */
	public static final String database_name = "flottainfo.db";

	/**
	 * Hány perc után tekintjük biztos elavultnak a pozíciót?
	 */
	public static final int position_outdate_period = 10;
	
	/**
	 * Hány percenként történjen a riasztások ellenőrzése?
	 */
	public static final int ALERT_CHECK_INTERVAL = 10; // perc
}
