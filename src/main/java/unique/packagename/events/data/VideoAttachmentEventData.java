package unique.packagename.events.data;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalvatra.sip.SipFormattedUri;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import unique.packagename.events.EventsContract.Video;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;

/**
 * Video variant of the image attachment. It uses subtype 3, keeps the duration in milliseconds in
 * data4 and the caption in data5.
 */
public class VideoAttachmentEventData extends ImageAttachmentEventData {

	public static final String TAG = "VideoAttachmentEventD";

	public static final Parcelable.Creator<VideoAttachmentEventData> CREATOR = new VideoAttachmentEventDataCreator();

	public static final String EXTENSION = ".mp4";

	/**
	 * Create an instance from type and caller uri. This variation is meant for
	 * creating file events.
	 */
	public VideoAttachmentEventData(SipFormattedUri contactRawUri, long timestampInMs, int direction, String filePath) {
		super(contactRawUri, timestampInMs, direction, filePath);
		setSubtype(3);
		// The duration is read from the file when the object is built, so the file at filePath
		// must already exist and be readable.
		setData("data4", getDurationFromFile(filePath));
	}

	/**
	 * Create an instance from database Cursor.
	 */
	public VideoAttachmentEventData(Cursor cursor) {
		super(cursor);
	}

	public VideoAttachmentEventData() {
		super();
	}

	public VideoAttachmentEventData(EventData eventData) {
		super(eventData);
	}

	public static VideoAttachmentEventData newOutgoingAttachment(SipFormattedUri contactRawUri, String filePath) {
		VideoAttachmentEventData video = new VideoAttachmentEventData(contactRawUri, new Date().getTime(),
				0, filePath);
		// A UUID string starts with 8 hex digits before its first hyphen, so characters 2 to 7 are
		// always six hex digits with no hyphen.
		video.setConfId(UUID.randomUUID().toString().substring(2, 8));
		return video;
	}

	@Override
	public EventData getNewData() {
		return new VideoAttachmentEventData();
	}

	@Override
	protected Uri getContentUri() {
		return Video.CONTENT_URI;
	}

	@Override
	public int getWebApiType() {
		return 1;
	}

	@Override
	public String getAttachmentContentType() {
	    return "video/mp4";
	}

	@Override
	public String getExtension() {
		return EXTENSION;
	}

	@Override
	protected String getMetadataJsonString() {
		MetadataJson metadataJson = new MetadataJson();

		// set duration
		metadataJson.setDuration(getDuration());

		// set caption tag
		String captionTag = getCaption();
		// The caption is only put into the metadata when it is non-empty.
		if (!TextUtils.isEmpty(captionTag)) {
			metadataJson.setCaption(captionTag);
		}

		// The reply reference is added only when this video answers another event, and it carries
		// that event's conf id.
		if (this.eventDataReplay != null) {
			MetadataReplay metadataReplay = new MetadataReplay();
			metadataReplay.setId(this.eventDataReplay.getConfId());
			metadataJson.setMetadataReplay(metadataReplay);
		}

		// Create json from created metadataJson
		Gson gson = new Gson();
		return gson.toJson(metadataJson);
	}

	@Override
	public String getEmailString() {
		return super.getEmailString();
	}

	@Override
	public String getCaption() {
		return getData("data5");
	}

	/**
	 * Calculate duration from file path
	 * 
	 * @param filePath
	 *            String file path
	 * 
	 * @return int duration in milliseconds
	 */
	private int getDurationFromFile(String filePath) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		String metaDuration;
		try {
			// setDataSource throws if the path cannot be opened, and that exception leaves the
			// constructor.
			retriever.setDataSource(filePath);
			metaDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		} finally {
			// The retriever is released before parsing, so a bad duration string cannot keep it open.
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing more to read from the retriever
			}
		}

		// A missing duration becomes 0. A non-numeric one throws NumberFormatException.
		return TextUtils.isEmpty(metaDuration) ? 0 : Integer.parseInt(metaDuration);
	}

	/**
	 * Returns duration in milliseconds taken from data4
	 * 
	 * @return int duration in milliseconds
	 */
	public int getDuration() {
		return getDataInt("data4");
	}

	/**
	 * NOOP.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Write to parcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	/**
	 * Create from parcel.
	 * 
	 * @param parcel
	 *            source parcel with data to recreate VideoAttachmentEventData
	 *            object
	 */
	protected VideoAttachmentEventData(Parcel parcel) {
		super(parcel);
	}

}
