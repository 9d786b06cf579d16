/*
 * Represents a sticker message with subtype 8, whose sticker id is stored in data1. The message
 * body getter, the email string and setMessageBody all use that same slot. newOutgoingSticker
 * stamps the current time, state 0 and a 6-character conf id from a random UUID.
 */
package unique.packagename.events.data;

import android.database.Cursor;

import com.jalvatra.sip.SipFormattedUri;

import java.util.Date;
import java.util.UUID;

public class StickerEventData extends EventData {

    public StickerEventData(Cursor cursor) {
        super(cursor);
    }

    public StickerEventData() {

    }

    public StickerEventData(EventData cursor){
        super(cursor);
    }

    private StickerEventData(SipFormattedUri number, long date, int state, String stickerBody) {
        super(number, date, state);
        setSubtype(8);
        setData("data1", stickerBody);
    }

    public static EventData newOutgoingSticker(SipFormattedUri number, String stickerId){
        EventData eventData = new StickerEventData(number, new Date().getTime(),
                0, stickerId);
        eventData.setConfId(UUID.randomUUID().toString().substring(2, 8));
        return eventData;
    }

    @Override
    public EventData getNewData() {
        return new StickerEventData();
    }

    @Override
    public String getMessageBody() {
        return getData("data1");
    }

    @Override
    public String getEmailString() {
		// The email text is just the raw sticker id from data1.
		return getMessageBody();
    }

    public void setMessageBody(String stickerBody) {
        setData("data1", stickerBody);
    }
}
