/*
 * Audio message events built on the image-attachment model. A new outgoing event measures its
 * file's duration with MediaMetadataRetriever and keeps it in milliseconds under "data4". The
 * metadata JSON sent with it carries that duration, plus the replied event's conference id when
 * the event answers another. Parcelling, cursor and copy construction all defer to the parent, so
 * the duration travels in the parent's data fields.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.jalvatra.sip.SipFormattedUri;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import unique.packagename.events.EventsContract.Audio;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;

public class AudioAttachmentEventData extends ImageAttachmentEventData {
    /**
     * Rebuilds instances through the protected Parcel constructor, which reads only what the
     * parent wrote.
     */
    public static final Parcelable.Creator<AudioAttachmentEventData> CREATOR = new Parcelable.Creator<AudioAttachmentEventData>() {
        @Override
        public AudioAttachmentEventData createFromParcel(Parcel in) {
            return new AudioAttachmentEventData(in);
        }

        @Override
        public AudioAttachmentEventData[] newArray(int size) {
            return new AudioAttachmentEventData[size];
        }
    };
    private static final String TAG = "AudioAttachmentEventD";

    public AudioAttachmentEventData(Cursor dataCursor) {
        super(dataCursor);
    }

    public AudioAttachmentEventData() {
    }

    public AudioAttachmentEventData(EventData eventData) {
        super(eventData);
    }

    @Override
    public EventData getNewData() {
        return new AudioAttachmentEventData();
    }

    /**
     * Stamps the current time and passes direction 0. The id is the six characters at positions 2
     * to 7 of a random UUID, so for "3f2a9c1e-..." it is "2a9c1e".
     */
    public static AudioAttachmentEventData newOutgoingAttachment(SipFormattedUri recipient, String origPath) {
        long timestamp = new Date().getTime();
        AudioAttachmentEventData data;
        data = new AudioAttachmentEventData(recipient, timestamp, 0, origPath);
        // short random conference id
        data.setConfId(UUID.randomUUID().toString().substring(2, 8));
        return data;
    }

    public AudioAttachmentEventData(SipFormattedUri recipient, long timestamp, int direction, String origPath) {
        super(recipient, timestamp, direction, origPath);
        setSubtype(4);
        // Measured once here. A missing or unreadable file yields 0, which getMetadataJsonString
        // later treats as unknown.
        int duration = calculateDurationFromAudioFile(origPath);
        setData("data4", duration);
    }

    @Override
    protected String getMetadataJsonString() {
        MetadataJson json = new MetadataJson();
        final int audioDurationInMils = getAudioDurationInMils();
        // A stored value of 0 or less means the duration was never read, so the file is measured
        // again; the result is not written back to "data4".
        if (audioDurationInMils > 0) {
            json.setDuration(audioDurationInMils);
        } else {
            final int duration = calculateDurationFromAudioFile(getOrigPath());
            json.setDuration(duration);
        }
        // Set only when this event answers another; the reply is identified by that event's
        // conference id.
        if (eventDataReplay != null) {
            MetadataReplay metadataReplay = new MetadataReplay();
            metadataReplay.setId(eventDataReplay.getConfId());
            json.setMetadataReplay(metadataReplay);
        }
        Gson gson = new Gson();
        return gson.toJson(json);
    }

    @Override
    protected Uri getContentUri() {
        return Audio.CONTENT_URI;
    }

    @Override
    public int getWebApiType() {
        return 2;
    }

    @Override
    public String getAttachmentContentType() {
        return "audio/mpeg";
    }

    @Override
    public String getExtension() {
        return ".3gp";
    }

    public int getAudioDurationInMils() {
        // Parses the stored text. An empty or absent value counts as 0, and non-numeric text makes
        // Integer.parseInt throw NumberFormatException.
        final String data4 = getData("data4");
        if (TextUtils.isEmpty(data4)) {
            return 0;
        } else {
            return Integer.parseInt(data4);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected AudioAttachmentEventData(Parcel in) {
        super(in);
    }

    @Override
    public String getEmailString() {
        return super.getEmailString();
    }

    // Returns 0 when the file is missing or its duration cannot be read
    private int calculateDurationFromAudioFile(final String filePath) {
        int duration = 0;
        if (new File(filePath).exists()) {

            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                String time;
                try {
                    retriever.setDataSource(filePath);

                    time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                } finally {
                    // release() sits in finally so the retriever is freed even when setDataSource
                    // or extractMetadata throws.
                    retriever.release();
                }

                if (!TextUtils.isEmpty(time)) {
                    // The duration key's value is a millisecond count as text, e.g. "5230" for
                    // about 5.2 seconds.
                    duration = Integer.parseInt(time);
                }
            } catch (IllegalArgumentException | IOException e) {
                Log.e(TAG, "Cannot calculate duration for:" + filePath, e);
            }
        }
        return duration;
    }
    /**
     * Reads the same "data4" field as getAudioDurationInMils, but through the parent's integer
     * accessor.
     */
    public int getDuration() {
            return getDataInt("data4");
    }
}
