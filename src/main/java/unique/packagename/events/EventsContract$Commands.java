package unique.packagename.events;

/**
 * This class represents columns used to save commands in database
 */
public interface EventsContract$Commands {
	/**
	 * Content item type used for SIP link commands
	 */
	public static final int SIPLINK_CONTENT_ITEM_TYPE = -1;

}
