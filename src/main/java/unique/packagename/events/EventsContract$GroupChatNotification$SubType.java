package unique.packagename.events;

public enum EventsContract$GroupChatNotification$SubType {
        NEW_GROUP(41), LEAVE_GROUP(42), DEL_MEMBER(43), SUBJECT_CHANGE(44), PHOTO_CHANGE(45), ADD_MEMBER(46),

        DEL_GROUP(47), JOIN_GROUP(48), ADD_ADMINS(49), DEL_ADMINS(50), DEL_YOU(51), VIDEO_CHANGE(52), FAKE(53);

        private int subtype;

        EventsContract$GroupChatNotification$SubType(int subtype) {
            this.subtype = subtype;
            // Each constant registers itself in intToSubtype as it is built. Reading that map
            // directly before this enum is loaded finds it empty.
            EventsContract$GroupChatNotification.intToSubtype.put(subtype, this);

        }

        public final int getSubtype() {
            return subtype;
        }

        /**
         * Calling this loads the enum first. It returns null for unregistered numbers such as 40
         * or 54, and for null.
         */
        public static EventsContract$GroupChatNotification$SubType fromSubtype(Integer subtype) {
            return EventsContract$GroupChatNotification.intToSubtype.get(subtype);
        }
    }
