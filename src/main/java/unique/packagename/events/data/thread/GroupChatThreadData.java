/*
 * Holds one group chat thread. The thread fields sit in generic data slots: th_data1 is the owner,
 * th_data2 the time stamp, th_data3 the photo time stamp, th_data4 the photo flag and th_data6 the
 * video id. Members are kept in a map keyed by login, which is filled from server JSON by
 * updateData, from DB rows by parse, or from a Parcel. save writes the thread and then either
 * deletes the members or reconciles them with a freshly fetched copy of the group. Live conference
 * updates arrive through updateViaSipInfo, and the HTTP refreshes in requestRefreshDataAsync
 * report back through OnRefreshResponse.
 */
package unique.packagename.events.data.thread;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.events.data.thread.params.ThreadParamData;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.messages.groupchat.GroupVideoSeenHashSet;
import unique.packagename.messages.groupchat.action.GcGetConferenceStatusAction;
import unique.packagename.messages.groupchat.action.GcGetStatusAction;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.StringUtils;
import unique.packagename.util.VersionManager;

/**
 * Stores DB thread extra params for the group chat thread type.
 */
public class GroupChatThreadData extends ThreadData {

	public static final String TAG = "GroupChatThreadData";

	/**
	 * Rebuilds instances through the Parcel constructor, which reads the superclass state and then
	 * the member entries in the order writeToParcel writes them.
	 */
	public static final Parcelable.Creator<GroupChatThreadData> CREATOR = new Parcelable.Creator<GroupChatThreadData>() {

		@Override
		public GroupChatThreadData createFromParcel(Parcel parcel) {
			return new GroupChatThreadData(parcel);
		}

		@Override
		public GroupChatThreadData[] newArray(int size) {
			return new GroupChatThreadData[size];
		}
	};
	
	/**
	 * Value of the action key in SIP info JSON that updateViaSipInfo routes to
	 * updateSipMemberStatus.
	 */
	public static final String CONFERENCE_STATUS_PARAM = "conference-status";

	private static final String CONFERENCE_SPEAKING_INFO_PARAM = "conference-speaking-info";

	/**
	 * Keys of the server's group JSON object read by updateData; gm and gg hold arrays of member
	 * and guest objects.
	 */
	private static final String SUBJECT_PARAM = "gs";

	private static final String OWNER_PARAM = "go";

	private static final String TIME_STAMP_PARAM = "ts";

	private static final String PHOTO_TIME_STAMP_PARAM = "at";

	private static final String PHOTO_EXIST_PARAM = "ae";

	private static final String VIDEO_TIMESTAMP_PARAM = "vt";

	private static final String GROUP_CHAT_MEMBER = "gm";
	private static final String GROUP_CHAT_GUEST = "gg";

	/**
	 * Keyed by member login (key l in JSON). It stays null until updateData, a parse with member
	 * columns, the Parcel constructor or the full newInstance sets it, and most member accessors
	 * below dereference it directly.
	 */
	private HashMap<String, GroupChatMemberData> mMembersMap;

	/**
	 * Sets only the group id, leaving type and members unset until updateData or parse runs.
	 */
	public GroupChatThreadData(String gcId) {
		this.setNumber(gcId);
	}

	/**
	 * Sets the same type value 4 that updateData sets.
	 */
	private GroupChatThreadData(String gcId, String ownerLogin, String timeStamp, long photoTimeStamp,
		HashMap<String, GroupChatMemberData> membersMap) {
		this.setNumber(gcId);
		this.setData("th_data1", ownerLogin);
		this.setData("th_data2", timeStamp);
		this.setPhotoTimeStamp(photoTimeStamp);
		this.mMembersMap = membersMap;
		this.setType(4);
	}

	private GroupChatThreadData(String gcId, JSONObject msgObject) throws JSONException {
		this.setNumber(gcId);
		this.updateData(msgObject);
	}

