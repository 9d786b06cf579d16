/*
 * Event object for the event bus describing how far the upload of one event's attachment has got.
 * It is identified by the event's id, type, subtype and number, copied from its EventData.
 * newInstance builds an UPDATE with sent bytes, total and a derived percentage, the subclass
 * covers final states, and publish posts the object to the default bus.
 */
package unique.packagename.attachement;

import android.support.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import unique.packagename.events.data.EventData;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Progress {
    public static final String TAG = "Progress";

    public enum State {
        SUCCESSFUL,
        FAILED,
        UPDATE,
        UNKNOWN
    }

    public enum AttachmentSizeType {
        THUMBNAIL,
        FULL
    }

    protected long eventId;
    protected int eventType;
    protected int eventSubType;
    protected String eventNumber;
    protected int percentProgress;
    protected long sentBytes;
    protected long sizeInBytes;
    protected String failCode;
    protected State state;
    // Null whenever the object is built through an overload that takes no size type.
    protected AttachmentSizeType type;


    public static Progress newInstance(EventData data, long numBytesUploaded, long allSize) {
        return newInstance(null, data, numBytesUploaded, allSize);
    }

    public static Progress newInstance(AttachmentSizeType type, EventData data, long numBytesUploaded, long allSize) {
        final Progress p = new Progress(data.getId(), data.getType(), data.getSubtype(), data.getNumber());
        p.type = type;
        p.state = State.UPDATE;
        p.updateProgress(numBytesUploaded, allSize);
        return p;
    }

    public Progress(long eventId, int eventType, int eventSubType, String eventNumber) {
        this.eventId = eventId;
        this.eventNumber = eventNumber;
        this.eventType = eventType;
        this.eventSubType = eventSubType;
    }

    // The percentage is truncated, and a zero total gives 0 instead of dividing by zero; for
    // example, 262144 of 1048576 bytes gives 25.
    private void updateProgress(long bytesSent, long total) {
        sizeInBytes = total;
        sentBytes = bytesSent;
        this.percentProgress = total == 0 ? 0 : (int) (sentBytes * 100D / total);
    }

    @Nullable
    public AttachmentSizeType getAttachmentSizeType() {
        return type;
    }

    public long getEventId() {
        return eventId;
    }

    public int getEventType() {
        return eventType;
    }

    public int getEventSubType() {
        return eventSubType;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public int getPercentProgress() {
        return percentProgress;
    }

    public long getSentBytes() {
        return sentBytes;
    }

    // Truncates to whole KiB, so 1536 bytes gives 1.
    public int getSentKBytes() {
        return (int) (sentBytes / 1024D);
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public int getSizeInKBytes() {
        return (int) (sizeInBytes / 1024D);
    }

    public String getFailCode() {
        return failCode;
    }

    public State getState() {
        return state;
    }

    // EventBus delivers the object to subscribers registered for its class and, with the bus's
    // default event inheritance, to subscribers of its supertypes.
    public void publish() {
        EventBus.getDefault().post(this);
    }
}
