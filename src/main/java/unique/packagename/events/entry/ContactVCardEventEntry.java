/*
 * Renders a shared-contact (vCard) message row in the events list and wires up its actions.
 * newView inflates the wrapped layout and caches the child views in a ViewHolder. bindView then
 * highlights the contact name, loads the avatar and sets up the two action buttons. When the
 * contact has a login, the avatar comes from an asynchronous contact lookup whose callback first
 * checks that the holder is still bound to the same data; otherwise the stored photo path is
 * shown. The save action lists Google accounts plus a local phone entry in a dialog and inserts
 * the vCard into the chosen one.
 */
package unique.packagename.events.entry;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import ezvcard.VCard;
import ezvcard.android.ContactOperations;
import ezvcard.parameter.ImageType;
import ezvcard.property.Photo;
import ezvcard.property.Telephone;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.IContactLoaderCallback;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.features.tellfriend.TellFriendActivity;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.widget.SendingProgressImageView;

public class ContactVCardEventEntry extends EventEntry {
	
	/**
	 * Used as both the name and the type of the extra account appended to the save dialog; it is
	 * resolved once, at class load, from the application context.
	 */
	private static final String LEGACY_PHONE_TYPE = VippieApplication.getContext().getString(R.string.account_phone);
	
	private ContactVCardLoader mVCardContactLoader;
	
	/**
	 * Caches the row's child views; vcardContact is written by the loader callback just before
	 * onVCardContactLoaded reads it.
	 */
	public static class ViewHolder extends EventEntry.ViewHolder {
		TextView nameVCard;
		ImageView vcardPicture;
		TextView date;
		SendingProgressImageView state;
		TextView actionLeft;
		TextView actionRight;
		View actionComponent;
		public ViewHolder(IEntryCache cacheInstance) {
			super(cacheInstance);
		}
		