	public GroupChatThreadData(Cursor cursor) {
		this(cursor, 0);
	}

	public static GroupChatThreadData newInstance(String gcId) {
		return new GroupChatThreadData(gcId);
	}

	public static GroupChatThreadData newInstance(String gcId, String ownerLogin,
		HashMap<String, GroupChatMemberData> membersMap) {
		// An empty time stamp string and photo time stamp 0 are stored, so getPhotoTimeStamp
		// returns 0.
		return new GroupChatThreadData(gcId, ownerLogin, "", 0, membersMap);
	}

	public static GroupChatThreadData newInstance(String gcId, JSONObject msgObject) throws JSONException {
		return new GroupChatThreadData(gcId, msgObject);
	}

	/**
	 * Use this constructor to initialize with existing <b>cursor</b> data, set data offset <b>cursorOffset</b>
	 * according to columns list.
	 * 
	 * @param cursor
	 * @param cursorOffset
	 */
	public GroupChatThreadData(Cursor cursor, int cursorOffset) {
		super(cursor, cursorOffset);
	}

	/**
	 * Call this method when need to parse http response data and override existing gcData with new information.
	 *
	 * @param jGcData must contain the group chat object.
	 */
	public GroupChatThreadData updateData(JSONObject jGcData) throws JSONException {
		// Keys gs, go, ts, at and ae are required: getString and getInt throw JSONException when
		// one is absent, and fields set before the throw stay changed.
		this.setName(jGcData.getString(SUBJECT_PARAM));
		this.setData("th_data1", jGcData.getString(OWNER_PARAM));
		this.setData("th_data2", jGcData.getString(TIME_STAMP_PARAM));
		String strPhotoTimeStamp = jGcData.getString(PHOTO_TIME_STAMP_PARAM);
		if (TextUtils.isEmpty(strPhotoTimeStamp)) {
			setData("th_data3", "0");
		} else {
			try {
				// If parsing fails, the error is only logged and th_data3 keeps its previous
				// value.
				this.setPhotoTimeStamp(VersionManager.SDF.parse(strPhotoTimeStamp).getTime());
			} catch (ParseException ex) {
				Log.e("GroupChatData", "cannot parse date", ex);
			}
		}
		this.setData("th_data4", jGcData.getInt(PHOTO_EXIST_PARAM) == 1);
		// A missing or "-1" video time stamp means the group has no video
		String timestamp = jGcData.optString(VIDEO_TIMESTAMP_PARAM, "-1");
		// An empty vt string is treated like a missing one.
		timestamp = StringUtils.isNullOrEmpty(timestamp) ? "-1" : timestamp;
		boolean hasVideo = !timestamp.equals("-1");
		// The video id is the group id itself, e.g. vt "1700" stores getGcId() in th_data6, while
		// vt "-1" or a missing vt stores "", which makes hasVideo false.
		if (hasVideo) {
			setVideoFileId(getGcId());
		} else {
			setVideoFileId("");
		}

		if (mMembersMap == null) {
			mMembersMap = new HashMap<String, GroupChatMemberData>();
		}
		// Snapshot of the logins before the update. Each login found in gm or gg is struck off,
		// and whatever is left is dropped, e.g. map {a,b}, gm [a], gg [c] leaves {b} to remove and
		// yields {a,c}.
		Set<String> notUpdatedMembers = new HashSet<>(mMembersMap.keySet());
		// gm - group chat members
		updateMembers(jGcData.optJSONArray(GroupChatThreadData.GROUP_CHAT_MEMBER), GroupChatMemberData.Type.MEMBER,
			notUpdatedMembers);
		// gg - group chat guests
		updateMembers(jGcData.optJSONArray(GroupChatThreadData.GROUP_CHAT_GUEST), GroupChatMemberData.Type.GUEST,
			notUpdatedMembers);
		// Remove members that were not updated
		for (String member : notUpdatedMembers) {
			mMembersMap.remove(member);
		}

		this.setType(4);
		return this;
	}

