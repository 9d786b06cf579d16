package unique.packagename.util;

import android.os.Build;

import org.webrtc.PeerConnection;

import java.util.List;
import java.util.TimeZone;

import unique.packagename.version.VParameters;

/**
 * Device and build facts sent to the servers, and the date formats of the web API replies.
 */
public final class VersionManager {

	/** Default of the balance URL setting: none, the balance comes from the web API. */
	public static final String BALANCE_URL = "";

	/** Shape of photos (avatars); the settings keep the ordinal. */
	public enum PhotoType {
		ROUND, SQUARE
	}

	public static final PhotoType TYPE_PHOTO = PhotoType.ROUND;

	/** Local time with its zone, e.g. "2016-02-14T10:20:30+0100". */
	public static final SafeSimpleDateFormat SDF = new SafeSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	/** As SDF with milliseconds. */
	public static final SafeSimpleDateFormat SDF2 = new SafeSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	/** UTC time without a zone, e.g. "2016-02-14T09:20:30". */
	public static final SafeSimpleDateFormat SDF_UTC = new SafeSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
			TimeZone.getTimeZone("UTC"));

	/** the ICE (STUN/TURN) servers of the build, for calls */
	public static final List<PeerConnection.IceServer> ICE_SERVER_LIST = VParameters.ICE_SERVER_LIST;

	private VersionManager() {
	}

	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getPlatformVersion() {
		return Build.VERSION.RELEASE;
	}
}
