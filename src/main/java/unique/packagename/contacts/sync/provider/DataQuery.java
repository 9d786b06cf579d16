/*
 * Describes one query over the contacts Data table: the projection, a selection by raw contact id,
 * and column indices into that projection.
 */
package unique.packagename.contacts.sync.provider;

import android.net.Uri;
import android.provider.ContactsContract;

final class DataQuery
{
	public static final String[] PROJECTION =
	{
		ContactsContract.Data._ID,
		ContactsContract.Data.MIMETYPE,
		ContactsContract.Data.DATA1,
		ContactsContract.Data.DATA2,
		ContactsContract.Data.DATA3,
		ContactsContract.Data.DATA7,
		ContactsContract.Data.DATA10,
		ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID,
		ContactsContract.Data.RAW_CONTACT_ID
	};

	public static final Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;
	
	public static final String SELECTION = ContactsContract.Data.RAW_CONTACT_ID + "=?";

	/**
	 * These indices follow the order of PROJECTION, so reordering or inserting a column there
	 * shifts every index from that point on.
	 */
	public static final int COLUMN_ID = 0;
	public static final int COLUMN_MIMETYPE = 1;
	public static final int COLUMN_DATA1 = 2;
	public static final int COLUMN_DATA2 = 3;
	public static final int COLUMN_DATA3 = 4;
	public static final int COLUMN_DATA7 = 5;
	public static final int COLUMN_DATA10 = 6;
	public static final int COLUMN_GROUP_ID = 7;
	public static final int COLUMN_RAW_CONTACT_ID = 8;

	/**
	 * Several aliases share one index because the meaning of a DATAn column depends on the row's
	 * MIME type: DATA1 holds the address for an Email row and the number for a Phone row.
	 */
	public static final int COLUMN_EMAIL_ADDRESS = COLUMN_DATA1;

	public static final int COLUMN_PHONE_NUMBER = COLUMN_DATA1;

	public static final int COLUMN_DISPLAY_NAME = COLUMN_DATA1;

	public static final int COLUMN_GIVEN_NAME = COLUMN_DATA2;

	public static final int COLUMN_FAMILY_NAME = COLUMN_DATA3;

	public static final int COLUMN_CITY = COLUMN_DATA7;
	public static final int COLUMN_COUNTRY = COLUMN_DATA10;

	private DataQuery()
	{

	}
}
