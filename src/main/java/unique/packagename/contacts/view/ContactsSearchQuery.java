/*
 * Builds the CursorLoader for a contacts list and holds the group tree being browsed. Callers set
 * the filter type, search text and excluded ids. getCursorLoader then picks the buddy, favourite
 * or all-contacts query, or the phone-number query for any other type. The buddy, favourite and
 * all-contacts queries build their selection and arguments with getSelection and getSelectionArgs,
 * so the placeholders and arguments line up. reloadContactGroups loads groups into an id map and
 * links children to parents, and changeGroupTo and its variants then track the current group and
 * its path to the root.
 */
package unique.packagename.contacts.view;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.groups.Group;
import unique.packagename.contacts.groups.GroupManager;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.util.StringUtils;

/* Class for querying */
@SuppressWarnings("nls")
public class ContactsSearchQuery {
	@SuppressLint("InlinedApi")
	/** projection used for querying for contacts */
	static final String[] PROJECTION = { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_THUMBNAIL_URI, Contacts.SORT_KEY_PRIMARY,
			Contacts.CONTACT_PRESENCE, Contacts.CONTACT_STATUS, Contacts.LOOKUP_KEY };

	@SuppressLint("InlinedApi")
	static final String SORT_ORDER = Contacts.SORT_KEY_PRIMARY;

	static String[] SELECTION_ARGS = null;

	public static final int QUERY_BUDDY_MAP = 10;

	/*
	 * Constants to easily deal with the projection. If altered, the projection
	 * changes, the constants for the new column should be listed below
	 */
	public static final int ID = 0;
	public static final int QUERY_ID = 1;
	public static final int DISPLAY_NAME = 1;
	public static final int PHOTO_THUMBNAIL_DATA = 2;

	public static final int SORT_KEY = 3; // This value should be updated if
											// projection is
	// altered
	public static final int PRESENCE = 4;
	public static final int STATUS = 5;
	public static final int LOOKUP_KEY = 6;
	/**
	 * Indexes PHONE_PROJECTION, where Phone.NUMBER is column 5; it shares that value with STATUS,
	 * which indexes PROJECTION.
	 */
	public static final int PHONE_NUMBER = 5;

	final static String[] PHONE_PROJECTION = { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.PHOTO_THUMBNAIL_URI, Phone.SORT_KEY_PRIMARY, Phone._ID, Phone.NUMBER };

	private static int NO_PARENT = -1;

	/**
	 * Static and shared by every instance, which is why reloadContactGroups clears its children
	 * before reuse.
	 */
	private static final Group ROOT = new Group(0, NO_PARENT, "Home"); //NON-NLS

	private Group mDefaultGroup = ROOT;

	private Group mCurrentGroup;
    private String[] mExcludedContactIds;

	private SparseArray<Group> mGroups;
	private List<Group> mCurrentPath;
	private String mSearchQuery;
	private ContactsFilter mType;

	public ContactsSearchQuery(Activity act) {
		this(act, false);
	}

	public ContactsSearchQuery(Activity act, boolean isFilterSet) {
		/* nothing to prepare here */
	}

	/**
	 * Builds the WHERE clause from an optional "_id NOT IN (?,...)", a name test,
	 * "has_phone_number=1" and any extra clause. For example, two excluded ids and "starred=?"
	 * give "_id NOT IN (?,?) AND display_name<>'' AND has_phone_number=1 AND starred=?". The
	 * placeholders appear in the order getSelectionArgs fills them.
	 */
	private String getSelection(String query, String additionalSelection) {
		StringBuffer query2 = new StringBuffer();

        if(mExcludedContactIds != null && mExcludedContactIds.length > 0) {
            String[] placeholders = new String[mExcludedContactIds.length];
            Arrays.fill(placeholders, "?");
            String excludedIds = "_id NOT IN (" + StringUtils.join(",", placeholders) + ")";
            query2.append(excludedIds);
        }

		if(query2.length() > 0) {
			query2.append(" AND ");
		}

		// A null query only demands a non-empty name. Text is matched with LIKE, so O'Neil becomes
		// LIKE '%O''Neil%'.
		if (query != null) {
			query2.append(Contacts.DISPLAY_NAME);
			query2.append(" LIKE '%");
			// escape quotes so the text stays inside the SQL literal
			query2.append(query.replace("'", "''"));
			query2.append("%'");
		} else {
			query2.append(Contacts.DISPLAY_NAME);
			query2.append("<>''");
		}

		query2.append(" AND ");
		query2.append(Contacts.HAS_PHONE_NUMBER);
		query2.append("=1");

		if (additionalSelection != null) {
			query2.append(" AND ");
			query2.append(additionalSelection);
		}

		return query2.toString();
	}

	/**
	 * Excluded ids come first and additional args after, matching the placeholder order in
	 * getSelection. When there are no args at all, the result is null.
	 */
	private String[] getSelectionArgs(String... additionalArgs) {
		List<String> args = new ArrayList<String>();
		if (mExcludedContactIds != null) {
			args.addAll(Arrays.asList(mExcludedContactIds));
		}
		args.addAll(Arrays.asList(additionalArgs));
		return args.isEmpty() ? null : args.toArray(new String[args.size()]);
	}

	/** method to get cursor loader */
	public Loader<Cursor> getCursorLoader(Activity activity) {
		// set appropriate cursor loader
		return mType == ContactsFilter.BUDDY ? getBuddyCursor(activity) : (mType == ContactsFilter.FAVORITE ? getFavoriteCursorLoader(activity) :
				(mType == ContactsFilter.ALL ? getAllCursorLoader(activity) : getPhoneCursorLoader(activity)));
	}