	/**
	 * A null array adds nothing and strikes nothing off notUpdatedMembers, so if both gm and gg
	 * are absent, updateData empties the map.
	 */
	private void updateMembers(JSONArray jGcMembers, GroupChatMemberData.Type type, Set<String> notUpdatedMembers)
		throws JSONException {
		if (jGcMembers == null) {
			return;
		}

		// Update existing members data or add new members
		for (int i = 0; i < jGcMembers.length(); i++) {
			JSONObject jGcMember = jGcMembers.getJSONObject(i);
			// optString yields an empty string when l is absent, and that string is then used as
			// the key.
			String l = jGcMember.optString("l");
			// Existing members are updated in place and keep their original type; only new members
			// get the type passed in.
			if (mMembersMap.containsKey(l)) {
				GroupChatMemberData gcMember = mMembersMap.get(l);
				gcMember.updateData(jGcMember);
			} else {
				GroupChatMemberData gcMember = GroupChatMemberData.newInstance(jGcMember, type);
				mMembersMap.put(l, gcMember);
			}
			// Remove updated members
			notUpdatedMembers.remove(l);
		}
	}

	/**
	 * Parse thread object with group chat extra parameters from a row at <b>cursorOffset<b> from the <b>cursor</b>. Also parses thread members
	 * if they follow.
	 */
	@Override
	protected void parse(Cursor cursor, int cursorOffset) {
		super.parse(cursor, cursorOffset);
		// Member columns start at cursorOffset + 12; a cursor with fewer columns carries only the
		// thread and leaves the map as it was.
		int argc = cursorOffset + 11 + 1;
		if (cursor.getColumnCount() < argc) {
			// Only thread set
			return;
		}
		// Rewinds the cursor and reads every row as one member of this thread. The first row is
		// skipped when its member columns are empty, but later rows are added without that check.
		if (cursor.moveToFirst()) {
			if (this.mMembersMap == null) {
				this.mMembersMap = new HashMap<String, GroupChatMemberData>();
			}
			GroupChatMemberData member = new GroupChatMemberData(cursor, argc);
			if (!member.getAllData().isEmpty()) {
				this.mMembersMap.put(member.getLogin(), member);
			}
			while (cursor.moveToNext()) {
				member = new GroupChatMemberData(cursor, argc);
				this.mMembersMap.put(member.getLogin(), member);
			}
		}
	}

	/**
	 * @return This Group subject.
	 */
	public String getSubject() {
		return this.getName();
	}
	
	public String getOwnerLogin() {
		return getData("th_data1");
	}

	/**
	 * Returns null when the owner login is not a loaded member.
	 */
	public GroupChatMemberData getOwnerData() {
		String owner = getOwnerLogin();
		GroupChatMemberData ownerData = mMembersMap.get(owner);
		return ownerData;
	}
	
	public String getOwnerDisplayName() {
		GroupChatMemberData ownerData = getOwnerData();
		// Empty string when the owner is not in the member map.
		return ownerData != null ? ownerData.bindContact().getDisplayName() : "";
	}
	
	public String getTimeStamp() {
		return getData("th_data2");
	}

	/**
	 * @return time when this Group photo was changed the last time or 0.
	 */
	public long getPhotoTimeStamp() {
		// 0 when updateData got an empty at value, or for instances built with newInstance(gcId,
		// owner, members).
		return getDataLong("th_data3");
	}

	public boolean isPhotoExist() {
		return getDataBoolean("th_data4");
	}
	
	public void setVideoFileId(String fileId) {
		setData("th_data6", fileId);
	}
	
	public String getVideoFileId() {
		return getData("th_data6");
	}
	
	public String getPhotoPath() {
		// Built from the group id alone, whether or not isPhotoExist is true.
		return StorageUtils.getFolder("avatars/") + getGcId() + ".jpg";
	}
	
