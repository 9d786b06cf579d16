/*
 * Rebuilds VideoAttachmentEventData objects from a Parcel via their protected parcel constructor
 * and allocates typed arrays, acting as the CREATOR that Android's Parcelable mechanism uses.
 */
package unique.packagename.events.data;

import android.os.Parcel;
import android.os.Parcelable;

final class VideoAttachmentEventDataCreator implements Parcelable.Creator<VideoAttachmentEventData> {

	/**
	 * Create VideoAttachmentEventData object from parcel.
	 */
	@Override
	public final VideoAttachmentEventData createFromParcel(Parcel in) {
		return new VideoAttachmentEventData(in);
	}

	/**
	 * Create array of VideoAttachmentEventData objects.
	 */
	@Override
	public final VideoAttachmentEventData[] newArray(int size) {
		return new VideoAttachmentEventData[size];
	}
}
