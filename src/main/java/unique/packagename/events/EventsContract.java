package unique.packagename.events;

import android.net.Uri;
import android.provider.BaseColumns;
import java.util.HashMap;

/**
 * AUTHORITY_URI is the root that every content URI in the events contract is appended to.
 */
public interface EventsContract {


	String DATABASE_NAME = "com.jalvatra.vippie2";
	int DATABASE_VERSION = 3;

	String AUTHORITY = "com.jalvatra.vippie2.db.provider";
	Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	String BASE_CONTENT_TYPE = "vnd.android.cursor.dir/";
	String BASE_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/";

	/**
	 * Audio inherits the Image column names. DURATION takes data4, which Image leaves unnamed, and
	 * subtype 4 hides Image's 2.
	 */
	public interface Audio extends Image {

		public static final int CONTENT_ITEM_SUBTYPE = 4;

		/**
		 * The mimeType column of this table.
		 */
		public static final String TYPE_NAME = "audio";

		/**
		 * The content_uri of this table
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		/**
		 * The database column for audio duration
		 */
		public static final String DURATION = "data4";

	}

	public interface Call extends DataColumns {

		/**
		 * Type 1. VoiceMail uses 2, Message 3 and GroupChat 4, so these numbers must stay distinct.
		 */
		public static final int CONTENT_ITEM_TYPE = 1;

		/**
		 * The MIME type for a directory of calls.
		 */
		public static final String CONTENT_TYPE = EventsContract.BASE_CONTENT_TYPE + "calls";

		/**
		 * The MIME type for a single event item.
		 */
		public static final String CONTENT_ITEM_TYPE_NAME = EventsContract.BASE_CONTENT_ITEM_TYPE + "calls";

		/**
		 * The mimeType column of this table.
		 */
		public static final String TYPE_NAME = "calls";

		/**
		 * The content_uri of this table
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		public static final Uri CONTENT_CALLS_WITH_VOICEMAILS_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI,
				"callWithVoicemails");

		/**
		 * content_uri to get last called number
		 */
		public static final Uri CONTENT_LAST_CALLED_NUMBER_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI,
				"lastCalledNumber");

		/**
		 * The database column for call duration
		 */
		public static final String CALL_DURATION = "data1";

		/**
		 * The duration cursor index
		 */
		static final int CALL_DURATION_CURSOR_INDEX = 27;

