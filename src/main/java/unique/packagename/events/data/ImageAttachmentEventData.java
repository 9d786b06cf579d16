/*
 * Models a JPEG image attachment event: the server source id is kept in data1, a local temporary
 * file name in data2 and an optional caption in data5. Path helpers turn either name into a file
 * under the attachments folder, with a "thumb_" prefix for thumbnails. The resolve methods prefer
 * the source id and fall back to the temporary name. The class also builds the wire-format ATT tag
 * and caption metadata. When forwarding a clone, it copies the local files if the image has no
 * source id yet.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import unique.packagename.events.EventsContract;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.util.StorageUtils;

public class ImageAttachmentEventData extends EventData {

    private static final String TAG = "ImageAttachmentEventData";

	/**
	 * Format of the attachment tag sent as the properties section; the second variant adds a
	 * caption field.
	 */
	private static final String AttFormat = "~[ATT RID:'%s' type:'%d' ext:'%s' or:'%d']";
	private static final String AttFormatCaption = "~[ATT RID:'%s' type:'%d' ext:'%s' or:'%d' caption:'%s']";

	public static final String THUMB_PREFIX = "thumb_";

    public static final Parcelable.Creator<ImageAttachmentEventData> CREATOR = new Parcelable.Creator<ImageAttachmentEventData>() {
        public final ImageAttachmentEventData createFromParcel(Parcel in) {
            return new ImageAttachmentEventData(in);
        }

        public final ImageAttachmentEventData[] newArray(int size) {
            return new ImageAttachmentEventData[size];
        }
    };

    public static final String EXTENSION = ".jpg";

    public ImageAttachmentEventData(SipFormattedUri number, long date, int state, String localPath) {
        super(number, date, state);
        // Subtype 2 identifies image attachments.
        setSubtype(2);
        if (!TextUtils.isEmpty(localPath)) {
            setTemporaryFilenameFromPath(localPath);
        }
    }

    public ImageAttachmentEventData(Cursor cursor) {
        super(cursor);
    }

    public ImageAttachmentEventData() {
    }

    @Override
    public EventData getNewData() {
        return new ImageAttachmentEventData();
    }

    public ImageAttachmentEventData(EventData data) {
        super(data);
    }

    /**
     * The conf id is characters 2 to 7 of a random UUID string, i.e. 6 hex characters.
     */
    public static ImageAttachmentEventData newOutgoingAttachment(SipFormattedUri number, String localPath){
        ImageAttachmentEventData imageAttachmentEventData = new ImageAttachmentEventData(number, new Date().getTime(),
                0, localPath);
		imageAttachmentEventData.setConfId(UUID.randomUUID().toString().substring(2, 8));
        return imageAttachmentEventData;
    }

	public ImageAttachmentEventData setAttSourceId(String sourceId) {
		setData("data1", sourceId);
		return this;
	}
    /**
     * Stores only the bare file name. For example, "/x/y/img_5.jpg" becomes "img_5", and buildPath
     * later adds the folder and extension back.
     */
    public void setTemporaryFilenameFromPath(String localPath){
        setTemporaryFilemame(getFilenameFromPath(localPath));
    }

	/**
	 * Returns "" when no temporary name is stored, because buildPath short-circuits on an empty
	 * name.
	 */
	public String getTempOrigPath() {
        return buildPath("", getTemporaryFilename());
    }

    public String getTempThumbPath() {
        return buildPath(THUMB_PREFIX, getTemporaryFilename());
    }

    public String resolveOrigPath() {
        return buildResolvePath("");
    }

    public String resolveThumpPath() {
        return buildResolvePath(THUMB_PREFIX);
    }

    // Prefers the downloaded source file, falls back to the temporary one
    private String buildResolvePath(String prefix) {
        // buildPath returns "" for an empty name, so an empty result here means no source id is
        // set.
        String thumpPath = buildPath(prefix, getAttachmentSourceId());
        if (TextUtils.isEmpty(thumpPath)) {
            thumpPath = buildPath(prefix, getTemporaryFilename());
            if (TextUtils.isEmpty(thumpPath)) {
                thumpPath = "";
            }
        }
        return thumpPath;
    }

    @Override
    protected String getMetadataJsonString() {
        String metadata = "";
        if (!TextUtils.isEmpty(getCaption())) {
            Gson gson = new Gson();
            MetadataJson metadataJson = new MetadataJson();
            metadataJson.setCaption(getCaption());
            metadata = gson.toJson(metadataJson);
        }
        return metadata;
    }

	public String getOrigPath() {
        return buildPath("", getAttachmentSourceId());
    }

    public String getThumpPath() {
        return buildPath(THUMB_PREFIX, getAttachmentSourceId());
    }

    /**
     * Thumbnails always go in the default attachments folder, e.g. "thumb_" + "abc" gives folder +
     * "thumb_abc.jpg". Full images go in the PUBLIC folder when flag 1 is set and in the HIDDEN
     * one otherwise. Subclasses can change the extensions through getExtension and
     * getThumbExtension.
     */
    protected String buildPath(String prefix, String filename) {
        if (TextUtils.isEmpty(filename)) {
            return "";
        }
        String path;
        if (prefix.equals(THUMB_PREFIX)) {
            path = StorageUtils.getFolder("attachments/") + prefix + filename + getThumbExtension();
        } else {
            if (hasFlag(1)) {
                path = StorageUtils.getFolder("attachments/", StorageUtils.StorageType.PUBLIC) + filename + getExtension();
            } else {
                path = StorageUtils.getFolder("attachments/", StorageUtils.StorageType.HIDDEN) + filename + getExtension();
            }
        }
        return path;
    }

    /**
     * Takes the text between the last '/' and the last '.', so "/a/b/c.d.jpg" gives "c.d".
     */
    protected String getFilenameFromPath(String localPath) {
        return localPath.substring(localPath.lastIndexOf("/") + 1, localPath.lastIndexOf("."));
    }

    @Override
    protected Uri getContentUri() {
        return EventsContract.Image.CONTENT_URI;
    }

	public String getAttachmentSourceId() {
		return getData("data1");
	}

	public String getTemporaryFilename(){
		return getData("data2");
	}

	public ImageAttachmentEventData setTemporaryFilemame(String name){
		setData("data2", name);
		return this;
	}

    @Override
    public String getPropertiesSection() {
        // Locale.US keeps the %d fields in ASCII digits. With source id "r1" and no caption this
        // yields "~[ATT RID:'r1' type:'0' ext:'.jpg' or:'0']". The "or" field is always 0 here.
        String atts = TextUtils.isEmpty(getCaption()) ? String.format(Locale.US, AttFormat, getAttachmentSourceId(),
                getWebApiType(), getExtension(), 0) :
                    String.format(Locale.US, AttFormatCaption, getAttachmentSourceId(),
                            getWebApiType(), getExtension(), 0, getCaption());
        return atts;
    }

    @Override
    public String getEmailString() {
        // Uses the resolved original path, so the name is the source id when present and the
        // temporary name otherwise, plus ".jpg".
        String imageFileName = getFilenameFromPath(resolveOrigPath()) + getExtension();
        return imageFileName;
    }

    public String getAttachmentContentType(){
        return "image/jpeg";
    }

    public String getCaption() {
        return getData("data5");
    }

    public String getExtension() {
        return EXTENSION;
    }

    public String getThumbExtension() {
        return EXTENSION;
    }

    public int getWebApiType() {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected ImageAttachmentEventData(Parcel in) {
        super(in);
    }

    @Override
    public EventData cloneDataToForward(String clonedNumberOrGroupRid, String displayName, int conversationFlag) {
        EventData eventData = super.cloneDataToForward(clonedNumberOrGroupRid, displayName, conversationFlag);
        ImageAttachmentEventData data = (ImageAttachmentEventData) eventData;
        // Not yet uploaded: the clone needs its own copy of the local files
        if (TextUtils.isEmpty(getAttachmentSourceId()) && !TextUtils.isEmpty(getTemporaryFilename())) {
        	// A new millisecond-based temporary name gives the clone its own files, separate from
        	// the source event's.
        	data.setTemporaryFilemame(Long.toString(new Date().getTime()));
        	try {
                // The thumbnail is copied first, so a failure there skips the original too. The
                // catch then clears the clone's temporary name so it references no file.
                StorageUtils.copyFile(getTempThumbPath(), data.getTempThumbPath());
				StorageUtils.copyFile(getTempOrigPath(), data.getTempOrigPath());
            } catch (IOException e) {
                Log.e(TAG, e);
                data.setTemporaryFilemame("");
            }
		}
        return data;
    }

    public boolean hasDownloadFullContent() {
        return getDataBoolean("data7");
    }

    public void setDownloadFullContent(boolean isFullContent) {
        setData("data7", isFullContent);
    }
}
