/*
 * Drives the system contacts app to create, pick-then-edit, edit, view or delete phone book
 * entries, passing a display name and phone number as prefilled extras. Callers chain one of the
 * nested action builders: setData fills the builder's own handler from a Contact, EventData,
 * FoundUser or raw strings, and perform starts the matching request from an Activity or Fragment
 * and returns that handler. The caller must keep the returned handler and forward onActivityResult
 * to handleActivityResult. That method turns a picked contact into an edit request and, after an
 * add or edit, may request an expedited contacts sync for the app account.
 */
package unique.packagename.contacts.add;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.data.EventData;
import unique.packagename.features.search.FoundUser;
import unique.packagename.sip.PhoneNumberVippie;

public class PhoneBookActionsHandler {
	
	private static final String TAG = "PhoneBookActionsHandler";

	/**
	 * Request codes passed to startActivityForResult and matched in handleActivityResult. PICK
	 * leads on to EDIT, while ADD and EDIT end in the sync check.
	 */
	public static final int REQUEST_CONTACT_PICK = 10,
							REQUEST_CONTACT_ADD = 11,
							REQUEST_CONTACT_EDIT = 12;
	
	/**
	 * Prefill values for the insert and edit intents. mNativeNumber also decides whether
	 * shouldSyncContacts checks the saved contact for that number. Both fields stay null if no
	 * setData is called.
	 */
	String mDisplayName;
	String mNativeNumber;

	/**
	 * Self-typed builder base: T lets setData return the concrete action so that calls chain, as
	 * in new AddOrUpdateContactAction().setData(contact).perform(activity). Each action owns a
	 * fresh handler, so data set here reaches only the request that this action performs.
	 */
	public abstract static class AbstractContactAction<T extends AbstractContactAction<?>> {
		PhoneBookActionsHandler handler = new PhoneBookActionsHandler();
		
		AbstractContactAction() {}
		
		public abstract PhoneBookActionsHandler perform(Activity activity);
		public abstract PhoneBookActionsHandler perform(Fragment fragment);
		
		public T setData(Contact contact) {
			handler.setData(contact);
			// This unchecked cast holds only while each subclass passes its own type as T.
			return (T)this;
		}
		
		public T setData(EventData eventData) {
			handler.setData(eventData);
			return (T)this;
		}
		
		public T setData(FoundUser user) {
			handler.setData(user);
			return (T)this;
		}
		
		public T setData(String number, String displayName) {
			handler.mNativeNumber = number;
			handler.mDisplayName = displayName;
			return (T)this;
		}
	}
	
	/**
	 * Asks the user first whether to create a new contact or to choose an existing one to update.
	 */
	public static class AddOrUpdateContactAction extends AbstractContactAction<AddOrUpdateContactAction> {
		
		@Override
		public PhoneBookActionsHandler perform(Activity activity) {
			handler.performAddOrUpdate(activity);
			return handler;
		}

		@Override
		public PhoneBookActionsHandler perform(Fragment fragment) {
			handler.performAddOrUpdate(fragment);
			return handler;
		}
	}
	
	public static class AddNewContactAction extends AbstractContactAction<AddNewContactAction> {
		
		@Override
		public PhoneBookActionsHandler perform(Activity activity) {
			handler.performAddNewContact(activity);
			return handler;
		}

		@Override
		public PhoneBookActionsHandler perform(Fragment fragment) {
			handler.performAddNewContact(fragment);
			return handler;
		}
	}
	
	public static class UpdateContactAction extends AbstractContactAction<UpdateContactAction> {
		
		@Override
		public PhoneBookActionsHandler perform(Activity activity) {
			handler.performUpdateContact(activity);
			return handler;
		}

		@Override
		public PhoneBookActionsHandler perform(Fragment fragment) {
			handler.performUpdateContact(fragment);
			return handler;
		}
	}
	
	public static class EditContactAction extends AbstractContactAction<EditContactAction> {
		private Uri contactUri;
		
		public EditContactAction(Uri contactUri) {
			this.contactUri = contactUri;
		}
		
		public EditContactAction(long rawContactId) {
			this.contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, rawContactId);
		}
		
