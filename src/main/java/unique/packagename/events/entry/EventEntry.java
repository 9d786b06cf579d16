/*
 * Builds and fills list rows for message events read from a cursor. An inflate step picks an
 * in-thread, starred or plain layout by view mode, nests the type-specific layout in it, and
 * stores a ViewHolder as the view's tag. bindView then turns the cursor row into EventData through
 * the factory for its type and subtype, and fills the name, date, state, star and reply preview.
 * The contact is fetched through the contacts DAO, and the ContactLoader callback fills the name,
 * additional name and avatar once it is stored on the holder. Across binds, an instance shares a
 * lazily built date formatter, the reply listener and a static map from subtype to tiny entry.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.vippie2.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.IContactLoaderCallback;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.IEntryTypeProvider.ViewMode;
import unique.packagename.events.entry.cache.AdapterScopeCache;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.tiny.entry.ITinyEntryTypeProvider;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.SendingProgressImageView;

public class EventEntry
{
	/**
	 * Built on the first bind that needs a day-month-year date, then reused by every later bind of
	 * this instance, so getDateFormatter runs at most once per instance.
	 */
	private SimpleDateFormat dateFormatter;
	/**
	 * Taken once when the instance is created and used for every contact lookup in loadContact.
	 */
	IContactsDAO mContactDAO = ContactsDAOProvider.getProvider();
	/**
	 * Holds the holder that was passed when the load started, and writes the loaded contact into
	 * it before running the name, additional name and avatar steps.
	 */
	private class ContactLoader implements IContactLoaderCallback
	{
		private final ViewHolder mHolder;

		public ContactLoader(ViewHolder holder)
		{
			mHolder = holder;
		}

		@Override
		public void onContactLoaded(Contact c)
		{
			mHolder.contact = c;
			EventEntry.this.onContactLoaded(mHolder);
		}
	};
	/**
	 * Called with the reply's data when a reply preview is clicked; while it is null, clicks do
	 * nothing.
	 */
	OnClickReplayListener onClickReplayListener;

	/**
	 * Thin wrapper around the static subtype map, used to pick the tiny entry for a reply's
	 * subtype.
	 */
	private TinyEntryTypeProvider tinyEntryTypeProvider =  new TinyEntryTypeProvider();

	/**
	 * Each inflate path calls this once per new view, so an override can return a holder subtype
	 * that carries extra fields.
	 */
	protected ViewHolder getViewHolderInstance(IEntryCache adapterScopeCache)
	{
		return new ViewHolder(adapterScopeCache);
	}

	/**
	 * Returns null in this class, so a caller must use an instance that provides a view.
	 */
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, ViewMode viewMode, IEntryCache adapterScopeCache)
	{
		return null;
	}

	protected View inflateInThreadView(LayoutInflater layoutInflater, Cursor cursor, int resLayoutId, IEntryCache adapterScopeCache)
	{
		ViewHolder holder = getViewHolderInstance(adapterScopeCache);

		View inflatedView;
		// An incoming row gets the incoming layout, and any other direction the outgoing one.
		// With a null parent, the root's layout_ attributes are not applied.
		if(cursor.getInt(EventsContract.DataColumns.DIRECTION_CURSOR_INDEX) == EventsContract.DataColumns.Direction.INCOMING) {
			inflatedView = layoutInflater.inflate(R.layout.messages_incoming, null);
		}
		else {
			inflatedView = layoutInflater.inflate(R.layout.messages_outgoing, null);
		}

		// Passing the frame as root attaches the type-specific layout inside the incoming or
		// outgoing wrapper.
		holder.component = (FrameLayout) inflatedView.findViewById(R.id.component);
		layoutInflater.inflate(resLayoutId, holder.component);
		holder.avatar = (ImageView) inflatedView.findViewById(R.id.avatar_image);
		holder.imageLoader = AppImageLoader.getInstance();
		inflatedView.setTag(holder);

		// Date, star and state are optional in the layout; a field stays null when its view is
		// absent, and the bind steps skip null fields.
		View date = inflatedView.findViewById(R.id.date);
		if(null != date) {
			holder.date = (TextView) date;
		}

		View star = inflatedView.findViewById(R.id.star);
		if(null != star) {
			holder.isStarred = (ImageView) star;
		}

		View state = inflatedView.findViewById(R.id.state);
		if(null != state) {
			holder.state = (SendingProgressImageView) state;
		}

		// The sender name is shown only for incoming group chat rows.
		if(cursor.getInt(EventsContract.DataColumns.DIRECTION_CURSOR_INDEX) == EventsContract.DataColumns.Direction.INCOMING &&
				EventsContract.GroupChat.CONTENT_ITEM_TYPE == cursor.getInt(EventsContract.DataColumns.TYPE_CURSOR_INDEX)) {
			View name = inflatedView.findViewById(R.id.name);
			if(null != name) {
				holder.name = (TextView) name;
				holder.name.setVisibility(View.VISIBLE);
			}
		}

		// The user's own avatar URI is read once here and reused by every later bind of this view
		// for outgoing rows.
		holder.myAvatarUri = AvatarManager.getInstance().getMyAvatarUri();

		// The mode set here chooses the branches later taken in setContactDetailsView, setDate,
		// setName and setAvatar.
		holder.viewMode = ViewMode.IN_THREAD;
		return inflatedView;
	}

	/**
	 * A COMMON mode, or any mode not listed, takes the plain path, which uses neither the parent
	 * nor the cursor.
	 */
	protected View inflateWrappedView(LayoutInflater layoutInflater, ViewGroup parent, Cursor cursor, int resLayoutId, ViewMode viewMode, IEntryCache adapterScopeCache)
	{
		switch(viewMode)
		{
		case IN_THREAD:
			return inflateInThreadView(layoutInflater, cursor, resLayoutId, adapterScopeCache);
		case STARRED:
			return inflateStarredView(layoutInflater, cursor, resLayoutId, adapterScopeCache);
		case COMMON:
		default:
			return inflateCommonView(layoutInflater, resLayoutId, adapterScopeCache);
		}
	}

	/**
	 * Inflates the layout with no incoming or outgoing wrapper and looks up no component or star,
	 * so holder.component and holder.isStarred stay null for this mode.
	 */
	private View inflateCommonView(LayoutInflater layoutInflater, int resLayoutId, IEntryCache adapterScopeCache)
	{
		View inflatedView = layoutInflater.inflate(resLayoutId, null);

		ViewHolder holder = getViewHolderInstance(adapterScopeCache);

		View name = inflatedView.findViewById(R.id.name);
		if(null != name) {
			holder.name = (TextView) name;
		}

		View date = inflatedView.findViewById(R.id.date);
		if(null != date) {
			holder.date = (TextView) date;
		}

		View state = inflatedView.findViewById(R.id.state);
		if(null != state) {
			holder.state = (SendingProgressImageView) state;
		}

		View avatar = inflatedView.findViewById(R.id.avatar_image);
		if(null != avatar) {
			holder.avatar = (ImageView) avatar;
		}

		holder.imageLoader = AppImageLoader.getInstance();

		inflatedView.setTag(holder);

		holder.viewMode = ViewMode.COMMON;

		return inflatedView;
	}

	/**
	 * The view must come from one of the inflate methods, because its tag is cast to ViewHolder
	 * and the holder's mode drives the bind. The steps below run in this order, and setupDate runs
	 * after setDate.
	 */
	public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery query, IEntryCache adapterScopeCache)
	{
		ViewHolder holder = (ViewHolder) view.getTag();

		IEventFactory eventFactory = EventFactoryProvider.getFactoryByType(cursor.getInt(EventsContract.DataColumns.TYPE_CURSOR_INDEX),
				cursor.getInt(EventsContract.DataColumns.SUBTYPE_CURSOR_INDEX));

		holder.searchQuery = query;

		// When no factory matches the type and subtype, a plain EventData is still built from the
		// row, so the rest of the bind can go on.
		if(null == eventFactory) {
			Log.w("EventEntry", "Cannot bind a factory to type:" + cursor.getInt(EventsContract.DataColumns.TYPE_CURSOR_INDEX) + " and subtype:" +
					cursor.getInt(EventsContract.DataColumns.SUBTYPE_CURSOR_INDEX));
			holder.data = new EventData(cursor);
		}
		else {
			holder.data = eventFactory.newData(cursor);
		}
		// Clears any contact left from an earlier bind of a reused view, so getDisplayName falls
		// back to the event data until the loader stores a new contact.
		holder.contact = null;

		// Shows the thread name first; for some modes setContactDetailsView replaces it with the
		// contact name later.
		if((holder.name != null) && (holder.data.getThread() != null))
		{
			highlightText(holder.name, holder.data.getThread().getName(), query);
		}

        setupBackgroundComponent(holder.component, holder);
		setContactDetailsView(holder);
		setDate(holder);
		setupDate(holder.date, holder.data);
		setState(holder.state, holder.data);
		setStar(holder.isStarred, holder.data);
		setupTinyEventEntry(holder);

	}

	/**
	 * Does nothing here; it receives null for modes whose holder has no component.
	 */
	protected void setupBackgroundComponent(FrameLayout component, ViewHolder holder) {}

	public void onItemClick(View view, Activity activity, Object o) {}

	public void onItemSelected(View view, Activity activity, Object o) {}

	/**
	 * Sets only the text color; the text itself comes from setDate.
	 */
	protected void setupDate(TextView date, EventData data)
	{
		if(date != null) {
			date.setTextColor(date.getResources().getColor(R.color.text_noneditable_messages));
		}
	}

	/**
	 * Does nothing if the mode is null. IN_THREAD outgoing rows show the user's own avatar and
	 * load no contact. In STARRED mode, type 3 loads the contact, type 4 outgoing shows the own
	 * avatar and name at once, type 4 incoming loads the contact, and any other type returns
	 * without a lookup. COMMON and other modes always load the contact.
	 */
	protected void setContactDetailsView(ViewHolder holder)
	{
		if(holder.viewMode != null)
		{
			switch(holder.viewMode)
			{
			case IN_THREAD:
				if(!holder.data.isIncoming() )
				{
					if(holder.avatar != null) {
						holder.imageLoader.displayPhoto(holder.myAvatarUri, holder.avatar, getDisplayName(holder), holder.viewMode.getPhotoInitialFontSizeDimen());
					}
					return;
				}
				break;
			case STARRED:
				if(holder.data.getType() == 3)
				{
					break;
				}
				if(holder.data.getType() == 4)
				{
					if(!holder.data.isIncoming())
					{
						holder.imageLoader.displayPhoto(holder.myAvatarUri, holder.avatar, getDisplayName(holder), holder.viewMode.getPhotoInitialFontSizeDimen());
						setName(holder);
						return;
					}
					break;
				}
				return;
			default:
				break;
			}
			loadContact(holder);
		}
	}

	/**
	 * For group chat rows the sender is taken from getGcFrom, not the event's number, so the
	 * fallback name is the person who wrote the message.
	 */
	protected String getNumber(ViewHolder holder)
	{
		return holder.data.isGroupChatType() ? holder.data.getGcFrom() : holder.data.getNumber();
	}

	/**
	 * The result comes back through ContactLoader, which runs onContactLoaded for this holder.
	 */
	private void loadContact(ViewHolder holder)
	{
		mContactDAO.fetchByEvent(holder.data, false, new ContactLoader(holder));
	}

	/**
	 * Outgoing rows in IN_THREAD or STARRED mode get the user's own avatar; all other rows take
	 * the contact's thumbnail through setRemoteAvatar.
	 */
	protected void setAvatar(ViewHolder holder)
	{

		if(holder.viewMode != null)
		{
			switch(holder.viewMode)
			{
			case IN_THREAD:
			case STARRED:
				if(!holder.data.isIncoming())
				{
					holder.imageLoader.displayPhoto(holder.myAvatarUri, holder.avatar, getDisplayName(holder), holder.viewMode.getPhotoInitialFontSizeDimen());
					return;
				}
				break;
			default:
				break;
			}

			setRemoteAvatar(holder);
		}
	}

	/**
	 * Without a contact or a thumbnail, a null URI is passed together with the display name and
	 * font size, so the loader still gets something to draw.
	 */
	private void setRemoteAvatar(ViewHolder holder)
	{
		if(holder.avatar != null) {
			if(holder.contact == null || holder.contact.getThumbnailUri() == null) {
				holder.imageLoader.displayPhoto(null, holder.avatar, getDisplayName(holder), holder.viewMode.getPhotoInitialFontSizeDimen());
			}
			else {
				holder.imageLoader.displayPhoto(holder.contact.getThumbnailUri(), holder.avatar, getDisplayName(holder),
						holder.viewMode.getPhotoInitialFontSizeDimen());
			}
		}
	}

	/**
	 * Returns a new formatter with a fixed day.month.year pattern in the default locale; setDate
	 * caches it in dateFormatter.
	 */
	protected SimpleDateFormat getDateFormatter()
	{
		return new SimpleDateFormat("dd.MM.yyyy");
	}

	/**
	 * IN_THREAD shows only the clock time. STARRED shows the time in the date view and writes
	 * today, yesterday or a day.month.year date into secondaryDate, if that view exists. Other
	 * modes show the time for a timestamp from today and the day.month.year form otherwise, so a
	 * timestamp from yesterday shows a date, not a time.
	 */
	protected void setDate(ViewHolder holder)
	{
		EventData data = holder.data;

		String date_text = "";

		if(holder.date != null){
			switch (holder.viewMode) {
			case IN_THREAD:

				date_text = DateFormat.getTimeFormat(holder.date.getContext()).format(new Date(data.getTimestamp()));

				break;

				case STARRED:

					date_text = DateFormat.getTimeFormat(holder.date.getContext()).format(new Date(data.getTimestamp()));

					String secondaryDateText;

					if (DateAndTimeFormater.isToday(data.getTimestamp()))
					{
						secondaryDateText = holder.date.getContext().getString(R.string.date_today);
					}
					else if (DateAndTimeFormater.isYesterday(data.getTimestamp())) {
						secondaryDateText = holder.date.getContext().getString(R.string.date_yesterday);
					}
					else {
						if(null == dateFormatter) {
							dateFormatter = getDateFormatter();
						}
						secondaryDateText = dateFormatter.format(data.getTimestamp());
					}

					if(holder.secondaryDate != null)
					{
						holder.secondaryDate.setText(secondaryDateText);
					}

					break;

			default:

				if (DateUtils.isToday(data.getTimestamp()))
				{
					date_text = DateFormat.getTimeFormat(holder.date.getContext()).format(new Date(data.getTimestamp()));
				}
				else
				{
					if(null == dateFormatter) {
						dateFormatter = getDateFormatter();
					}
					date_text = dateFormatter.format(data.getTimestamp());
				}
				break;
			}
			holder.date.setText(date_text);
		}
	}

	/**
	 * Incoming rows hide the state view. For outgoing rows, type 4 always passes true as the last
	 * argument, and other types pass the read-receipts setting.
	 */
	protected void setState(SendingProgressImageView state, EventData data)
	{
		if(null != state)
		{

			if(data.isIncoming() )
			{
				state.setVisibility(View.GONE);
			}
			else
			{
				state.setVisibility(View.VISIBLE);
				if(data.getType() == 4){
					state.readyView(data.getState(), data.getError(), true);
				}else{
					state.readyView(data.getState(), data.getError(), VippieApplication.getSettings().isReadReceiptsEnabled());
				}
			}
		}
	}

	/**
	 * Runs after a contact load. The name and additional name are set before the avatar, and each
	 * of these reads the stored contact.
	 */
	protected void onContactLoaded(ViewHolder holder)
	{
		setName(holder);
		setAdditionalName(holder);
		setAvatar(holder);
	}

	/**
	 * STARRED type 4 rows with a thread use the thread name as the second party, with the sender's
	 * name added for incoming rows. Other STARRED rows use the display name in a phrase that fits
	 * the direction. All other modes show the display name, highlighted by the search query.
	 */
	protected void setName(ViewHolder holder)
	{
		if(null != holder.name)
		{
			switch(holder.viewMode)
			{
			case STARRED:
				if(holder.data.getType() == 4)
				{
					if(holder.data.getThread() != null)
					{
						String secondPersonName = holder.data.getThread().getName();
						if (holder.data.isIncoming())
						{
							holder.name.setText(holder.name.getContext().getString(R.string.starred_he_to_gc, getDisplayName(holder), secondPersonName));
						}
						else
						{
							holder.name.setText(holder.name.getContext().getString(R.string.starred_you_to_he, secondPersonName));
						}
					}
				}
				else
				{
					if(holder.data.isIncoming())
					{
						holder.name.setText(holder.name.getContext().getString(R.string.starred_he_to_you, getDisplayName(holder)));
					}
					else
					{
						holder.name.setText(holder.name.getContext().getString(R.string.starred_you_to_he, getDisplayName(holder)));
					}
				}
				break;
			default:
				highlightText(holder.name, getDisplayName(holder), holder.searchQuery);
				break;
			}
		}
	}

	/**
	 * Order of choice: the contact's display name, or the number if that is empty. With no
	 * contact, COMMON rows with a named thread use the thread name. Otherwise the event's display
	 * name is used, then the number. It returns an empty string when both the contact and the data
	 * are null.
	 */
	protected String getDisplayName(ViewHolder holder)
	{
		String name = "";
		if(null != holder.contact)
		{
			if(TextUtils.isEmpty(holder.contact.getDisplayName()))
			{
				name = getNumber(holder);
			}
			else
			{
				name = holder.contact.getDisplayName();
			}
		}
		else if (holder.data != null)
		{
			if (ViewMode.COMMON.equals(holder.viewMode) &&
					holder.data.getThread() != null &&
					!TextUtils.isEmpty(holder.data.getThread().getName()))
			{
				name = holder.data.getThread().getName();
			}
			else
			{
				name = holder.data.getDisplayName();
				if (TextUtils.isEmpty(name))
				{
					name = getNumber(holder);
				}
			}
		}
		return name;
	}

	/**
	 * Compares both strings lowercased in the default locale. It returns -1 for a null or empty
	 * query, so no highlight is applied.
	 */
	private int indexOfSearchQuery(String haystack, @Nullable String query)
	{
		int index = -1;
		if(!TextUtils.isEmpty(query))
		{
			index = haystack.toLowerCase(Locale.getDefault())
					.indexOf(query.toLowerCase(Locale.getDefault()));
		}
		return index;
	}

	/**
	 * Example: for the name "Alice Smith" and the query "smi", the match is at index 6, so end is
	 * 9 and both spans cover "Smi". Each span is added only when the query gives its style or
	 * color id. A null query or haystack sets the text with no spans.
	 */
	protected void highlightText(TextView textView, CharSequence haystack, @Nullable EventsSearchQuery query)
	{
		if(null != query && null != haystack)
		{
			String nameStr = haystack.toString();
			int index = indexOfSearchQuery(nameStr, query.getTextSearchQuery());

			if(index == -1)
			{
				textView.setText(haystack);
			}
			else
			{
				int len = query.getTextSearchQuery().length();
				int end = index + len;
				SpannableString searchSpan = new SpannableString(haystack);

				Integer styleId = query.getStyleId();
				if(null != styleId) {
					TextAppearanceSpan appearanceSpan = new TextAppearanceSpan(textView.getContext(), styleId);
					searchSpan.setSpan(appearanceSpan, index, end, 0);
				}

				Integer colorBackgroundId = query.getColorBackgroundId();
				if(null != colorBackgroundId) {
					BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(textView.getContext().getResources().getColor(colorBackgroundId));
					searchSpan.setSpan(backgroundColorSpan, index, end, 0);
				}
				textView.setText(searchSpan);
			}
		}
		else
		{
			textView.setText(haystack);
		}
	}

	/**
	 * Shows the star view only for starred events and hides it otherwise; nothing is done when the
	 * layout has no star view.
	 */
	private void setStar(ImageView star, EventData data)
	{
		if(star != null)
		{
			if(data.isStar())
			{
				star.setVisibility(View.VISIBLE);
				if(data.isIncoming())
				{

				}
			}
			else
			{
				star.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns null in this class; with a null cache, setAdditionalName does nothing.
	 */
	public IEntryCache initCache()
	{
		return null;
	}

	/**
	 * Works like the in-thread path but uses the starred row layouts, and takes the name from the
	 * from_to view. The component frame is not stored in the holder, so holder.component stays
	 * null.
	 */
	private View inflateStarredView(LayoutInflater layoutInflater, Cursor cursor, int resLayoutId, IEntryCache adapterScopeCache)
	{
		ViewHolder holder = getViewHolderInstance(adapterScopeCache);

		View inflatedView;
		if(cursor.getInt(EventsContract.DataColumns.DIRECTION_CURSOR_INDEX) == EventsContract.DataColumns.Direction.INCOMING) {
			inflatedView = layoutInflater.inflate(R.layout.message_starred_row_incoming, null);
		}
		else {
			inflatedView = layoutInflater.inflate(R.layout.message_starred_row_outgoing, null);
		}

		holder.avatar = (ImageView) inflatedView.findViewById(R.id.avatar_image);
		holder.imageLoader = AppImageLoader.getInstance();
		inflatedView.setTag(holder);

		FrameLayout component =  (FrameLayout) inflatedView.findViewById(R.id.component);
		layoutInflater.inflate(resLayoutId, component);

		View date = inflatedView.findViewById(R.id.date);
		if(null != date) {
			holder.date = (TextView) date;
		}

		View state = inflatedView.findViewById(R.id.state);
		if(null != state) {
			holder.state = (SendingProgressImageView) state;
		}

		View star = inflatedView.findViewById(R.id.star);
		if(null != star) {
			holder.isStarred = (ImageView) star;
		}

		View name = inflatedView.findViewById(R.id.from_to);
		if(null != name) {
			holder.name = (TextView) name;
			holder.name.setVisibility(View.VISIBLE);
		}

		holder.myAvatarUri = AvatarManager.getInstance().getMyAvatarUri();

		holder.viewMode = ViewMode.STARRED;
		return inflatedView;
	}

	/**
	 * The reply preview is hidden when the event has no reply, when the reply data is null, or
	 * when no factory matches the reply's type and subtype.
	 */
	private void setupTinyEventEntry(ViewHolder holder)
	{
		if(holder.tinyComponent != null) {

			if(!holder.data.hasReplay()) {
				holder.tinyComponent.setVisibility(View.GONE);
			}
			else {
				EventData dataReplay = holder.data.getEventDataReplay();

				if(dataReplay != null) {

					// The reply is rebuilt through the factory for its own type and subtype.
					// When no factory matches, the tiny component is hidden.
					IEventFactory replayFactory = EventFactoryProvider.getFactoryByType(dataReplay.getType(), dataReplay.getSubtype());
					if(replayFactory == null) {
						holder.tinyComponent.setVisibility(View.GONE);
						return;
					}
					final EventData data = replayFactory.newData(dataReplay);
					boolean hasTextMime = data.getSubtype() == 8;

					// The earlier entry is compared by identity; entries come from the static map,
					// so the same subtype gives the same instance.
					TinyEventEntry previousEntry = holder.tinyEventEntry;
					holder.tinyEventEntry = tinyEntryTypeProvider.getEntryByType(data.getSubtype());
					// The tiny view is inflated on the first bind. After that it is rebuilt when
					// the reply has subtype 8 or its entry differs from the previous one.
					// Otherwise, the existing view is reused and rebound.
					if(holder.tinyView == null) {
						final LayoutInflater inflater = LayoutInflater.from(holder.tinyComponent.getContext());
						holder.tinyView = holder.tinyEventEntry.newView(inflater, holder.tinyComponent);
					}
					else {
						if(hasTextMime || previousEntry != holder.tinyEventEntry) {
							holder.tinyComponent.removeAllViewsInLayout();
							final LayoutInflater inflater = LayoutInflater.from(holder.tinyComponent.getContext());
							holder.tinyView = holder.tinyEventEntry.newView(inflater, holder.tinyComponent);
						}
					}

					// A new listener is set on every bind, so a click reports the reply from the
					// latest bind and not from an earlier one.
					holder.tinyView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view)
						{
							if(onClickReplayListener != null) {
								onClickReplayListener.onClickReplay(data);
							}
						}
					});

					holder.tinyComponent.setVisibility(View.VISIBLE);
					holder.tinyEventEntry.bindView(holder.tinyView, data);
				}
				else {
					holder.tinyComponent.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Affects later clicks on reply previews in views this entry has bound, since the click
	 * listener reads the field when it runs.
	 */
	public void setOnClickReplayListener(OnClickReplayListener onClickReplayListener)
	{
		this.onClickReplayListener = onClickReplayListener;
	}

	/**
	 * Acts only when a cache and an additionalName view both exist, and only for incoming group
	 * chat rows. With no contact, it asks an AdapterScopeCache for a name and shows it after "~ ";
	 * with a contact, it clears the text. holder.name must be set, since its context is used for
	 * the lookup.
	 */
	private void setAdditionalName(ViewHolder holder) {
		if(holder.adapterScopeCache != null && holder.additionalName != null)
		{
			if(holder.data.isGroupChatType() && holder.data.isIncoming())
			{
				if(holder.contact == null) {

					if(holder.adapterScopeCache instanceof AdapterScopeCache) {
						AdapterScopeCache cache = ((AdapterScopeCache) holder.adapterScopeCache);
						String additionalName = cache.loadAdditionalName(holder.data.getDisplayName(), getNumber(holder), holder.name.getContext());
						holder.additionalName.setText("~ " + additionalName);
					}
				}  else {
					holder.additionalName.setText("");
				}
			}
		}
	}

	/**
	 * Receives the reply's EventData when its preview is clicked.
	 */
	public interface OnClickReplayListener {
		void onClickReplay(EventData eventData);
	}

	/**
	 * The map is filled once, when the class is initialised, from the factory's message subtype
	 * map, and it keeps that map's order. The view type count is the number of subtypes, and an
	 * unknown subtype returns null.
	 */
	static class TinyEntryTypeProvider  implements ITinyEntryTypeProvider
	{
		static final LinkedHashMap<Integer, TinyEventEntry> sTinyEventsMap;

		static
		{
			sTinyEventsMap =  new LinkedHashMap<>();

			Map<Integer, IEventFactory> messageSubEventTypeMap = EventFactoryProvider.getMessageSubEventTypeMap();

			for(Map.Entry<Integer, IEventFactory> entry: messageSubEventTypeMap.entrySet() )
			{
				sTinyEventsMap.put( entry.getKey(), entry.getValue().getTinyEventEntry() );
			}
		}

		@Override
		public TinyEventEntry getEntryByType(Integer subtype)
		{
			return sTinyEventsMap.get(subtype);
		}

		@Override
		public int getViewTypeCount()
		{
			return sTinyEventsMap.size();
		}
	}

	/**
	 * Holds the views and data for one row. It is created at inflation, stored as the view's tag,
	 * and overwritten on each bind of a reused view. Fields for views missing from the layout stay
	 * null.
	 */
	public static class ViewHolder
	{
		public AppImageLoader imageLoader;
		public Contact contact;
		public EventData data;
		public TextView name;
		public TextView date;
		public ImageView avatar;
		public ImageView isStarred;
		public TextView secondaryDate;
		public SendingProgressImageView state;
		public FrameLayout component;
		public FrameLayout tinyComponent;
		public String myAvatarUri;
		public View tinyView;

		public ViewMode viewMode;

		public EventsSearchQuery searchQuery;
		public IEntryCache adapterScopeCache;
		public TextView additionalName;

		public TinyEventEntry tinyEventEntry;

		public ViewHolder(IEntryCache adapterScopeCache)
		{
			this.adapterScopeCache = adapterScopeCache;
		}
	}
}
