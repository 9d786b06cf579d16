/*
 * Pairs each attachment action with a string resource for its label and a drawable resource for
 * its icon, which are read through the two getters.
 */
package unique.packagename.messages.picker;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.jalvatra.vippie2.R;

public enum MessageActionPickerTypes {

    CAMERA(R.string.attachment_menu_camera, R.drawable.messages_camera),
    GALLERY(R.string.attachment_menu_gallery, R.drawable.messages_gallery),
    PHOTO(R.string.attachment_menu_camera_photo, R.drawable.messages_camera),
    VIDEO(R.string.attachment_menu_camera_video, R.drawable.messages_video),
    LOCATION(R.string.attachment_menu_location, R.drawable.messages_location),
    CONTACT(R.string.attachment_menu_contact, R.drawable.messages_share_contact),
    DOCUMENT(R.string.attachment_menu_document, R.drawable.messages_documents),
    /**
     * Filler used to pad the picker grid to full rows; its icon is a transparent background.
     */
    EMPTY(R.string.attachment_menu_empty, R.drawable.transparent_bg);

    @StringRes
    int idName;
    @DrawableRes
    int idIcon;

    MessageActionPickerTypes(@StringRes int idName, @DrawableRes int idIcon){
        this.idName = idName;
        this.idIcon = idIcon;
    }

    public final int getIdIcon(){
        return idIcon;
    }

    public final int getIdName(){
        return idName;
    }
}
