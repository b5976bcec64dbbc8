package org.renralor.android.flottainfo;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.renralor.android.flottainfo.entities.Vehicle;
import org.renralor.android.flottainfo.entities.VehiclePosition;
import org.renralor.android.flottainfo.tools.SqlObjectStorage;

/**
 * Adatbázis kezelésre, cache-elésre
 *
 *
 */
public class Database extends SqlObjectStorage {
	
	/**
	 * Database singleton
	 */
	private static Database singleton = null;

	/**
	 * Építő privát, a singletonon keresztül lehet példányosítani
	 * @param context
	 */
    private Database(Context context)
    {
        super(context, Config.database_name); 
        this.context = context;
        
        // képek tárolása
       
        // alkalmazás adatkönyvtárának beolvasása
        appDataDir = context.getFilesDir();
        imagesDir = appDataDir.getAbsoluteFile() + "/images";

        // images könyvtár létrehozása, ha nem létezik
        File imagesDirFile = new File(imagesDir);
        // A plain file named images is removed so mkdirs can create the directory.
        if(imagesDirFile.exists()) 
        	if(!imagesDirFile.isDirectory()) imagesDirFile.delete();
        if(!imagesDirFile.exists()) imagesDirFile.mkdirs();
    }
 
    /**
     * Singleton példány beállítása
     * @return
     */
    public static Database getDatabase(Context context) {
    	// Created on first call; the context passed then is kept, and later callers' contexts are
    	// ignored.
    	if(singleton == null) {
        	singleton = new Database(context);
    	}
    	return singleton;
    }

    /**
     * Az utolsó támogatott adatbázis verzió 
     */
    @Override
    protected int getSupportedDbVersion()
    {
    	// Version 1 is the only one, so upgradeDbToVersion has no steps.
    	return 1;
    }
    
    /**
     * Adatbázis frissítése
     */
    @Override
    protected void upgradeDbToVersion(int version)
    {
    	// empty
    }

	/**
	 * Járművek lekérése db id alapján
	 * @param id
	 * @return
	 */
	public Vehicle getVehicleById(int id) {
        Vehicle result = new Vehicle();
        // Returns null when no row has this id.
        if (!getObjectById(id, result))
        {
        	result = null;
        }
        return result;
	}

	/**
	 * Járművek darabszámának lekérése
	 * @return
	 */
	public int getVehicleCount() {
        return getRowCount(Vehicle.class.getSimpleName(), null, null);
	}

	/**
	 * Járművek lekérése eredmény listaként, ahol a szűrőfeltétel megegyezik a parancs-paraméterekkel
	 * @param where
	 * @param args
	 * @return
	 */
	public List<Vehicle> getVehicles(String where, String[] args) {
        // where is a raw SQL fragment with args bound to its ? placeholders. Results are ordered
        // by id.
        return  (List<Vehicle>) getObjects(Vehicle.class, where, args, "ORDER BY id") ;
	}
	
	/**
	 * Járművek lekérése vehicleId alapján
	 * @param vehicleId
	 * @return
	 */
	public Vehicle getVehicleById(String vehicleId)
	{
        Vehicle result = new Vehicle();
        if (!getObject(result, "vehicleId=?", new String[] {vehicleId}, null))
        {
        	result = null;
        }
        return result;
	}

	/**
	 * Járművek lekérése a jármű sim-kártya számának alapján
	 * @param id
	 * @return
	 */
	public Vehicle getVehicleByTel(String id)
	{
        Vehicle result = new Vehicle();
        if (!getObject(result, "tel=?", new String[] {id}, null))
        {
        	result = null;
        }
        return result;
	}
	
	/**
	 * Utolsó riasztás adat állítása
	 * @param vehicleId
	 * @param alert
	 */
	public void setLastAlertInfo(int vehicleId, VehiclePosition alert) {
		ContentValues args = new ContentValues();
		args.put("lastAlertId", alert.id);
		args.put("lastAlertDate", alert.datum);
		// Updates only lastAlertId and lastAlertDate on the row with this id. If no row matches,
		// nothing changes.
		getAdapter().updateRecordInDB("Vehicle", args, "id=?", new String[] {Integer.toString(vehicleId)});
	}

	/**
	 * Jármű tárolása
	 * @param vehicle
	 */
	public void addVehicle(Vehicle vehicle) {
		insertObject(vehicle, false);
	}
	
	/**
	 * Jármű módosítása
	 * @param vehicle
	 * @throws Exception
	 */
	public void editVehicle(Vehicle vehicle) throws Exception {
		updateObject(vehicle);
	}

	/**
	 * Jármű törlése
	 * @param id
	 * @throws Exception
	 */
	public void deleteVehicle(int id) throws Exception{
		deleteObject(id, Vehicle.class.getSimpleName());
		// File.delete returns false without throwing when the vehicle has no image.
		deleteVehicleImage(id);
	}

	/**
	 * Az alkalmazás context-je
	 */
	Context context;
	
	/**
	 * Az alkalmazás adatmappájának útvonala
	 */
	File appDataDir;
	
	/**
	 * Az alkalmazás képmappájának útvonala
	 */
	String imagesDir;

	/**
	 * Egyedi jármű képének beállítása 
	 * @param vehicleId
	 * @param image
	 */
	public void setVehicleImage(int vehicleId, Bitmap image) {
		try {
			// Stored as <id>.PNG, e.g. 7.PNG, the same name getVehicleImage and deleteVehicleImage
			// build. PNG is lossless, so the quality value is ignored.
			FileOutputStream file = new FileOutputStream(imagesDir + "/" + Integer.toString(vehicleId) + ".PNG");
			image.compress(Bitmap.CompressFormat.PNG, 90, file);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Jármű képének visszaolvasása
	 * @param vehicleId
	 */
	public Bitmap getVehicleImage(int vehicleId) {
		Bitmap bitmap = null;

		try {
			File file = new File(imagesDir + "/" + Integer.toString(vehicleId) + ".PNG");
			if(file.exists()) {
				// Stays null when the file is missing or cannot be decoded.
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Jármű képének törlése
	 * @param vehicleId
	 */
	public void deleteVehicleImage(int vehicleId)
	{
		File file = new File(imagesDir + "/" + Integer.toString(vehicleId) + ".PNG");
		file.delete();
	}
}
