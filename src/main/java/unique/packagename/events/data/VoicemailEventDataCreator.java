package unique.packagename.events.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Builds VoicemailEventData from a Parcel through its protected constructor, which is visible
 * within this package.
 */
final class VoicemailEventDataCreator implements Parcelable.Creator<VoicemailEventData> {

	/**
	 * Create VoicemailEventData object from parcel.
	 */
	@Override
	public final VoicemailEventData createFromParcel(Parcel in) {
		return new VoicemailEventData(in);
	}

	/**
	 * Create array of VoicemailEventData objects.
	 */
	@Override
	public final VoicemailEventData[] newArray(int size) {
		return new VoicemailEventData[size];
	}
}
