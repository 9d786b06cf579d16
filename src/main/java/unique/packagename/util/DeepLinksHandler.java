package unique.packagename.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class DeepLinksHandler {
    private static final String TAG = "DeepLinksHandler";
    public static final String LINK_CALL = "call?number=";
    public static final String LINK_VIDEO = "video?number=";
    public static final String LINK_MESSAGE = "message?number=";
    public static final String LINK_VM = "voicemail";
    public static final String LINK_GC = "groupchat";
    public static final String LINK_BUY_NUMBER = "buy_number";
    public static final String LINK_CALLS_HISTORY = "calls_history";
    public static final String LINK_CONTACTS = "contacts";
    public static final String LINK_SETTINGS = "settings";
    public static final String LINK_DIALPAD = "dialpad";
    public static final String LINK_FIND_FRIENDS = "find_friends";
    public static final String LINK_TOPUP = "topup";
    public static final String LINK_ACCOUNT = "account";
    public static final String LINK_TEXT_HISTORY = "text_history";
    public static final String LINK_NUMBER_DETAILS = "number_details";
    public static final String LINK_PROFILE = "profile";
    public static final String LINK_PROFILE_DETAILS = "profile_details";
    private static final int TYPE_FREE_CALL = 1;
    private static final int TYPE_PAID_CALL = 2;
    private static final int TYPE_VIDEO_CALL = 3;
    private static final int TYPE_VM = 4;
    public static final String LINK_PLANS = "plans";
    public static final String LINK_RATES = "rates?iso=";
    public static final String LINK_ADD_CONTACT = "add_contact";
    public static final String LINK_SET_NUMBER = "set_phonenumber";
    public static final String LINK_SHOW_PLAN = "plan?id=";
    public static final String LINK_INVITE = "invite_friends";
    public static final String LINK_SIGNUP = "signup";
    public static final String LINK_LOGIN = "login";
    public static final String LINK_HELP = "help";

    private static final String URI_PREFIX = "vippie://";

    /**
     * Returns true as soon as one prefix matches, even when that action does nothing. Returns
     * false when no prefix matches, so the caller can fall back to other handling.
     */
    public static boolean handleAction(Activity activity, String action) {
        boolean actionHandled = false;

        for (DeepLinksHandler$LinkAction name : DeepLinksHandler$LinkActions.values()) {
            if (action.startsWith(name.getName())) {
                name.execute(activity, action);
                actionHandled = true;
                break;
            }
        }

        return actionHandled;
    }

    public static boolean handleIntent(Activity activity, Intent intent) {
        String action = intent.getAction();
        Uri uri = intent.getData();

        if (action != null && uri != null) {
            String realAction = uri.toString().replace(URI_PREFIX, "");
            return handleAction(activity, realAction);
        } else {
            return false;
        }
    }
}
