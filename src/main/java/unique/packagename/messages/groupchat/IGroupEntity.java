/*
 * Contract for saving, loading and removing a group chat thread by its group number;
 * GroupEntityImpl implements it.
 */
package unique.packagename.messages.groupchat;

import android.content.Context;

import unique.packagename.events.data.thread.GroupChatThreadData;

public interface IGroupEntity {
    public void saveGroup(Context context, String number, GroupChatThreadData data);
    public GroupChatThreadData fetchGroup(Context context, String number);
    public void remove(Context context, String number);
}
