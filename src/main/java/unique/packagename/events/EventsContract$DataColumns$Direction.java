package unique.packagename.events;

/**
 * Values for the direction column. 0 and 1 agree with Call.Direction.
 */
public interface EventsContract$DataColumns$Direction {
        /**
         * Indicates an outgoing event.
         */
        public static final int OUTGOING = 0;

        /**
         * Indicates an incoming event.
         */
        public static final int INCOMING = 1;
    }
