/*
 * Fetches a group chat's full-size avatar off the main thread, taking the group id as its only
 * parameter, and when the result is 2 and the activity is not finishing, drops the cached image
 * and has the toolbar header reload it.
 */
package unique.packagename.messages;

import android.os.AsyncTask;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager.AvatarType;

class AvatarDownloadTask extends AsyncTask<String, Void, Integer> {

	final GroupChatActivity activity;

	AvatarDownloadTask(GroupChatActivity activity) {
		this.activity = activity;
	}
	@Override
	protected Integer doInBackground(String[] params) {
		return VippieApplication.getSipManager().getAvatarsManager().getGCAvatar(params[0], AvatarType.FULL_SIZE);
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

		if (!activity.isFinishing() && result == 2) {
			activity.clearAvatarCache();
			activity.mToolbarHeader.loadAvatar(activity.mGroupChatId, activity.mGroupChatThreadData);
		}
	}
}
