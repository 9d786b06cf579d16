/*
 * Fills an ActionBarView's avatar, title and subtitle for a one-to-one conversation and swaps the
 * subtitle with a typing indicator. Presence text and typing share the subtitle slot. startTyping
 * hides the subtitle and shows the typing container, and stopTyping reverses that. setPresenceText
 * checks the typing container before showing anything.
 */
package unique.packagename.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.jalvatra.contacts.Contact;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.util.imageloader.AppImageLoader;

public class ConversationActionBarView extends ActionBarView {

    public ConversationActionBarView(Context context) {
        super(context);
        init();
    }

    public ConversationActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConversationActionBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConversationActionBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    /**
     * With a contact, its thumbnail and display name drive the avatar and title. Without one, the
     * number feeds the avatar and the title comes from the hosting activity.
     */
    public void loadContact(Contact contact, String number) {
        if (contact != null) {
            AppImageLoader.getInstance().displayPhoto(contact.getThumbnailUri(), avatar, contact.getDisplayName());
            loadTitle(contact.getDisplayName());
        } else {
            AppImageLoader.getInstance().displayPhoto(null, avatar, number, true);
            loadTitle();
        }
    }

    private void loadTitle() {
        // The title is left unchanged when the view is not hosted by a VippieActionBarActivity.
        if (getContext() instanceof VippieActionBarActivity) {
            title.setText(((VippieActionBarActivity) getContext()).getName());
        }
    }

    private void loadTitle(String title) {
        this.title.setText(title);
    }

    public void setPresenceText(String presence) {
        subTittle.setText(presence);

        // isShown is false if the typing container or any ancestor is hidden, so presence appears
        // only while typing is not shown.
        boolean show = !TextUtils.isEmpty(presence) && !typingContainer.isShown();

        subTittle.setVisibility(show? VISIBLE : GONE);
    }

    public void startTyping() {
        typingContainer.setVisibility(VISIBLE);
        subTittle.setVisibility(GONE);
        typing.start();
    }

    public void stopTyping() {
        typingContainer.setVisibility(GONE);
        subTittle.setVisibility(VISIBLE);
        typing.stop();
    }
}
