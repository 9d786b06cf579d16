package unique.packagename.contacts.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;

import com.jalvatra.util.Log;

import java.util.ArrayList;

/**
 * Collects contacts provider operations and applies them in one batch.
 */
public class BatchOperation {

	private final ContentResolver mResolver;
	private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();

	public BatchOperation(Context context, ContentResolver resolver) {
		mResolver = resolver;
	}

	public int size() {
		return mOperations.size();
	}

	public void add(ContentProviderOperation cpo) {
		mOperations.add(cpo);
	}

	/**
	 * Applies the queued operations and empties the queue; a failed batch is logged and dropped.
	 */
	public void execute() {
		if (mOperations.isEmpty()) {
			return;
		}
		try {
			mResolver.applyBatch(ContactsContract.AUTHORITY, mOperations);
		} catch (Exception e) {
			Log.e("BatchOperation: applying the contacts batch failed", e);
		}
		mOperations.clear();
	}
}