		public EditContactAction(Contact contact) {
			this.contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getId());
		}
		
		@Override
		public PhoneBookActionsHandler perform(Activity activity) {
			handler.performEditContact(activity, contactUri);
			return handler;
		}

		@Override
		public PhoneBookActionsHandler perform(Fragment fragment) {
			handler.performEditContact(fragment, contactUri);
			return handler;
		}
	}
	

	PhoneBookActionsHandler() {}
	
	private void setData(Contact contact) {
		// Uses the number of the first phone marked external, or an empty string if the contact
		// has none.
		mNativeNumber = getNumber(contact);
		mDisplayName = contact.getDisplayName();
	}

	private void setData(EventData eventData) {
		// The event's display name is stored as the number. The thread name becomes the display
		// name only when a thread exists; otherwise any earlier name is kept.
		mNativeNumber = eventData.getDisplayName();
		if (eventData.getThread() != null) {
			mDisplayName = eventData.getThread().getName();
		}
	}

	private void setData(FoundUser user) {
		mNativeNumber = user.getPhoneNumber();
		// A non-empty user name wins; otherwise the first and last names are joined with a single
		// space.
		if (!TextUtils.isEmpty(user.getUserName())) {
			mDisplayName = user.getUserName();
		} else {
			mDisplayName = user.getFirstName() + " " + user.getLastName();
		}
	}
	
	private String getNumber(final Contact contact) {
		for (final Phone p : contact.getPhones()) {
			if (p.isExternal()) {
				return p.getNumber();
			}
		}
		return "";
	}

	private void performAddOrUpdate(final Activity activity) {
		showOptionsDialog(activity, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index into the options array from showOptionsDialog: 0 creates a
				// new contact and 1 picks an existing one to update. Any other value does nothing.
				switch(which) {
				case 0:
					performAddNewContact(activity);
					break;
				case 1:
					performUpdateContact(activity);
					break;
				}
			}
		});
	}
	
	private void performAddOrUpdate(final Fragment fragment) {
		// Works like the Activity variant, but requests start from the fragment, so their results
		// return to the fragment's onActivityResult.
		showOptionsDialog(fragment.getActivity(), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case 0:
					performAddNewContact(fragment);
					break;
				case 1:
					performUpdateContact(fragment);
					break;
				}
			}
		});
	}

	private void showOptionsDialog(Activity activity, DialogInterface.OnClickListener listener) {
		// The item order here must match the which cases in performAddOrUpdate.
		String[] options = {activity.getResources().getString(R.string.menu_create_new_contact),
							activity.getResources().getString(R.string.menu_choose_existing_contact)};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.menu_add_to_phonebook);
		builder.setItems(options, listener);
		builder.create().show();
	}
	
	private void performAddNewContact(Activity activity) {
		activity.startActivityForResult(getCreateContactIntent(), REQUEST_CONTACT_ADD);
	}
	
	private void performAddNewContact(Fragment fragment) {
		fragment.startActivityForResult(getCreateContactIntent(), REQUEST_CONTACT_ADD);
	}
	
	private void performUpdateContact(Activity activity) {
		// An update starts by picking a contact; handleActivityResult then opens the editor on the
		// picked Uri.
		activity.startActivityForResult(getPickContactIntent(), REQUEST_CONTACT_PICK);
	}
	
	private void performUpdateContact(Fragment fragment) {
		fragment.startActivityForResult(getPickContactIntent(), REQUEST_CONTACT_PICK);
	}
	
	private void performEditContact(Activity activity, Uri contactUri) {
		activity.startActivityForResult(getEditContactIntent(contactUri), REQUEST_CONTACT_EDIT);
	}
	
	private void performEditContact(Fragment fragment, Uri contactUri) {
		fragment.startActivityForResult(getEditContactIntent(contactUri), REQUEST_CONTACT_EDIT);
	}
	
	/**
	 * Deletes, in one batch, every raw contact whose CONTACT_ID equals the given id. If the
	 * provider call or the batch fails, it logs the error and returns false.
	 */
	public static boolean performDeleteContact(Context ctx, long rawContactId) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		String[] args = new String[] {String.valueOf(rawContactId)};
		ContentProviderOperation operation = 
				ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
								.withSelection(ContactsContract.RawContacts.CONTACT_ID + "=?", args)
								.build();
		operations.add(operation);
		boolean result = true;
		try {
			ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
		} catch (RemoteException e) {
			Log.e(TAG, "Error while deleting contact", e);
			result = false;
		} catch (OperationApplicationException e) {
			Log.e(TAG, "Error while deleting contact", e);
			result = false;
		}
		return result;
	}
	
	public static void performPreviewContact(Context ctx, long rawContactId) {
		// The id is appended to the aggregate Contacts Uri and shown with a view intent, which is
		// started without waiting for a result.
		Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, rawContactId);
		ctx.startActivity(getViewContactIntent(rawContactUri));
	}
	
	public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Results that are not RESULT_OK are ignored, and so are unknown request codes.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CONTACT_PICK:
				// The edit intent reuses this handler's name and number, so they are prefilled
				// into the picked contact.
				activity.startActivityForResult(getEditContactIntent(data.getData()), PhoneBookActionsHandler.REQUEST_CONTACT_EDIT);
				break;
			case REQUEST_CONTACT_EDIT:
			case REQUEST_CONTACT_ADD:
				// A sync is requested when no number was set, or when the saved contact has a
				// number that matches it after normalization.
				if (shouldSyncContacts(activity, data.getData())) {
					requestContactsSync(activity);
				}
				break;
			}
		}
	}
	
	public void handleActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CONTACT_PICK:
				fragment.startActivityForResult(getEditContactIntent(data.getData()), PhoneBookActionsHandler.REQUEST_CONTACT_EDIT);
				break;
			case REQUEST_CONTACT_EDIT:
			case REQUEST_CONTACT_ADD:
				if (shouldSyncContacts(fragment.getContext(), data.getData())) {
					requestContactsSync(fragment.getContext());
				}
				break;
			}
		}
	}
	
	/**
	 * Builds an insert intent whose name and phone extras come from this handler's fields; fields
	 * that are still null are put as null extras.
	 */
	private Intent getCreateContactIntent() {
		Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, mDisplayName);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, mNativeNumber);
		intent.putExtra("finishActivityOnSaveCompleted", true);
		return intent;
	}
	
	private Intent getEditContactIntent(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_EDIT, uri);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, mDisplayName);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, mNativeNumber);
		intent.putExtra("finishActivityOnSaveCompleted", true);
		return intent;
	}
	
	private static Intent getViewContactIntent(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        return intent;
	}
	
	private Intent getPickContactIntent() {
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}
	
	/**
	 * With no number there is nothing to compare, so this always returns true.
	 */
	private boolean shouldSyncContacts(Context ctx, Uri uri) {
		if (TextUtils.isEmpty(mNativeNumber)) {
			return true;
		}
		// The last path segment of the returned Uri is read as the contact id; for example,
		// .../contacts/42 gives 42. A non-numeric segment throws NumberFormatException.
		int rawContactId = Integer.parseInt(uri.getLastPathSegment());
		return hasContactNumber(ctx, rawContactId);
	}
	
	/**
	 * The manual and expedited extras ask the sync framework to run now for the app account on the
	 * contacts authority.
	 */
	private void requestContactsSync(Context ctx) {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(Authenticator.getAccount(ctx), ContactsContract.AUTHORITY, extras);
	}
	
	/**
	 * Scans every phone row of the contact, normalizes the stored number and mNativeNumber with
	 * the settings country code, and returns true at the first equal pair. The cursor is closed on
	 * every path: on a match, after the loop, or when it has no rows.
	 */
	private boolean hasContactNumber(Context ctx, int contactId) {
		ContentResolver cr = ctx.getContentResolver();
		Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							  new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER},
							  ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
							  new String[] {String.valueOf(contactId)}, null);
		if (cur != null && cur.moveToFirst()) {
			do {
				String phone = PhoneNumberVippie.normalizeNumber(cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)),
						 						   				 VippieApplication.getSettings().getCoutryCode());
				// nativePhone does not change between rows, yet it is recomputed on each pass of
				// the loop.
				String nativePhone = PhoneNumberVippie.normalizeNumber(mNativeNumber,
																	   VippieApplication.getSettings().getCoutryCode());
				if (phone.equals(nativePhone)) {
					cur.close();
					return true;
				}
			} while (cur.moveToNext());
			cur.close();
		} else if (cur != null) {
			cur.close();
		}
		
		return false;
	}
	
}
