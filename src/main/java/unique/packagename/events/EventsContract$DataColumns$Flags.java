package unique.packagename.events;

/**
 * Values stored in the flags column, which is read at FLAGS_CURSOR_INDEX 23.
 */
public interface EventsContract$DataColumns$Flags {

        /**
         * Flag value for open storage.
         */
        public static final int FLAG_OPEN_STORAGE = 1;
    }
