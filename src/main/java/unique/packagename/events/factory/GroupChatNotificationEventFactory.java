package unique.packagename.events.factory;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;

import unique.packagename.events.EventsContract.GroupChatNotification.SubType;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.GroupChatNotificationEventEntry;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.messages.groupchat.action.GcCreateAction;
import unique.packagename.messages.groupchat.action.GcGetStatusAction;

/**
 * Group chat system events (the GroupChatNotification subtypes): the user's go to the group chat
 * server as the group messages do (a new group is created there and gets its id from it); after
 * each one, sent or received, the group's members and details are fetched again and stored, so the
 * screens that watch the notification see the group as it now is. A new picture of the group goes
 * up before the members are told of it, and a member told of one downloads it.
 */
class GroupChatNotificationEventFactory extends GroupChatEventFactory {

	@Override
	public EventData newData() {
		return new GroupChatNotificationEventData(new GroupChatEventData());
	}

	@Override
	public EventData newData(Cursor cursor) {
		return new GroupChatNotificationEventData(new GroupChatEventData(cursor));
	}

	@Override
	public EventData newData(EventData data) {
		return new GroupChatNotificationEventData(data);
	}

	@Override
	public EventEntry getEntry() {
		return new GroupChatNotificationEventEntry();
	}

	@Override
	IHttpAction newAction(EventData data) {
		if (data.getSubtype() == SubType.NEW_GROUP.getSubtype()) {
			return new GcCreateAction(data.getData("data2"), data.getData("data1"));
		}
		if (hasNewPhoto(data)) {
			AvatarManager.sendGCAvatar(data.getNumber());
		}
		return super.newAction(data);
	}

	@Override
	void onSent(Context context, EventData data, HttpActionResponse response) {
		if (data.getSubtype() == SubType.NEW_GROUP.getSubtype()) {
			// the group's id is the one the server gave it
			File photo = new File(GroupChatThreadData.newInstance(data.getNumber()).getPhotoPath());
			data.setChatId(response.getResults()[1]);
			data.setThread(new ThreadData(data, data.getData("data2")));
			// the photo chosen at creation, kept under the local id, becomes the group's
			if (photo.renameTo(new File(GroupChatThreadData.newInstance(data.getNumber()).getPhotoPath()))) {
				GroupChatNotificationEventData.newAvatarChange(data.getNumber(), true).saveForProcessing(context);
			}
		}
		refreshGroup(context, data.getNumber());
	}

	@Override
	public void dispatchIncomingEvent(Context context, EventData data) {
		if (refreshGroup(context, data.getNumber()) || hasNewPhoto(data)) {
			AvatarManager.getInstance().getGCAvatar(data.getNumber(), AvatarManager.AvatarType.FULL_SIZE);
		}
		data.saveAndFinishProcessing(context);
	}

	/** a photo change that sets a picture (one that removes it has no time in data1) */
	private static boolean hasNewPhoto(EventData data) {
		return data.getSubtype() == SubType.PHOTO_CHANGE.getSubtype() && !TextUtils.isEmpty(data.getData("data1"));
	}

	/** true when the group has a picture newer than the one known (e.g. set before the user was added) */
	private boolean refreshGroup(Context context, String gcId) {
		GroupChatThreadData group = GroupEntityImpl.getInstance().fetchGroup(context, gcId);
		long photoTime = group == null ? 0 : group.getPhotoTimeStamp();
		HttpActionResponse response = HttpRequestTask.execute(context,
				new GcGetStatusAction(group == null ? GroupChatThreadData.newInstance(gcId) : group));
		if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
			group = (GroupChatThreadData) response.getObj();
			GroupEntityImpl.getInstance().saveGroup(context, gcId, group);
			return group.isPhotoExist() && group.getPhotoTimeStamp() > photoTime;
		}
		return false;
	}
}
