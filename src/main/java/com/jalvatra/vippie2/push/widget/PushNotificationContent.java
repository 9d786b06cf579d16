/*
 * Base view for push-notification content. Both constructors inflate the layout resource that each
 * subclass supplies into this RelativeLayout. loadAvatar then fills an ImageView with a contact
 * picture. It first tries a stored thumbnail file, keyed by the normalized contact string and
 * tried only when the avatar store reports a timestamp. If that gives no bitmap, it falls back to
 * the contact manager's photo and finally to a default drawable.
 */
package com.jalvatra.vippie2.push.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactManager;
import com.jalvatra.vippie2.R;
import com.jalvatra.vippie2.VippieApplication;
import com.jalvatra.vippie2.util.ImageLoadListener;

public abstract class PushNotificationContent extends RelativeLayout {

    /**
     * Built with this view and handed to getContactPhoto on each fallback lookup, so the contact
     * manager has a listener to report an image to.
     */
    ImageLoadListener imageListener = new PushContentImageListener(this);
    
    public PushNotificationContent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout(context);
    }

    public PushNotificationContent(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    /**
     * Called from the constructors while the superclass is still being built, before subclass
     * field initializers run, so implementations should return a constant resource id rather than
     * read instance fields.
     */
    protected abstract int getLayoutId();

    private void inflateLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(getLayoutId(), this);
    }

    protected final void loadAvatar(ImageView imageView, String contactInfo) {
        String safeContact = VippieApplication.getInstance().getContactNormalizer().normalize(contactInfo);
        String avatarUpdatedAt = VippieApplication.getInstance().getAvatarStore().getAvatarTimestamp(safeContact);
        // Absence of an avatar is signalled by the literal string "null", not by a Java null; a
        // Java null return makes hasAvatar true, and the file decode below then decides.
        boolean hasAvatar = !"null".equals(avatarUpdatedAt);
        Bitmap avatar = null;
        
        if (hasAvatar) {
            String path = "/sdcard/Vippie/avatars/" + safeContact + "_thumbnail.jpg";
            // decodeFile yields null when the thumbnail is missing or cannot be decoded, which
            // routes control to the contact-photo fallback below.
            avatar = BitmapFactory.decodeFile(path);
        }

        if (avatar != null) {
            imageView.setImageBitmap(avatar);
        } else {
            // The fallback is given the original contactInfo, not the normalized string used for
            // the file name.
            loadContactImage(imageView, contactInfo);
        }
    }

    private void loadContactImage(ImageView imageView, String contactInfo) {
        ContactManager contactManager = VippieApplication.getContactManager();
        // Stays null when contactInfo is null, and that null contact is still passed to
        // getContactPhoto.
        Contact contact = null;
        if (contactInfo != null) {
            contact = contactManager.findContact(contactInfo, true);
        }
        Bitmap image = VippieApplication.getContactManager().getContactPhoto(contact, imageListener);

        // Any null photo result ends in the generic list-contact icon, so the ImageView always
        // receives some image.
        if (image != null) {
            imageView.setImageBitmap(image);
        } else {
            imageView.setImageResource(R.drawable.ic_list_contact);
        }

    }
}
