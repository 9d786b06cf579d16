/*
 * Contact cards sent as chat events. The vCard text is kept whole in "data1". Parsing it with the
 * custom avatar and identifier scribes fills the contact name ("data2"), the login ("data3") and
 * either a permanent photo id ("data4") or a temporary one ("data5"). Photo paths are built from
 * those ids in the attachments folder with a ".jpg" suffix, and the permanent id wins when both
 * exist. Forwarding copies a temporary photo file under a fresh id, and replaceTempPhotoId
 * rewrites the stored card with a permanent photo id.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.sip.SipUri;

import ezvcard.Ezvcard;
import ezvcard.Ezvcard.WriterChainText;
import ezvcard.VCard;
import ezvcard.android.AndroidCustomFieldScribe;
import ezvcard.io.text.VCardReader;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import unique.packagename.contacts.vcard.AvatarCustomField;
import unique.packagename.contacts.vcard.AvatarCustomField.AvatarType;
import unique.packagename.contacts.vcard.AvatarCustomFieldScribe;
import unique.packagename.contacts.vcard.IdCustomField;
import unique.packagename.contacts.vcard.IdentifierCustomFieldScribe;
import unique.packagename.events.EventsContract.ContactVCard;
import unique.packagename.util.StorageUtils;

public class ContactVCardEventData extends EventData {
    public static final Parcelable.Creator<ContactVCardEventData> CREATOR = new Parcelable.Creator<ContactVCardEventData>() {
        @Override
        public ContactVCardEventData createFromParcel(Parcel in) {
            return new ContactVCardEventData(in);
        }

        @Override
        public ContactVCardEventData[] newArray(int size) {
            return new ContactVCardEventData[size];
        }
    };
    /**
     * Filled in getPropertiesSection with 0, 5, ".vcf" and 0, giving "~[ATT RID:'0' type:'5'
     * ext:'.vcf' or:'0']".
     */
    private static final String AttFormat = "~[ATT RID:'%s' type:'%d' ext:'%s' or:'%d']";
    private static final String TAG = "ContactVCardEventData";

    public ContactVCardEventData(final Cursor dataCursor) {
        super(dataCursor);
    }

    public ContactVCardEventData() {
    }

    public ContactVCardEventData(EventData eventData) {
        super(eventData);
    }

    /**
     * Same id scheme as the other attachment events: direction 0, the current time and six
     * characters cut from a random UUID.
     */
    public static ContactVCardEventData newOutgoingVCard(final SipUri recipient, final String vCard) {
        final long timestamp = new Date().getTime();
        ContactVCardEventData data;
        data = new ContactVCardEventData(recipient, timestamp, 0, vCard);
        data.setConfId(UUID.randomUUID().toString().substring(2, 8));
        return data;
    }

    private ContactVCardEventData(SipUri sipUri, long timestamp, int direction, final String vCard) {
        super(sipUri, timestamp, direction);
        parseVCard(vCard);
        setSubtype(5);
    }

    @Override
    protected Uri getContentUri() {
        return ContactVCard.CONTENT_URI;
    }

    public String getVCardString() {
        return getData("data1");
    }

    public void parseVCard(final String vCard) {
        setData("data1", vCard);
        // The raw text is stored before parsing, so getVCard can always re-read exactly the text
        // that was given.
        VCard vc = parseVCardFromText(vCard);
        setData("data2", vc.getFormattedName().getValue());
        setData("data3", parseContactLogin(vc));
        parseAvatarProperties(vc);
    }

    public VCard getVCard() {
        return parseVCardFromText(getData("data1"));
    }

    public String getPhotoContentType() {
        return "image/jpeg";
    }

    public static String getExtension() {
        return ".jpg";
    }

    public String getPhotoId() {
        return getData("data4");
    }

    public void setPhotoId(String photoId) {
        setData("data4", photoId);
    }

    public String getPhotoTempId() {
        return getData("data5");
    }

    public String getPhotoPath() {
        return getFilePath(getPhotoId());
    }

    public String getPhotoTempPath() {
        return getFilePath(getPhotoTempId());
    }

    public void setPhotoTempId(String tempId) {
        setData("data5", tempId);
    }

    public String resolvePhotoPath() {
        // Prefers the permanent id: with photo id "abc" the path is the attachments folder plus
        // "abc.jpg". Only an empty photo id falls back to the temp id.
        return !TextUtils.isEmpty(getPhotoId()) ? getFilePath(getPhotoId()) : getFilePath(getPhotoTempId());
    }

    private String getFilePath(String photoId) {
        return StorageUtils.getFolder("attachments/") + photoId + getExtension();
    }

    @Override
    public EventData getNewData() {
        return new ContactVCardEventData();
    }

    @Override
    public EventData cloneDataToForward(final String recipient, final String conferenceId, final int direction) {
        ContactVCardEventData clone = (ContactVCardEventData) super.cloneDataToForward(recipient, conferenceId, direction);
        // Copies only when the photo is still temporary; with a permanent id no file is touched.
        if (TextUtils.isEmpty(getPhotoId()) && !TextUtils.isEmpty(getPhotoTempId())) {
            try {
                // The clone's temp id is the current time in milliseconds, so its path differs
                // from the source's and the copy does not overwrite the source file.
                clone.setPhotoTempId(Long.toString(new Date().getTime()));
                StorageUtils.copyFile(getPhotoTempPath(), clone.getPhotoTempPath());
            } catch (IOException e) {
                Log.e(TAG, "", e);
                // On a failed copy the clone's temp id is cleared, so it does not point at a file
                // that was not written.
                clone.setPhotoTempId("");
            }
        }
        return clone;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected ContactVCardEventData(Parcel in) {
        super(in);
    }

    private void parseAvatarProperties(final VCard vc) {
        AvatarCustomField avatarField = vc.getProperty(AvatarCustomField.class);
        if (avatarField != null) {
            // Only the ATT_ID and TEMP_ID avatar types are stored; any other type, or no avatar at
            // all, leaves both photo fields untouched.
            if (AvatarType.ATT_ID.equals(avatarField.getType())) {
                setData("data4", avatarField.getValue());
            } else if (AvatarType.TEMP_ID.equals(avatarField.getType())) {
                setData("data5", avatarField.getValue());
            }
        }
    }

    private String parseContactLogin(final VCard vc) {
        IdCustomField idField = vc.getProperty(IdCustomField.class);
        if (idField != null) {
            return idField.getLogin();
        }
        // Cards without an identifier field get an empty login rather than null.
        return "";
    }

    public String getContactLogin() {
        return getData("data3");
    }

    public void replaceTempPhotoId(final String photoId) {
        VCard vc = getVCard();
        // Dropping every avatar first leaves exactly one ATT_ID avatar, carrying the given id, in
        // the rewritten card.
        vc.removeProperties(AvatarCustomField.class);
        WriterChainText w = Ezvcard.write(vc);
        // Both custom scribes are registered so the identifier and avatar fields are written back
        // in their custom form.
        w.register(new IdentifierCustomFieldScribe());
        w.register(new AvatarCustomFieldScribe());
        vc.addProperty(AvatarCustomField.item(AvatarType.ATT_ID, photoId));
        // go() renders the card here, after the new avatar was added, and its text replaces
        // "data1"; "data4" is not updated by this method.
        setData("data1", w.go());
    }

    private VCard parseVCardFromText(final String vCard) {
        VCard vc = null;
        VCardReader reader = new VCardReader(vCard);
        reader.registerScribe(new AndroidCustomFieldScribe());
        reader.registerScribe(new AvatarCustomFieldScribe());
        reader.registerScribe(new IdentifierCustomFieldScribe());

        try {
            // Reads only the first card in the text; on an IOException the method returns null.
            vc = reader.readNext();
        } catch (IOException e) {
            Log.e(TAG, "", e);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                Log.e(TAG, "", e);
            }
        }
        return vc;
    }

    @Override
    public String getPropertiesSection() {
        return String.format(Locale.US, AttFormat, 0, 5,
                ".vcf", 0);
    }

    @Override
    public String getMessageBody() {
        return getData("data1");
    }

    /** The card's text follows the header and its JSON, as ContactVCardDataParser reads it. */
    @Override
    public String getSipMessageBody() {
        return isIncoming() ? super.getSipMessageBody() : super.getSipMessageBody() + getMessageBody();
    }

    @Override
    public String getEmailString() {
        return getContactName() + ".vcf";
    }

    public String getContactName() {
        return getData("data2");
    }
}
