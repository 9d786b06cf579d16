package unique.packagename.events.entry.cache;

import android.content.Context;
import android.text.TextUtils;

import unique.packagename.events.NonContactNameManager;

/**
 * Names of group chat senders who are not contacts, looked up once per adapter. Until a name is
 * known the sender's display name stands for it.
 */
public class AdapterScopeCache implements IEntryCache {

	private NonContactNameManager mNameManager;

	public String loadAdditionalName(String displayName, String number, Context context) {
		if (mNameManager == null) {
			// A found name is kept by the manager and shown on the next bind.
			mNameManager = new NonContactNameManager(context, new NonContactNameManager.IUnknownNumbers() {
				@Override
				public void onName(String cid, String fName) {
				}
			});
		}
		String name = mNameManager.loadName(number, number);
		return TextUtils.isEmpty(name) ? displayName : name;
	}

	@Override
	public void destroy() {
		mNameManager = null;
	}
}
