/*
 * Defines the fixed set of event list views a screen can show, each bundling a title string
 * resource, an IEntryTypeProvider, a content URI, a projection, a selection and an optional
 * provider of selection arguments. EventsFragment stores the chosen constant's name in its
 * arguments and rebuilds it with valueOf. It then passes these parts straight to a CursorLoader
 * sorted by timestamp. The nested providers map a row's type to the EventEntry that draws it and
 * to a view type index. Their maps are static, so every constant built with the same provider
 * class shares one map.
 */
package unique.packagename.messages.threads;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.EventsContract.GroupChat;
import unique.packagename.events.EventsContract.Message;
import unique.packagename.events.EventsContract.VoiceMail;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.FileGalleryEventEntry;
import unique.packagename.events.entry.GroupChatAggregateEventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.IEntryTypeProvider.ViewMode;
import unique.packagename.events.entry.LinkGalleryEventEntry;
import unique.packagename.events.entry.MessageAggregateEventEntry;
import unique.packagename.events.entry.VoicemailEventEntry;

public enum EventTypeFilter {
    /**
     * ARCHIVED and RECENT use the same provider and grouped URI over types 3 and 4; ARCHIVED only
     * adds th_archive = 1, so its rows are a subset of RECENT's.
     */
    ARCHIVED(R.string.archive_chat_tittle, new AggregatedTypeProvider(),
            Message.CONTENT_GROUP_BY_NAME_URI,
            DataColumns.JOINED_PROJECTION, "type in (3,4) AND th_archive =1",
            null),
    GROUP_CHAT(R.string.forward_tab_gc, new GCTypeProvider(),
            Message.CONTENT_GROUP_BY_NAME_URI,
            DataColumns.JOINED_PROJECTION, "type = 4",
            null),
    RECENT(R.string.forward_tab_recent, new AggregatedTypeProvider(),
            Message.CONTENT_GROUP_BY_NAME_URI,
            DataColumns.JOINED_PROJECTION, "type in (3,4)",
            null),
    /**
     * Each attachment constant's selection has exactly one placeholder, filled from the
     * EXTRA_NUMBER value that EventsFragment.newInstance(filter, number) puts into the fragment
     * arguments; the free and group variants differ only in the URI they query.
     */
    FILE_ATTACHMENTS_FREE_CHAT(R.string.media_links_docs, new FileAttachmentsProvider(),
            Message.CONTENT_URI, DataColumns.PROJECTION, "number=? AND subtype = 6", 
            new IArgumentProvider() {
				@Override
				public String[] getArgs(Bundle bundle) {
					return new String[]{bundle.getString(EXTRA_NUMBER)};
				}}),
    FILE_ATTACHMENTS_GROUP_CHAT(R.string.media_links_docs, new FileAttachmentsProvider(),
    		GroupChat.CONTENT_URI,DataColumns.PROJECTION, "number=? AND subtype = 6", 
            new IArgumentProvider() {
				@Override
				public String[] getArgs(Bundle bundle) {
					return new String[]{bundle.getString(EXTRA_NUMBER)};
				}}),
	LINK_ATTACHMENTS_FREE_CHAT(R.string.media_links_docs, new LinkAttachmentProvider(),
            Message.CONTENT_URI, DataColumns.PROJECTION, "number=? AND subtype = 7", 
                    new IArgumentProvider() {
						@Override
						public String[] getArgs(Bundle bundle) {
							return new String[]{bundle.getString(EXTRA_NUMBER)};
						}}),
	LINK_ATTACHMENTS_GROUP_CHAT(R.string.media_links_docs, new LinkAttachmentProvider(),
			GroupChat.CONTENT_URI,DataColumns.PROJECTION, "number=? AND subtype = 7", 
			        new IArgumentProvider() {
								@Override
								public String[] getArgs(Bundle bundle) {
									return new String[]{bundle.getString(EXTRA_NUMBER)};
								}}),
    /**
     * With no selection and no args provider, getArgs returns null and the query covers every row
     * at VoiceMail.CONTENT_URI.
     */
    VOICEMAIL(R.string.call_voicemail_displayname, new VoicemailEntryTypeProvider(),
    		VoiceMail.CONTENT_URI, DataColumns.PROJECTION, null, null);
    
    /**
     * Bundle key shared with EventsFragment; its value is bound to the single placeholder of the
     * attachment selections.
     */
    public static final String EXTRA_NUMBER = "number";
	
    private final int titleId;
    private final IEntryTypeProvider provider;
    /**
     * Only set in the constructor, so every constant keeps the projection it was declared with.
     */
    private String[] projection;
    private final String where;
    private Uri uri;
    private IArgumentProvider argsProvider;

    EventTypeFilter(int titleId, IEntryTypeProvider provider, Uri uri, 
    		String[] projection, String where, IArgumentProvider argsProvider) {
        this.titleId = titleId;
        this.provider = provider;
        this.uri = uri;
        this.projection = projection;
        this.where = where;
        this.argsProvider = argsProvider;
    }

    public final int getTitleId() {
        return titleId;
    }

    public final IEntryTypeProvider getProvider() {
        return provider;
    }

    public final String getWhere() {
        return where;
    }

    public final String[] getProjection() {
        return projection;
    }

	public final Uri getUri() {
		return uri;
	}

