/*
 * Base RecyclerView adapter for group chat member lists. It keeps the members and the owner login
 * taken from a GroupChatThreadData. setData replaces both and then calls refreshMembers, so
 * subclasses rebuild their rows from the new state. Static helpers show avatars for the current
 * user and for members, with or without a matching contact.
 */
package unique.packagename.messages.groupchat.widget;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.jalvatra.contacts.Contact;

import java.util.ArrayList;
import java.util.Collection;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.util.imageloader.AppImageLoader;

public abstract class BaseGCMenuListAdapter extends RecyclerView.Adapter {

    protected Activity mContext;
    /**
     * Starts as an empty list, so getItems never returns null before setData. After setData it
     * holds the collection from getMembers as returned, with no copy made here.
     */
    private Collection<GroupChatMemberData> mMembers;
    protected String mOwnerLogin;

    protected LayoutInflater mInflater;

    public BaseGCMenuListAdapter(Activity context) {
        mContext = context;
        mMembers = new ArrayList<>();
        mInflater = mContext.getLayoutInflater();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable when members are reordered.
        return position;
    }

    protected Collection<GroupChatMemberData> getItems() {
        return mMembers;
    }

    public void setData(GroupChatThreadData groupChatData) {
        // Both fields are assigned before refreshMembers, so the subclass sees the new members and
        // owner together.
        mMembers = groupChatData.getMembers();
        mOwnerLogin = groupChatData.getOwnerLogin();
        refreshMembers();
    }

    abstract protected void refreshMembers();

    static void setMyOwnAvatarImage(ImageView imageView){
        String myAvatarPath = AvatarManager.getInstance().getMyAvatarUri();
        AppImageLoader.getInstance().displayPhoto(myAvatarPath,imageView,"ME");

    }

    /**
     * With no contact, the image loader gets a null URI and the member's own display name instead
     * of the contact's thumbnail and name.
     */
    static void setAvatar(Contact contact, GroupChatMemberData member, ImageView imageView) {
        // load image or default icon
        if (contact != null) {
            AppImageLoader.getInstance().displayPhoto(contact.getThumbnailUri(), imageView, contact.getDisplayName());
        } else {
            AppImageLoader.getInstance().displayPhoto(null, imageView, member.getDisplayName());
        }
    }
}
