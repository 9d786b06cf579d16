/*
 * Shows message threads and group chats as a tab. Rows are loaded from the events provider,
 * grouped by name, through a cursor loader, and the user can open, search, mute, archive, delete,
 * mark as read or email them. The arguments set in newInstance decide archive mode, pick mode and
 * the type filter; onCreateView reads them before the loader starts, because onCreateLoader builds
 * its selection from them. In NORMAL pick mode a tap opens a thread, and multi-selection opens an
 * action mode whose items depend on the mute and unread state that all selected threads share.
 * SINGLE mode hands the tapped thread to the host activity, and MULTIPLE mode keeps checked
 * threads by row id. Receivers and observers are registered and unregistered in paired lifecycle
 * callbacks.
 */
package unique.packagename.messages;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.VippieTabListFragment;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.GroupChatAggregateEventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.MessageAggregateEventEntry;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.features.archive.ArchivedEventsActivity;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.messages.forward.ItemSelectionChangeListener;
import unique.packagename.messages.groupchat.GroupChatCreateActivity;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.messages.model.MsgThreadsPickMode;
import unique.packagename.messages.search.SearchFragment;
import unique.packagename.notification.NotificationService;
import unique.packagename.ui.dialog.FloatingActionButtonIntegrator;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.MuteDialogFragment;