	/**
	 * The bundle is the fragment's arguments; when the constant has no args provider this returns
	 * null, which a content resolver query takes as no selection arguments.
	 */
	public final String[] getArgs(Bundle bundle) {
		String[] stringArray = null;
		if (argsProvider != null) {
			stringArray = argsProvider.getArgs(bundle);
		}
		return stringArray;
	}

	/**
	 * Builds the selection arguments from a bundle, in the order of the placeholders in the
	 * constant's where string.
	 */
	interface IArgumentProvider {
		String[] getArgs(Bundle bundle);
	}

	/**
	 * Shared by ARCHIVED and RECENT; both instances read the same static map and list.
	 */
	static class AggregatedTypeProvider implements IEntryTypeProvider {

		/**
		 * LinkedHashMap keeps insertion order, so values() and sEventsList list the types in the
		 * same order, 3 then 4.
		 */
		static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<Integer, EventEntry>();
		// The index of an event type in this list is used as its view type index.
		static final List<Integer> sEventsList;
		
		static {
			sEventsMap.put(3, new MessageAggregateEventEntry());		
			sEventsMap.put(4, new GroupChatAggregateEventEntry());
			sEventsList = new ArrayList<Integer>(sEventsMap.keySet());
		}
		
		
		@Override
		public Collection<EventEntry> getEventTypeMap() {
			return sEventsMap.values();
		}
		
		@Override
		public int getViewTypeCount() {
			// Yields 2, matching the two indexes getIndexOfType can return for known types.
			return sEventsMap.size();
		}

		@Override
		public ViewMode getViewMode() {
			return ViewMode.COMMON;
		}
		
		/**
		 * Looks up by type key; a subtype that is neither 3 nor 4 gives null and the score is not
		 * used.
		 */
		@Override
		public EventEntry getEntryByType(Integer subtype, Integer score) {
			return sEventsMap.get(subtype);
		}

		/**
		 * Example: type 3 gives 0, type 4 gives 1, and any other type gives -1 because indexOf
		 * finds nothing; action and cursor are not used.
		 */
		@Override
		public int getIndexOfType(Integer typeId, Integer action, Cursor cursor) {
			return sEventsList.indexOf(typeId);
		}
	}

	/**
	 * Every row is drawn by the one FileGalleryEventEntry: the subtype is ignored and the view
	 * index is always 0, and the map key 3 only matters to getEventTypeMap.
	 */
	static class FileAttachmentsProvider implements IEntryTypeProvider {

		static final FileGalleryEventEntry sEntry = new FileGalleryEventEntry();
		static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<Integer, EventEntry>();

		static {
			sEventsMap.put(3, sEntry);
		}

		@Override
		public Collection<EventEntry> getEventTypeMap() {
			return sEventsMap.values();
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}


		@Override
		public ViewMode getViewMode() {
			return ViewMode.COMMON;
		}

		@Override
		public EventEntry getEntryByType(Integer subtype, Integer score) {
			return sEntry;
		}

		@Override
		public int getIndexOfType(Integer typeId, Integer action, Cursor cursor) {
			return 0;
		}
	}

	/**
	 * Only type 4 is mapped, so that type gets index 0 and entry GroupChatAggregateEventEntry,
	 * while any other type gets -1 and null.
	 */
	static class GCTypeProvider implements IEntryTypeProvider {

		static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<Integer, EventEntry>();
		static final List<Integer> sEventsList;
		
		static {
			sEventsMap.put(4, new GroupChatAggregateEventEntry());
			sEventsList = new ArrayList<Integer>(sEventsMap.keySet());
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
		public EventEntry getEntryByType(Integer subtype, Integer score) {
			return sEventsMap.get(subtype);
		}

		@Override
		public int getIndexOfType(Integer typeId, Integer action, Cursor cursor) {
			return sEventsList.indexOf(typeId);
		}
	}

	/**
	 * Works like FileAttachmentsProvider but hands every row to the one LinkGalleryEventEntry,
	 * always at view index 0.
	 */
	static class LinkAttachmentProvider implements IEntryTypeProvider {

		static final LinkGalleryEventEntry sEntry = new LinkGalleryEventEntry();
		static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<Integer, EventEntry>();

		static {
			sEventsMap.put(3, sEntry);
		}

		@Override
		public Collection<EventEntry> getEventTypeMap() {
			return sEventsMap.values();
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}


		@Override
		public ViewMode getViewMode() {
			return ViewMode.COMMON;
		}

		@Override
		public EventEntry getEntryByType(Integer subtype, Integer score) {
			return sEntry;
		}

		@Override
		public int getIndexOfType(Integer typeId, Integer action, Cursor cursor) {
			return 0;
		}
	}

	/**
	 * The key 2 is only used through getEventTypeMap and getViewTypeCount, which returns 1 from
	 * the map size; every row gets sEntry at index 0.
	 */
	static class VoicemailEntryTypeProvider implements IEntryTypeProvider {

		static final VoicemailEventEntry sEntry = new VoicemailEventEntry();
		static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<Integer, EventEntry>();
		
		static {
			sEventsMap.put(2, sEntry);
		}
		
		
		@Override
		public EventEntry getEntryByType(Integer subtype, Integer score) {
			return sEntry;
		}

		@Override
		public int getIndexOfType(Integer typeId, Integer action, Cursor cursor) {
			return 0;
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
	}
}
