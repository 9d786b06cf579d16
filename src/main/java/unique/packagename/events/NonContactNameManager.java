/*
 * Supplies display names for numbers that are not contacts. It answers at once from a
 * SharedPreferences cache and refreshes that cache through a user search. loadName returns the
 * cached name for an id and starts a search by number. When the search reports a user, the first
 * hit is posted to the handler, passed to the IUnknownNumbers callback and written back into the
 * cache under that user's login. A later loadName whose id equals that login then returns the
 * stored name.
 */
package unique.packagename.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.ArrayList;

import unique.packagename.features.search.FoundUser;
import unique.packagename.features.search.IUserSearch;
import unique.packagename.features.search.UserSearch;
import unique.packagename.util.StringUtils;

public class NonContactNameManager {

	/** Preferences file name. */
	private static final String PREFS_NAME = "unknown_numbers_preferences";
	private static final String DEFAULT_USER_FIRST_NAME = "";
	private SharedPreferences prefs;
	private UserSearch mSearcher;
	/**
	 * Created without a Looper argument, so it posts to the looper of the thread that first
	 * initialises this class, and the callback runs on that thread.
	 */
	static Handler handler = new Handler();

	public interface IUnknownNumbers {
		void onName(final String cid, String fName);
	}

	IUnknownNumbers unknownNumbersCallback;

	public NonContactNameManager(Context context, IUnknownNumbers callback) {
		unknownNumbersCallback = callback;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		setupSearcher();
	}

	/**
	 * Returns "" when nothing is cached yet. The search result arrives later through the callback,
	 * not in this return value.
	 */
	public String loadName(String number, String id) {
		String name = getUserFirstName(id);
		mSearcher.search(number);
		return name;
	}

	private String getUserFirstName(String id) {
		return prefs.getString(id, DEFAULT_USER_FIRST_NAME);
	}

	final void setUserFirstName(String id, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(id, value);
		// commit writes synchronously, so the name is stored before the posted runnable returns.
		editor.commit();
	}

	FoundUser user;

	private void setupSearcher() {
		IUserSearch searchListener = new IUserSearch() {

			@Override
			public void onUpdateView() {
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onError() {
			}

			@Override
			public void onEnd() {
			}

			@Override
			public void onEmail(ArrayList<FoundUser> emailUsers) {
				// Each result kind keeps only the first user found and ignores empty lists. Every
				// hit overwrites the shared user field.
				if (emailUsers.size() > 0) {
					user = emailUsers.get(0);
					onFoundUserAdd(user);
				}
			}

			@Override
			public void onAllQueryUsersFound(ArrayList<FoundUser> allUsers) {
			}

			@Override
			public void onNumber(ArrayList<FoundUser> numberUsers) {
				if (numberUsers.size() > 0) {
					user = numberUsers.get(0);
					onFoundUserAdd(user);
				}
			}

			@Override
			public void onVippieId(ArrayList<FoundUser> vippieIdUsers) {
				if (vippieIdUsers.size() > 0) {
					user = vippieIdUsers.get(0);
					onFoundUserAdd(user);
				}
			}

			@Override
			public void onFoundUserAdd(final FoundUser u) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (u != null) {
							unknownNumbersCallback.onName(u.getLogin(),
									buildDisplayName(u.getFirstName(),
											u.getLastName()));
							// remember the found name in preferences
							setUserFirstName(
									u.getLogin(),
									buildDisplayName(u.getFirstName(),
											u.getLastName()));
						}
					}
				});
			}
		};

		mSearcher = new UserSearch(searchListener);
	}

	/**
	 * For example, ("Ann", "Lee") gives "Ann Lee", while a null or empty first name gives just
	 * "Lee" with no leading space.
	 */
	static String buildDisplayName(String first, String last) {
		return !StringUtils.isNullOrEmpty(first) ? first + " " + last : last;
	}
}
