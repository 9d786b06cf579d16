/*
 * Binds rows of a contacts cursor into list rows that show a name, a phone number or presence
 * text, and an avatar, and highlights the current text query inside the name or number. An
 * AlphabetIndexer over column 3 of the same cursor answers the fast-scroll section queries, so
 * changeCursor keeps the indexer and the adapter on one cursor. For contacts that isBuddyContact
 * accepts, an action button opens a popup with call, video, message and cancel choices. Opening it
 * dims every other row through mDimModeEnabled and mActiveItem, and each choice or an outside
 * touch clears the dim again.
 */
package unique.packagename.contacts.view;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.util.Locale;

import unique.packagename.contacts.ContactMode;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.dialog.ContactBadgeFragmentActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.sip.PhoneNumber;
import unique.packagename.ui.UIHelper;
import unique.packagename.util.imageloader.AppImageLoader;

public class ContactsCursorAdapter extends ContactsBaseCursorAdapter
		implements SectionIndexer {

	/**
	 * Supplies the text query used to find and highlight matches; it is read on every bind, so a
	 * changed query shows once rows are rebound.
	 */
	protected ContactsSearchQuery mQueryParams;
	/**
	 * Built with no cursor; changeCursor hands it the adapter's cursor, and it groups rows by the
	 * first character of column 3.
	 */
	private AlphabetIndexer mAlphabetIndexer;
	/**
	 * A value of -1 means newView uses the default contacts_list_row layout.
	 */
	private int mRowLayoutResourceId;
	private Context mContext;
	private LayoutInflater mInflater;
	private ContactMode mPickMode;
	/**
	 * While true, bindView draws every row except the one whose id equals mActiveItem at 10%
	 * opacity.
	 */
	private boolean mDimModeEnabled;
	private long mActiveItem;
	/**
	 * A single span instance reused for every highlighted name and number.
	 */
	private TextAppearanceSpan highlightTextSpan;
	private AppImageLoader mImageLoaderPhoto;

	public ContactsCursorAdapter(Context context,
			ContactsSearchQuery queryParams, ContactMode pickMode) {
		// Passes -1 so newView falls back to the default row layout.
		this(context, queryParams, pickMode, -1);
	}

	public ContactsCursorAdapter(Context context,
			ContactsSearchQuery queryParams, ContactMode pickMode,
			int localRowLayoutResourceId) {
		// Starts with no cursor and flags 0; the cursor arrives later through changeCursor.
		super(context, null, 0);
		mContext = context;
		mImageLoaderPhoto = AppImageLoader.getInstance();
		mQueryParams = queryParams;
		mPickMode = pickMode;
		mRowLayoutResourceId = localRowLayoutResourceId;
		mInflater = LayoutInflater.from(context);
		// Each character of this string becomes one section of the index.
		String searchNumbers = context.getString(R.string.alphabet);
		mAlphabetIndexer = new AlphabetIndexer(null,
				3, searchNumbers );
		highlightTextSpan = new TextAppearanceSpan(mContext,
				R.style.searchTextHiglight);
	}

	private int indexOfSearchQuery(String value) {
		// Returns the start of the first case-insensitive match of the query in value, lowercasing
		// both with the default locale; for example, query "an" in "Joanna" gives 2. An empty or
		// null query gives -1, which means no highlight.
		if (!TextUtils.isEmpty(mQueryParams.getTextQuery()))
			return value.toLowerCase(Locale.getDefault()).indexOf(
					mQueryParams.getTextQuery().toLowerCase(Locale.getDefault()));
		return -1;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final ViewHolder holder = new ViewHolder();
		View v = null;
		// A layout passed to the constructor replaces the default row, and any id it lacks leaves
		// that holder field null, which bindView checks for presenceText and action.
		if (mRowLayoutResourceId != -1) {
			v = mInflater.inflate(mRowLayoutResourceId, parent, false);
		} else {
			v = mInflater.inflate(R.layout.contacts_list_row, parent, false);
		}
		holder.name = (TextView) v.findViewById(R.id.contacts_row_name);
		holder.presenceText = (TextView) v
				.findViewById(R.id.contacts_row_presence);
		holder.avatar = (ImageView) v.findViewById(R.id.avatar_image);
		holder.action = v.findViewById(R.id.contacts_actions);
		// The holder is stored on the view so bindView can reuse the looked-up children when the
		// row is recycled.
		v.setTag(holder);
		return v;
	}

	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		// Column 1 holds the display name; column 0 holds the contact id, column 2 the photo uri
		// and column 5 a number or presence text.
		String name = cursor.getString(1);
		final int searchPosition = indexOfSearchQuery(name);
		if (searchPosition == -1)
			holder.name.setText(name);
		else {
			SpannableString highlightedString = new SpannableString(name);
			// The span runs for the query's length from the match, so "an" in "Joanna" covers
			// characters 2 to 4.
			highlightedString.setSpan(highlightTextSpan, searchPosition,
					searchPosition + mQueryParams.getTextQuery().length(), 0);
			holder.name.setText(highlightedString);
		}
		if (holder.presenceText != null) {
			// column 5 holds either a phone number ("data1") or a presence text
			if ("data1".equals(
					cursor.getColumnName(5))) {
				// The number is normalized before matching, so the highlight offsets refer to the
				// normalized form that is also the one shown.
				String phoneNumber = PhoneNumber
						.normalize(cursor.getString(5));
				int searchPositionContactNumber = indexOfSearchQuery(phoneNumber);
				if (searchPositionContactNumber == -1)
					holder.presenceText.setText(phoneNumber);
				else {
					SpannableString highlightedString = new SpannableString(
							phoneNumber);
					highlightedString.setSpan(highlightTextSpan,
							searchPositionContactNumber,
							searchPositionContactNumber
									+ mQueryParams.getTextQuery().length(), 0);
					holder.presenceText.setText(highlightedString);
				}
			} else if (TextUtils
					.isEmpty(cursor.getString(5)))
				holder.presenceText.setText("");
			else
				holder.presenceText
						.setText(cursor.getString(5));
		}
		
		final long contactId = cursor.getLong(0);
		/** prefer the thumbnail of the partial contact data, else the cursor's photo uri */
		
		ContactPartialViewData partialData = getPartialContact(contactId);
		// Without partial data, or without a thumbnail in it, the photo uri from column 2 is used.
		if (partialData != null) {
			if (partialData.tumbPhotoUri != null) {
				mImageLoaderPhoto.displayPhoto(partialData.tumbPhotoUri,
						holder.avatar, name);
			} else {
				String photoUriString = cursor
						.getString(2);
				mImageLoaderPhoto.displayPhoto(photoUriString, holder.avatar, name);
			}
		} else {
			String photoUriString = cursor.getString(2);
			mImageLoaderPhoto.displayPhoto(photoUriString, holder.avatar, name);
		}
		
		if(holder.action != null) {									
			// Only rows whose layout has an action view get the button bound.
			bindActionBtn(cursor, holder);
		}
		
		// Only the first row of a letter section shows its header and divider; later rows make
		// them invisible rather than gone, so they keep their space.
		if (holder.header != null && holder.sectionLine != null) {
			final int section = mAlphabetIndexer
					.getSectionForPosition(cursor.getPosition());
			final String letter = (String) mAlphabetIndexer.getSections()[section];
			if (cursor.getPosition() == mAlphabetIndexer
					.getPositionForSection(section)) {
				holder.header.setText(letter);
				holder.header.setVisibility(View.VISIBLE);
				holder.sectionLine.setVisibility(View.VISIBLE);
			} else {
				holder.header.setVisibility(View.INVISIBLE);
				holder.sectionLine.setVisibility(View.INVISIBLE);
			}
		}
		// Alpha is set in every branch because a recycled view keeps the alpha from its previous
		// bind.
		if (mDimModeEnabled) {
			if (getItemId(cursor.getPosition()) != mActiveItem) {
				view.setAlpha(0.1F);
			} else {
				view.setAlpha(1.0F);
			}
		} else {
			view.setAlpha(1.0F);
		}
		// A new listener on each bind captures this row's contactId and replaces the one left from
		// the view's previous row.
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//get first contact phone with IM on to pass it to dialog; if contact has no such phone pass first contact's phone
				Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
				Phone phoneWithIm = contact.getFirstBuddyPhone();
				phoneWithIm = phoneWithIm != null ? phoneWithIm : contact.getFirstPhone();
				// If the contact has no phone at all, the tap does nothing.
				if (phoneWithIm == null) {
					return;
				}
				Intent intent = ContactBadgeFragmentActivity.newInstance(context, phoneWithIm.buildFormattedUri(), contact);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * shows action button depending on whether contact is BC or no-BC
	 */
	private void bindActionBtn(Cursor cursor, final ViewHolder holder) {
		// Non-buddy rows hide the button but keep its space, and drop any listener left from a
		// recycled buddy row. In pick modes other than NORMAL the button is shown, but this method
		// sets no listener.
		final long contactId = cursor.getLong(0);
		if (isBuddyContact(contactId)) {
			if (holder.action.getVisibility() != View.VISIBLE) {
				holder.action.setVisibility(View.VISIBLE);
			}
			if (mPickMode == ContactMode.NORMAL) {
				holder.action.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showFreeActions(holder.action.getContext(),
								holder.action, contactId);
					}
				});
			}
		} else {
			if (holder.action.getVisibility() != View.INVISIBLE) {
				holder.action.setVisibility(View.INVISIBLE);
			}
			holder.action.setOnClickListener(null);
		}
	}

	private void setupContactVideoAvatarPlay(Context context,
			ContactPartialViewData partial, ViewHolder holder) {
		if (partial.isVideo) {
			holder.videoIndicator.setVisibility(View.VISIBLE);
			setvideoIndicator(context, partial, holder);
		} else {
			holder.videoIndicator.setVisibility(View.GONE);
			holder.videoIndicator.clearAnimation();
		}
	}

	private void setvideoIndicator(Context core, ContactPartialViewData partial,
			final ViewHolder holder) {
	}

	@Override
	public void changeCursor(Cursor newCursor) {
		// The indexer switches before the base class swaps cursors, so it is already on the new
		// cursor when the old one is replaced.
		mAlphabetIndexer.setCursor(newCursor);
		super.changeCursor(newCursor);
	}

	@Override
	public int getCount() {
		// A null cursor counts as zero rows.
		return getCursor() == null ? 0 : super.getCount();
	}

	@Override
	public Object[] getSections() {
		return mAlphabetIndexer.getSections();
	}

	@Override
	public int getPositionForSection(int section) {
		// With no cursor, or when the indexer reads past the cursor's end, section lookups fall
		// back to 0, the top of the list.
		if (getCursor() == null)
			return 0;
		try {
			return mAlphabetIndexer.getPositionForSection(section);
		} catch (CursorIndexOutOfBoundsException e) {
			return 0;
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		if (getCursor() == null)
			return 0;
		try {
			return mAlphabetIndexer.getSectionForPosition(position);
		} catch (CursorIndexOutOfBoundsException e) {
			return 0;
		}
	}

	@Override
	public boolean isEmpty() {
		// When picking a phone number, the list never reports itself empty.
		switch (mPickMode) {
			case PICK_PHONE_NUMBER: {
				return false;
			}
			case NORMAL: {
				return super.isEmpty();
			}
		}
		
		return super.isEmpty();
	}

	/**
	 * Redraws all rows so the dim state applies at once.
	 */
	private void setDimMode(long contactId) {
		mDimModeEnabled = true;
		mActiveItem = contactId;
		notifyDataSetChanged();
	}

	final void disableDimMode() {
		mDimModeEnabled = false;
		notifyDataSetChanged();
	}

	protected void showFreeActions(Context context, View src, long contactId) {

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View popupView = layoutInflater.inflate(R.layout.contact_actions, null);
		final PopupWindow window = new PopupWindow(popupView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setDimMode(contactId);
		setContactActionsPopupListeners(context, window, popupView, contactId);
		window.setFocusable(true);
		window.setTouchable(true);
		window.setAnimationStyle(R.style.contacts_actions_animation);
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setOutsideTouchable(true);
		window.setFocusable(false);
		// A touch outside the popup undims the list and closes the popup; returning false lets the
		// event carry on.
		window.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					disableDimMode();
					window.dismiss();
				}
				return false;
			}
		});
		// The popup is placed at the on-screen center of the button, raised by 31 dp converted to
		// pixels.
		final Rect rect = new Rect();
		src.getGlobalVisibleRect(rect);
		final int x = rect.centerX();
		final int y = rect.centerY();
		Log.d("Contacts: clicked at x,y: " + x + " , " + y);

		UIHelper.getDpAsPx(context, 85);
		int offset = UIHelper.getDpAsPx(context, 31);

		window.showAtLocation(src, Gravity.NO_GRAVITY, x, y - offset);
	}

	/**
	 * Set all popup window listeners.
	 */
	private void setContactActionsPopupListeners(final Context context,
			final PopupWindow popup, View contentView, final long contactId) {
		// Each button fetches the contact by id again when tapped and uses its first buddy phone;
		// call and video differ only in the last flag passed to makeOutgoingSipToSipCall. Every
		// button closes the popup and undims the list.
		ImageView free_call = (ImageView) contentView
				.findViewById(R.id.contact_actions_call);
		ImageView free_video = (ImageView) contentView
				.findViewById(R.id.contact_actions_video);
		ImageView free_sms = (ImageView) contentView
				.findViewById(R.id.contact_actions_sms);
		FrameLayout free_cancel = (FrameLayout) contentView
				.findViewById(R.id.contact_actions_cancel);
		free_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Contacts: free call clicked");
				Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
				Phone phoneWithIm = contact.getFirstBuddyPhone();

				CallActivity.makeOutgoingSipToSipCall(context,
						phoneWithIm.buildFormattedUri(),
						contact, false);

				popup.dismiss();
				disableDimMode();
			}
		});
		free_video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Contacts: free vid clicked");
				Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
				Phone phoneWithIm = contact.getFirstBuddyPhone();

				CallActivity.makeOutgoingSipToSipCall(context,
						phoneWithIm.buildFormattedUri(),
						contact, true);

				popup.dismiss();
				disableDimMode();
			}
		});
		free_sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Contacts: free sms clicked");
				Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
				Phone phoneWithIm = contact.getFirstBuddyPhone();

				final Intent intent = MessagesFragmentActivity
						.newInstance(context,
								phoneWithIm,
								contact);
				context.startActivity(intent);
				popup.dismiss();
				disableDimMode();
			}
		});
		free_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				disableDimMode();
			}
		});
	}
}
