/*
 * Generic file attachments. An outgoing file takes its URI, name, extension, content type and size
 * from a FileMetadata and is flagged dirty on creation. Extension and content type come from
 * stored fields rather than fixed values. The metadata JSON sent with the file carries its name,
 * size and content type, plus the replied event's conference id when one exists. Forwarding copies
 * a temporary file under a time-based name when the event has no attachment source id.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.jalvatra.sip.SipFormattedUri;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.StorageUtils.FileMetadata;

public class FileEventData extends ImageAttachmentEventData {
    private static final String KEY_JSON_FILENAME = "filename";
    private static final String KEY_JSON_SIZE = "size";
    private static final String KEY_JSON_CONTENT_TYPE = "contentType";
    private static final String TAG = "FileEventData";

    public static FileEventData newOutgoingFile(@NonNull final SipFormattedUri recipient,
                                                @NonNull final FileMetadata metadata) {
        final long timestamp = new Date().getTime();
        FileEventData data = new FileEventData(recipient, timestamp, 0, metadata);
        data.setDirty(true);
        data.setConfId(UUID.randomUUID().toString().substring(2, 8));
        return data;
    }

    public FileEventData(SipFormattedUri recipient, long timestamp, int direction, final FileMetadata
            fileMetadata) {
        // An empty original path is passed because the file is located by the URI kept in "data4".
        super(recipient, timestamp, direction, "");
        setSubtype(6);
        // Field map: data4 holds the URI, data5 the filename, data3 the extension and data6 the
        // content type. getTemporaryUri, getExtension and getAttachmentContentType read these
        // back.
        setData("data4", fileMetadata.uri.toString());
        setData("data5", fileMetadata.filename);
        setData("data3", fileMetadata.extension);
        setData("data6", fileMetadata.contentType);
        setSize(fileMetadata.size);
    }

    public FileEventData(Cursor dataCursor) {
        super(dataCursor);
    }

    public FileEventData() {
    }

    public FileEventData(EventData eventData) {
        super(eventData);
    }

    @Override
    public String getExtension() {
        return getData("data3");
    }

    @Override
    public String getAttachmentContentType() {
        return getData("data6");
    }

    @Override
    public String getEmailString() {
        return super.getEmailString();
    }

    @Override
    public int getWebApiType() {
        return 6;
    }

    @Override
    protected String getMetadataJsonString() {
        MetadataJson json = new MetadataJson();
        json.setFilename(getData("data5"));
        json.setSize(getSize());
        json.setContentType(getData("data6"));
        if (eventDataReplay != null) {
            MetadataReplay metadataReplay = new MetadataReplay();
            metadataReplay.setId(eventDataReplay.getConfId());
            json.setMetadataReplay(metadataReplay);
        }
        Gson gson = new Gson();
        return gson.toJson(json);
    }

    public void setFileMetadata(@NonNull final MetadataJson json) {
        setData("data5", json.getFilename());
        // json.getSize() must be non-null, since longValue() is called on it directly.
        setData("size", json.getSize().longValue());
        setData("data6", json.getContentType());
    }

    @Override
    public EventData getNewData() {
        return new FileEventData();
    }

    public String getTemporaryUri() {
        return getData("data4");
    }

    public void setTemporaryUri(String temporaryUri) {
        setData("data4", temporaryUri);
    }

    public Uri resolveUri() {
        String temporaryUri = getTemporaryUri();
        // An empty stored URI falls back to the parent's resolved original path, which is then
        // parsed as a URI.
        if (TextUtils.isEmpty(temporaryUri)) {
            temporaryUri = super.resolveOrigPath();
        }
        return Uri.parse(temporaryUri);
    }

    @Deprecated
    @Override
    public String getThumpPath() {
        return super.getThumpPath();
    }

    @Deprecated
    @Override
    public String getTempThumbPath() {
        return super.getTempThumbPath();
    }

    @Override
    public EventData cloneDataToForward(final String recipient, final String conferenceId, final int
            direction) {
        FileEventData clone = (FileEventData) super.cloneDataToForward(recipient, conferenceId, direction);
        // Copying happens only when no attachment source id is set and a temporary filename
        // exists; otherwise no file is copied.
        if (TextUtils.isEmpty(getAttachmentSourceId())) {
            try {
                if (!TextUtils.isEmpty(getTemporaryFilename())) {
                    // The clone gets a name from the current time in milliseconds before the copy,
                    // so source and clone resolve to different names.
                    clone.setTemporaryFilemame(Long.toString(new Date().getTime()));
                    StorageUtils.copyFile(getTemporaryFilename(), clone.getTemporaryFilename());
                }
            } catch (IOException e) {
                // A failed copy clears the clone's name so it refers to no file.
                clone.setTemporaryFilemame("");
                Log.e(TAG, "", e);
            }
        }
        return clone;
    }
}
