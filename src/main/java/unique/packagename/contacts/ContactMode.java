/*
 * Encodes how the contacts screen is opened by writing an enum ordinal into an Intent under the
 * "mode" extra, and decodes it back. setMode dispatches to the constant's own setupStartIntent,
 * and getModeFromIntent reverses it through values(), so writer and reader must agree on the order
 * of the constants. A separate int type filter can be attached under the "filter" extra.
 */
package unique.packagename.contacts;

import android.content.Intent;

public enum ContactMode {
    NORMAL {
        @Override
        final void setupStartIntent(Intent intent) {
            intent.putExtra(ACTIVITY_MODE_INTENT_KEY, NORMAL.ordinal());
        }

    },
    PICK_MULTIPLE_VIPPIE_NUMBER {
        @Override
        final void setupStartIntent(Intent intent) {
            intent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_MULTIPLE_VIPPIE_NUMBER.ordinal());
        }
    },
    PICK_PHONE_NUMBER_FOR_SHARE {
        @Override
        final void setupStartIntent(Intent intent) {
            intent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_PHONE_NUMBER_FOR_SHARE.ordinal());
        }

    },
    PICK_PHONE_NUMBER {
        @Override
        final void setupStartIntent(Intent intent) {
            intent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_PHONE_NUMBER.ordinal());
        }

    },
    PICK_CONTACT_ID {
        @Override
        final void setupStartIntent(Intent intent) {
            intent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_CONTACT_ID.ordinal());
        }
    },
    PICK_PHONE_NUMBER_FOR_TELL {
        @Override
        final void setupStartIntent(Intent intent) {
            intent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_PHONE_NUMBER_FOR_TELL.ordinal());
        }
    },
    PICK_PHONE_NUMBER_FOR_TELL_SMS {
        @Override
        final void setupStartIntent(Intent intent) {
            intent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_PHONE_NUMBER_FOR_TELL_SMS.ordinal());

        }
    },
    PICK_CONTACT {
        @Override
        final void setupStartIntent(Intent intent) {
            intent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_CONTACT.ordinal());
        }
    };

    public static final String ACTIVITY_MODE_INTENT_KEY = "mode";
    public static final String KEY_URI = "uri";
    public static final String INTENT_EXTRA_TYPE_FILTER = "filter";
    /**
     * Plain int codes passed to setTypeFilter; nothing here checks that a stored value is one of
     * them.
     */
    public static final int TYPE_FILTER_NONE = 0;
    public static final int TYPE_FILTER_VIPPIE = 1;
    public static final int TYPE_FILTER_ALL = 2;
    public static final int TYPE_FILTER_FAVORITE = 3;

    /**
     * Each constant overrides this to store its own ordinal; e.g. PICK_PHONE_NUMBER, fourth in
     * declaration order, writes 3, and reading 3 back yields values()[3], the same constant.
     */
    abstract void setupStartIntent(Intent intent);

    public static void setMode(ContactMode mode, Intent intent) {
        mode.setupStartIntent(intent);
    }

    public static void setTypeFilter(Intent intent, int type) {
        intent.putExtra(INTENT_EXTRA_TYPE_FILTER, type);
    }

    public static ContactMode getModeFromIntent(Intent intent) {
        // A null intent, or one without the extra, yields NORMAL; a stored ordinal outside 0 to 7
        // makes the array index throw.
        ContactMode mode = NORMAL;
        if (intent != null) {
            int i = intent.getIntExtra(ACTIVITY_MODE_INTENT_KEY, NORMAL.ordinal());
            mode = ContactMode.values()[i];
        }
        return mode;
    }
}