public class MsgThreadsFragment extends VippieTabListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Arrays.copyOf gives this class its own array, so the rewrite in the static block changes
	 * only this projection and leaves the contract's array as it was.
	 */
	private static final String[] PROJECTION = Arrays.copyOf(EventsContract.DataColumns.JOINED_PROJECTION, EventsContract.DataColumns.JOINED_PROJECTION.length);

	// Threads are grouped, so the "new" column is summed over each group
	static {
		// Only a column named exactly "new" is replaced; every other column keeps its name.
		for(int i = 0; i < PROJECTION.length; i++) {
			if("new".equals(PROJECTION[i])) {
				PROJECTION[i] = "sum(new)";
			}
		}
	}

	/**
	 * Argument keys that newInstance writes and onCreateView reads back.
	 */
	private static final String P_IS_ARCHIVED = "is_archived";
	private static final String P_PICK_MODE = "pick_mode";
	private static final String P_FILTER_MODE = "filter_mode";

	/**
	 * Distance, in pixels of translationX, that the new-chat button slides to while the list
	 * scrolls; it returns to zero when scrolling stops.
	 */
	public static final int distancetoHide = 1000;

	private boolean isArchiveMode = false;

	/**
	 * NORMAL opens threads and allows action-mode selection, SINGLE passes one thread to the host
	 * activity, and MULTIPLE toggles threads in mCheckedItems.
	 */
	MsgThreadsPickMode mPickMode = MsgThreadsPickMode.NORMAL;

	/**
	 * Its ordinal is also the loader id, and onCreateLoader turns that id back into a filter.
	 */
	MsgThreadsFilter mFilterType = MsgThreadsFilter.ALL;

	EventsAdapter mListAdapter;
	SearchFragment mSearchFragment;

	/**
	 * Holds the search text. When it is empty the loader uses the type filter; otherwise it uses a
	 * text match.
	 */
	EventsSearchQuery mQueryParams;

	/**
	 * Static, so it is shared by all instances: onResume sets it true, onPause sets it false, and
	 * isRunning reports it.
	 */
	private static boolean sRunning;

	/**
	 * Chat types for startNewMessageComposeActivity; any other value takes the SMS path.
	 */
	private static final int CHAT_TYPE_GROUP = 0;
	private static final int CHAT_TYPE_FREE = 1;
	private static final int CHAT_TYPE_SMS = 2;

	/**
	 * Item ids that buildContextMenu adds to the action-mode menu and that the handlers switch on.
	 */
	private static final int MENU_ITEM_UNMUTE = 0x01;
	private static final int MENU_ITEM_MUTE = 0x02;
	private static final int MENU_ITEM_MARK_AS_READ = 0x03;
	private static final int MENU_ITEM_DELETE = 0x04;
	private static final int MENU_ITEM_ARCHIVE = 0x05;
	private static final int MENU_ITEM_UNARCHIVE = 0x06;
	private static final int MENU_ITEM_EMAIL_CHAT = 0x07;

	RelativeLayout mAddNewChatBtn;

    protected FloatingActionButtonIntegrator mFbi;

	/**
	 * Registered in onResume and unregistered in onPause, so the badge only updates while the
	 * fragment is resumed.
	 */
	private BroadcastReceiver mNotificationCountReceiver = new NotificationCountBroadcastReceiver();
	/**
	 * Registered on the contacts URI in onCreateView and unregistered in onDestroyView.
	 */
	private ContactsContentObserver contactsContentObserver;

	/**
	 * Threads checked in MULTIPLE mode, keyed by list row id so a selection survives a reload that
	 * moves rows to other positions.
	 */
	private Map<Long, EventData> mCheckedItems = new HashMap<>();

	/*
     * Creates a new instance of MsgThreadsFragment with specyfied filter.
	 */
	public static MsgThreadsFragment newInstance(MsgThreadsFilter filter, MsgThreadsPickMode mode, boolean isArchived) {
		// Both enums are stored by ordinal, so reordering MsgThreadsFilter or MsgThreadsPickMode
		// changes how saved arguments are read back.
		MsgThreadsFragment mtF = new MsgThreadsFragment();
		Bundle args = new Bundle();
		args.putBoolean(P_IS_ARCHIVED, isArchived);
		args.putInt(P_PICK_MODE, mode.ordinal());
		args.putInt(P_FILTER_MODE, filter.ordinal());
		mtF.setArguments(args);
		return mtF;
	}

	public static MsgThreadsFragment newInstance(MsgThreadsFilter filter) {
		return newInstance(filter, MsgThreadsPickMode.NORMAL, false);
	}

	public static MsgThreadsFragment newInstance(boolean isArchived) {
		return newInstance(MsgThreadsFilter.ALL, MsgThreadsPickMode.NORMAL, isArchived);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.messages_threads, container, false);

		// Must exist before initLoader runs below, because onCreateLoader reads its search text.
		mQueryParams = new EventsSearchQuery(R.style.searchTextHiglight, null);
		mListAdapter = new EventsAdapter(getActivity(), new EntryTypeProvider(), mQueryParams);

		setListAdapter(mListAdapter);

		mAddNewChatBtn = (RelativeLayout) view.findViewById(R.id.fab_container);

		// With no arguments the field defaults stay: not archived, NORMAL and ALL.
		if (this.getArguments() != null) {
			isArchiveMode = this.getArguments().getBoolean(P_IS_ARCHIVED, false);
			mPickMode = MsgThreadsPickMode.values()[this.getArguments().getInt(P_PICK_MODE, MsgThreadsPickMode.NORMAL.ordinal())];
			mFilterType = MsgThreadsFilter.values()[this.getArguments().getInt(P_FILTER_MODE, MsgThreadsFilter.ALL.ordinal())];
		}


		// Archive mode gets no options menu, so it has no search, archive-all or delete-all.
		if (!isArchiveMode) {
			setHasOptionsMenu(true);
		}

		// The new-chat button is built only for the normal, non-archive list. Everywhere else it
		// is hidden and mFbi stays null, which hideMFbi checks for.
		if (isArchiveMode || mPickMode != MsgThreadsPickMode.NORMAL) {
			mAddNewChatBtn.setVisibility(View.GONE);
		} else {
			setupFbi(view);
		}

		// Runs after the arguments are read because onCreateLoader uses isArchiveMode, and the
		// filter index travels as the loader id.
		getLoaderManager().initLoader(mFilterType.ordinal(), null, this);

		// new Handler() binds to the current thread's looper, so onChange and the adapter refresh
		// run on the thread that created the view.
		contactsContentObserver = new ContactsContentObserver(new Handler());
		getActivity().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsContentObserver);

		return view;
	}

	@Override
	protected int getBadgeIndex() {
		return 1;
	}

	private TextView mMessage;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Must be set before setupListView, which installs it as the list's empty view. Tapping it
        // starts a new compose on the SMS path.
        mMessage = (TextView) view.findViewById(android.R.id.empty);
        mMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewMessageComposeActivity(CHAT_TYPE_SMS);
            }
        });
        setupListView();
        super.onViewCreated(view, savedInstanceState);
    }

	private void setupListView() {
		getListView().setEmptyView(mMessage);

		// The two true flags pause image loading while the list scrolls and while it flings.
		getListView().setOnScrollListener(new PauseOnScrollListener(AppImageLoader.getInstance(), true, true) {
			@Override
			public void onScrollStateChanged(AbsListView listView, int scrollState) {
				super.onScrollStateChanged(listView, scrollState);

				// When idle, the button animates back to translationX 0 quickly; during any
				// scrolling it slides out to distancetoHide with the medium duration.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					mAddNewChatBtn.animate().translationXBy(distancetoHide).translationX(0).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
				} else {
					mAddNewChatBtn.animate().translationXBy(0).translationX(distancetoHide).setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
				}
			}
		});

		getListView().setSelector(R.drawable.messages_row_bg_selector);
		// In NORMAL mode, selecting rows opens a contextual action mode instead of plain
		// checkboxes.
		if (mPickMode == MsgThreadsPickMode.NORMAL) {
			getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

			getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					return true;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					// The menu is rebuilt from scratch each time it is invalidated, so its items
					// always match the current selection.
					menu.clear();
					boolean canPerformActions = false;
					List<EventData> msgs = getSelectedEvents();
					// If nothing is checked, no items are added and false is returned; this also
					// keeps buildContextMenu, which reads the first event, from getting an empty
					// list.
					if (msgs.size() > 0) {
						mode.setTitle(String.valueOf(msgs.size()));
						buildContextMenu(menu, msgs);
						canPerformActions = true;
					}
					return canPerformActions;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					// handleContextMenuWrapped always returns true, so any item ends the action
					// mode after it runs.
					boolean result = handleContextMenuWrapped(item, getSelectedEvents());

					if (result) {
						mode.finish();
					}
					return result;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					//Just ignore it.
				}

				@Override
				public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
					// Invalidating calls onPrepareActionMode again, which updates the count in the
					// title and the available items.
					mode.invalidate();
				}
			});
		} else if (mPickMode == MsgThreadsPickMode.MULTIPLE) {
			// MULTIPLE mode uses plain checked rows; onListItemClick keeps the selection in
			// mCheckedItems.
			getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		}

		if (mPickMode == MsgThreadsPickMode.NORMAL) {
			registerForContextMenu(getListView());
		}
	}

	public int getCheckedCount() {
		return mCheckedItems.size();
	}

	public Collection<EventData> getCheckedEvents() {
		// Returns the map's live values view, so later toggles in onListItemClick show through it.
		return mCheckedItems.values();
	}

	/**
	 * Runs one per-thread action. It returns false for ids it does not handle, such as mute and
	 * mark-as-read, which handleContextMenuWrapped deals with on the whole list.
	 */
	private boolean handleMsgByMenuItemId(MenuItem item, EventData msg) {

		switch (item.getItemId()) {
			case MENU_ITEM_UNMUTE: {
				unmuteChat(msg);
				return true;
			}
			case MENU_ITEM_DELETE: {
				deleteChat(msg);
				return true;
			}
			case MENU_ITEM_ARCHIVE: {
				archiveChat(msg, true);
				return true;
			}
			case MENU_ITEM_UNARCHIVE: {
				archiveChat(msg, false);
				return true;
			}
			case MENU_ITEM_EMAIL_CHAT: {
				emailChat(msg);
				return true;
			}
		}
		return false;
	}

	/**
	 * Nothing is saved until the dialog reports its positive button; the same period and date then
	 * go to every event in the list.
	 */
	public void onClickMute(final List<EventData> events) {
		final MuteDialogFragment fragment = new MuteDialogFragment();
		fragment.setOnMuteDialogClickListener(new MuteDialogFragment.OnMuteDialogClickListener() {
			@Override
			public void onButtonClick(int whichButton) {
				Date date = Calendar.getInstance().getTime();

				// Only the positive button acts; any other button closes the dialog without
				// changing a policy.
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
						// Period 0 mutes for 8 hours, 1 for 7 days and 2 for one year; any other
						// id leaves the mute date at the current time. For example, choosing 0 at
						// 10:00 stores 18:00 the same day.
						switch (fragment.getSelectedPeriod()) {
							case 0:
								date = DateAndTimeFormater.appendDateHours(date, 8);
								break;
							case 1:
								date = DateAndTimeFormater.appendDateDays(date, 7);
								break;
							case 2:
								date = DateAndTimeFormater.appendDateYears(date, 1);
								break;
						}
						for (EventData event : events) {
							muteChat(event, fragment.getSelectedPeriod(), date, fragment.isShowNotifications());
						}
						break;
				}
			}
		});
		fragment.show(getChildFragmentManager(), "MUTE_DIALOG_TAG");
	}

	/**
	 * Writes the period id, end date and notification flag onto the thread's policy and saves it.
	 */
	final void muteChat(EventData event, int whichMute, Date muteDate, boolean showNotification) {
		Policy policy = getPolicy(event);
		policy.setMutePeriodId(whichMute);
		policy.setMuteDate(muteDate);
		policy.setmMuteButNotifications(showNotification);
		policy.save();
	}

	/**
	 * Mark-as-read and mute act on the whole selection at once, and every other id runs once per
	 * thread. The result is true for any item id.
	 */
	final boolean handleContextMenuWrapped(MenuItem item, ArrayList<EventData> events) {
		switch (item.getItemId()) {
			case MENU_ITEM_MARK_AS_READ: {
				markAsRead(events);
				break;
			}
			case MENU_ITEM_MUTE: {
				onClickMute(events);
				break;
			}
			default: {
				for (EventData event : events) {
					handleMsgByMenuItemId(item, event);
				}
				break;
			}
		}
		return true;
	}

	private void markAsRead(ArrayList<EventData> msgs) {
		String[] from = new String[msgs.size()];
		for(int i = 0; i < msgs.size(); i++) {
			from[i] = msgs.get(i).getNumber();
		}
		markMessagesAsRead(from);
	}

	private void markMessagesAsRead(String[] from) {
		String where;

		ContentValues values = new ContentValues();
		values.put("new", 0);
		values.put("state", 1);
		values.put("dirty", 1);

		// One placeholder per number, so three numbers give "number in (?,?,?)", with the numbers
		// bound as arguments.
		Character[] qnt = new Character[from.length];
		Arrays.fill(qnt, '?');

		where = "number in (" + TextUtils.join(",", qnt) + ")" + " AND direction=1 AND new=1";


		getActivity().getContentResolver().update(EventsContract.DataColumns.CONTENT_URI, values, where, from);
	}

	private void unmuteChat(EventData event) {
		Policy policy = getPolicy(event);
		policy.resetMute();
		policy.save();
	}

	private void emailChat(EventData event) {
		// The email intent is built from the thread's remote SIP URI and its event type.
		startActivity(EmailChatUtil.getEmailForwardIntent(getActivity(), event.getRemoteSipUri(), event.getType(), true));
	}

	/**
	 * Expects a non-empty list because it reads the first event. The menu always gets archive or
	 * unarchive, email and delete; mute and mark-as-read depend on the shared state of all events.
	 */
	final void buildContextMenu(Menu menu, List<EventData> events) {
		MenuItem item;
		// Archive mode offers unarchive and the normal list offers archive; exactly one of them is
		// added.
		if (isArchiveMode) {
			menu.add(Menu.NONE, MENU_ITEM_UNARCHIVE, Menu.NONE, R.string.unarchive_chat);
			item = menu.findItem(MENU_ITEM_UNARCHIVE).setIcon(R.drawable.ic_remove);
		} else {
			menu.add(Menu.NONE, MENU_ITEM_ARCHIVE, Menu.NONE, R.string.archive_chat);
			item = menu.findItem(MENU_ITEM_ARCHIVE).setIcon(R.drawable.ic_save);
		}
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// The first thread's policy decides between the mute and unmute labels. The mask below
		// adds that item only when every thread shares the same mute state.
		Policy policy = getPolicy(events.get(0));

		// Each event gives 0x01 if muted or 0x02 if not, plus 0x04 if new, and the values are
		// ANDed. For example, a muted new thread (0x05) and an unmuted new thread (0x06) give 0x07
		// & 0x05 & 0x06 = 0x04, so there is no mute item but mark-as-read is still considered.
		int specyficActions = 0x07;// on, off, mark as read
		for (EventData event : events) {
			int actions = 0;
			actions += getPolicy(event).isMuteEnabledAndValidate() ? 0x01 : 0x02; // on-off
			actions += event.isNew() ? 0x04 : 0x00; // mark as read
			specyficActions &= actions;
		}


		// Bits 0x01 or 0x02 survive only if all threads are muted or all are unmuted; with a mixed
		// selection both are cleared and no mute item appears.
		if (needAction(specyficActions, 0x03)) {
			addMuteAction(menu, policy);
		}
		// Bit 0x04 survives only when every thread is new; addMarkAsReadAction then also requires
		// a positive unread count on the first thread.
		if (needAction(specyficActions, 0x04)) {
			addMarkAsReadAction(menu, events.get(0));
		}

		menu.add(Menu.NONE, MENU_ITEM_EMAIL_CHAT, Menu.NONE, R.string.send_chat_by_emai);
		menu.findItem(MENU_ITEM_EMAIL_CHAT).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		menu.add(Menu.NONE, MENU_ITEM_DELETE, Menu.NONE, R.string.delete_chat);
		menu.findItem(MENU_ITEM_DELETE).setIcon(R.drawable.ic_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	private void addMarkAsReadAction(Menu menu, EventData event) {
		if (event.getNewInt() > 0) {
			menu.add(Menu.NONE, MENU_ITEM_MARK_AS_READ, Menu.NONE, R.string.mark_as_read);
		}
	}

	private void addMuteAction(Menu menu, Policy policy) {
		if (policy.isMuteEnabledAndValidate()) {
			menu.add(Menu.NONE, MENU_ITEM_UNMUTE, Menu.NONE, R.string.contact_info_custom_unmute);
			menu.findItem(MENU_ITEM_UNMUTE).setIcon(R.drawable.ic_mute_off).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			menu.add(Menu.NONE, MENU_ITEM_MUTE, Menu.NONE, R.string.contact_info_custom_mute);
			menu.findItem(MENU_ITEM_MUTE).setIcon(R.drawable.ic_mute).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	/**
	 * True when the mask and the flag share any bit, so the 0x03 check passes for either mute
	 * state.
	 */
	private boolean needAction(int actionMask, int flag) {
		return (actionMask & flag) != 0;
	}

	/**
	 * Builds a new repository on each call; buildContextMenu calls this once for the first thread
	 * and once per selected thread.
	 */
	private Policy getPolicy(EventData event) {
		Policy.FetchValues values = getPolicyFetchValues(event);

		PoliciesRepository policiesRepository = new PoliciesRepository();
		return policiesRepository.fetch(values);
	}

	/**
	 * Type 4 threads, which EntryTypeProvider shows as group chats, are fetched with flag 1 and
	 * all others with 0, each keyed by the thread's number.
	 */
	public Policy.FetchValues getPolicyFetchValues(EventData event) {
		return event.getType() == 4 ?
				new Policy.FetchValues(event.getNumber(), 1) :
				new Policy.FetchValues(event.getNumber(), 0);
	}

	final ArrayList<EventData> getSelectedEvents() {
		ArrayList<EventData> msgs = new ArrayList<>();
		// Positions are read from a clone of the checked array, and only entries whose value is
		// true are used. Each EventData is built from the adapter's cursor at that position.
		SparseBooleanArray checked = getListView().getCheckedItemPositions().clone();
		Cursor c;
		for (int i = 0; i < checked.size(); i++) {
			int position = checked.keyAt(i);
			if (checked.valueAt(i)) {
				c = (Cursor) getListAdapter().getItem(position);
				msgs.add(new EventData(c));
			}
		}
		return msgs;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(mNotificationCountReceiver, new IntentFilter("com.jalvatra.vippie2.notification.message"));

		// Runs each time the fragment resumes, alongside registering the badge receiver.
		NotificationService.startServiceAndFireNotifications(getActivity());
		sRunning = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mNotificationCountReceiver);
		sRunning = false;
	}

	public static boolean isRunning() {
		return sRunning;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onCreateView; each new view registers a new observer, so
		// unregistering here stops observers from piling up.
		getActivity().getContentResolver().unregisterContentObserver(contactsContentObserver);
	}

	@Override
	public void onDestroy() {
		Log.d("MsgThreadsFragment onDestroy");
		// The adapter is released only when the fragment itself is destroyed, not when just its
		// view goes.
		mListAdapter.destroy();
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		EventEntry.ViewHolder holder;
		switch (mPickMode) {
			case NORMAL:
				// In NORMAL mode the thread data and contact come from the row's view holder, not
				// from the cursor.
				holder = (EventEntry.ViewHolder) v.getTag();
				showMessagesThread(holder.data, holder.contact);
				break;
			case SINGLE:
				Cursor c;
				// If the host activity does not implement OnMsgThreadChosenListener, the tap does
				// nothing.
				if (getActivity() instanceof OnMsgThreadChosenListener) {
					c = (Cursor) getListAdapter().getItem(position);
					((OnMsgThreadChosenListener) getActivity()).onThreadChosen(new EventData(c));
				}
				break;
			case MULTIPLE:
				// Each tap toggles the row by its id: it is removed if present, otherwise stored
				// with data read from the cursor.
				if(mCheckedItems.containsKey(id)) {
					mCheckedItems.remove(id);
				} else {
					Cursor chatCursor = (Cursor) getListAdapter().getItem(position);
					mCheckedItems.put(id, new EventData(chatCursor));
				}

				// The host is told after every toggle so it can read getCheckedCount or
				// getCheckedEvents.
				if(getActivity() instanceof ItemSelectionChangeListener) {
					((ItemSelectionChangeListener) getActivity()).onItemSelectionStateChange();
				}
				break;
		}
	}

    /* Options menu */
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		Log.d("MsgThreadsFragment onCreateOptionsMenu");

		/*Menu Inflater*/
		inflater.inflate(R.menu.search_msg, menu);

		// Outside NORMAL mode the bulk archive, delete and show-archived items are hidden.
		if (mPickMode != MsgThreadsPickMode.NORMAL) {
			menu.findItem(R.id.action_archive_all).setVisible(false);
			menu.findItem(R.id.action_delete_all).setVisible(false);
			menu.findItem(R.id.action_show_archived).setVisible(false);
		}

		MenuItem searchItem = menu.findItem(R.id.action_search);

		// Get the SearchView
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		customizeSearchView(searchView);

		if (mPickMode == MsgThreadsPickMode.NORMAL) {
			searchView.setQueryHint(getString(R.string.search_message_hint));
		} else {
			searchView.setQueryHint(getString(R.string.contacts_search_hint));
		}

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// In NORMAL mode the results appear in the child SearchFragment, which is created
				// when the search item expands; empty text hides it.
				if (mPickMode == MsgThreadsPickMode.NORMAL) {
					if (newText.length() == 0) {
						if (mSearchFragment.isVisible()) {
							getChildFragmentManager().beginTransaction().hide(mSearchFragment).commit();
						}
					} else {
						if (!mSearchFragment.isVisible()) {
							getChildFragmentManager().beginTransaction().show(mSearchFragment).commit();
						}
						mSearchFragment.updateQueries(newText);
					}
				} else {
					// In other pick modes this list itself is filtered: the stored text makes
					// onCreateLoader switch to the text query, and clearing the text switches it
					// back to the type filter.
					mQueryParams.setTextSearchQuery(newText);
					getLoaderManager().restartLoader(mFilterType.ordinal(), null, MsgThreadsFragment.this);
				}
				return true;
			}
		});


		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Expanding search in NORMAL mode creates the hidden result fragment and hides the
				// bulk items while search is open.
				if (mPickMode == MsgThreadsPickMode.NORMAL) {
					initSearchFragment();
					setOptionsItemVisibility(menu, false);
				}
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				if (mPickMode == MsgThreadsPickMode.NORMAL) {
					setOptionsItemVisibility(menu, true);
					// Rebuilding the options menu after collapse resets the search view and item
					// state.
					getActivity().invalidateOptionsMenu();
				}
				return true;
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void customizeSearchView(SearchView searchView) {
		// Set search text colors
		SearchView.SearchAutoComplete theTextArea = ((SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text));
		theTextArea.setHintTextColor(getResources().getColor(R.color.search_text_hint));
		theTextArea.setTextColor(getResources().getColor(R.color.search_text));
		// Set search plate background
		View searchPlate = searchView.findViewById(R.id.search_plate);
		searchPlate.setBackgroundResource(R.drawable.textfield_default_holo_dark);
	}

	final void initSearchFragment() {
		if (mSearchFragment == null) {
			mSearchFragment = new SearchFragment();
			// The fragment is added hidden and shown by onQueryTextChange once text is typed; the
			// null check keeps it to one instance.
			getChildFragmentManager().beginTransaction().replace(R.id.search_fragment_container, mSearchFragment).hide(mSearchFragment).commit();
		}
	}

	final void setOptionsItemVisibility(Menu menu, boolean visible) {
		menu.findItem(R.id.action_archive_all).setVisible(visible);
		menu.findItem(R.id.action_delete_all).setVisible(visible);
		menu.findItem(R.id.action_show_archived).setVisible(visible);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh starts the sync service. The super call runs for every item, handled or not.
		switch (item.getItemId()) {
			case R.id.action_archive_all:
				archiveAll();
				break;
			case R.id.action_delete_all:
				deleteAll();
				break;
			case R.id.action_show_archived:
				hideMFbi();
				showArchived();
				break;
			case R.id.action_refresh:
				syncEventsRequest();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Updates the threads table rather than the events: every thread of type 3 or 4 gets
	 * th_archive and th_sync set to 1.
	 */
	private void archiveAll() {
		ContentValues contentValues = new ContentValues();
		contentValues.put("th_archive", 1);
		contentValues.put("th_sync", 1);
		getActivity().getContentResolver().update(ThreadsContract.DataColumns.CONTENT_URI, contentValues, "th_type in (3,4)", null);
	}

	/**
	 * Every event of type 3 or 4 gets deleted and sync set to 1; rows are updated, not removed.
	 */
	private void deleteAll() {
		ContentValues contentValues = new ContentValues();
		contentValues.put("deleted", 1);
		contentValues.put("sync", 1);
		getActivity().getContentResolver().update(EventsContract.DataColumns.CONTENT_URI, contentValues,
				"type in (3,4)", null);
	}

	private void showArchived() {
		startActivity(new Intent(getContext(), ArchivedEventsActivity.class));
	}

	/**
	 * Sets the flag on the thread object, then persists it through saveAndFinishProcessing.
	 */
	private void archiveChat(EventData msg, boolean isArchived) {
        msg.getThread().setArchived(isArchived);
        msg.saveAndFinishProcessing(getContext());
	}

	/**
	 * Type 3 is updated through the Message URI and type 4 through the GroupChat URI, both matched
	 * by number; any other type is left unchanged.
	 */
	private void deleteChat(EventData event) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("deleted", 1);
		contentValues.put("sync", 1);
		if (event.getType() == 3) {
			getActivity().getContentResolver().update(EventsContract.Message.CONTENT_URI, contentValues, "number=?", new String[]{event.getNumber()});
		} else if (event.getType() == 4) {
			getActivity().getContentResolver().update(EventsContract.GroupChat.CONTENT_URI, contentValues, "number=?", new String[]{event.getNumber()});
		}
	}

	protected void showMessagesThread(EventData data, Contact contact) {
		// The speed-dial is collapsed before leaving so it is not left open on return.
		hideMFbi();
		switch (data.getType()) {
			case 3:
				startActivity(MessagesFragmentActivity.newInstance(getActivity(), data.getRemoteSipUri(), contact));
				break;
			case 4:
				// A new-group notification with no conference id is reprocessed and saved instead
				// of opening the group chat.
				if (data.getSubtype() == EventsContract.GroupChatNotification.SubType.NEW_GROUP.getSubtype() && TextUtils.isEmpty(data.getConfId())) {
					data.resetProcessAndSave(getActivity());
				} else {
					startActivity(GroupChatActivity.newInstance(getActivity(), data.getNumber()));
				}
				break;
		}
	}

	final void startNewMessageComposeActivity(int chatType) {
		Intent newMessageIntent;
		hideMFbi();
		switch (chatType) {
			case CHAT_TYPE_GROUP:
				newMessageIntent = new Intent(getContext(), GroupChatCreateActivity.class);
				break;
			case CHAT_TYPE_FREE:
				newMessageIntent = MessageCreateActivity.newInstance(getContext(), ContactsFilter.BUDDY, true);
				break;
			case CHAT_TYPE_SMS:
			default:
				newMessageIntent = MessageCreateActivity.newInstance(getContext(), ContactsFilter.ALL, false);
				break;
		}

		startActivity(newMessageIntent);
	}

	@Override
	public String getName(Context context) {
		return isArchiveMode ? context.getString(R.string.archive_chat_tittle)
				: context.getString(R.string.messages_threads_title);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader id is the filter ordinal; any non-empty search text takes priority over the
		// type filter.
		return TextUtils.isEmpty(mQueryParams.getTextSearchQuery()) ? buildLoaderByTypeFilter(id) : buildFilteredLoader(mQueryParams.getTextSearchQuery());
	}

	private Loader<Cursor> buildFilteredLoader(String q) {
		// Wraps the text for a LIKE match, so "ann" becomes "%ann%", bound to both data1 and
		// th_name. The type filter is ignored while searching.
		q = "%" + q + "%";

		String selectionQuery =
				"type in (3,4)" + " AND "
						+ "th_archive" + (isArchiveMode ? " = 1" : " is not 1") + " AND ("
						+ "data1 like ? OR th_name like ?)";

		return new CursorLoader(getActivity(), EventsContract.Message.CONTENT_GROUP_BY_NAME_URI, PROJECTION,
				selectionQuery, new String[]{q, q}, "timestamp DESC");
	}

	@NonNull
	private Loader<Cursor> buildLoaderByTypeFilter(int filterIndex) {
		String selectionQuery;

		selectionQuery =
				"th_archive" + (isArchiveMode ? " = 1" : " is not 1");

		// The id must be a valid ordinal, as set by initLoader and restartLoader with
		// mFilterType.ordinal().
		MsgThreadsFilter filter = MsgThreadsFilter.values()[filterIndex];
		switch (filter) {
			// FREE and RECENT build the same selection.
			case FREE:
			case RECENT:
				selectionQuery = "type in (3,4)" + " AND " + selectionQuery + " AND pay = 0";
				break;
			case PAY:
				selectionQuery = "type in (3,4)" + " AND " + selectionQuery + " AND pay = 1";
				break;
			case MESSAGES_ALL:
				selectionQuery = "type = 3" + " AND " + selectionQuery;
				break;
			case MESSAGES_PAY:
				selectionQuery = "type = 3" + " AND " + selectionQuery + " AND pay = 1";
				break;
			case MESSAGES_FREE:
				selectionQuery = "type = 3" + " AND " + selectionQuery + " AND pay = 0";
				break;
			case GROUP_CHAT:
				selectionQuery = "type = 4" + " AND " + selectionQuery;
				break;
			case ALL:
			default:
				selectionQuery = "type in (3,4)" + " AND " + selectionQuery;
				break;
		}
		// Both loaders query the group-by-name URI with the summed projection, newest first.
		return new CursorLoader(getActivity(), EventsContract.Message.CONTENT_GROUP_BY_NAME_URI, PROJECTION,
				selectionQuery, null, "timestamp DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		mListAdapter.changeCursor(c);
		// A reload creates new rows, so in MULTIPLE mode the check marks are applied again by
		// matching each row id against mCheckedItems.
		if(mPickMode == MsgThreadsPickMode.MULTIPLE && !mCheckedItems.isEmpty()) {
			for (int position = 0; position < mListAdapter.getCount(); position++) {
				if (mCheckedItems.containsKey(mListAdapter.getItemId(position))) {
					getListView().setItemChecked(position, true);
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mListAdapter.changeCursor(null);
	}

	/**
	 * Implemented by the host activity to receive the thread tapped in SINGLE mode.
	 */
	public interface OnMsgThreadChosenListener {
		void onThreadChosen(EventData data);
	}

	/**
	 * Sets up a main button with three speed-dial entries, each mapped by view id to a chat type
	 * for startNewMessageComposeActivity.
	 */
	protected void setupFbi(View v) {
		mFbi = new FloatingActionButtonIntegrator(v, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
					case R.id.messages_new_gc_msg:
						startNewMessageComposeActivity(CHAT_TYPE_GROUP);
						break;
					case R.id.messages_new_free_msg:
						startNewMessageComposeActivity(CHAT_TYPE_FREE);
						break;
					case R.id.messages_new_pay_msg:
						startNewMessageComposeActivity(CHAT_TYPE_SMS);
						break;
				}
			}
		});

		mFbi.setMainFab(R.id.messages_new_fab);

		mFbi.addSpeeddialItem(R.id.messages_new_gc_msg, R.id.messages_new_gc_text, R.id.messages_new_gc);
		mFbi.addSpeeddialItem(R.id.messages_new_free_msg, R.id.messages_new_free_msg_text, R.id.messages_new_free);
		mFbi.addSpeeddialItem(R.id.messages_new_pay_msg, R.id.messages_new_pay_msg_text, R.id.messages_new_pay);

		mFbi.registerPredraw();
	}

	@Override
	public void onDestroyOptionsMenu() {
		// Collapses the speed-dial whenever the options menu is torn down.
		hideMFbi();
		super.onDestroyOptionsMenu();
	}

	private void hideMFbi() {
		// Collapses by clicking the main button, which toggles it, and only when it is expanded; a
		// null mFbi in archive or pick modes is skipped.
		if (mFbi != null && mFbi.getFabExpanden()) {
			mFbi.getMainFab().performClick();
		}
	}

	private void syncEventsRequest() {
		getActivity().startService(new Intent(getActivity(), EventsSyncService.class));
	}

	private static class EntryTypeProvider implements IEntryTypeProvider {

		/**
		 * Insertion order fixes the view type indexes: type 3 is 0 and type 4 is 1, and
		 * getViewTypeCount reports 2.
		 */
		static final LinkedHashMap<Integer, EventEntry> sEventsMap;
		static final List<Integer> sEventsList;

		static {
			sEventsMap = new LinkedHashMap<>();

			sEventsMap.put(3, new MessageAggregateEventEntry());
			sEventsMap.put(4, new GroupChatAggregateEventEntry());

			sEventsList = new ArrayList<>(sEventsMap.keySet());
		}

		@Override
		public Collection<EventEntry> getEventTypeMap() {
			return sEventsMap.values();
		}

		@Override
		public int getViewTypeCount() {
			return sEventsMap.size();
		}

		@Override
		public ViewMode getViewMode() {
			return ViewMode.COMMON;
		}

		@Override
		public EventEntry getEntryByType(Integer eventType, Integer eventSubType) {
			// The subtype is ignored; a type that is not in the map gives null.
			return sEventsMap.get(eventType);
		}

		@Override
		public int getIndexOfType(Integer eventType, Integer eventSubType, Cursor cursor) {
			// A type that is not in the map gives -1.
			return sEventsList.indexOf(eventType);
		}
	}

	private class ContactsContentObserver extends ContentObserver {
		public ContactsContentObserver(Handler handler) {
			super(handler);
		}
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
            mListAdapter.notifyDataSetChanged();
		}
	}

	private class NotificationCountBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The badge update is posted to the UI thread; a missing "count" extra gives 0.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateBadge(intent.getIntExtra("count", 0));
				}
			});
		}
	}
}
