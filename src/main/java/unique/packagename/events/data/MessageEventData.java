/*
 * Represents a plain text message event of type 3, whose body lives in data1. newOutgoingMessage
 * stamps the current time, state 0 and a 6-character conf id. It then attaches a thread built from
 * the contact when one is given, or from the event's display name otherwise. Status reads and
 * writes the "state" data key.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import java.util.Date;
import java.util.UUID;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.ThreadData;

public class MessageEventData extends EventData {


    public static final Parcelable.Creator<MessageEventData> CREATOR = new Parcelable.Creator<MessageEventData>() {
        public final MessageEventData createFromParcel(Parcel in) {
            return new MessageEventData(in);
        }

        public final MessageEventData[] newArray(int size) {
            return new MessageEventData[size];
        }
    };

    /**
     * The no-arg and field constructors set type 3 themselves, while the Cursor and EventData
     * constructors keep the type from their source.
     */
    public MessageEventData() {
        setType(3);
    }

    public MessageEventData(EventData cursor){
        super(cursor);
    }

    public MessageEventData(Cursor cursor) {
        super(cursor);
    }

    public MessageEventData(SipFormattedUri number, long date, int state, String messageBody) {
        super(number, date, state);
        setType(3);
        setMessageBody(messageBody);
    }

    @Override
    public EventData getNewData() {
        return new MessageEventData();
    }

    public static MessageEventData newOutgoingMessage(final SipFormattedUri number,
                                                      final String messageBody,
                                                      @Nullable final Contact contact) {
        final MessageEventData messageEventData = new MessageEventData(number,
                new Date().getTime(), 0, messageBody);
        messageEventData.setConfId(UUID.randomUUID().toString().substring(2, 8));
        // With a contact, the thread is derived from it; without one, the thread falls back to the
        // display name already on the event.
        if (contact != null) {
            ThreadData messageThreadData = ThreadData.newInstanceFromContact(messageEventData, contact);
            messageEventData.setThread(messageThreadData);
        } else {
            ThreadData messageThreadData = new ThreadData(messageEventData,
                    messageEventData.getDisplayName());
            messageEventData.setThread(messageThreadData);
        }
        return messageEventData;
    }

    @Override
    protected Uri getContentUri() {
        return EventsContract.Message.CONTENT_URI;
    }

    @Override
    public String getMessageBody() {
        return getData("data1");
    }

    @Override
    public String getEmailString() {
        return getMessageBody();
    }

    public void setMessageBody(String messageBody) {
        setData("data1", messageBody);
    }

    /**
     * Reads the "state" data key as an int, which is the same key setStatus writes.
     */
    public int getStatus(){
        return getDataInt("state");
    }

    public void setStatus(int status) {
        setData("state", status);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MessageEventData) {
            MessageEventData other = (MessageEventData) obj;
            if (this.getNumber().equals(other.getNumber())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected MessageEventData(Parcel in) {
        super(in);
    }
}
