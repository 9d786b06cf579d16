/*
 * Builds group-chat notification events, one static factory per notification kind, each stamping
 * the current time, state 0 and a subtype from the contract. Each factory packs its details into
 * the generic data1/data2 slots, so the slot meaning depends on the subtype. For example,
 * DEL_MEMBER uses data1 for the removed member and data2 for the admin, while NEW_GROUP uses data1
 * for a JSON member list and data2 for the creator number. Only the subject-change and new-group
 * factories attach a ThreadData. buildJSonMembers serialises member collections for the factories
 * that carry them.
 */
package unique.packagename.events.data;

import android.util.Log;

import java.util.Collection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.EventsContract.GroupChatNotification.SubType;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;

public class GroupChatNotificationEventData extends GroupChatEventData {

    private static final String TAG = "GroupChatNotifEventD";

    /**
     * Records a subject change: data1 holds the new subject and data2 the number that made it. A
     * ThreadData built from that number is attached so the event belongs to a thread.
     */
    public static GroupChatNotificationEventData newSubjectChange(String numberOrRid,
                                                                  String number,
                                                                  String newSubject) {
        GroupChatNotificationEventData groupChatNotificationEventData =
                new GroupChatNotificationEventData(numberOrRid, new Date().getTime(), 0, SubType.SUBJECT_CHANGE);

        ThreadData threadData = new ThreadData(groupChatNotificationEventData, number);
        groupChatNotificationEventData.setThread(threadData);
        groupChatNotificationEventData.setData("data1", newSubject);
        groupChatNotificationEventData.setData("data2", number);
        return groupChatNotificationEventData;
    }

    /**
     * When hasAvatar is true, data1 gets a fresh millisecond timestamp as a string; otherwise
     * data1 is left unset. Because it calls new Date() a second time, that value can differ by a
     * few milliseconds from the event date.
     */
    public static GroupChatNotificationEventData newAvatarChange(String numberOrRid, boolean hasAvatar) {
        GroupChatNotificationEventData data = new GroupChatNotificationEventData(numberOrRid,
                new Date().getTime(),
                0,
                SubType.PHOTO_CHANGE);
        if (hasAvatar) {
            data.setData("data1", Long.toString(new Date().getTime()));
        }
        return data;
    }

    /**
     * Same pattern as newAvatarChange: data1 is a millisecond timestamp string only when hasVideo
     * is true.
     */
    public static GroupChatNotificationEventData newVideoChange(String numberOrRid, boolean hasVideo) {
        GroupChatNotificationEventData data = new GroupChatNotificationEventData(numberOrRid,
                new Date().getTime(),
                0,
                SubType.VIDEO_CHANGE);
        if (hasVideo) {
            data.setData("data1", Long.toString(new Date().getTime()));
        }
        return data;
    }

    /**
     * data2 holds the creator number and data1 the JSON text of the member array from
     * buildJSonMembers. As with newSubjectChange, a ThreadData keyed on number is attached.
     */
    public static GroupChatNotificationEventData newCreateGroupChat(String numberOrRid,
                                                                    String number,
                                                                    Collection<GroupChatMemberData> groupMembers) {

        GroupChatNotificationEventData groupChatNotificationEventData =
                new GroupChatNotificationEventData(numberOrRid, new Date().getTime(),
                        0, SubType.NEW_GROUP);

        ThreadData threadData = new ThreadData(groupChatNotificationEventData, number);
        groupChatNotificationEventData.setThread(threadData);
        groupChatNotificationEventData.setData("data2", number);
        JSONArray jresult = buildJSonMembers(groupMembers);
        groupChatNotificationEventData.setData("data1", jresult.toString());
        return groupChatNotificationEventData;
    }

    /**
     * Carries nothing beyond the group id, time and JOIN_GROUP subtype.
     */
    public static GroupChatNotificationEventData newJoinGroupChat(String rid) {
        return new GroupChatNotificationEventData(rid, new Date().getTime(),
                0, SubType.JOIN_GROUP);
    }

    /**
     * data1 holds the added members as JSON array text in the buildJSonMembers format.
     */
    public static GroupChatNotificationEventData newAddMember(String rid,
                                                              Collection<GroupChatMemberData> members) {
        GroupChatNotificationEventData eventData = new GroupChatNotificationEventData(rid, new Date().getTime(),
                0, SubType.ADD_MEMBER);
        JSONArray jmembers = buildJSonMembers(members);
        eventData.setData("data1", jmembers.toString());
        return eventData;
    }

     /**
      * data1 is the removed member and data2 the admin passed in.
      */
     public static GroupChatNotificationEventData newDelMember(String rid, String member, String admin) {
        GroupChatNotificationEventData eventData = new GroupChatNotificationEventData(rid, new Date().getTime(),
                0, SubType.DEL_MEMBER);
        eventData.setData("data1", member);
        eventData.setData("data2", admin);
        return eventData;
    }

    public static GroupChatNotificationEventData newLeaveGroup(String rid) {
        return new GroupChatNotificationEventData(rid, new Date().getTime(),
                0, SubType.LEAVE_GROUP);
    }

    /**
     * data1 is the newly granted admin and data2 the admin passed alongside.
     */
    public static GroupChatNotificationEventData newAddAdmin(String rid, String newAdmin, String admin) {
        GroupChatNotificationEventData eventData = new GroupChatNotificationEventData(rid, new Date().getTime(),
                0, SubType.ADD_ADMINS);
        eventData.setData("data1", newAdmin);
        eventData.setData("data2", admin);
        return eventData;
    }

    /**
     * data1 receives admin and data2 oldAdmin, in that order.
     */
    public static GroupChatNotificationEventData newDelAdmin(String rid, String admin, String oldAdmin) {
        GroupChatNotificationEventData eventData = new GroupChatNotificationEventData(rid, new Date().getTime(),
                0, SubType.DEL_ADMINS);
        eventData.setData("data1", admin);
        eventData.setData("data2", oldAdmin);
        return eventData;
    }

    /**
     * The only factory that changes the state: it sets it to 2 after construction, instead of the
     * 0 used by the others.
     */
    public static GroupChatNotificationEventData newFake(String rid) {
        GroupChatNotificationEventData eventData = new GroupChatNotificationEventData(rid, new Date().getTime(),
                0, SubType.FAKE);
        eventData.setState(2);
        return eventData;
    }

    /**
     * Private so that every notification comes from a factory; the SubType enum is converted to
     * its stored integer here.
     */
    private GroupChatNotificationEventData(String numberOrRid, long date, int state, SubType subtype) {
        super(numberOrRid, date, state);
        setSubtype(subtype.getSubtype());
    }

    /**
     * Wraps an existing EventData, for example one loaded from storage, keeping whatever subtype
     * and data it already has.
     */
    public GroupChatNotificationEventData(EventData eventData) {
        super(eventData);
    }

    /**
     * Each member becomes an object {"l": login, "dn": displayName}, so two members give a
     * two-element array, for example [{"l":"a","dn":"A"},{"l":"b","dn":"B"}]. An empty collection
     * gives "[]". On JSONException the error is logged and null is returned.
     */
    public static JSONArray buildJSonMembers(Collection<GroupChatMemberData> groupMembers) {

        JSONArray jresult;
        try {
            jresult = new JSONArray();

            for (GroupChatMemberData groupMember : groupMembers) {
                JSONObject jsonMember = new JSONObject();
                jsonMember.put("l", groupMember.getLogin());
                jsonMember.put("dn", groupMember.getDisplayName());
                jresult.put(jsonMember);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Cannot create json members", e);
            jresult = null;
        }

        return jresult;
    }
}