	/** method to get cursor loader */
	public Loader<Cursor> getBuddyMapCursorLoader(Activity activity) {
		return ContactPartialViewDataLoader.getCursorLoader(activity);
	}

	private Loader<Cursor> getPhoneCursorLoader(Activity activity) {
		// The phone filter URI matches the text itself, so no selection or arguments are passed
		// and excluded ids play no part here.
		Uri contactUri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(mSearchQuery));

		return new CursorLoader(activity, contactUri, PHONE_PROJECTION, null, null, SORT_ORDER + " COLLATE LOCALIZED ASC");
	}

	private Loader<Cursor> getFavoriteCursorLoader(Activity activity) {
		Uri baseUri;

		// With search text, the filter URI does the text match, so getSelection gets a null query
		// and adds only the exclusions plus the name and phone tests.
		if (mSearchQuery != null) {
			baseUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(mSearchQuery));
		} else {
			baseUri = Contacts.CONTENT_URI;
		}

		// The "1" fills the starred placeholder and follows any excluded-id arguments.
		return new CursorLoader(activity, baseUri, PROJECTION, getSelection(null, Contacts.STARRED + "=?"), getSelectionArgs(new Integer(1).toString()), SORT_ORDER + " COLLATE LOCALIZED ASC");
	}

	private Loader<Cursor> getAllCursorLoader(Activity activity) {
		Uri baseUri;

		if (mSearchQuery != null) {
			baseUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(mSearchQuery));
		} else {
			baseUri = Contacts.CONTENT_URI;
		}

		return new CursorLoader(activity, baseUri, PROJECTION, getSelection(null, null), getSelectionArgs(), SORT_ORDER + " COLLATE LOCALIZED ASC");
	}

	@SuppressLint("InlinedApi")
	private Loader<Cursor> getBuddyCursor(Activity activity) {
		Account account = Authenticator.getAccount(activity);

		// Unlike the other loaders, this one matches the text with LIKE in the selection against
		// the plain contacts URI.
		String selection = getSelection(mSearchQuery, null);

		Uri baseUri = Contacts.CONTENT_URI;

		// With an account, the URI is narrowed by that account's name and type; without one, all
		// contacts are queried.
		if (account != null) {
			baseUri = baseUri.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name).appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).build();
		}

		return new CursorLoader(activity, baseUri, PROJECTION, selection, getSelectionArgs(), SORT_ORDER + " COLLATE LOCALIZED ASC");
	}

	public void setTextQuery(String searchQuery) {
		mSearchQuery = searchQuery;
	}

	public String getTextQuery() {
		return mSearchQuery;
	}

	public void setType(ContactsFilter type) {
		mType = type;
	}

	public void reloadContactGroups(Activity activity) {
		SparseArray<Group> groupsMap = new SparseArray<Group>();

		List<Group> groupsList = GroupManager.getDao().getGroups(activity);

		for (Group group : groupsList) {
			groupsMap.put(group.getId(), group);
		}

		// When no group has id 0, the shared ROOT is added, emptied first so children from an
		// earlier load do not pile up.
		if (groupsMap.get(0) == null) {
			ROOT.removeChildrens();
			groupsMap.put(0, ROOT);
		}

		assignChildrens(groupsMap);

		mGroups = groupsMap;
	}

	/**
	 * Links each group to its parent when that parent is in the map, and leaves groups with a
	 * missing parent unlinked. The last default group met in key order becomes mDefaultGroup.
	 */
	private void assignChildrens(SparseArray<Group> groups) {
		for (int i = 0; i < groups.size(); i++) {
			Group group = groups.get(groups.keyAt(i));
			if (group.getParentId() != NO_PARENT) {
				Group parent = groups.get(group.getParentId());
				if (parent != null)
					parent.addChild(group);
			}
			if (group.isDefault())
				mDefaultGroup = group;
		}

	}

	/**
	 * Walks parent ids up to NO_PARENT, child first, so group 5 under 2 under 0 gives [5, 2, 0].
	 * Returns null until groups have been loaded.
	 */
	private List<Group> getPath(Group currentGroup) {
		if (currentGroup == null || mGroups == null)
			return null;

		List<Group> path = new ArrayList<Group>();
		path.add(currentGroup);

		while (currentGroup.getParentId() != NO_PARENT) {
			currentGroup = mGroups.get(currentGroup.getParentId());
			path.add(currentGroup);
		}

		return path;
	}

	public Group getCurrentGroup() {
		return mCurrentGroup;
	}

	public List<Group> changeGroupTo(Group group) {
		// Passing the same group object returns the cached path; a different one recomputes it.
		if (group != mCurrentGroup) {
			mCurrentGroup = group;
			mCurrentPath = getPath(group);
		}
		return mCurrentPath;
	}

	public List<Group> changeGroupToParent() {
		// Needs a current group to be set. At the top level, the current path comes back
		// unchanged.
		int parentId = mCurrentGroup.getParentId();
		return parentId != NO_PARENT ? changeGroupTo(mGroups.get(parentId)) : mCurrentPath;

	}

	public List<Group> changeGroupToDefault() {
		return changeGroupTo(mDefaultGroup);
	}

	public ContactsFilter getType() {
		return mType;
	}

    public void setExcludedContactIds(String[] ids) {
        mExcludedContactIds = ids;
    }
}
