/*
 * Runs a user search against a web service, reports results through an IUserSearch callback, then
 * fetches avatars for the found users. search(String) picks the parameter name from the term's
 * shape, and the two-argument search posts it on a new thread; handleSearchResponse parses the
 * reply into FoundUser objects and routes them to the callback method for that type. Avatar
 * downloads are queued as messages on a handler bound to a looper from LooperCreator and handled
 * one at a time, each followed by onUpdateView. destroy quits that looper, after which queued
 * downloads no longer run.
 */
package unique.packagename.features.search;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.EmailValidator;
import unique.packagename.util.LooperCreator;
import unique.packagename.util.StringUtils;

/**
 * Searches users by a free query, an e-mail or a phone number.
 */
public class UserSearch {
	private static final int MESSAGE_DOWNLOAD = 3;

	private static final int MESSAGE_DOWNLOAD_TEMP = 1;

	private static final int MESSAGE_UPDATE = 2;

	private static final int VIEW_UPDATE_DELAY = 1000;

	public static final String SEARCH_VIPPIE = "un";

	public static final String SEARCH_EMAIL = "em";

	public static final String SEARCH_NUMBER = "pn";

	public static final String SEARCH_ALL = "q";

	public static final String SEARCH_WS_LINK = "/search.ashx";

	IUserSearch mUserSearchCallback;

