/*
 * Turns a stored group-chat notification event into the localized sentence shown for it.
 * getNotificationDescription maps the event's subtype to a SubType, then picks a string resource
 * by subtype and by direction. Incoming events name the acting user through the caller's
 * displayName, while outgoing ones use the matching "_you" resource. Extra format arguments come
 * from the event's "data1" and "data2" fields, and for added members from a JSON array held in
 * "data1". The class keeps no state, so calls may come in any order.
 */
package unique.packagename.events;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.vippie2.R;

import org.json.JSONArray;
import org.json.JSONException;

import unique.packagename.events.EventsContract.GroupChatNotification.SubType;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.events.data.thread.params.GroupChatMemberData.Type;
import unique.packagename.util.StringUtils;

public class GroupChatUtils {

	/**
	 * Returns an empty string for FAKE events and a fixed not-implemented message for any subtype
	 * without a case below. displayName is formatted only into incoming-event messages and the
	 * DEL_YOU message.
	 */
	public static String getNotificationDescription(Context context,
			EventData data, String displayName) {
		String result = "";
		SubType subType = SubType.fromSubtype(data.getSubtype());
		switch (subType) {
		case NEW_GROUP: {
			// A missing conference id means the group could not be created, so the error text is
			// used whatever the direction.
			if (TextUtils.isEmpty(data.getConfId())) {
				result = context.getString(R.string.gc_notification_group_create_err);
			} else {
				if (data.isIncoming()) {
					result = context.getString(
							R.string.gc_notification_group_create,
							displayName, data.getData("data2"));
				} else {
					result = context.getString(R.string.gc_notification_group_create_you,
							data.getData("data2"));
				}
			}
		}
			break;

		case JOIN_GROUP: {
			if (data.isIncoming()) {
				result = context.getString(R.string.gc_notification_join,
						displayName);
			} else {
				result = context.getString(R.string.gc_notification_join_you);
			}
		}
			break;

		case LEAVE_GROUP: {
			if (data.isIncoming()) {
				result = context.getString(R.string.gc_notification_left,
						displayName);
			} else {
				result = context.getString(R.string.gc_notification_left_you);
			}
		}
			break;

		case DEL_GROUP: {
			result = context.getString(R.string.gc_notification_group_del);
		}
			break;

		case ADD_MEMBER: {
			// data1 holds a JSON array of member objects. An empty or missing value leaves the
			// member list blank, but the added message is still produced.
			String members = data.getData("data1");

			String member = "";
			if (!TextUtils.isEmpty(members)) {
				// Each object becomes a GroupChatMemberData of type MEMBER and only its display
				// name is kept, so a two-element array gives two names passed to StringUtils.join
				// with a comma separator. A malformed array is logged and member stays empty, even
				// if some names were already read.
				try {
					JSONArray array = new JSONArray(members);
					String[] viewholders = new String[array.length()];
					for (int i = 0; i < array.length(); i++) {
						GroupChatMemberData memberData = GroupChatMemberData
								.newInstance(array.getJSONObject(i), Type.MEMBER);
						viewholders[i] = memberData.getDisplayName();
					}
					member = StringUtils.join(",", viewholders);
				} catch (JSONException e) {
					Log.e("GroupChatBaseEventE", "", e);
				}
			}
			if (data.isIncoming()) {
				result = context.getString(R.string.gc_notification_added,
						displayName, member);
			} else {
				result = context.getString(R.string.gc_notification_added_you,
						member);
			}
		}
			break;

		case DEL_MEMBER: {
			if (data.isIncoming()) {
				result = context.getString(R.string.gc_notification_deleted,
						displayName, data.getData("data2"));
			} else {
				result = context.getString(R.string.gc_notification_deleted_you,
						data.getData("data2"));
			}
		}
			break;

		case DEL_YOU: {
			result = context.getString(
					R.string.gc_notification_deleted_local, displayName);
		}
			break;

		case SUBJECT_CHANGE: {
			// The error flag is checked only for outgoing events, so an incoming event always gets
			// the incoming wording.
			if (data.isIncoming()) {
				result = context.getString(
						R.string.gc_notification_subject, displayName, data.getData("data1"), data.getData("data2"));
			} else if (data.isError()) {
				result = context.getString(
						R.string.gc_notification_subject_err, data.getData("data1"), data.getData("data2"));
			} else {
				result = context.getString(
						R.string.gc_notification_subject_you, data.getData("data1"), data.getData("data2"));
			}
			break;
		}
		case PHOTO_CHANGE: {
			if (data.isIncoming()) {
				// An empty data1 selects the deleted-avatar wording instead of the changed-avatar
				// one. The same test is applied again to successful outgoing events below.
				if (TextUtils.isEmpty(data.getData("data1"))) {
					result = context.getString(R.string.gc_notification_avatar_deleted,
							displayName);
				} else {
					result = context.getString(R.string.gc_notification_avatar,
							displayName);
				}
			} else if (data.isError()) {
				result = context.getString(R.string.gc_notification_avatar_err);
			} else {
				if (TextUtils.isEmpty(data.getData("data1"))) {
					result = context.getString(R.string.gc_notification_avatar_deleted_you);
				} else {
					result = context.getString(R.string.gc_notification_avatar_you);
				}
			}
		}
			break;
		case VIDEO_CHANGE: {
			if (data.isIncoming()) {
				// Follows the PHOTO_CHANGE scheme: an empty data1 selects the deleted-video text,
				// and the error flag matters only for outgoing events.
				if (TextUtils.isEmpty(data.getData("data1"))) {
					result = context.getString(R.string.gc_notification_video_deleted,
							displayName);
				} else {
					result = context.getString(R.string.gc_notification_video,
							displayName);
				}
			} else if (data.isError()) {
				result = context.getString(R.string.gc_notification_video_err);
			} else {
				if (TextUtils.isEmpty(data.getData("data1"))) {
					result = context.getString(R.string.gc_notification_video_deleted_you);
				} else {
					result = context.getString(R.string.gc_notification_video_you);
				}
			}
		}

		break;
		case FAKE: {
			result = "";
		}
			break;

		case ADD_ADMINS: {
			if (data.isIncoming()) {
				result = context.getString(R.string.gc_notification_add_admin,
						displayName, data.getData("data2"));
			} else {
				result = context.getString(R.string.gc_notification_add_admin_you,
						data.getData("data2"));
			}
		}
			break;

		case DEL_ADMINS: {
			if (data.isIncoming()) {
				result = context.getString(R.string.gc_notification_del_admin,
						displayName, data.getData("data2"));
			} else {
				result = context.getString(R.string.gc_notification_del_admin_you,
						data.getData("data2"));
			}
		}
			break;
		default: {
			result = context.getString(
					R.string.gc_notification_is_not_implemented);
			break;
		}

		}
		return result;
	}

}
