package unique.packagename.sip;

/**
 * A user's presence: status (2 online, 3 offline, 4 away, 5 busy, 6 reachable by push), status text, when it was
 * last seen, and when the avatar and the video profile last changed (milliseconds).
 */
public class PresenceInfo {

	private int mPresenceStatus;
	private String mPresenceText;
	private long mPresenceTimestamp;
	private long mAvatarLastChange;
	private long mVideoProfileLastChange;

	public int getPresenceStatus() {
		return mPresenceStatus;
	}

	public void setPresenceStatus(int status) {
		mPresenceStatus = status;
	}

	public String getPresenceText() {
		return mPresenceText;
	}

	public void setPresenceText(String text) {
		mPresenceText = text;
	}

	public long getPresenceTimestamp() {
		return mPresenceTimestamp;
	}

	public void setPresenceTimestamp(long timestamp) {
		mPresenceTimestamp = timestamp;
	}

	public void setAvatarLastChange(long timestamp) {
		mAvatarLastChange = timestamp;
	}

	public long getVideoProfileLastChange() {
		return mVideoProfileLastChange;
	}

	public void setVideoProfileLastChange(long timestamp) {
		mVideoProfileLastChange = timestamp;
	}
}
