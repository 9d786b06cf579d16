/*
 * Data usage row for a group chat. It replaces the base contact details with the group's avatar,
 * loaded from a locally stored JPEG when one exists, and with the thread name, or a generic group
 * chat title when the name is empty.
 */
package unique.packagename.events.entry;

import android.text.TextUtils;

import com.jalvatra.vippie2.R;

import java.io.File;

import unique.packagename.util.StorageUtils;

/**
 * Data usage entry for a group chat.
 */
public class GroupChatDataUsageEventEntry extends MessageDataUsageEventEntry {

	public GroupChatDataUsageEventEntry(int bodyResourceId) {
		super(bodyResourceId);
	}

	@Override
	protected void setContactDetailsView(EventEntry.ViewHolder holder) {
		
		super.setContactDetailsView(holder);
		
		// The avatar path is the avatars folder plus the entry's number and ".jpg". If that file
		// is missing, a null path is passed along with the thread name.
		String pathToPhoto = StorageUtils.getFolder("avatars/") + holder.data.getNumber() + "."
				+ "jpg";
		String name = holder.data.getThread().getName();
		if (new File(pathToPhoto).exists()) {
			holder.imageLoader.displayPhoto("file:/" + pathToPhoto, holder.avatar, name, true);
		} else {
			holder.imageLoader.displayPhoto(null, holder.avatar, name, true);
		}
		
		//group chat name
		if(holder.name != null){
			// Both a null and an empty thread name fall back to the generic group chat string.
			if (TextUtils.isEmpty(name)) {
				holder.name.setText(R.string.msg_threads_group_chat);
			} else {
				holder.name.setText(name);
			}
		}
	}

	
}