	/**
	 * Each message runs on the looper from LooperCreator, in the order it was queued.
	 */
	private Handler mHandler = new Handler(new LooperCreator().getLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_DOWNLOAD_TEMP:
				Log.d("xxx Handler started, downloading temp Avatar");
				final String login = (String) msg.obj;
				VippieApplication.getSipManager().getAvatarsManager().getTempThumbnailAvatar(login);
				// After each download the callback refreshes the list, so rows re-read their
				// avatars.
				sheduleViewUpdateMessage();
				break;
			case MESSAGE_DOWNLOAD:
				Log.d("xxx Handler started, downloading Avatar");
				final String login1 = (String) msg.obj;
				VippieApplication.getSipManager().getAvatarsManager().getAvatar(login1);
				sheduleViewUpdateMessage();
				break;
			case MESSAGE_UPDATE:
				Log.d("xxx Update View");
				mUserSearchCallback.onUpdateView();
				break;
			default:
				break;
			}
		}
	};

	public UserSearch(IUserSearch callback) {
		mUserSearchCallback = callback;
	}

	public void search(String term) {
		String type = getTypeForText(term);
        if (SEARCH_NUMBER.equals(type)) {
            term = PhoneNumberVippie.normalizeNumber(term);
        }
		search(term, type);
	}

	protected void search(final String term, final String type) {
		// Each call gets a fresh thread, so every callback below runs on that thread, and
		// concurrent searches may answer out of order.
		new Thread() {
			public void run() {
				String response = null;
				List<NameValuePair> params = new ArrayList<NameValuePair>(2);
				params.add(new BasicNameValuePair(type, term));
				FastPostHttp request = new FastPostHttp();
				try {
					response = request.request(params, VippieApplication.getWAServersProvider().createUri(SEARCH_WS_LINK));
				} catch (Exception e) {
					Log.e("Error deactivating account ", e);
				}
				handleSearchResponse(type, response);
				Log.d("Response: \n" + response);
			};
		}.start();
	}

	final void handleSearchResponse(final String searchType, String response) {
		// A null or empty body calls onError only; no list callback runs.
		if (StringUtils.isNullOrEmpty(response)) {
			mUserSearchCallback.onError();
		} else {
			// A body that is not a JSON array, such as "nf", parses to an empty list and is
			// reported as an empty result, not an error.
			ArrayList<FoundUser> userList = parseUserSearchData(response);
			handleSearchResponseByType(searchType, userList);
			// Thumbnails are queued for every found user; when exactly one user was found, the
			// full avatar is queued as well.
			if (userList.size() > 0) {
				this.sheduleAvatarsDownload(userList);
			}
            if (userList.size() == 1) {
                // This removes pending thumbnail messages, including the one queued just above if
                // the handler has not run it yet, so a single result may get only the full avatar
                // download.
                this.sheduleAvatarDownload(userList.get(0));
            }
		}
	}

	private void handleSearchResponseByType(final String searchType, ArrayList<FoundUser> userList) {
		if (UserSearch.SEARCH_ALL.equals(searchType)) {
			mUserSearchCallback.onAllQueryUsersFound(userList);
		} else if (UserSearch.SEARCH_EMAIL.equals(searchType)) {
			mUserSearchCallback.onEmail(userList);
		} else if (UserSearch.SEARCH_NUMBER.equals(searchType)) {
			mUserSearchCallback.onNumber(userList);
		} else if (UserSearch.SEARCH_VIPPIE.equals(searchType)) {
			mUserSearchCallback.onVippieId(userList);
		}
	}

	public void sheduleAvatarDownload(FoundUser user) {
		// Dropping pending downloads keeps an earlier search's avatar requests from running after
		// a new result.
		mHandler.removeMessages(MESSAGE_DOWNLOAD);
		mHandler.removeMessages(MESSAGE_DOWNLOAD_TEMP);
		this.getAvatar(user);
	}

	private void sheduleAvatarsDownload(ArrayList<FoundUser> userList) {
		// Only pending thumbnails are dropped; a pending full-avatar download from an earlier
		// search stays queued.
		mHandler.removeMessages(MESSAGE_DOWNLOAD_TEMP);
		this.getTempAvatars(userList);
	}

	/**
	 * method to detect search term type
	 * 
	 * @param text
	 *            search term
	 * @return type of search term
	 */
	private String getTypeForText(String text) {
        // Only SEARCH_ALL, SEARCH_EMAIL or SEARCH_NUMBER can come out, so SEARCH_VIPPIE is reached
        // only by calling the two-argument search.
        String type = SEARCH_ALL;
        if (EmailValidator.isValidEmail(text)) {
            type = SEARCH_EMAIL;
        } else if (cleanString(text).matches("\\d+")) {
            type = SEARCH_NUMBER;
        }
		return type;
	}

	/**
	 * removes every character other than letters, digits, '.', '*' and '_'
	 * 
	 * @param text
	 *            to clean
	 * @return cleaned text
	 */
	private String cleanString(String text) {
		return text.replaceAll("[^a-zA-Z0-9.*_]", "");
	}

	private ArrayList<FoundUser> parseUserSearchData(String response) {
		ArrayList<FoundUser> userList = new ArrayList<FoundUser>();
		JSONArray ar;
		try {
			ar = new JSONArray(response);
			// A bad element is logged and skipped; the rest are kept.
			for (int i = 0; i < ar.length(); i++) {
				try {
					JSONObject o = ar.getJSONObject(i);
					FoundUser user = new FoundUser(o);
					userList.add(user);
				} catch (Exception e) {
					Log.e("UserSearch: error parsing found user as JsonObject", e);
				}
			}
		} catch (JSONException e) {
			Log.e("UserSearch: error parsing response as JsonArray", e);
		}
		return userList;
	}

	private void getTempAvatars(ArrayList<FoundUser> userList) {
		for (FoundUser user : userList) {
			// Users without the file flag or without a login get no download.
			if (user.isFileExist() && !TextUtils.isEmpty(user.getLogin())) {
				this.sheduleTempThumbnailDownload(user.getLogin());
			}
		}
	}

	private void getAvatar(FoundUser user) {
		if (user.isFileExist() && !TextUtils.isEmpty(user.getLogin())) {
			this.sheduleUserAvatarDownload(user.getLogin());
		}
	}

	private void sheduleTempThumbnailDownload(String login) {
		Message msg = mHandler.obtainMessage(MESSAGE_DOWNLOAD_TEMP, login);
		mHandler.sendMessage(msg);
	}

	private void sheduleUserAvatarDownload(String login) {
		Message msg = mHandler.obtainMessage(MESSAGE_DOWNLOAD, login);
		mHandler.sendMessage(msg);
	}

	/**
	 * Calls onUpdateView directly on the current thread rather than sending MESSAGE_UPDATE; the
	 * fragment's callback then posts to its own handler.
	 */
	final void sheduleViewUpdateMessage() {
		Log.d("Shedule View Update!");
		mUserSearchCallback.onUpdateView();
	}

	public void destroy() {
		// Quitting the looper discards queued download messages, and this searcher's handler does
		// nothing afterwards.
		mHandler.getLooper().quit();
	}

	/**
	 * used internal only for tests purposes
	 */
	private class UserSearchWebapiMock {
		public String request(String term) {
			String response = null;
			if (EmailValidator.isValidEmail(term)) {
				if (term.equals("a@a.a")) {
					response = "[{\"l\": 1234,"
							+ "\"fn\": \"Alex\","
							+ "\"ln\": \"alex\","
							+ "\"em\": \"user@mail.example\","
							+ "\"pn\": \"1221342345345\","
							+ "\"un\": \"user name\","
							+ "\"os\": \"and\","
							+ "\"co\": \"Poland\","
							+ "\"ci\": \"Warszawa\","
							+ "\"fe\": \"0\","
							+ "\"ts\": \"1900-01-01T00:00:00\"}]";
				} else {
					response = "nf";
				}
			} else if (term.matches("\\d+")) {
				if (term.equals("12345")) {
					response = "[{\"l\": 1234,"
							+ "\"fn\": \"Alex\","
							+ "\"ln\": \"alex\","
							+ "\"em\": \"user@mail.example\","
							+ "\"pn\": \"1221342345345\","
							+ "\"un\": \"user name\","
							+ "\"os\": \"and\","
							+ "\"co\": \"Poland\","
							+ "\"ci\": \"Warszawa\","
							+ "\"fe\": \"0\","
							+ "\"ts\": \"1900-01-01T00:00:00\"}]";
				} else {
					response = "nf";
				}
			} else {
				if (term.equals("vippieid")) {
					response = "["
							+ "{\"l\": 1234,"
							+ "\"fn\": \"Alex\","
							+ "\"ln\": \"alex\","
							+ "\"em\": \"user@mail.example\","
							+ "\"pn\": \"1221342345345\","
							+ "\"un\": \"user name\","
							+ "\"os\": \"and\","
							+ "\"co\": \"Poland\","
							+ "\"ci\": \"Warszawa\","
							+ "\"fe\": \"0\","
							+ "\"ts\": \"1900-01-01T00:00:00\"}"
							+ "]";
				} else {
					UserSearch.this.search(term);
				}
			}
			return response;
		}
	}
}
