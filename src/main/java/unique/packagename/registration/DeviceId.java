package unique.packagename.registration;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import unique.packagename.VippieApplication;

/**
 * The id of this installation, made once and kept: the servers tell devices apart by it.
 */
public final class DeviceId {

	private static final String PREFS = "device_id";
	private static final String KEY_UUID = "uuid";

	private DeviceId() {
	}

	private static synchronized String uuid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String uuid = prefs.getString(KEY_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_UUID, uuid).commit();
		}
		return uuid;
	}

	/** the udid sent with a registration: 32 hex digits */
	public static String generateVippieRegistrationLikeUdidNew(Context context) {
		return uuid(context).replace("-", "");
	}

	/** the id as a SIP instance, "urn:uuid:..." */
	public static String getDeviceIdSipInstanceLikeFormat() {
		return "urn:uuid:" + uuid(VippieApplication.getContext());
	}
}
