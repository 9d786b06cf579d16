/*
 * Keeps one process-wide SQLite connection for the group chat, number, avatar and
 * notification-policy tables, and defines their schema as SQL string constants. open builds the
 * helper and asks for a writable database, which makes SQLiteOpenHelper call onCreate on a fresh
 * file or onUpgrade when the stored version is below DATABASE_VERSION. Both paths go through
 * createTables, dropTables and the versioned upgrade steps. Callers must call open before
 * getDatabase returns anything but null. clearData empties rows but keeps the schema, and release
 * closes the connection so a later open starts over.
 */
package unique.packagename;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvatra.util.Log;

public class VippieDatabase extends SQLiteOpenHelper {
	
	public static final String TABLE_GROUP_CHAT_GROUPS= "group_chat_groups";
	public static final String KEY_GROUP_CHAT_ID = "chat_id";
	public static final String KEY_GROUP_SUBJECT = "subject";
	public static final String KEY_GROUP_OWNER = "owner";
	public static final String KEY_GROUP_DATE = "date";
	public static final String KEY_GROUP_STATUS = "status";
	public static final String KEY_GROUP_PHOTO_TIMESTAMP = "photo_timestamp";
	public static final String KEY_GROUP_PHOTO_EXIST = "photo_exist";
	/**
	 * Used by createTables on a fresh install and by the version-13 upgrade step. The two photo
	 * columns at the end are also added separately by the version-20 step.
	 */
	public static final String DATABASE_CREATE_GROUPCHAT_GROUPS_TABLE=
            "CREATE TABLE " + TABLE_GROUP_CHAT_GROUPS + " (" + KEY_GROUP_CHAT_ID + " integer not null, " 
	            + KEY_GROUP_SUBJECT + " text, "
	            + KEY_GROUP_OWNER + " text, "
	            + KEY_GROUP_DATE + " date text,"
	            + KEY_GROUP_STATUS + " integer,"
	            + KEY_GROUP_PHOTO_TIMESTAMP + " integer,"
	            + KEY_GROUP_PHOTO_EXIST + " integer);"; 
	
	
	
	public static final String TABLE_GROUP_CHAT_MEMBERS = "group_chat_members";
	public static final String KEY_MEMBER_CHAT_ID = "chat_id";
	public static final String KEY_MEMBER_LOGIN = "login";
	public static final String KEY_MEMBER_NAME = "name";
	public static final String KEY_MEMBER_DATE = "date";
	public static final String KEY_MEMBER_STATUS = "status";
	public static final String KEY_MEMBER_ADMIN = "admin";
	public static final String DATABASE_CREATE_GROUPCHAT_MEMBERS_TABLE=
            "CREATE TABLE " + TABLE_GROUP_CHAT_MEMBERS + " (" + KEY_MEMBER_CHAT_ID + " integer not null, " 
	            + KEY_MEMBER_LOGIN + " text, "
	            + KEY_MEMBER_NAME + " text, "
	            + KEY_MEMBER_DATE + " date text, "
	            + KEY_MEMBER_STATUS + " integer, "
	            + KEY_MEMBER_ADMIN + " integer);"; 
	/**
	 * Upgrade-only statement: fresh installs get the admin column straight from the members create
	 * statement above.
	 */
	public static final String DATABASE_ALTER_GROUPCHAT_MEMBER_TABLE_ADD_ADMIN =
			 "ALTER TABLE "  + TABLE_GROUP_CHAT_MEMBERS + " ADD COLUMN " + KEY_MEMBER_ADMIN + " integer";
	
	
	public static final String TABLE_VIPPIE_NUMBERS= "vippie_numbers";
	public static final String KEY_NUMBERS_ID = "id";
	public static final String KEY_NUMBERS_PHONE_NUMBER = "phone_number";
	public static final String KEY_NUMBERS_VIPPIE_NUMBER = "vippie_number";
	public static final String KEY_NUMBERS_MARK = "vippie_mark";
	public static final String KEY_NUMBERS_VIPPIE_ID = "vippie_id";
	public static final String KEY_NUMBERS_OS = "vippie_os";
	public static final String DATABASE_CREATE_NUMBERS_TABLE=
            "CREATE TABLE " + TABLE_VIPPIE_NUMBERS + " (" + KEY_NUMBERS_ID + " integer primary key autoincrement, " 
            + KEY_NUMBERS_PHONE_NUMBER + " text not null, "
            + KEY_NUMBERS_VIPPIE_NUMBER + " text not null, "
            + KEY_NUMBERS_MARK + " integer, "
            + KEY_NUMBERS_VIPPIE_ID + " integer, "
            + KEY_NUMBERS_OS + " text);" ;
	
	
	public static final String TABLE_VIPPIE_AVATARS= "vippie_avatars";
	public static final String KEY_AVATAR_ID = "id";
	public static final String KEY_AVATAR_VIPPIE_LOGIN = "vippie_login";
	public static final String KEY_AVATAR_LAST_CHANGE = "avatar_last_change";
	public static final String KEY_AVATAR_THUMBNAIL_FILENAME = "avatar_thumbnail_fialename";
	public static final String KEY_AVATAR_FILENAME = "avatar_filename";
	public static final String KEY_AVATAR_DOWNLOADED = "downloaded";
	public static final String DATABASE_CREATE_AVATART_TABLE=
            "CREATE TABLE " + TABLE_VIPPIE_AVATARS + " (" + KEY_AVATAR_ID + " integer primary key autoincrement, " 
            + KEY_AVATAR_VIPPIE_LOGIN + " text not null, "
            + KEY_AVATAR_LAST_CHANGE + " text not null, "
            + KEY_AVATAR_THUMBNAIL_FILENAME + " text, "
            + KEY_AVATAR_FILENAME + " text, "
            + KEY_AVATAR_DOWNLOADED + " text);" ; 
	
