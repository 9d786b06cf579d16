/*
 * Final or state-only progress events for the same bus. A success carries the total size with
 * percent set to 100, and an error carries a fail code. The type-only factory yields state UNKNOWN
 * with no byte counts. Subscribers can tell these apart from running updates by state or by this
 * subclass type.
 */
package unique.packagename.attachement;

import unique.packagename.events.data.EventData;

public class ProgressStateChange extends Progress {

    public static ProgressStateChange newInstance(AttachmentSizeType type, EventData data) {
        final ProgressStateChange p = new ProgressStateChange(data.getId(), data.getType(), data.getSubtype(), data.getNumber());
        p.state = State.UNKNOWN;
        p.type = type;
        return p;
    }

    public static ProgressStateChange newInstance(EventData data, long sizeInBytes) {
        return newInstance(null, data, sizeInBytes);
    }

    public static ProgressStateChange newInstance(AttachmentSizeType type, EventData data, long sizeInBytes) {
        final ProgressStateChange p = new ProgressStateChange(data.getId(), data.getType(), data.getSubtype(), data.getNumber());
        p.sizeInBytes = sizeInBytes;
        p.percentProgress = 100;
        p.state = State.SUCCESSFUL;
        p.type = type;
        return p;
    }

    /**
     * The fail code is stored as given, so it may be an HTTP status such as "404", an internal
     * code such as "-1" or "0", or empty text.
     */
    public static ProgressStateChange newErrorInstance(EventData data, String failCode) {
        return newErrorInstance(null, data, failCode);
    }

    public static ProgressStateChange newErrorInstance(AttachmentSizeType type, EventData data, String failCode) {
        final ProgressStateChange p = new ProgressStateChange(data.getId(), data.getType(), data.getSubtype(), data.getNumber());
        p.failCode = failCode;
        p.state = State.FAILED;
        p.type = type;
        return p;
    }

    public ProgressStateChange(long eventId, int eventType, int eventSubType, String eventNumber) {
        super(eventId, eventType, eventSubType, eventNumber);
    }
}
