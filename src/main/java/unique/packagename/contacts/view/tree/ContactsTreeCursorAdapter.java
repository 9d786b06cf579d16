/*
 * Backs a contacts list whose first rows are the child groups of the current group, followed by
 * contact rows from the cursor. Positions below the group count map to group items, and the rest
 * are shifted down by that count before the base cursor adapter handles them. Contact rows
 * highlight the search text, load an avatar, and show an action button for buddy contacts. That
 * button opens a popup with call, video, message and cancel actions. Opening the popup turns on
 * dim mode, which fades every row except the chosen contact; each popup action and any outside
 * touch turn it off again.
 */
package unique.packagename.contacts.view.tree;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.util.Locale;

import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.dialog.ContactBadgeFragmentActivity;
import unique.packagename.contacts.groups.Group;
import unique.packagename.contacts.view.ContactPartialViewData;
import unique.packagename.contacts.view.ContactsBaseCursorAdapter;
import unique.packagename.contacts.view.ContactsSearchQuery;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.ui.UIHelper;
import unique.packagename.util.imageloader.AppImageLoader;

public class ContactsTreeCursorAdapter extends ContactsBaseCursorAdapter{

	private Context mContext;
	protected LayoutInflater mInflater;
	
	/**
	 * View type for contact rows, which come after the group rows.
	 */
	public final static int SECTION_NORMAL = 0; 
	/**
	 * View type for the group rows that fill the first positions of the list.
	 */
	public final static int SECTION_GROUP  = 1; 
	private static final int VIEW_TYPE_COUNT = 2;
	protected ContactsSearchQuery mQueryParams;
	/**
	 * Told when dim mode turns on or off; may be null, and every call site checks for that.
	 */
	private IFreeActionsVisibilityListener mFreeActionsListener;
	private boolean mDimModeEnabled;
	/**
	 * Contact id of the row left at full opacity while dim mode is on.
	 */
	private long mActiveItem;
	/**
	 * One span instance is reused for every highlighted name.
	 */
	private TextAppearanceSpan highlightTextSpan;
	
	/**
	 * Receives true when the action popup opens and false when dim mode ends.
	 */
	public static interface IFreeActionsVisibilityListener{
		public void onVisibilityChange(boolean enable);
	}
	
	/**
	 * Holder class for views of contact partial item 
	 */
	class ViewHolder {
		TextView name;
		ImageView presenceIcon;
		TextView  presenceText;
		ImageView avatar;
		View action;
	}
	
	private AppImageLoader mImageLoader;
	
	public ContactsTreeCursorAdapter(Context context,  ContactsSearchQuery queryParams, IFreeActionsVisibilityListener listener){
		// No cursor is given yet, so the contact section is empty until the base adapter receives
		// a cursor.
		super(context, null, 0);
		mContext = context;
		mImageLoader = AppImageLoader.getInstance();
		mQueryParams = queryParams;
		mFreeActionsListener = listener;
		mInflater = LayoutInflater.from(context);
		highlightTextSpan =  new TextAppearanceSpan(mContext, R.style.searchTextHiglight);
	}
	
