package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import unique.packagename.events.EventsContract.VoiceMail;

/**
 * Voicemail event of type 2. The call duration is kept in data1 and the voicemail id in data2.
 */
public class VoicemailEventData extends EventData {

	/**
	 * Static Creator object for use by Parcelable
	 */
	public static final Parcelable.Creator<VoicemailEventData> CREATOR = new VoicemailEventDataCreator();

	public VoicemailEventData() {
		super();
	}
	
	public VoicemailEventData(EventData eventData) {
		super(eventData) ;
	}

	/**
	 * Instantiate a VoicemailEventData object from an sql cursor that was a part of a query against the events content provider
	 *
	 * @param cursor is used to initialize the EventData as well as the VoicemailEventData
	 */
	public VoicemailEventData(Cursor cursor) {
		super(cursor);
	}

	@Override
	public EventData getNewData() {
		return new VoicemailEventData();
	}

	@Override
	protected Uri getContentUri() {
		return VoiceMail.CONTENT_URI;
	}

	public int getCallDuration() {
		return getDataInt("data1");
	}

	public void setCallDuration(int duration) {
		setData("data1", duration);
	}

	public void setVoiceMailId(int voiceMailId) {
		setData("data2", voiceMailId);
	}

	public int getVoiceMailId() {
		return getDataInt("data2");
	}

	@Override
	public int getType() {
		// Fixed event type for voicemails. Calls parsed by CallEventDataParser use type 1.
		return 2;
	}

	/**
	 * NOP
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Pack object members into a parcel to be used later when unpacking.
	 * @param dest is a parcel from which to reconstruct the VoicemailEventData object during unpacking.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This class adds no fields, so the base parcel format is the whole state. The Parcel
		// constructor must stay symmetric with it.
		super.writeToParcel(dest, flags);
	}

	/**
	 * Create from parcel.
	 * @param parcel source parcel with data to recreate VoicemailEventData
	 */
	protected VoicemailEventData(Parcel parcel) {
		super(parcel);
	}

}
