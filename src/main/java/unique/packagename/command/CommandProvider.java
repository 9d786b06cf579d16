package unique.packagename.command;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;

import com.jalvatra.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.contacts.auth.Authenticator;

/**
 * Hands out the handler of the server's commands; -1 is the siplink command: "phones" (the user's
 * contacts changed on the server: sync them), or a JSON object after the first colon naming a
 * login that "blocked" or "unblocked" the user (kept in the phone row's SYNC4).
 */
public final class CommandProvider {

	private static final ICommand SIPLINK = new ICommand() {
		@Override
		public void processCommand(Context context, String number, String data1) {
			Account account = Authenticator.getAccount(context);
			if (data1.contains("phones")) {
				if (account != null) {
					Bundle extras = new Bundle();
					extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
					ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
				}
				return;
			}
			try {
				JSONObject json = new JSONObject(data1.substring(data1.indexOf(':') + 1));
				boolean blocked = json.has("blocked");
				String login = blocked ? json.getString("blocked") : json.getString("unblocked");
				ContentValues values = new ContentValues();
				values.put(Data.SYNC4, blocked ? "1" : "0");
				context.getContentResolver().update(Data.CONTENT_URI.buildUpon()
								.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), values,
						Data.MIMETYPE + "=? AND " + Data.SYNC1 + "=?",
						new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, login });
			} catch (JSONException e) {
				Log.e("Siplink command not understood: " + data1, e);
			}
		}
	};

	private CommandProvider() {
	}

	/** Null for a type with no handler. */
	public static ICommand getCommand(int type) {
		return type == -1 ? SIPLINK : null;
	}
}