	 public static final String TABLE_POLICIES = "policies";
		
		public static final String KEY_POLICIES_IDENTIFY = "identify";
		public static final String KEY_POLICIES_TYPE = "type";
		
		public static final String KEY_POLICIES_ENABLE_CUSTOM_NOTIFICATION = "enable_customNotification";
		public static final String KEY_POLICIES_MESSAGE_RINGTONE = "message_ringtone";
		public static final String KEY_POLICIES_MESSAGE_VIBRATE = "message_vibrate";
		public static final String KEY_POLICIES_MESSAGE_POPUP_NOTIFICATION = "message_popup_notification";
		public static final String KEY_POLICIES_MESSAGE_LIGHT_HEX_TEXT = "message_light_hex_text";
		
		public static final String KEY_POLICIES_CALL_RINGTONE = "call_ringtone";
		public static final String KEY_POLICIES_CALL_VIBRATE = "call_vibrate";
		
		public static final String KEY_POLICIES_SAVE_INCOMING_MEDIA = "save_incoming_media";
		
		public static final String KEY_POLICIES_MUTE = "mute";
		public static final String KEY_POLICIES_SHOW_NOTIFICATIONS = "show_notifications";
		public static final String KEY_POLICIES_BACKROUND_IMAGE = "background_image";
		public static final String KEY_POLICIES_MUTE_PERIOD = "mute_period";
		
		
		
		/**
		 * Rows have no primary key, and identify is required. Lookups by identify and type are
		 * served by the index below. The light text column is not null but has a default, so
		 * inserts may omit it.
		 */
		public static final String DATABASE_CREATE_POLICIES_TABLE =
				"CREATE TABLE " + TABLE_POLICIES + 
				" (" + 		    
				KEY_POLICIES_IDENTIFY + " text not null, " +
				KEY_POLICIES_TYPE + " integer, " +
				
				KEY_POLICIES_ENABLE_CUSTOM_NOTIFICATION + " integer default 0, " +
				KEY_POLICIES_MESSAGE_RINGTONE + " text, " + 
				KEY_POLICIES_MESSAGE_VIBRATE + " integer, " +
				KEY_POLICIES_MESSAGE_POPUP_NOTIFICATION + " integer, " +
				KEY_POLICIES_MESSAGE_LIGHT_HEX_TEXT + " text not null default '', " + 
				 
				KEY_POLICIES_CALL_RINGTONE + " text, " + 
				KEY_POLICIES_CALL_VIBRATE + " integer, " +
								
				KEY_POLICIES_SAVE_INCOMING_MEDIA + " integer default 0, " +
				
				KEY_POLICIES_MUTE + " integer, " +
				KEY_POLICIES_SHOW_NOTIFICATIONS + " integer, " +
				KEY_POLICIES_BACKROUND_IMAGE + " text, " +
				KEY_POLICIES_MUTE_PERIOD + " text" +
								
