/*
 * Call log entries. A new call is stamped with the current time, takes the caller's display name,
 * marks itself new when missed and stores its duration under "data1". When loaded from a query
 * that has a "count" column, it also keeps that value as a row count, which is parcelled after the
 * parent's fields.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.sip.SipFormattedUri;

import java.util.Date;

import unique.packagename.events.EventsContract.Call;

public class CallEventData extends EventData {
    public static final Parcelable.Creator<CallEventData> CREATOR = new Parcelable.Creator<CallEventData>() {
        @Override
        public CallEventData createFromParcel(Parcel in) {
            return new CallEventData(in);
        }

        @Override
        public CallEventData[] newArray(int size) {
            return new CallEventData[size];
        }
    };
    private int rowCount;

    public CallEventData(Cursor dataCursor) {
        super(dataCursor);
        // getColumnIndex returns -1 when the query has no "count" column, leaving rowCount at 0.
        int rowCountColumnIndex = dataCursor.getColumnIndex("count");
        if (rowCountColumnIndex >= 0) {
            rowCount = dataCursor.getInt(rowCountColumnIndex);
        }
    }

    public CallEventData() {
    }

    @Override
    public EventData getNewData() {
        return new CallEventData();
    }

    public CallEventData(EventData eventData) {
        super(eventData);
    }

    public CallEventData(SipFormattedUri sipUri, int direction, int duration, boolean missed) {
        super(sipUri, new Date().getTime(), direction);
        setAndFormatDisplayName(sipUri.getDisplayName());
        // The missed flag becomes the new flag, so answered calls are created with it false.
        setIsNew(missed);
        setCallDuration(duration);
    }

    @Override
    protected Uri getContentUri() {
        return Call.CONTENT_URI;
    }

    public int getRowCount() {
        return rowCount;
    }

    @Override
    public int getType() {
        return 1;
    }

    public int getCallDuration() {
        return getDataInt("data1");
    }

    public void setCallDuration(int duration) {
        setData("data1", duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the parent's fields; the Parcel constructor must read it back in this same
        // position.
        dest.writeInt(rowCount);
    }

    protected CallEventData(Parcel in) {
        super(in);
        rowCount = in.readInt();
    }
}