		/**
		 * Call direction values. 0 and 1 match DataColumns.Direction, and 2 and 3 add missed and failed.
		 */
		public interface Direction {
			public static final int OUTGOING = 0;
			public static final int INCOMING = 1;
			public static final int MISSED = 2;
			public static final int FAILED = 3;
		}
	}

	/**
	 * This class represents columns used to save commands in database
	 */
	public interface Commands {
		/**
		 * Content item type used for SIP link commands
		 */
		public static final int SIPLINK_CONTENT_ITEM_TYPE = -1;

	}

	/**
	 * vCard rows spread the card text, contact name, login and two photo ids over data1 to data5.
	 * Subtype 5 tells them apart from other rows that use the same columns.
	 */
	public interface ContactVCard extends DataColumns {
		public static final int CONTENT_ITEM_SUBTYPE = 5;

		/**
		 * The mimeType column of this table.
		 */
		public static final String TYPE_NAME = "contact_vcard";

		/**
		 * The content_uri of this table
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		/**
		 * The database column for VCARD string
		 */
		public static final String VCARD = "data1";

		/**
		 * The database column for Contact Name of vCard
		 */
		public static final String CONTACT_NAME = "data2";

		/**
		 * The database column for Contact Login of vCard
		 */
		public static final String CONTACT_LOGIN = "data3";

		/**
		 * The database column for photo id
		 */
		public static final String PHOTO_ID = "data4";

		/**
		 * The database column for photo temp id
		 */
		public static final String PHOTO_TEMP_ID = "data5";
	}

	public interface DataColumns extends BaseColumns {

		/**
		 * -1 lies outside every subtype number defined in the event interfaces (0 to 8, and 41 to 53
		 * for group chat notifications), so it cannot clash with a real subtype. The same number is
		 * also Commands.SIPLINK_CONTENT_ITEM_TYPE, which is a type value, not a subtype.
		 */
		public final static int CONTENT_ITEM_SUBTYPE_TO_IGNORE = -1;

		/**
		 * The path appended to the URI to reach the joined events and threads content
		 */
		public static final String JOINED_TABLE = "events_thread";

		/**
		 * The database table name
		 */
		public static final String TABLE_NAME = "events";

		/**
		 * The content URI of this table
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract.AUTHORITY_URI, TABLE_NAME);

		/**
		 * The content URI for messages joined with conversations with source ID
		 */
		public static final Uri CONTENT_JOIN_URI = Uri.withAppendedPath(EventsContract.AUTHORITY_URI, JOINED_TABLE);

		/**
		 * The content Uri to return messages and groupChatMessages ordered by date
		 * of today, week and month
		 */
		public static final Uri CONTENT_GROUP_BY_DATE_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI,
				"events_group_by_date");

		/**
		 * The content Uri to return messages and groupChatMessages alphabetical
		 * sorted by name
		 */
		public static final Uri CONTENT_GROUP_BY_NAME_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI,
				"events_group_by_name");
		/**
		 * The MIME type for a directory of events.
		 */
		public static final String CONTENT_TYPE = EventsContract.BASE_CONTENT_TYPE + "events";

		/**
		 * The MIME type for a single event item.
		 */
		public static final String CONTENT_ITEM_TYPE_NAME = EventsContract.BASE_CONTENT_ITEM_TYPE + "events";

		// ID
		/**
		 * Column index for the ID
		 */
		public static final int ID_CURSOR_INDEX = 0;

		/**
		 * The database column for the ID of this event
		 */
		public static final String ID = TABLE_NAME + "." + BaseColumns._ID;

		/**
		 * Column index for the source ID
		 */
		public static final int SOURCE_ID_CURSOR_INDEX = 1;

		/**
		 * The database column for the source ID of this event
		 */
		public static final String SOURCE_ID = "source_id";

		/**
		 * Column index for the conference's ID
		 */
		public static final int CONF_ID_CURSOR_INDEX = 2;

		/**
		 * The database column for the conference ID of this event
		 */
		public static final String CONF_ID = "conf_id";

		// CURSOR_INDEX for outgoing number and incoming display name
		/**
		 * Column index for the outgoing number
		 */
		public static final int NUMBER_CURSOR_INDEX = 3;

		/**
		 * Column index for the incoming number display name
		 */
		public static final int DISPLAY_NAME_CURSOR_INDEX = 4;

		/**
		 * The database column for the outgoing number or display name
		 */
		public static final String NUMBER = "number";

		/**
		 * The database column for the incoming number display name
		 */
		public static final String DISPLAY_NAME = "display_name";

		// CURSOR_INDEX for gc from
		/**
		 * Column index for gc_from
		 */
		public static final int GC_FROM_CURSOR_INDEX = 5;

		/**
		 * The database column for the gc_from display name
		 */
		public static final String GC_FROM = "gc_from";

		// CURSOR_INDEX for type
		/**
		 * Column index for the type
		 */
		public static final int TYPE_CURSOR_INDEX = 6;

		/**
		 * The database column for the type column
		 */
		public static final String TYPE = "type";

		// CURSOR_INDEX for subtype
		/**
		 * Column index for the subtype
		 */
		public static final int SUBTYPE_CURSOR_INDEX = 7;

		/**
		 * The database column for the subtype column
		 */
		public static final String SUBTYPE = "subtype";

		// CURSOR_INDEX for timestamp
		/**
		 * Column index for the timestampe
		 */
		public static final int TIMESTAMP_CURSOR_INDEX = 8;

		/**
		 * The database column for the timestampe column
		 */
		public static final String TIMESTAMP = "timestamp";

		// CURSOR_INDEX for date
		/**
		 * Column index for the date
		 */
		public static final int DATE_CURSOR_INDEX = 9;

		/**
		 * The database column for the date column
		 */
		public static final String DATE = "date";

		// CURSOR_INDEX for modification timestamp
		/**
		 * Column index for the modification date
		 */
		public static final int MODIFY_TIMESTAMP_CURSOR_INDEX = 10;

		/**
		 * The database column for the modification column
		 */
		public static final String MODIFY_TIMESTAMP = "mod_timestamp";

		// CURSOR_INDEX for process_timestamp
		/**
		 * Column index for the process_timestamp
		 */
		public static final int PROCESS_TIMESTAMP_CURSOR_INDEX = 11;

		/**
		 * The database column for the process_timestamp column
		 */
		public static final String PROCESS_TIMESTAMP = "process_timestamp";

		// CURSOR_INDEX for direction
		/**
		 * Column index for the direction
		 */
		public static final int DIRECTION_CURSOR_INDEX = 12;

		/**
		 * The database column for the direction column
		 */
		public static final String DIRECTION = "direction";

		// CURSOR_INDEX for state
		/**
		 * Column index for the event state
		 */
		public static final int STATE_CURSOR_INDEX = 13;

		/**
		 * The database column for the event state
		 */
		public static final String STATE = "state";

		// CURSOR_INDEX for payload
		/**
		 * Column index for the payload
		 */
		public static final int PAY_CURSOR_INDEX = 14;

		/**
		 * The database column for the payload
		 */
		public static final String PAY = "pay";

		// CURSOR_INDEX for sync
		/**
		 * Column index for the platform sync
		 */
		public static final int SYNC_CURSOR_INDEX = 15;

		/**
		 * The database column for the sync
		 */
		public static final String SYNC = "sync";

		// CURSOR_INDEX for dirty
		/**
		 * Column index for the dirty
		 */
		public static final int DIRTY_CURSOR_INDEX = 16;

		/**
		 * The database column for the dirty
		 */
		public static final String DIRTY = "dirty";

		// CURSOR_INDEX for priority
		/**
		 * Column index for the priority
		 */
		public static final int PRIORITY_CURSOR_INDEX = 17;

		/**
		 * The database column for the priority
		 */
		public static final String PRIORITY = "priority";

		// CURSOR_INDEX for new column
		/**
		 * Column index for the new column
		 */
		public static final int NEW_CURSOR_INDEX = 18;

		/**
		 * The database column for the new column
		 */
		public static final String NEW = "new";

		// CURSOR_INDEX for star
		/**
		 * Column index for the star attribute
		 */
		public static final int STAR_CURSOR_INDEX = 19;

		/**
		 * The database column for the star attribute
		 */
		public static final String STAR = "star";

		// CURSOR_INDEX for deleted column
		/**
		 * Column index for the deleted column
		 */
		public static final int DELETED_CURSOR_INDEX = 20;

		/**
		 * The database column for the deleted column
		 */
		public static final String DELETED = "deleted";

		// CURSOR_INDEX for archived column
		/**
		 * Column index for the archived column
		 */
		public static final int ARCHIVED_CURSOR_INDEX = 21;

		/**
		 * The database column for the archived column
		 */
		public static final String ARCHIVED = "archived";

		// CURSOR_INDEX for error
		/**
		 * Column index for the error column
		 */
		public static final int ERROR_CURSOR_INDEX = 22;

		/**
		 * The database column for the error column
		 */
		public static final String ERROR = "error";

		// CURSOR_INDEX for flags
		/**
		 * Column index for the flags column
		 */
		public static final int FLAGS_CURSOR_INDEX = 23;

		/**
		 * The database column for the flags column
		 */
		public static final String FLAGS = "flags";

		/**
		 * column for message size
		 */
		public static final int SIZE_CURSOR_INDEX = 24;

		/**
		 * The database column for message size
		 */
		public static final String SIZE = "size";

		/**
		 * Column index for the transferred bytes
		 */
		public final static int TRANSFERRED_BYTES_CURSOR_INDEX = 25;

		/**
		 * The database column for the transferred bytes
		 */
		public final static String TRANSFERRED_BYTES = "transferredBytes";

		/**
		 * Column index for the data_replay
		 */
		public static final int DATA_REPLAY_CURSOR_INDEX = 26;

		/**
		 * The database column for the data_replay column
		 */
		public static final String DATA_REPLAY = "data_replay";

		/**
		 * The database column for the data1 column
		 */
		public static final String DATA1 = "data1";

		/**
		 * Column index for the data1
		 */
		public static final int DATA1_CURSOR_INDEX = 27;

		/**
		 * The database column for the data2 column
		 */
		public static final String DATA2 = "data2";

		/**
		 * Column index for the data2
		 */
		public static final int DATA2_CURSOR_INDEX = 28;

		/**
		 * The database column for the data3 column
		 */
		static final String DATA3 = "data3";

		/**
		 * Column index for the data3
		 */
		static final int DATA3_CURSOR_INDEX = 29;

		/**
		 * The database column for the data4 column
		 */
		static final String DATA4 = "data4";

		/**
		 * Column index for the data4
		 */
		static final int DATA4_CURSOR_INDEX = 30;

		/**
		 * The database column for the data5 column
		 */
		static final String DATA5 = "data5";

		/**
		 * Column index for the data5
		 */
		static final int DATA5_CURSOR_INDEX = 31;

		/**
		 * The database column for the data6 column
		 */
		static final String DATA6 = "data6";

		/**
		 * Column index for the data6
		 */
		public static final int DATA6_CURSOR_INDEX = 32;

		/**
		 * The database column for the data7 column
		 */
		static final String DATA7 = "data7";

		/**
		 * Column index for the data7
		 */
		public static final int DATA7_CURSOR_INDEX = 33;

		/**
		 * The default projection
		 */
		public static final String[] PROJECTION = new String[] { ID, SOURCE_ID, CONF_ID, NUMBER, DISPLAY_NAME, GC_FROM,
				TYPE, SUBTYPE, TIMESTAMP, DATE, MODIFY_TIMESTAMP, PROCESS_TIMESTAMP, DIRECTION, STATE, PAY, SYNC, DIRTY,
				PRIORITY, NEW, STAR, DELETED, ARCHIVED, ERROR, FLAGS, SIZE, TRANSFERRED_BYTES, DATA_REPLAY, DATA1, DATA2,
				DATA3, DATA4, DATA5, DATA6, DATA7 };

		/**
		 * The aggregation projection
		 */
		public static final String[] AGGREGATE_PROJECTION = new String[] { ID, SOURCE_ID, CONF_ID, NUMBER,
				"group_concat(distinct " + DISPLAY_NAME + ")", GC_FROM, TYPE, SUBTYPE, TIMESTAMP, DATE, MODIFY_TIMESTAMP,
				PROCESS_TIMESTAMP, DIRECTION, STATE, PAY, SYNC, DIRTY, PRIORITY, "sum(" + NEW + ")", STAR, DELETED,
				ARCHIVED, ERROR, FLAGS, "sum(" + SIZE + ") as " + SIZE, "sum(" + TRANSFERRED_BYTES + ") as "
						+ TRANSFERRED_BYTES, DATA_REPLAY, DATA1, DATA2, DATA3, DATA4, DATA5, DATA6, DATA7,
				"threads._id as th_id", "th_number", "th_type",
				"th_name", "th_archive", "th_sync",
				"th_data1", "th_data2", "th_data3",
				"th_data4", "th_data5", "th_data6",
				"count(*) as count" };

		/**
		 * The joined projection
		 */
		public static final String[] JOINED_PROJECTION = new String[] { ID, SOURCE_ID, CONF_ID, NUMBER, DISPLAY_NAME,
				GC_FROM, TYPE, SUBTYPE, TIMESTAMP, DATE, MODIFY_TIMESTAMP, PROCESS_TIMESTAMP, DIRECTION, STATE, PAY, SYNC,
				DIRTY, PRIORITY, NEW, STAR, DELETED, ARCHIVED, ERROR, FLAGS, SIZE, TRANSFERRED_BYTES, DATA_REPLAY, DATA1,
				DATA2, DATA3, DATA4, DATA5, DATA6, DATA7, "threads._id", "th_number", "th_type",
				"th_name", "th_archive", "th_sync", "th_data1",
				"th_data2", "th_data3", "th_data4",
				"th_data5", "th_data6" };

		/**
		 * Values for the direction column. 0 and 1 agree with Call.Direction.
		 */
		public interface Direction {
				/**
				 * Indicates an outgoing event.
				 */
				public static final int OUTGOING = 0;

				/**
				 * Indicates an incoming event.
				 */
				public static final int INCOMING = 1;
			}

		/**
		 * Values stored in the flags column, which is read at FLAGS_CURSOR_INDEX 23.
		 */
		public interface Flags {

				/**
				 * Flag value for open storage.
				 */
				public static final int FLAG_OPEN_STORAGE = 1;
			}
	}

	/**
	 * File inherits the Image names, but FILENAME reuses data5, which Image calls CAPTION. For file
	 * rows, data5 holds the filename. CONTENT_TYPE here is the data6 column name, not a MIME string.
	 */
	public interface File extends Image {

		public static final int CONTENT_ITEM_SUBTYPE = 6;

		/**
		 * The mimeType column of this table.
		 */
		public static final String TYPE_NAME = "file";

		/**
		 * The content_uri of this table
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		/**
		 * The database column for the filename
		 */
		public static final String FILENAME = "data5";

		/**
		 * The database column for the temporary URI
		 */
		public static final String TEMPORARY_URI = "data4";

		/**
		 * The database column for the file type
		 */
		public static final String CONTENT_TYPE = "data6";

	}

	/**
	 * GroupChat extends Message. CHAT_ID reuses the number column, so group chat rows keep the chat id
	 * where other events keep NUMBER.
	 */
	public interface GroupChat extends Message {

		public static final int CONTENT_ITEM_SUBTYPE = 0;

		/**
		 * Hides Message's type 3 with 4. The subtype stays 0, as in Message.
		 */
		public static final int CONTENT_ITEM_TYPE = 4;

		/**
		 * The mimetype column of this table
		 */
		public static final String TYPE_NAME = "groupchat";

		/**
		 * The content_uri of this table
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		/**
		 * The mimetype column of GroupChat + Thread Join table
		 */
		public static final String JOINED_TYPE_NAME = "groupchat_thread";

		/**
		 * The content_uri of this join table
		 */
		public static final Uri CONTENT_JOIN_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI,
				JOINED_TYPE_NAME);

		/**
		 * The database column for the chat group name
		 */
		public static final String CHAT_ID = "number";

		/**
		 * The database column for the message body
		 */
		public static final String MESSAGE_BODY = "data1";
	}

	/**
	 * Notification rows reuse data1 and data2 per SubType. data1 may hold an old subject, a photo or
	 * video timestamp, member logins or a member list JSON, so check the subtype before reading it.
	 */
	public interface GroupChatNotification extends GroupChat {

		/**
		 * The mimetype column of this table
		 */
		public static final String TYPE_NAME = "gcnotification";

		/**
		 * The content_uri of this table
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		/**
		 * The database column for the old subject
		 */
		public static final String OLD_SUBJECT = "data1";

		/**
		 * The database column for the new subject
		 */
		public static final String NEW_SUBJECT = "data2";

		/**
		 * The database column for the timestamp of photo changing
		 */
		public static final String PHOTO_CHANGE_TIMESTAMP = "data1";

		/**
		 * The database column for the timestamp of video changing
		 */
		public static final String VIDEO_CHANGE_TIMESTAMP = "data1";

		/**
		 * The database column for the logins of successfully added members
		 */
		public static final String MEMBER_LOGIN = "data1";

		/**
		 * The database column for the names of successfully added members
		 */
		public static final String MEMBER_DISPLAY_NAME = "data2";

		public static final String MEMBER_LIST_JSON = "data1";

		/**
		 * Filled only by the SubType constructors. It is shared and mutable, so any other write
		 * changes what fromSubtype returns.
		 */
		public static final HashMap<Integer, GroupChatNotification.SubType> intToSubtype = new HashMap<Integer, GroupChatNotification.SubType>();

		public enum SubType {
				NEW_GROUP(41), LEAVE_GROUP(42), DEL_MEMBER(43), SUBJECT_CHANGE(44), PHOTO_CHANGE(45), ADD_MEMBER(46),

				DEL_GROUP(47), JOIN_GROUP(48), ADD_ADMINS(49), DEL_ADMINS(50), DEL_YOU(51), VIDEO_CHANGE(52), FAKE(53);

				private int subtype;

				SubType(int subtype) {
					this.subtype = subtype;
					// Each constant registers itself in intToSubtype as it is built. Reading that map
					// directly before this enum is loaded finds it empty.
					GroupChatNotification.intToSubtype.put(subtype, this);

				}

				public final int getSubtype() {
					return subtype;
				}

				/**
				 * Calling this loads the enum first. It returns null for unregistered numbers such as 40
				 * or 54, and for null.
				 */
				public static GroupChatNotification.SubType fromSubtype(Integer subtype) {
					return GroupChatNotification.intToSubtype.get(subtype);
				}
			}
	}

	/**
	 * Base for Audio, Video and File, which inherit these names. data4 and data6 stay unnamed here,
	 * which leaves them free for those interfaces to claim.
	 */
	public interface Image extends DataColumns {

		public static final int CONTENT_ITEM_SUBTYPE = 2;

		/**
		 * The mimeType column of this table.
		 */
		public static final String TYPE_NAME = "image";

		/**
		 * The content_uri of this table
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		/**
		 * The database column for the attachment source ID
		 */
		public static final String ATT_SOURCE_ID = "data1";

		/**
		 * The database column for the temporary filename
		 */
		public static final String TEMPORARY_FILENAME = "data2";

		/**
		 * The database column for the extension filename
		 */
		public static final String EXTENSION = "data3";

		/**
		 * The database column for the caption text
		 */
		public static final String CAPTION = "data5";

		/**
		 * The database column telling whether the full content has been downloaded
		 */
		public static final String HAS_DOWNLOAD_FULL_CONTENT = "data7";
	}

	/**
	 * Link rows spread body, link, headline, description and icon link over data1 to data5. Subtype 7
	 * separates them from other rows that share those columns.
	 */
	public interface Link extends DataColumns {

		public static final int CONTENT_ITEM_SUBTYPE = 7;

		/**
		 * The mimeType column of this table.
		 */
		public static final String TYPE_NAME = "link";

		/**
		 * The content_uri of this table
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		/**
		 * The database column for the linkmessage body
		 */
		public static final String MESSAGE_BODY = "data1";

		/**
		 * The database column for the linkmessage link
		 */
		public static final String MESSAGE_LINK = "data2";

		/**
		 * The database column for the headline text
		 */
		public static final String HEADLINE = "data3";

		/**
		 * The database column for the description text
		 */
		public static final String DESCRIPTION = "data4";

		/**
		 * The database column for the icon link
		 */
		public static final String ICON_LINK = "data5";

	}

	/**
	 * Longitude comes first: data1 is longitude and data2 is latitude. All seven data columns are
	 * taken, so no data column is left for a new location field.
	 */
	public interface Location extends DataColumns {

		public static final int CONTENT_ITEM_SUBTYPE = 1;

		/**
		 * The mimeType column of this table.
		 */
		public static final String TYPE_NAME = "location";

		/**
		 * The content_uri of this table
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		/**
		 * The database column for the location logitude
		 */
		public static final String LONGITUDE = "data1";

		/**
		 * The database column for the location latitude
		 */
		public static final String LATITIDE = "data2";

		/**
		 * The database column for the location zoomlevel
		 */
		public static final String ZOOMLEVEL = "data3";

		/**
		 * The database column for the location humanreadable text
		 */
		public static final String TEXT = "data4";

		/**
		 * The database column for the location name
		 */
		public static final String PLACENAME = "data5";

		/**
		 * The database column for the location placeurl
		 */
		public static final String PLACEURL = "data6";

		/**
		 * The database column for the location placeadress
		 */
		public static final String PLACEADRESS = "data7";

	}

	/**
	 * CONTENT_TYPE here is a MIME string, unlike File.CONTENT_TYPE, which is the data6 column name.
	 */
	public interface Message extends DataColumns {

		public static final int CONTENT_ITEM_TYPE = 3;

		/**
		 * The MIME type for a directory of messages.
		 */
		public static final String CONTENT_TYPE = EventsContract.BASE_CONTENT_TYPE + "messages";

		/**
		 * The MIME type for a single event item.
		 */
		public static final String CONTENT_ITEM_TYPE_NAME = EventsContract.BASE_CONTENT_ITEM_TYPE + "messages";

		/**
		 * Subtype 0 is shared with GroupChat, so the type number is what separates the two.
		 */
		public static final int CONTENT_ITEM_SUBTYPE = 0;

		/**
		 * The mimetype column of this table
		 */
		public static final String TYPE_NAME = "messages";

		/**
		 * The content_uri of this table
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		/**
		 * The database column for the message body
		 */
		public static final String MESSAGE_BODY = "data1";

		/**
		 * Incoming message states, rising from new to confirmed to read.
		 */
		public interface IncomingStatus {

				public static final int NEW = 0;

				public static final int CONFIRMED = 1;

				public static final int READ = 2;

			}

		/**
			 * Outgoing message status values
			 */
			public interface OutgoingStatus {

				/**
				 * Negative values sit below NEW. Values 0 to 3 rise through sent and delivered to
				 * displayed.
				 */
				public static final int BLOCKED = -2;

				public static final int FORWARD = -1;

				public static final int NEW = 0;

				public static final int SENT = 1;

				public static final int DELIVERED = 2;

				public static final int DISPLAYED = 3;


			}
	}

	/**
	 * Sticker rows use subtype 8 and keep their body in data1, the same column as
	 * Message.MESSAGE_BODY.
	 */
	public interface Stickers extends DataColumns {

		public static final int CONTENT_ITEM_SUBTYPE = 8;

		/**
		 * The mimeType column of this table.
		 */
		public static final String TYPE_NAME = "stickers";

		/**
		 * The content_uri of this table
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		/**
		 * The database column for the stickers body
		 */
		public static final String MESSAGE_BODY = "data1";

	}

	/**
	 * Video inherits the Image names. DURATION takes data4, as in Audio, and the two are told apart
	 * only by subtype, 3 versus 4.
	 */
	public interface Video extends Image {

		public static final int CONTENT_ITEM_SUBTYPE = 3;

		/**
		 * The mimeType column of this table.
		 */
		public static final String TYPE_NAME = "video";

		/**
		 * The content_uri of this table
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		/**
		 * The database column for video duration
		 */
		public static final String DURATION = "data4";

	}

	/**
	 * CALL_DURATION and its index 27 match Call, so the same cursor position reads the duration for
	 * either type. VOICEMAIL_ID in data2 sits at 28, equal to DATA2_CURSOR_INDEX.
	 */
	public interface VoiceMail extends DataColumns {

		public static final int CONTENT_ITEM_TYPE = 2;

		/**
		 * The MIME type for a directory of voicemails.
		 */
		public static final String CONTENT_TYPE = EventsContract.BASE_CONTENT_TYPE + "voicemails";

		/**
		 * The MIME type for a single event item.
		 */
		public static final String CONTENT_ITEM_TYPE_NAME = EventsContract.BASE_CONTENT_ITEM_TYPE + "voicemails";

		/**
		 * The mimeType column of this table.
		 */
		public static final String TYPE_NAME = "voicemails";

		/**
		 * The content_uri of this table
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

		/**
		 * The database column for voice mail duration
		 */
		public static final String CALL_DURATION = "data1";

		/**
		 * The duration cursor index
		 */
		static final int CALL_DURATION_CURSOR_INDEX = 27;

		/**
		 * The database column for voice mail id
		 */
		public static final String VOICEMAIL_ID = "data2";

		/**
		 * The voicemail id cursor index
		 */
		static final int VOICEMAIL_ID_CURSOR_INDEX = 28;

		/**
		 * Column value for the 'new' voicemail
		 */
		public static final int STATUS_NEW = 0;

		/**
		 * Column value for the 'sent' voicemail
		 */
		public static final int STATUS_SENT = 1;
	}
}
