/*
 * Names the columns, URIs and projections of the threads and thread_params tables behind the
 * events content provider. Each *_CURSOR_INDEX constant equals that column's position in its
 * table's PROJECTION, so cursors queried with PROJECTION can be read by index. The subinterfaces
 * give the generic numbered data columns a meaning for each use: group-chat threads, message
 * threads and group-chat members.
 */
package unique.packagename.events;

import android.net.Uri;
import android.provider.BaseColumns;

public class ThreadsContract {

	public static interface DataColumns extends BaseColumns {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				EventsContract.AUTHORITY_URI, "threads");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/threads";
		public static final String CONTENT_ITEM_TYPE_NAME = "vnd.android.cursor.item/threads";

		public static final String TABLE_NAME = "threads";

		/**
		 * Qualified with the table name so the id stays unambiguous when threads is joined with
		 * thread_params, which has its own _id.
		 */
		public static final String ID = TABLE_NAME + "." + _ID;
		public static final int ID_CURSOR_INDEX = 0;

		public static final String NUMBER = "th_number";
		public static final int NUMBER_CURSOR_INDEX = 1;

		public static final String TYPE = "th_type";
		public static final int TYPE_CURSOR_INDEX = 2;

		public static final String NAME = "th_name";
		public static final int NAME_CURSOR_INDEX = 3;

		public static final String ARCHIVE = "th_archive";
		public static final int ARCHIVE_CURSOR_INDEX = 4;

		public static final String SYNC = "th_sync";
		public static final int SYNC_CURSOR_INDEX = 5;

		public static final String DATA1 = "th_data1";
		public static final int DATA1_CURSOR_INDEX = 6;

		public static final String DATA2 = "th_data2";
		public static final int DATA2_CURSOR_INDEX = 7;

		public static final String DATA3 = "th_data3";
		public static final int DATA3_CURSOR_INDEX = 8;

		public static final String DATA4 = "th_data4";
		public static final int DATA4_CURSOR_INDEX = 9;

		public static final String DATA5 = "th_data5";
		public static final int DATA5_CURSOR_INDEX = 10;

		public static final String DATA6 = "th_data6";
		public static final int DATA6_CURSOR_INDEX = 11;

		/**
		 * The order must match the *_CURSOR_INDEX constants above; for example, NAME is element 3
		 * and NAME_CURSOR_INDEX is 3.
		 */
		public static final String[] PROJECTION = { ID, NUMBER, TYPE, NAME,
				ARCHIVE, SYNC, DATA1, DATA2, DATA3, DATA4, DATA5, DATA6 };

		/**
		 * Needs two selection arguments in this order: the number, then the type.
		 */
		public static final String SELECTION_THREADS = NUMBER + "=? AND "
				+ TYPE + "=?";

	}

	public interface GroupChatThread extends DataColumns {
		public static final String TYPE_NAME = "group_chat";
		/**
		 * Resolves to the threads URI with "group_chat" appended as a further path segment.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				DataColumns.CONTENT_URI, TYPE_NAME);

		/**
		 * These aliases reuse the generic columns: OWNER is the same column as DATA1 ("th_data1"),
		 * and so on through VIDEO_FILE_ID, which is DATA6.
		 */
		public static final String OWNER = "th_data1";
		public static final String TIMESTAMP = "th_data2";
		public static final String PHOTO_TIMESTAMP = "th_data3";
		public static final String PHOTO_EXIST = "th_data4";
		public static final String VIDEO_TIMESTAMP = "th_data5";
		public static final String VIDEO_FILE_ID = "th_data6";
		
		/**
		 * The twelve thread columns come first, at indices 0 to 11, so every thread_params column
		 * is shifted by 12. The params id is at 12, thread_id at 13, mime_type at 14, and member
		 * data1 to data6 at 15 to 20, not at the ThreadsParamsColumns cursor indices.
		 */
		public static final String[] PROJECTION_JOINED_WITH_MEMBER = { ID,
				NUMBER, TYPE, NAME, ARCHIVE, SYNC, DATA1, DATA2, DATA3, DATA4,
				DATA5, DATA6, ThreadsParamsColumns.ID,
				ThreadsParamsColumns.THREAD_ID,
				ThreadsParamsColumns.MIME_TYPE, GroupChatMember.DATA1,
				GroupChatMember.DATA2, GroupChatMember.DATA3,
				GroupChatMember.DATA4, GroupChatMember.DATA5,
				GroupChatMember.DATA6, };
	}

	public interface Message extends DataColumns {

		/**
		 * Message threads keep this value in the same th_data1 column that group-chat threads read
		 * as OWNER.
		 */
		public static final String CONTACT_LOOKUPKEY = "th_data1";
	}

	public static interface ThreadsParamsColumns extends BaseColumns {
		
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				EventsContract.AUTHORITY_URI, "thread_params");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/thread_params";
		public static final String CONTENT_ITEM_TYPE_NAME = "vnd.android.cursor.item/thread_params";

		public static final String TABLE_NAME = "thread_params";
		/**
		 * Declared ahead of ID, but it still matches ID's first place in PROJECTION.
		 */
		public static final int ID_CURSOR_INDEX = 0;

		public static final String ID = TABLE_NAME + "." + _ID;
		public static final String THREAD_ID = "thread_id";
		public static final int THREAD_ID_CURSOR_INDEX = 1;

		public static final String MIME_TYPE = "mime_type";
		public static final int MIME_TYPE_CURSOR_INDEX = 2;

		public static final String DATA1 = "th_pa_data1";
		public static final int DATA1_CURSOR_INDEX = 3;

		public static final String DATA2 = "th_pa_data2";
		public static final int DATA2_CURSOR_INDEX = 4;

		public static final String DATA3 = "th_pa_data3";
		public static final int DATA3_CURSOR_INDEX = 5;

		public static final String DATA4 = "th_pa_data4";
		public static final int DATA4_CURSOR_INDEX = 6;

		public static final String DATA5 = "th_pa_data5";
		public static final int DATA5_CURSOR_INDEX = 7;

		public static final String DATA6 = "th_pa_data6";
		public static final int DATA6_CURSOR_INDEX = 8;

		/**
		 * The order follows the index constants, from ID at 0 to DATA6 at 8.
		 */
		public static final String[] PROJECTION = { ID, THREAD_ID, MIME_TYPE,
				DATA1, DATA2, DATA3, DATA4, DATA5, DATA6 };

	}

	public interface GroupChatMember extends ThreadsParamsColumns {
		public static final int CONTENT_MIME_TYPE = 1;

		/**
		 * Member fields occupy th_pa_data1 to th_pa_data5; th_pa_data6 has no member alias here.
		 */
		public static final String LOGIN = DATA1;
		public static final String DISPLAY_NAME = DATA2;
		public static final String TIMESTAMP = DATA3;
		public static final String STATUS = DATA4;
		public static final String IS_ADMIN = DATA5;
	}

}