	public boolean hasVideo() {
		return !TextUtils.isEmpty(getVideoFileId());
	}
	
	public String getVideoUri() {
		String videoFileId = getVideoFileId();
		return TextUtils.isEmpty(videoFileId) ? "" : AvatarManager.getFileGroupVideoPath(videoFileId);
	}

	public String getVideoThumbUri() {
		String videoFileId = getVideoFileId();
		return TextUtils.isEmpty(videoFileId) ? "" : AvatarManager.getFileGroupChatVideoThumbPath(videoFileId);
	}

	/**
	 * @param timeStamp
	 *            the timeStamp to set
	 */
	public void setPhotoTimeStamp(long timeStamp) {
		this.setData("th_data3", timeStamp);
	}

	/**
	 * New value to the current user's member status.
	 */
	public void setStatus(GroupChatMemberData.Status status) {
		// The current user is found by the user name from the application settings; if that login
		// is not in the map, nothing changes.
		GroupChatMemberData memberData = mMembersMap.get(VippieApplication.getSettings().getUserName());
		if (memberData != null) {
			memberData.setStatus(status);
		}
	}

	public GroupChatMemberData.Status getStatus() {
		GroupChatMemberData memberData = mMembersMap.get(VippieApplication.getSettings().getUserName());
		// null when the current user is not a member of this group.
		return memberData != null ? memberData.getStatus() : null;
	}

	public Collection<GroupChatMemberData> getMembers() {
		// Returns the live values view of the map, so later member changes show through it.
		return mMembersMap.values();
	}

	/**
	 * Get map of members with member login as a key.
	 *
	 * @return the members map, <code>null</code> if members were not loaded.
	 */
	public Map<String, GroupChatMemberData> getLoginMembersMap() {
		return mMembersMap;
	}

	public GroupChatMemberData getMember(String payload) {
		return mMembersMap.get(payload);
	}

	public GroupChatMemberData removeMember(String payload) {
		return mMembersMap.remove(payload);
	}

	public void addMembers(Map<String, GroupChatMemberData> members) {
		mMembersMap.putAll(members);
	}

	public void setSubject(String subject) {
		this.setName(subject);
	}

	/**
	 * Get Group Chat id.
	 */
	public String getGcId() {
		return this.getNumber();
	}

	/**
	 * Persist this thread in the DB. If members are loaded, they are deleted when <b>isUserConfirmed</b> is set,
	 * otherwise they are saved as well.
	 */
	@Override
	public void save(Context context, String CID, int ACPId, boolean isUserConfirmed) {
		// Members are written after the thread row, using getId() as their thread id.
		super.save(context, CID, ACPId, isUserConfirmed);

		if (mMembersMap == null) {
			return;
		}

		if (isUserConfirmed) {
			deleteAllMembers(context);
		} else {
			saveMembers(context);
		}
	}

	private void deleteAllMembers(Context context) {
		// Deletes the thread parameter rows with mime_type 1 for this thread.
		context.getContentResolver().delete(ThreadParamData.getContentUri(),
			"thread_id=" + getId() + " AND mime_type=1", null);
	}

    private void saveMembers(Context context) {
        // Copy of the local members, used to track those that the fetched group does not list.
        // Example: local {a,b} and fetched {a,c}: a is saved only if it differs, c is saved from
        // the fetched copy with flag true, and b is saved with flag false.
        Map<String, GroupChatMemberData> oldMembers = new HashMap<>(mMembersMap);
        // fetchGroup's result and its member map are dereferenced without checks, so both must be
        // non-null here.
        GroupChatThreadData remoteGcData = GroupEntityImpl.getInstance().fetchGroup(context, getGcId());
        Map<String, GroupChatMemberData> rMembers = remoteGcData.getLoginMembersMap();
        for (GroupChatMemberData rMember : rMembers.values()) {
            GroupChatMemberData lMember = mMembersMap.get(rMember.getLogin());
            if (lMember != null) {
                // Update existing member.
                if (!rMember.equals(lMember)) {
                    // The local member is saved under the id that the fetched copy carries.
                    lMember.setId(rMember.getId());
                    lMember.save(context, getId(), false);
                }
            } else {
                rMember.save(context, getId(), true);
            }
            oldMembers.remove(rMember.getLogin());
        }

        // Save members that are known only locally.
        for (GroupChatMemberData member : oldMembers.values()) {
            member.save(context, getId(), false);
        }
    }