		Contact vcardContact;
	}

	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache cacheInstance) {
		return new ViewHolder(cacheInstance);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup root, Cursor cursor, IEntryTypeProvider.ViewMode mode, IEntryCache cacheInstance) {
		// inflateWrappedView puts the holder in the view's tag, which is what makes the cast on
		// the next line valid.
		View view = inflateWrappedView(inflater, root, cursor, R.layout.messages_contact_vcard, mode, cacheInstance);
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.nameVCard = (TextView) view.findViewById(R.id.name_contact_vCard);
		holder.vcardPicture = (ImageView) view.findViewById(R.id.contact_avatar_image);
		holder.date = (TextView) view.findViewById(R.id.date);
		holder.state = (SendingProgressImageView)view.findViewById(R.id.state);
		holder.actionLeft = (TextView) view.findViewById(R.id.action_left);
		holder.actionRight = (TextView) view.findViewById(R.id.action_right);
		// tinyComponent is declared on the base holder, not on this subclass.
		holder.tinyComponent = (FrameLayout) view.findViewById(R.id.tiny_component);
		return view;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache cacheInstance) {
		super.bindView(view, context, cursor, searchQuery, cacheInstance);
		
		ViewHolder holder = (ViewHolder) view.getTag();
		final ContactVCardEventData data = (ContactVCardEventData) holder.data;

		// The DATA2 column holds the shared contact's name; it is also the label passed to the
		// photo loader when there is no login.
		highlightText(holder.nameVCard, data.getData(Data.DATA2), searchQuery);
		
		loadAvatar(holder, data);
		
		setActionsButton(context, data, data.isIncoming(), holder);
	}
	
	private void loadAvatar(ViewHolder holder, ContactVCardEventData data) {
		
		// With no login, no contact lookup is made and the photo path stored with the event is
		// shown directly.
		if (TextUtils.isEmpty(data.getContactLogin())) {
			holder.imageLoader.displayPhoto(data.resolvePhotoPath(), holder.vcardPicture, data.getData(Data.DATA2));
		} else {
			loadBuddyContactForVCard(holder, data.getContactLogin());
		}
		
	}

	/**
	 * Each call replaces the stored loader. The callback writes into the holder passed here only
	 * while that holder is still bound to the same data.
	 */
	protected void loadBuddyContactForVCard(ViewHolder holder, String contactLogin) {
		mVCardContactLoader = new ContactVCardLoader(this, holder);
		if (!TextUtils.isEmpty(contactLogin)) {
			mContactDAO.fetchByPhoneNumber(contactLogin, false, mVCardContactLoader);
		}
	}

	/**
	 * Called from the loader callback; for a null contact it still calls displayPhoto, passing
	 * null for both the path and the name.
	 */
	final void onVCardContactLoaded(ViewHolder holder) {
		if (holder.vcardContact!=null) {
			holder.imageLoader.displayPhoto(holder.vcardContact.getThumbnailUri(), holder.vcardPicture, holder.vcardContact.getDisplayName());
		} else {
			holder.imageLoader.displayPhoto(null, holder.vcardPicture, null);
		}
	}

	private void setActionsButton(final Context context, final ContactVCardEventData data, boolean isIncoming, ViewHolder holder) {
		// A login means the contact can be messaged directly, so the left button opens a chat;
		// otherwise it opens the invite screen.
		if (!TextUtils.isEmpty(data.getContactLogin())) {
			holder.actionLeft.setVisibility(View.VISIBLE);
			holder.actionLeft.setText(R.string.push_notyfication_sms);
			holder.actionLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToSendMessagePage(data.getContactLogin(), data.getVCard(), context);
				}
			});
		} else {
			holder.actionLeft.setVisibility(View.VISIBLE);
			holder.actionLeft.setText(R.string.share_contact_action_invite);
			holder.actionLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, TellFriendActivity.class);
					getFirstNoEmptyTelNumber(data.getVCard());
					context.startActivity(intent);
				}
			});
		}
		
		// The save button is wired the same way for incoming and outgoing events.
		holder.actionRight.setText(R.string.save_contact);
		holder.actionRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogWithAccounts(context, data.getVCard(), data);
			}
		});
	}
	
	final void goToSendMessagePage(String contactLogin, VCard vCard, Context context) {
		// May be null when the vCard has no non-empty number; the SipUri is then built from the
		// login alone.
		String telNumber = getFirstNoEmptyTelNumber(vCard);
		Intent intent = MessagesFragmentActivity.newInstance(context, new SipUri(contactLogin, null, telNumber, null), null);
		context.startActivity(intent);
	}
	
	/**
	 * Scans the numbers in vCard order and returns the first with non-empty text, e.g. numbers ""
	 * and "123" yield "123"; returns null when none qualify.
	 */
	final String getFirstNoEmptyTelNumber(VCard vCard) {
		for (Telephone telephone : vCard.getTelephoneNumbers()) {
			if (!TextUtils.isEmpty(telephone.getText())) {
				return telephone.getText();
			}
		}
		return null;
	}
	
	final void showDialogWithAccounts(final Context context, final VCard vCard, final ContactVCardEventData data) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(R.string.contact_add_choose_account);
		Account[] googleAccounts = AccountManager.get(context).getAccountsByType("com.google");
		// The copy has one extra slot, so two Google accounts yield three entries, with the local
		// phone account last.
		Account[] accounts = Arrays.copyOf(googleAccounts, googleAccounts.length+1);
		accounts[accounts.length-1] =  new Account(LEGACY_PHONE_TYPE, LEGACY_PHONE_TYPE);
		final AccountArrayAdapter adapter = new AccountArrayAdapter(this, context, 0, accounts);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the adapter position, so it maps straight to the same element of the
				// accounts array.
				Account account = adapter.getItem(which);
				saveContactToNativePhoneBook(account, vCard, data, context);
			}
		});
		builder.show();
	}

	final void saveContactToNativePhoneBook(Account account, VCard vCard, ContactVCardEventData data, Context context) {
		// The contact is inserted under the selected account's name and type.
		ContactOperations ops = new ContactOperations(context, account.name, account.type);
		try {
			//here we add photo to vcard
			File file = new File(data.resolvePhotoPath());
			// The photo is attached only when the resolved file exists; otherwise the vCard is
			// inserted without one.
			if (file.exists()) {
				vCard.addPhoto(new Photo(file, ImageType.JPEG));
			}
			
			ops.insertContact(vCard);
			// The success toast is shown only when insertContact returns normally; the caught
			// failures are only logged, with no message to the user.
			Toast.makeText(context, R.string.save_contact_success, Toast.LENGTH_SHORT).show();
		} catch (RemoteException e) {
			Log.e(e);
		} catch (OperationApplicationException e) {
			Log.e(e);
		} catch (IOException e) {
			Log.e(e);
		}
	}
	
	/**
	 * Shows each account's name in a custom row, reusing convertView when the list recycles a row.
	 */
	class AccountArrayAdapter extends ArrayAdapter<Account> {
		
		private LayoutInflater layoutInflater;
		final ContactVCardEventEntry entry;

		public AccountArrayAdapter(ContactVCardEventEntry entry, Context context, int textViewResourceId, Account[] objects) {
			super(context, textViewResourceId, objects);
			this.entry = entry;
			layoutInflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Account item = getItem(position);
			if (convertView==null) {
				convertView = layoutInflater.inflate(R.layout.select_dialog_account_choice, null);
			}
			TextView choice_account_name = (TextView) convertView.findViewById(R.id.choice_account_name);
			choice_account_name.setText(item.name);
	        return convertView;
		}
		
	}

	class ContactVCardLoader implements IContactLoaderCallback {
		final ContactVCardEventEntry entry;
		private final ViewHolder mHolder;
		/**
		 * Snapshot of the holder's data at creation; it is compared by identity when the result
		 * arrives.
		 */
		private final Object mBoundData;

		public ContactVCardLoader(ContactVCardEventEntry entry, ViewHolder holder) {
			this.entry = entry;
			this.mHolder = holder;
			this.mBoundData = holder.data;
		}

		@Override
		public void onContactLoaded(Contact contact) {
			// If the row was rebound to other data while the lookup ran, the result is dropped so
			// it cannot overwrite the new row's avatar.
			if (mHolder.data != mBoundData) {
				return;
			}
			mHolder.vcardContact = contact;
			entry.onVCardContactLoaded(mHolder);
		}
	}
	
}