	@Override
	public int getItemViewType(int position) {
		// Example: with 3 child groups, positions 0 to 2 are groups and position 3 is the first
		// cursor row.
		return position < getGroupCount() ? SECTION_GROUP : SECTION_NORMAL;
	}
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT ;
	}
	
	@Override
	public Object getItem(int position) {
		if(getItemViewType(position) == SECTION_GROUP){ 
			// The position is used directly as the child index, because group rows occupy
			// positions 0 up to the group count.
			return mQueryParams.getCurrentGroup().getChilds().get(position);
		}else{
			return super.getItem(position-getGroupCount());
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(getItemViewType(position) == SECTION_GROUP) { 
			
			// Two view types are declared, so a recycled view passed here should come from an
			// earlier group row.
			if(convertView == null){ 
				convertView = mInflater.inflate(R.layout.contacts_group_item, parent, false);
			}
			
			TextView groupName = (TextView) convertView.findViewById(R.id.text);
			if(groupName != null){ 
				groupName.setText(((Group)getItem(position)).getName());
			}
		}else{ 
			// The contact index is shifted by the group count so the base adapter reads the right
			// cursor row.
			convertView = super.getView(position - getGroupCount(), convertView, parent);
		}
		return convertView;
	}
	
	@Override 
	public int getCount() {
		return super.getCount() + getGroupCount();
	}
	
	private int getGroupCount(){ 
		// Returns zero when no current group is set, so list positions then match cursor positions
		// one to one.
		return mQueryParams.getCurrentGroup()!=null ? mQueryParams.getCurrentGroup().getChilds().size() : 0;  
	}
	
	
	/**
	 * Case-insensitive match in the default locale; returns -1 for an empty query or no match.
	 * Example: "Anna Smith" with query "smi" gives 5.
	 */
	private int indexOfSearchQuery(String displayName) {
	    if (!TextUtils.isEmpty(mQueryParams.getTextQuery())) {
	        return displayName.toLowerCase(Locale.getDefault()).indexOf(
	                mQueryParams.getTextQuery().toLowerCase(Locale.getDefault()));
	    }
	    return -1;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Looks up the child views once and stores them in the row tag, so bindView avoids
		// repeated lookups.
		View row  = mInflater.inflate(R.layout.contacts_list_row, parent, false);
		final ViewHolder holder = new ViewHolder();
		
		holder.name = (TextView) row.findViewById(R.id.contacts_row_name);
		
		holder.presenceIcon = (ImageView) row.findViewById(R.id.avatar_status_icon);
		holder.presenceText = (TextView) row.findViewById(R.id.contacts_row_presence);
		holder.avatar = (ImageView) row.findViewById(R.id.avatar_image);
		holder.action = row.findViewById(R.id.contacts_actions);
		row.setTag(holder);
		return row;
	}

	@Override
	public void bindView(View row, final Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) row.getTag();
		// Rows without a holder or name view are left unbound.
		if( (holder !=null) && (holder.name != null) ){
			/*Name*/
			String text = cursor.getString(1); 
			
			//highlight search results 
			final int offset = indexOfSearchQuery(text);
			// With no match, plain text is set, which clears any span left from a recycled row.
			if (offset == -1) {
	            holder.name.setText(text);
	        } else {
	                final SpannableString highlightedName = new SpannableString(text);
	                // The span covers the query length from the match offset; with offset 5 and
	                // query "smi" it covers characters 5 to 8.
	                highlightedName.setSpan(highlightTextSpan, offset, offset
	                        + mQueryParams.getTextQuery().length(), 0);
	                holder.name.setText(highlightedName);
	        }
			
			/*Status message*/
			if(cursor.getString(5) == null){
				// Setting empty text keeps a recycled row from showing the previous contact's
				// status.
				holder.presenceText.setText("");
			}else{
				holder.presenceText.setText(cursor.getString(5));
			}
			
			/*Contact id*/
			final long contactId = cursor.getLong(0);
			
			/*Avatar*/
			final ContactPartialViewData cd = getPartialContact(contactId);
			// A thumbnail from the partial contact data is preferred; otherwise the photo value in
			// cursor column 2 is used.
			if(cd != null){ 
				if(cd.tumbPhotoUri != null){
					mImageLoader.displayPhoto(cd.tumbPhotoUri, holder.avatar, text);
				}else{
					mImageLoader.displayPhoto(cursor.getString(2), holder.avatar, text);
				}
			}else{ //default to native photos 
				mImageLoader.displayPhoto(cursor.getString(2), holder.avatar, text);
			}
			
			/*Action*/
			if(holder.action != null){
				bindActionBtn(cursor, holder);
			}
			/*Dim mode*/
			if(mDimModeEnabled){ 
				// Compares the id of the cursor's current row with the active contact; any other
				// row is drawn at 10% opacity.
				if( getItemId(cursor.getPosition()) != mActiveItem ){ 
					row.setAlpha(0.1f);
				}else{
					row.setAlpha(1f);
				}
			}else{ 
				// Opacity is reset because a recycled row may still be faded from an earlier dim
				// mode.
				row.setAlpha(1f);
			}
			
			// A click fetches the full contact and opens its badge using the first buddy phone, or
			// else the first phone. With no phone, nothing happens.
			holder.avatar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
					Phone phone = contact.getFirstBuddyPhone();
					if(phone==null){	//fallback to native
						phone = contact.getFirstPhone();
					}
					if(phone==null){
						return;
					}
					final Intent intent = ContactBadgeFragmentActivity.newInstance(context, phone.buildFormattedUri(), contact);
			    	context.startActivity(intent);
				}
			});
		}
	}	
	/**
	 * Marks the contact as active, informs the listener, then refreshes the list so rows are
	 * rebound with the new opacity.
	 */
	private void setDimMode(long contactId){ 
		mDimModeEnabled = true;
		mActiveItem = contactId;
		
		if(mFreeActionsListener!=null ){ 
			mFreeActionsListener.onVisibilityChange(mDimModeEnabled);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Only clears the flag; the list refresh rebinds every visible row at full opacity.
	 */
	final void disableDimMode(){ 
		mDimModeEnabled = false;
		if(mFreeActionsListener!=null ){ 
			mFreeActionsListener.onVisibilityChange(mDimModeEnabled);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Only buddy contacts get the action button.
	 */
	private void bindActionBtn(Cursor cursor, final ViewHolder holder){ 
		
		final long contactId = cursor.getLong(0);
		if(isBuddyContact(contactId)){ 
			holder.action.setVisibility(View.VISIBLE);
			holder.action.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showFreeActions(holder.action.getContext(), holder.action, contactId);
				}
			});
		}else{
			// INVISIBLE keeps the button's space in the row, and the listener is cleared so a
			// recycled row cannot open actions for the previous contact.
			holder.action.setVisibility(View.INVISIBLE);
			holder.action.setOnClickListener(null);
		}
	}
	
	
	/**
	 * Inflates the action popup, enters dim mode for the contact, wires the buttons, then shows
	 * the popup over the anchor.
	 */
	protected void showFreeActions(final Context ctx, View anchor, final long contactId){ 
			final LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        final View popupLayout = inflater.inflate(R.layout.contact_actions, null);
	        final PopupWindow popup = new PopupWindow(popupLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        
	        setDimMode(contactId);
	        setContactActionsPopupListeners(ctx, popup, popupLayout, contactId);
	        
	        popup.setFocusable(true);
	        popup.setTouchable(true);
	        popup.setAnimationStyle(R.style.contacts_actions_animation);
	        popup.setBackgroundDrawable(new BitmapDrawable());
	        popup.setOutsideTouchable(true);
	        popup.setFocusable(false);
	        // An outside touch ends dim mode and closes the popup; returning false leaves every
	        // touch to the popup's normal handling.
	        popup.setTouchInterceptor(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
	                    disableDimMode();
	                    popup.dismiss();
	                }
					return false;
				}
			});

	        // The popup's corner is placed at the anchor's on-screen center, raised by 31 dp.
	        final Rect anchorLoc = new Rect();
	        anchor.getGlobalVisibleRect(anchorLoc);
	        final int x = anchorLoc.centerX();
	        final int y = anchorLoc.centerY();
	        Log.d("Contacts: clicked at x,y: " + x +" , " + y );
	        UIHelper.getDpAsPx(ctx, 85);
	        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x , y - UIHelper.getDpAsPx(ctx, 31));
	        
	
	}
	
	/**
	 * Each action fetches the contact and its first buddy phone, starts the action, then closes
	 * the popup and ends dim mode.
	 */
	private void setContactActionsPopupListeners(final Context ctx, final PopupWindow popup, View popupLayout, final long contactId){ 
		final ImageView audioCall = (ImageView) popupLayout.findViewById(R.id.contact_actions_call);
		final ImageView videoCall = (ImageView) popupLayout.findViewById(R.id.contact_actions_video);
		final ImageView sms       = (ImageView) popupLayout.findViewById(R.id.contact_actions_sms);
		final FrameLayout cancel = (FrameLayout) popupLayout.findViewById(R.id.contact_actions_cancel);
		
		audioCall.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("Contacts: free call clicked");
				final Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
				final Phone phone = contact.getFirstBuddyPhone();
				// False selects an audio call; the video button passes true.
				CallActivity.makeOutgoingSipToSipCall(ctx, phone.buildFormattedUri(), contact, false);
				popup.dismiss();
				disableDimMode();
			}
		});
		
		videoCall.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("Contacts: free vid clicked");
				final Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
				final Phone phone = contact.getFirstBuddyPhone();
				CallActivity.makeOutgoingSipToSipCall(ctx, phone.buildFormattedUri(), contact, true);
				popup.dismiss();
				disableDimMode();
			}
		});
		
		sms.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("Contacts: free sms clicked");
				final Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
				final Phone phone = contact.getFirstBuddyPhone();
				// Opens the message screen for the contact's first buddy phone.
				ctx.startActivity(MessagesFragmentActivity.newInstance(ctx, phone, contact));
				popup.dismiss();
				disableDimMode();
			}
		});
		
		// Cancel only closes the popup and ends dim mode, so the list returns to full opacity.
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popup.dismiss();
				disableDimMode();
			}
		});

	}
	
}