				");" ; 

		/**
		 * The index is non-unique, so several rows may share an identify and type pair. It is
		 * created both in createTables and in the version-19 step, and SQLite drops it together
		 * with the table in dropTables.
		 */
		public static final String DATABASE_CREATE_INDEX_POLICIES = "CREATE INDEX indetify_typee ON policies (identify, type) ";

	
    private static final String DATABASE_NAME = "data";
    /**
     * Raising this number makes the next open run onUpgrade with the stored version as oldVersion.
     * Each new schema change also needs a step in applyDatabaseUpgrades guarded by that old
     * version.
     */
    private static final int DATABASE_VERSION = 28;

    
    
    /**
     * The single shared connection, set by open and cleared by release. It is null until open
     * succeeds and again after release.
     */
    private static SQLiteDatabase mDb;

    /**
     * Private, so instances are built only inside open. The null cursor factory gives the default
     * cursors.
     */
    private VippieDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);	        
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	
    	// Runs when the file has no schema yet, so a fresh install gets the latest structure in
    	// one pass without replaying any upgrade step.
    	createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.i(String.format("VippieDatabase - onUpgrade: %d -> %d", oldVersion, newVersion));
        //upgrading in place is possible starting from version 10 only, older versions are recreated
        boolean needRecreate = true;
        // Below version 10 no in-place path exists, so needRecreate stays true and all tables are
        // rebuilt, losing their rows.
        if(oldVersion >= 10) {        

	        try {
	        	// Running the steps in one transaction means a failure part way discards all of
	        	// them rather than leaving a half-upgraded schema, because endTransaction without
	        	// setTransactionSuccessful does not keep the changes.
	        	db.beginTransaction();
	            applyDatabaseUpgrades(db, oldVersion, newVersion);
	            db.setTransactionSuccessful();
	            // Cleared only after every step ran without throwing.
	            needRecreate = false;
	            Log.i("VippieDatabase - onUpgrade successful!");
	        } catch (Exception e) {
	        	Log.e("VippieDatabase - Error while upgrading database - recreate needed");
	            needRecreate = true;
	        } finally {
	        	// we need to check transaction state,
		        // because begin and endTransaction need to be always in the same onUpgrade call
		        // assume that always one transaction will be started  
	        	if(db.inTransaction()) {
	        		db.endTransaction();	        		
	        	}
	        }
        }
        
        // Reached for stored versions below 10 and after a failed upgrade. It runs only after the
        // transaction has been ended.
        if(needRecreate) {
        	recreateDatabase(db);        	
        }
    }
    
    /**
     * Delete all tables and create them again. Used to
     * ensure consistency of database
     * @param db
     */
    private static void recreateDatabase(SQLiteDatabase db) {
        Log.d("VippieDatabase - recreating database");        
        // Dropping first lets createTables run its plain CREATE statements, which would fail on
        // tables that still exist.
        dropTables(db);
        createTables(db);
    }
    
    // applies structure changes between oldVersion and newVersion
    private void applyDatabaseUpgrades(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("VippieDatabase - applying database upgrades");        

        
        // Each step runs when the stored version is at or below the step's version and the target
        // is above it, so steps apply in ascending order and every later step also runs. For
        // example, 15 to 28 skips the group chat tables, then adds the admin column, creates
        // policies with its index and adds the two photo columns. 21 to 28 runs no step and keeps
        // the schema as is.
        if(oldVersion <= 13 && newVersion > 13){
        	Log.v("Creating groupchat tables");
        	db.execSQL(DATABASE_CREATE_GROUPCHAT_GROUPS_TABLE);	
			db.execSQL(DATABASE_CREATE_GROUPCHAT_MEMBERS_TABLE);
        }        
        if (oldVersion <= 16 && newVersion > 16) {
            Log.v("ltering messages table v16");  

            db.execSQL(DATABASE_ALTER_GROUPCHAT_MEMBER_TABLE_ADD_ADMIN);    	                       
        }
        
        if (oldVersion <= 19 && newVersion > 19) {
            Log.v("Creating policies table ");  
            db.execSQL(DATABASE_CREATE_POLICIES_TABLE);
            db.execSQL(DATABASE_CREATE_INDEX_POLICIES);
        }
        
        if (oldVersion <= 20 && newVersion > 20) {
            Log.v("add GC photo timestamp and status");  
            // These statements are declared below this method. Because they are compile-time
            // constants, they can be used here.
            db.execSQL(DATABASE_ALTER_GROUPCHAT_TABLE_ADD_KEY_PHOTO_TIMESTAMP);
            db.execSQL(DATABASE_ALTER_GROUPCHAT_TABLE_ADD_KEY_PHOTO_EXIST);
        }        
 
    }    
       
    public static final String DATABASE_ALTER_GROUPCHAT_TABLE_ADD_KEY_PHOTO_TIMESTAMP =
        	 "ALTER TABLE "  + TABLE_GROUP_CHAT_GROUPS + " ADD COLUMN " + KEY_GROUP_PHOTO_TIMESTAMP + " integer";
    
    public static final String DATABASE_ALTER_GROUPCHAT_TABLE_ADD_KEY_PHOTO_EXIST =
        	 "ALTER TABLE "  + TABLE_GROUP_CHAT_GROUPS + " ADD COLUMN " + KEY_GROUP_PHOTO_EXIST + " integer";

    // *****************************************************************************************
    // CALLS DATALAYER SPECIFIC

    public static void open(Context context) {
    	 
    	// Only the first successful call builds the connection. Later calls keep the existing one,
    	// even when they pass a different context.
    	if (mDb == null) {
    		try {
    			// getWritableDatabase is where onCreate or onUpgrade run, so schema work happens
    			// synchronously inside this call.
    			mDb = new VippieDatabase(context).getWritableDatabase();
    		}catch(Exception e){
    			 // On failure mDb stays null, so getDatabase returns null and a later open tries
    			 // again.
    			 e.printStackTrace();
    			 Log.e("Error getting writable database");
    		}
        }
    }

    public static SQLiteDatabase getDatabase() {
        // Returns null before a successful open and after release.
        return mDb;
    }

    public static void clearData() {
        // A call before open or after release does nothing.
        if (mDb != null) {
        	clearTables(mDb);
        }
    }
    
    public static void release() {
        if (mDb != null) {
        	mDb.close();
        	// Resetting to null lets the next open create a new connection instead of handing out
        	// a closed one.
        	mDb = null;
        }
    }    
       
    // End of CALLS DATALAYER SPECIFIC
    // *****************************************************************************************
    
    private static void createTables(SQLiteDatabase db) {
    	db.execSQL(DATABASE_CREATE_GROUPCHAT_GROUPS_TABLE);	
		db.execSQL(DATABASE_CREATE_GROUPCHAT_MEMBERS_TABLE);	
		db.execSQL(DATABASE_CREATE_NUMBERS_TABLE);
		db.execSQL(DATABASE_CREATE_AVATART_TABLE);	
		db.execSQL(DATABASE_CREATE_POLICIES_TABLE);
		// The policies index must come after the policies table it refers to.
		db.execSQL(DATABASE_CREATE_INDEX_POLICIES);
    }
    
    // removes the whole database table structure
    private static void dropTables(SQLiteDatabase db) {
    	// IF EXISTS lets this run on an older database that never had some of these tables.
    	db.execSQL("DROP TABLE IF EXISTS "+TABLE_GROUP_CHAT_GROUPS);
    	db.execSQL("DROP TABLE IF EXISTS "+TABLE_GROUP_CHAT_MEMBERS);    	 
    	db.execSQL("DROP TABLE IF EXISTS "+TABLE_VIPPIE_NUMBERS);
    	db.execSQL("DROP TABLE IF EXISTS "+TABLE_VIPPIE_AVATARS);   	 
    	db.execSQL("DROP TABLE IF EXISTS "+TABLE_POLICIES);    	 
    }    
    
    // removes all rows from the tables, keeping their structure
    private static void clearTables(SQLiteDatabase db) {
    	// Rows are deleted one table at a time, outside any transaction, and the schema and the
    	// policies index stay in place.
    	db.execSQL("DELETE FROM "+TABLE_GROUP_CHAT_GROUPS);
    	db.execSQL("DELETE FROM "+TABLE_GROUP_CHAT_MEMBERS);    	 
    	db.execSQL("DELETE FROM "+TABLE_VIPPIE_NUMBERS);
    	db.execSQL("DELETE FROM "+TABLE_VIPPIE_AVATARS);   	 
    	db.execSQL("DELETE FROM "+TABLE_POLICIES);
    }
    
    
    
}
