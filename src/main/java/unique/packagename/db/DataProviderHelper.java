/*
 * Creates the SQLite schema behind DataProvider: the events, threads and thread_params tables and
 * their indexes. The database name and version come from EventsContract. onCreate runs the table
 * statements first and the indexes after them. onUpgrade drops all three tables and calls onCreate
 * again, so any version change erases stored events and threads.
 */
package unique.packagename.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import unique.packagename.events.EventsContract;

/**
 * The database behind DataProvider: events (the columns of DataColumns.PROJECTION), threads and
 * thread_params. An event's thread is the one with its number and type.
 */
public class DataProviderHelper extends SQLiteOpenHelper {

	/**
	 * The table has 34 columns, the same count EventData uses as the start of the thread columns
	 * in a joined cursor. source_id defaults to -1, which is also EventData's value for no server
	 * id.
	 */
	private static final String CREATE_EVENTS = "CREATE TABLE events ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, source_id INTEGER DEFAULT -1, conf_id TEXT, number TEXT, "
			+ "display_name TEXT, gc_from TEXT, type INTEGER NOT NULL, subtype INTEGER DEFAULT 0, timestamp INTEGER, "
			+ "date INTEGER, mod_timestamp INTEGER, process_timestamp INTEGER, direction INTEGER DEFAULT 0, "
			+ "state INTEGER DEFAULT 0, pay INTEGER DEFAULT 0, sync INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0, "
			+ "priority INTEGER DEFAULT 0, new INTEGER DEFAULT 0, star INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, "
			+ "archived INTEGER DEFAULT 0, error TEXT, flags INTEGER DEFAULT 0, size INTEGER DEFAULT 0, "
			+ "transferredBytes INTEGER DEFAULT 0, data_replay TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, "
			+ "data5 TEXT, data6 TEXT, data7 TEXT)";

	/**
	 * A thread belongs to its events through th_number and th_type, which pair with the events'
	 * number and type.
	 */
	private static final String CREATE_THREADS = "CREATE TABLE threads ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, th_number TEXT, th_type INTEGER, th_name TEXT, "
			+ "th_archive INTEGER DEFAULT 0, th_sync INTEGER DEFAULT 0, th_data1 TEXT, th_data2 TEXT, th_data3 TEXT, "
			+ "th_data4 TEXT, th_data5 TEXT, th_data6 TEXT)";

	/**
	 * thread_id is a plain column with no foreign key. Parameters are tied to a thread only by the
	 * code that writes them.
	 */
	private static final String CREATE_THREAD_PARAMS = "CREATE TABLE thread_params ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, mime_type INTEGER, th_pa_data1 TEXT, "
			+ "th_pa_data2 TEXT, th_pa_data3 TEXT, th_pa_data4 TEXT, th_pa_data5 TEXT, th_pa_data6 TEXT)";

	/**
	 * Each index covers columns the code matches on. For example, threads_number_type serves the
	 * th_number and th_type lookup that EventData.saveThread runs.
	 */
	private static final String[] CREATE_INDEXES = {
			"CREATE INDEX events_number_type ON events (number, type)",
			"CREATE INDEX events_source_id ON events (source_id)",
			"CREATE INDEX events_conf_id ON events (conf_id)",
			"CREATE INDEX events_dirty ON events (dirty, process_timestamp)",
			"CREATE INDEX threads_number_type ON threads (th_number, th_type)",
			"CREATE INDEX thread_params_thread_id ON thread_params (thread_id)" };

	public DataProviderHelper(Context context) {
		super(context, EventsContract.DATABASE_NAME, null, EventsContract.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_EVENTS);
		db.execSQL(CREATE_THREADS);
		db.execSQL(CREATE_THREAD_PARAMS);
		// The indexes are created after the tables they refer to.
		for (String index : CREATE_INDEXES) {
			db.execSQL(index);
		}
	}

	/**
	 * No earlier schema of this database was released, so an older one is rebuilt.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The tables are dropped whatever the old and new versions are, so every upgrade starts
		// from empty tables.
		db.execSQL("DROP TABLE IF EXISTS events");
		db.execSQL("DROP TABLE IF EXISTS threads");
		db.execSQL("DROP TABLE IF EXISTS thread_params");
		onCreate(db);
	}
}
