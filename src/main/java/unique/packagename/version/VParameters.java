/*
 * Holds build-time constants for the client: server endpoints, feature switches, call routing
 * prefixes, third-party identifiers and default preference values, all read directly as static
 * fields.
 */
package unique.packagename.version;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection.IceServer;

/**
 * Primitive and String constants here are compile-time constants, so the compiler copies their
 * values into the classes that read them; changing one needs those classes rebuilt.
 */
public class VParameters {

	/*
	 * Default build parameters.
	 */
	public static final int REGISTRATION_TYPE = 3;

	public static final String VIPPIE_WEB_SERVER = "https://wa.voip-provider.example";
	public static final String VIPPIE_AUTHORISATION = "YOUR_AUTHORISATION_HERE";

	public static final String QR_LOGIN_SERVER = "https://uk.voip-provider.example/api/Qr";

	public static final String PROVISIONING_SERVER =""; 
	public static final String PROVISIONING_PROVIDER = "p1";

	/**
	 * These switches are constants, so code guarded by one that is false can be left out by the
	 * compiler.
	 */
	public static final boolean DIDS_ENABLED = true;

	public static final String CALL_THROUGH_ACCESS_NUMS_URL = "http://account.chat-operator.example/access_ani.xml";

	public static final boolean PLANS_ENABLED = true;
	public static final boolean WEB_PAYMENTS_ENABLED = true;
	public static final boolean GOOGLE_IAP_ENABLED = false;

	public static final String RECHARGE_URL = "https://www.app-vendor.example/topup";

	public static final  String ONLINE_SHOP_URL ="https://waw.voip-provider.example/osand/";

	public static final boolean BONUS_ENABLED = false;
	public static final boolean TRANSFER_ENABLED = true;
	
	public static final String TRANSFER_URL = "";
	public static final boolean FAVORITES_ENABLED = true;
	public static final boolean GROUP_CHAT_ENABLED = true;

	public static final String REFER_URL = "";

	public static final boolean INTRO_ENABLED = false;

	public static final boolean ADMOB_ENABLED = false;

	public static final boolean WEB_INTRO = true;

	/**
	 * The array reference is final, but its elements can still be reassigned by any caller.
	 */
	public static final int[] INVITE_FRIENDS_OPTIONS = { 0, 1 };


	public static final boolean LOGIN_ONLY = false;

	public static final String PREFIX_ONNET = "";
	public static final String PREFIX_OFFNET = "int";

	public static final String TURN_PORT = "3490";
	/**
	 * Starts empty and is a shared mutable list, so servers added at runtime are seen by every
	 * reader of this field.
	 */
	public static final List<IceServer> ICE_SERVER_LIST = new ArrayList<IceServer>();



	//Settings for GoogleAnalytics
	public static final boolean GOOGLE_ANALYTICS_ENABLED = true;

	public static final boolean SHOW_FEEDBACK_MSG = false;
	public static final int SHOW_FEEDBACK_MSG_ON_LAUNCH_NR = 5;
	public static final int SHOW_FEEDBACK_MSG_ON_DAY = 2;

	public static final boolean CHECK_NUMBER_FOR_VIPPIE = false;

	public static final boolean IS_CUSTOM_TOPUP_LOGIN = false;

	public static final String PUSH_C2DM_GOOGLE_ACCOUNT = "YOUR_PUSH_SENDER_ID";

	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String FACEBOOK_LINK_TO_APP = "www.app-vendor.example/gv";
	public static final String FACEBOOK_LINK_TO_ICON = "";

	public static final String SMS_ACTIVATION_CODE_SENDER = "Vippie";
	/**
	 * This text contains no regex metacharacters, so used as a pattern it matches itself
	 * literally.
	 */
	public static final String SMS_ACTIVATION_CODE_REGEX = "Your Vippie code is:";


	public static final int DEFAULT_PREFERENCE_OFFLINE = 1;
	public static final int DEFAULT_PREFERENCE_GSM = 1;
	public static final int DEFAULT_PREFERENCE_WIFI = 0;

	public static final boolean CALL_THROUGH_ENABLE = true;

	public static final boolean MOBILE_TOP_UP_ENABLE = false;

}
