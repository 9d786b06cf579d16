/*
 * Builds credential strings from the application settings. These are the user name joined to a
 * SHA-1 of the password, the password hash alone, and a user-agent string carrying the app
 * version. Both password forms go through getSHA1HashedString.
 */
package unique.packagename.http;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import unique.packagename.VippieApplication;
import unique.packagename.settings.AndroidSettings;

public class ResellerHttpAuthorizationHelper {
	
	public static String getResellerAuthorizationString() {
		AndroidSettings settings = VippieApplication.getSettings();
		// Gives "name:hash", where hash is the lowercase hex SHA-1 of the password.
		return settings.getUserName() + ":" + getSHA1HashedString(settings.getPassword());
	}

	public static String getHashedPassword() {
		AndroidSettings settings = VippieApplication.getSettings();
		return getSHA1HashedString(settings.getPassword());
	}
	
	/**
	 * Hashes the UTF-8 bytes and returns 40 lowercase hex characters for the 20-byte digest. It
	 * returns an empty string if SHA-1 or UTF-8 is unavailable.
	 */
	public static String getSHA1HashedString(String toHash) {
        String SHA1 = "SHA-1";
        MessageDigest sha1Hasher = null;
		try {
			sha1Hasher = MessageDigest.getInstance(SHA1);
		} catch (NoSuchAlgorithmException e) {
			Log.e(e);
			return "";
		}
        byte[] getBytes = null;
		try {
			getBytes = toHash.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(e);
			return "";
		}
        byte[] hash = sha1Hasher.digest(getBytes);
        
        StringBuilder buffer = new StringBuilder();
        
        for (byte b : hash) {
        	// %02X pads every byte to two digits and prints a negative byte unsigned, so 0x0A
        	// gives "0A" and -1 gives "FF".
        	buffer.append(String.format("%02X", b));
        }
        
        String hashedString = buffer.toString();
        // Lowercasing makes "0A" into "0a".
        hashedString = hashedString.toLowerCase();

		return hashedString;
	}
	
	public static String getDialerUserAgent() {
        return "vippie;and;" + VippieApplication.getAppVersion();
	}

}
