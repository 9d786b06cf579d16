package unique.packagename.features.profile;

import android.content.Context;

import com.jalvatra.vippie2.R;

import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;

public class MyProfileProvider {

	private static IMyProfile sProfile;

	private MyProfileProvider() {
		// We do not allow instance creation for this static class.
	}

	/**
	 * Created on the first call, after which every caller shares this one instance.
	 */
	public static IMyProfile getProfile() {
		if (sProfile == null) {
			sProfile = new MyProfile();
		}

		return sProfile;
	}

	/**
	 * Fetches user profile if data was not fetched before.
	 *
	 * @param context
	 * 		Context of caller.
	 * @param listener
	 * 		Listener being notified about profile download result.
	 * @param ignoreExistingData
	 * 		Ignore existing data if true.
	 *
	 * @return User profile.
	 */
	public static IMyProfile fetchProfileIfNeeded(final Context context, final OnProfileListener listener, boolean ignoreExistingData) {
		return fetchProfileIfNeeded(context, null, null, listener, ignoreExistingData);
	}

	/**
	 * Fetches user profile if data was not fetched before.
	 *
	 * @param context
	 * 		Context of caller.
	 * @param listener
	 * 		Listener being notified about profile download result.
	 * @param ignoreExistingData
	 * 		Ignore existing data if true.
	 *
	 * @return User profile.
	 */
	public static IMyProfile fetchProfileIfNeeded(final Context context, String login, String password, final OnProfileListener listener, boolean ignoreExistingData) {
		final IMyProfile profile = MyProfileProvider.getProfile();
		// A pending upload takes precedence, and no download starts even with ignoreExistingData
		// set. When neither branch runs, the listener is never called.
		if (profile.hasPerformUpload()) {
			profile.edit().commitAndUpload(context, listener);
		} else if (ignoreExistingData || !profile.isAnyFetchFromServerDone()) {
			new MyProfileDownloadTask(context, listener).execute(new MyProfileHttpAction(login, password));
		}

		// Returned at once, so it may still be updated after this returns.
		return profile;
	}

	public static int getPresenceIcon(int npresence) {
		int presenceIcon;
		// 5 busy, 2 online, 4 away
		switch(npresence) {
			case 5:
				presenceIcon = R.drawable.presence_busy;
				break;
			case 2:
				presenceIcon = R.drawable.presence_online;
				break;
			case 4:
				presenceIcon = R.drawable.presence_away;
				break;
			default:
				presenceIcon = R.drawable.presence_offline;
				break;
		}
		return presenceIcon;
	}

	static class MyProfileDownloadTask extends HttpRequestAsyncTask {

		private final OnProfileListener listener;

		/**
		 * Creates new asynctask.
		 *
		 * @param context
		 * 		Current context.
		 */
		MyProfileDownloadTask(final Context context, final OnProfileListener listener) {
			super(context);

			this.listener = listener;
		}

		@Override
		public void onResponseResult(HttpActionResponse actionResponse) {
			// The base handling runs before the listener is notified. The listener receives the
			// shared profile, not the raw response.
			super.onResponseResult(actionResponse);

			if (listener != null) {
				// Any status other than OK counts as an error. A null listener gets no callback.
				if (HttpActionResponse.Status.OK.equals(actionResponse.getStatus())) {
					listener.onProfileDownloaded(MyProfileProvider.getProfile());
				} else {
					listener.onProfileError();
				}
			}
		}
	}

	public interface OnProfileListener {
		void onProfileDownloaded(IMyProfile profile);
		void onProfileError();
	}
}
