package unique.packagename.events;

/**
 * Incoming message states, rising from new to confirmed to read.
 */
public interface EventsContract$Message$IncomingStatus {

        public static final int NEW = 0;

        public static final int CONFIRMED = 1;

        public static final int READ = 2;

    }
