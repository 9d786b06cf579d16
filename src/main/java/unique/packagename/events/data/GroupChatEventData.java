/*
 * Group chat messages. The chat id is stored in the parent's number field and the message text in
 * "data1", and the default and chat-id constructors set the type to 4. The cursor, copy and parcel
 * constructors do not set the type, so they keep whatever the parent constructor sets. Parcelling
 * adds no fields of its own.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.sip.SipUri;

import java.util.Date;

import unique.packagename.events.EventsContract.GroupChat;

public class GroupChatEventData extends EventData {
    public static final Parcelable.Creator<GroupChatEventData> CREATOR = new Parcelable.Creator<GroupChatEventData>() {
        @Override
        public GroupChatEventData createFromParcel(Parcel source) {
            return new GroupChatEventData(source);
        }

        @Override
        public GroupChatEventData[] newArray(int size) {
            return new GroupChatEventData[size];
        }
    };

    public static GroupChatEventData newOutgoingMessage(SipUri chatId, final String messageBody) {
        // Uses only the user part of the chat's SIP URI as the chat id, with direction 0 and the
        // current time.
        return new GroupChatEventData(chatId.getUser(), new Date().getTime(), 0, messageBody);
    }

    public GroupChatEventData() {
        super();
        setType(4);
    }

    public GroupChatEventData(EventData eventData) {
        super(eventData);
    }

    public GroupChatEventData(Cursor dataCursor) {
        super(dataCursor);
    }

    @Override
    public EventData getNewData() {
        return new GroupChatEventData();
    }

    public GroupChatEventData(String chatId, long timestamp, int direction, final String messageBody) {
        super(chatId, timestamp, direction);
        setType(4);
        setMessageBody(messageBody);
    }

    public GroupChatEventData(String chatId, long timestamp, int direction) {
        super(chatId, timestamp, direction);
        setType(4);
    }

    protected void setMessageBody(final String body) {
        setData("data1", body);
    }

    @Override
    public String getEmailString() {
        // The message text doubles as the e-mail text.
        return getMessageBody();
    }

    @Override
    protected Uri getContentUri() {
        return GroupChat.CONTENT_URI;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected GroupChatEventData(Parcel in) {
        super(in);
    }

    public String getChatId() {
        // The chat id is read back from the number field that the chat-id constructors pass to the
        // parent.
        return getNumber();
    }

    @Override
    public String getMessageBody() {
        return getData("data1");
    }
}