	public boolean isVideoSeen() {
		String videoId = getVideoFileId();
		// Seen state is kept in the GroupVideoSeenHashSet singleton, keyed by video id, so all
		// instances with the same video id share it.
		return GroupVideoSeenHashSet.getInstance().isVideoSeen(videoId);
	}

	public void setVideoSeen(boolean isSeen) {
		String videoId = getVideoFileId();
		GroupVideoSeenHashSet.getInstance().setVideoSeenAndPublish(videoId, isSeen);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// Writes the member count, then login and member pairs; the map must be non-null, and the
		// Parcel constructor must read in this same order.
		out.writeInt(mMembersMap.size());
		for (Map.Entry<String, GroupChatMemberData> entry : mMembersMap.entrySet()) {
			out.writeString(entry.getKey());
			out.writeParcelable(entry.getValue(), flags);
		}
	}

	protected GroupChatThreadData(Parcel in) {
		super(in);
		int size = in.readInt();
		// After unparcelling, the map always exists, even when it is empty.
		mMembersMap = new HashMap<String, GroupChatMemberData>(size);
		for (int i = 0; i < size; i++) {
			String key = in.readString();
			GroupChatMemberData value = (GroupChatMemberData) in.readParcelable(GroupChatMemberData.class.getClassLoader());
			mMembersMap.put(key, value);
		}
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("GroupChatThreadData{");
		sb.append("mMembersMap=").append(mMembersMap);
		sb.append('}');
		return sb.toString();
	}

	public void updateHttpConfStatus(JSONObject jStatus, GroupChatMemberData.Type type) {
		// The member is matched by key l. Unknown logins are only logged here, whereas
		// updateSipMemberStatus adds them.
		GroupChatMemberData memberData = getMember(jStatus.optString("l"));
		if (memberData != null) {
			memberData.updateConfStatus(jStatus, type);
		} else {
			Log.w(TAG, "Cannot found member to conf status:" + jStatus.toString());
		}
	}

	public void updateCallMember(JSONObject jMember) {
		GroupChatMemberData gcMember = getMember(jMember.optString("l"));
		if (gcMember != null) {
			gcMember.updateCallIdStatus(jMember);
		} else {
			Log.w(TAG, "Cannot found member for updateCallMember:" + jMember.toString());
		}
	}

	/**
	 * Requests the group status and/or the conference status and passes the results to <b>callback</b>.
	 */
	public void requestRefreshDataAsync(Context context, final boolean refreshStatus,
	                                    final boolean refreshConference,
	                                    final GroupChatThreadData.OnRefreshResponse callback) {
		// Both actions are built, but only the requested ones are executed below.
		final GcGetStatusAction statusAction = new GcGetStatusAction(this);
		final GcGetConferenceStatusAction conferenceAction = new GcGetConferenceStatusAction(this);
		HttpRequestAsyncTask httpRequestAsyncTask = new HttpRequestAsyncTask(context) {
			@Override
			public void onResponseResult(HttpActionResponse httpResponse) {
				super.onResponseResult(httpResponse);
				if (callback != null) {
					if (HttpActionResponse.Status.OK.equals(httpResponse.getStatus())) {
						// With both actions, getResponses follows execute order: index 0 is the
						// status result and index 1 the conference result.
						if (refreshStatus && refreshConference) {
							List httpResponses = httpResponse.getResponses();
							callback.onStatusResponse(
								(GroupChatThreadData) ((HttpActionResponse) httpResponses.get(0)).getObj());
							callback.onConferenceStatusResponse(
								(GroupChatThreadData) ((HttpActionResponse) httpResponses.get(1)).getObj());
						} else if (refreshStatus) {
							callback.onStatusResponse((GroupChatThreadData) httpResponse.getObj());
						} else {
							callback.onConferenceStatusResponse((GroupChatThreadData) httpResponse.getObj());
						}

					} else {
						// Any non-OK status reports only the status code, with no data callback.
						callback.onError(httpResponse.getStatusCode());
					}
				}
			}
		};

		// When both flags are false, the final else still runs the conference request, and the
		// callback gets onConferenceStatusResponse.
		if (refreshStatus && refreshConference) {
			httpRequestAsyncTask.execute(statusAction, conferenceAction);
		} else if (refreshStatus) {
			httpRequestAsyncTask.execute(statusAction);
		} else {
			httpRequestAsyncTask.execute(conferenceAction);
		}
	}

