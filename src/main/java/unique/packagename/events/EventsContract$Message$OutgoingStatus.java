package unique.packagename.events;

/**
     * Outgoing message status values
     */
    public interface EventsContract$Message$OutgoingStatus {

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
