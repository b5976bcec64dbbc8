/*
 * Encrypts and decrypts password strings with a CipherTool keyed from a fixed prefix and this
 * device's identifiers, so the results depend on the device they were made on.
 */
package org.renralor.android.flottainfo.tools;

import android.content.Context;

import java.security.MessageDigest;

public class PasswordCipher {

	private byte[] key;
	CipherTool cipherTool;
	
	public PasswordCipher(Context context) {
		String deviceId = Device.getDeviceId(context);
		if (deviceId.length() == 0) deviceId = "unknown";
		String androidId = Device.getAndroidDeviceId(context);
		if (androidId.length() == 0) androidId = "unknown";
		String gmail = "";
		if (gmail.length() == 0) gmail = "unknown";		
		String allId = "PASSWORD_SALT_PLACEHOLDER" + deviceId + androidId + gmail;
		key = new String(allId).getBytes();
		// key = SHA-256(h || h) where h = SHA-256(salt + device identifiers)
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.reset();
			md.update(key); 
			key = md.digest(); 
			md.reset();
			md.update(key);  
			md.update(key);
			key = md.digest();
		} catch (Exception e) {
			// If getting SHA-256 fails, the raw bytes of the combined string stay as the key.
			e.printStackTrace();
		} 
		
		try {
        	cipherTool = new CipherTool(key);
        }
        catch (Exception e) {
        	// A failed CipherTool leaves null, which makes both encrypt and decrypt return an
        	// empty string.
        	cipherTool = null;
		}
	}
	
	public String encryptPassword(String passwordToEncrypt) {
		
		// Any failure yields an empty string, so callers cannot tell an error from an empty
		// result.
		String result = "";
		try {
			result = cipherTool.encrypt(passwordToEncrypt);
			
        } catch (Exception e) { 
        	result = "";
        }
        return result;
	}
	
	public String decryptPassword(String passwordToDecrypt) {
		
		String result = "";
		try {
			result = cipherTool.decrypt(passwordToDecrypt);			
        } catch (Exception e) {
        	result = "";
        }
        return result;
	}
}