	public void updateViaSipInfo(JSONObject jObj) {
		try {
			String gid = jObj.getString("gid");
			// Messages for another group id are only logged. JSON errors, including a missing gid
			// or action, are logged and swallowed below.
			if (gid.equals(getGcId())) {
				switch (jObj.getString("action")) {
					case CONFERENCE_STATUS_PARAM:
						updateSipMemberStatus(jObj);
						break;
					case CONFERENCE_SPEAKING_INFO_PARAM:
						updateSipSpeakingInfo(jObj);
						break;
					default:
						Log.w(TAG, "Cannot recognize SipInfo action:" + jObj.getString("action"));
						break;
				}
			} else {
				Log.w(TAG, "Wrong group chat status:" + jObj);
			}
		} catch (JSONException e) {
			Log.e(TAG, "", e);
		}
	}

	private void updateSipSpeakingInfo(JSONObject jObj) throws JSONException {
		// speaking other than 1, or absent, clears both fields. The login key wins over guest, and
		// if neither is present getString throws after the display name has already been set.
		if (jObj.optInt("speaking") == 1) {
			currentSpeakingDN = jObj.getString("display_name");
			if (jObj.has("login")) {
				currentSpeakingLogin = jObj.getString("login");
			} else {
				currentSpeakingLogin = jObj.getString("guest");
			}
		} else {
			currentSpeakingDN = "";
			currentSpeakingLogin = "";
		}
	}


	/**
	 * Kept only in memory: neither writeToParcel nor save writes these fields.
	 */
	private String currentSpeakingLogin = "";
	private String currentSpeakingDN = "";

	/**
	 * The presence of login decides member or guest. An unknown login creates a new member from
	 * the conference status, unlike updateHttpConfStatus.
	 */
	private void updateSipMemberStatus(JSONObject jObj) throws JSONException {
		String login;
		GroupChatMemberData.Type type;
		if (jObj.has("login")) {
			type = GroupChatMemberData.Type.MEMBER;
			login = jObj.getString("login");
		} else {
			type = GroupChatMemberData.Type.GUEST;
			login = jObj.getString("guest");
		}
		GroupChatMemberData memberData = mMembersMap.get(login);
		if (memberData != null) {
			memberData.updateConfStatus(jObj, type);
		} else {
			memberData = GroupChatMemberData.newInstanceFromConfStatus(jObj, type);
			mMembersMap.put(login, memberData);
		}
	}

	public String getCurrentSpeakingLogin() {
		return currentSpeakingLogin;
	}

	public String getCurrentSpeakingDN() {
		return currentSpeakingDN;
	}

	/**
	 * When both refreshes are requested, onStatusResponse is called before
	 * onConferenceStatusResponse within the same response.
	 */
	public interface OnRefreshResponse {

		void onStatusResponse(GroupChatThreadData gcData);

		void onConferenceStatusResponse(GroupChatThreadData gcData);

		void onError(int errorCode);
	}
}
