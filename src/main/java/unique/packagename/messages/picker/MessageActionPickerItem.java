/*
 * Wraps one picker type, exposes its name and icon resource ids, and is parcelable so lists of
 * items can travel in a fragment argument bundle. The type is written as its enum ordinal, or -1
 * for null, followed by the enabled flag as one byte. The parcel constructor reads the same two
 * values in the same order.
 */
package unique.packagename.messages.picker;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageActionPickerItem implements Parcelable{

    private MessageActionPickerTypes messageActionPickerType;
    private boolean isEnabled = false;

    public MessageActionPickerItem(MessageActionPickerTypes messageActionPickerType){
        this.messageActionPickerType = messageActionPickerType;
    }

    public int getIdIcon(){
        // Delegates to the type, so an item holding a null type throws here.
        return messageActionPickerType.getIdIcon();
    }

    public int getIdName(){
        return messageActionPickerType.getIdName();
    }

    /**
     * Private and not called here, so items built with the public constructor keep isEnabled
     * false; only a parcel can carry true.
     */
    private MessageActionPickerItem setEnabled(boolean enabled) {
        isEnabled = enabled;
        return this;
    }

    public MessageActionPickerTypes getMessageActionPickerType() {
        return messageActionPickerType;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    // Parcelable stuff

    protected MessageActionPickerItem(Parcel in) {
        int tmpMessageActionPickerType = in.readInt();
        // The stored ordinal is mapped back through values(), so reordering the enum constants
        // changes which type an ordinal decodes to; -1 restores null.
        this.messageActionPickerType = tmpMessageActionPickerType == -1 ? null : MessageActionPickerTypes.values()[tmpMessageActionPickerType];
        this.isEnabled = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the parcel constructor: ordinal first, then the
        // flag byte.
        dest.writeInt(this.messageActionPickerType == null ? -1 : this.messageActionPickerType.ordinal());
        dest.writeByte(this.isEnabled ? (byte) 1 : (byte) 0);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<MessageActionPickerItem> CREATOR =
            new Parcelable.Creator<MessageActionPickerItem>() {
                @Override
                public final MessageActionPickerItem createFromParcel(final Parcel source) {
                    return new MessageActionPickerItem(source);
                }

                @Override
                public final MessageActionPickerItem[] newArray(final int size) {
                    return new MessageActionPickerItem[size];
                }
            };
}
