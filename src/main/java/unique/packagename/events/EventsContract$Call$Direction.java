package unique.packagename.events;

/**
 * Call direction values. 0 and 1 match DataColumns.Direction, and 2 and 3 add missed and failed.
 */
public interface EventsContract$Call$Direction {
	public static final int OUTGOING = 0;
	public static final int INCOMING = 1;
	public static final int MISSED = 2;
	public static final int FAILED = 3;
}
