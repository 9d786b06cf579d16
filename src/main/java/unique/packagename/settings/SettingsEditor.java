/*
 * Keeps an in-memory table of typed application settings backed by the default SharedPreferences
 * of a Context. The constructor registers one Setting per key with its type and default through
 * initDefaults, then load copies any stored values over those defaults. Callers read and change
 * values through get and the typed setSetting overloads, and nothing reaches storage until commit
 * writes every persisted setting in one editor batch. Each Setting keeps its value as a string and
 * parses it on demand. A per-setting flag decides whether load and save touch storage at all, so
 * keys registered with that flag off live only in memory.
 */
package unique.packagename.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.jalvatra.settings.Settings;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.settings.preference.AutoDownloadPreference;
import unique.packagename.util.VersionManager;

public class SettingsEditor {

	/**
	 * Default for KEY_SETTINGS_VERSION_CODE; that setting is registered as not persisted, so every
	 * new editor starts at this value.
	 */
	public static final int DEFAULT_SETTINGS_VERSION_CODE = 1;
	public static final String DEFAULT_CALL_THRU_NUMBER = "";
	public static final boolean DEFAULT_CALL_THRU_VALUE = true;
	/**
	 * The timestamp setting is STRING-typed, so its default is the text "0" rather than an int.
	 */
	public static final String DEFAULT_ACTIVATION_TIMESTAMP = "0";
	public static final String DEFAULT_ACTIVATION_CODE = "";
	public static final String DEFAULT_ACTIVATION_CODE_MD5 = "";
	public static final String DEFAULT_MSISDN_PREFIX = "";
	public static final String DEFAULT_AUTH_USER_NAME = "";
	public static final String DEFAULT_REGISTRATION_NUMBER_SENT = "";
	public static final String DEFAULT_REGISTRATION_COUNTRY_SENT = "";
	public static final String DEFAULT_RINGTONE_SMS = "";
	public static final String DEFAULT_MY_PROFILE_EMAIL = "";
	public static final String DEFAULT_MY_PROFILE_ALC = "";

	public static final String KEY_FIRST_AVATAR_CHECK = "first_avatar_check";
	/**
	 * Declared as a boxed Boolean; when passed to Setting it is unboxed, so it selects the boolean
	 * constructor and is stored as "true".
	 */
	public static final Boolean DEFAULT_FIRST_AVATAR_CHECK = true;
	public static final String KEY_MSISDN = "settings_key_msisdn";
	public static final String DEFAULT_MSISDN = "";
	public static final String KEY_MSISDN_PREFIX = "own_msisdn_prefix";
	public static final String KEY_USER_NAME = "settings_key_user_name";
	public static final String DEFAULT_USER_NAME = "";
	public static final String KEY_PASSWORD = "settings_key_password";
	public static final String DEFAULT_PASSWORD = "";
	public static final String KEY_AUTH_USER_NAME = "settings_key_auth_user_name";
	public static final String KEY_COUNTRY_CODE = "settings_key_country_code";
	public static final String DEFAULT_COUNTRY_CODE = "";
	public static final String KEY_COUNTRY_ISO = "settings_key_country_iso";
	public static final String DEFAULT_COUNTRY_ISO = "";
	public static final String KEY_DISPLAY_NAME = "settings_key_display_name";
	public static final String DEFAULT_DISPLAY_NAME = "";
	public static final String KEY_SIP_SERVER = "settings_key_sip_server";
	public static final String KEY_SIP_SERVER_DISABLE = "settings_disable_auto_server";
	public static final String KEY_FORCE_CUSTOM_SERVER = "settings_force_custom_server";
	public static final String KEY_SIP_PORT = "settings_key_sip_port";
	public static final String KEY_SIP_TUNNEL_PORT = "settings_key_sip_tunnel_port";
	public static final String KEY_SIP_TUNNEL_REMOTE_PORT = "settings_key_sip_tunnel_remote_port";
	public static final String KEY_SIP_TUNNEL_LOCAL_IP = "settings_key_sip_tunnel_local_id";
	public static final String KEY_SIP_TUNNEL_REMOTE_IP = "settings_key_sip_tunnel_remote_ip";
	public static final String KEY_REGION_ISO = "region_iso";
	public static final String KEY_WEB_SERVER_URL = "web_server_url";
	public static final String KEY_PROVISIONING_SERVER_URL = "provisioning_server_url";
	public static final String KEY_QR_PORTAL_URL = "qr_portal_url";
	public static final String KEY_ONLINE_SHOP_URL = "online_shop_url";
	public static final String KEY_CALL_THRU_URL = "callthru_url";
	public static final String KEY_TUNNEL_IDS = "settings_key_tunnel_ids";
	public static final String KEY_TUNNEL_USE_NEXT = "settings_key_tunnel_use_next";
	public static final String KEY_TUNNEL_CURRENT = "settings_key_tunnel_current";

	public static final String KEY_ERROR_REPORTS_INFO = "settings_key_complex_connection_info";
	public static final String KEY_VSL_LAST_SUCCESSFULL_CON = "settings_key_vsl_last_successfull_con";
	public static final String KEY_SIP_PRESENCE_PUBLISH_METHOD = "settings_key_sip_presence_publish_method";
	/**
	 * Values for KEY_SIP_PRESENCE_PUBLISH_METHOD. That setting is STRING-typed, so the int is kept
	 * as text: the default becomes "2" and must be written back with setSetting(key, String), not
	 * the int overload.
	 */
	public static final int PRESENCE_PUBLISH_METHOD_AGENT = 2;
	public static final int PRESENCE_PUBLISH_METHOD_P2P = 3;
	public static final int DEFAULT_SIP_PRESENCE_PUBLISH_METHOD = PRESENCE_PUBLISH_METHOD_AGENT;

	public static final String KEY_OUTBOUND_PROXY = "settings_key_outbound_proxy";
	public static final String DEFAULT_OUTBOUND_PROXY = "";
	public static final String KEY_STUN_MODE = "settings_key_stun_mode";
	public static final int DEFAULT_STUN_MODE = 1;
	public static final String KEY_STUN_SERVER = "settings_key_stun_server";
	public static final String DEFAULT_STUN_SERVER = "";
	public static final String KEY_ENABLED_ICE = "settings_key_enabled_ice";
	public static final boolean DEFAULT_ENABLED_ICE = true;
	public static final String KEY_ENABLED_TURN = "settings_key_enabled_turn";
	public static final boolean DEFAULT_ENABLED_TURN = false;
	public static final String KEY_TURN_SERVER = "settings_key_turn_server";
	public static final String DEFAULT_TURN_SERVER = "";
	public static final String KEY_TURN_REALM = "settings_key_turn_realm";
	public static final String DEFAULT_TURN_REALM = "VoipTurn";
	public static final String KEY_TURN_USERNAME = "settings_key_turn_username";
	public static final String DEFAULT_TURN_USERNAME = "test";
	public static final String KEY_TURN_PASSWORD = "settings_key_turn_password";
	public static final String DEFAULT_TURN_PASSWORD = "1234";
	public static final String KEY_SIP_INSTANCE = "settings_key_sip_instance";
	public static final String KEY_REG_ID = "settings_key_reg_id";

	public static final String KEY_CONTACT_REWRITE = "settings_key_allow_contact_rewrite";
	public static final boolean DEFAULT_CONTACT_REWRITE = false;
	public static final String KEY_DEFAULT_CALL = "settings_key_default_call";
	public static final int DEFAULT_DEFAULT_CALL = 0;
	public static final String KEY_VIDEO_FRONT_CAMERA = "settings_key_video_front_camera";
	public static final boolean DEFAULT_VIDEO_FRONT_CAMERA = true;
	public static final String KEY_VIDEO_TABLET_FIX = "settings_key_video_tablet_fix";
	public static final boolean DEFAULT_VIDEO_TABLET_FIX = false;
	public static final String KEY_VIDEO_CAMERA_PREVIEW_FIX = "settings_key_video_preview_horizontal_flip_fix";
	public static final boolean DEFAULT_VIDEO_CAMERA_PREVIEW_FIX = false;
	public static final String KEY_AUDIO_BPS_ENABLE = "settings_key_audio_bitrate_enabled";
	/**
	 * Shared default for three flags: the audio and video bitrate switches and
	 * KEY_LOW_DATA_ENABLED all start from this one value, so changing it changes all three.
	 */
	public static final boolean DEFAULT_LOW_DATA_USAGE = false;
	public static final String KEY_AUDIO_BPS = "settings_key_audio_bitrate";
	/**
	 * Numeric defaults for the bitrate settings, which are STRING-typed; they are held as "32" and
	 * "512" and read back with getString.
	 */
	public static final int DEFAULT_AUDIO_BPS = 32;
	public static final String KEY_VIDEO_BPS_ENABLE = "settings_key_video_bitrate_enabled";
	public static final String KEY_VIDEO_BPS = "settings_key_video_bitrate";
	public static final int DEFAULT_VIDEO_BPS = 512;
	public static final String KEY_VIDEO_FPS = "settings_key_video_frame_rate";
	public static final String DEFAULT_VIDEO_FPS = "0";
	public static final String KEY_VIDEO_RES = "settings_key_video_resolution";
	public static final String DEFAULT_VIDEO_RES = "0";
	public static final String KEY_LOW_DATA_ENABLED = "settings_low_data_usage_enabled";
	public static final String KEY_RINGTONE = "settings_key_ringtone";
	public static final String DEFAULT_RINGTONE = "";
	public static final String KEY_RINGTONE_SMS = "settings_sms_key_ringtone";
	public static final String KEY_KEYTONES = "settings_key_keytones";
	public static final boolean DEFAULT_KEYTONES = true;
	public static final String KEY_VIBRATION = "settings_key_vibration";
	public static final boolean DEFAULT_VIBRATION = true;
	public static final String KEY_BLUETOOTH = "settings_key_bluetooth";
	public static final boolean DEFAULT_BLUETOOTH = false;
	public static final String KEY_EC = "settings_key_ec";
	public static final boolean DEFAULT_EC = true;
	public static final String KEY_VOICEMAIL = "settings_key_voice";
	public static final String KEY_VOICEMAIL_ENABLED = "settings_voicemail_enabled";
	public static final String DEFAULT_VOICEMAIL = "";
	public static final boolean DEFAULT_VOICEMAIL_ENABLED = true;
	public static final String KEY_OPERATOR_CODE = "settings_key_operator_code";
	public static final String DEFAULT_OPERATOR_CODE = "";
	public static final String KEY_ADVERTISEMENT_URL = "settings_key_advertisement_url";
	public static final String DEFAULT_KEY_ADVERTISEMENT_URL = "";
	public static final String KEY_BALANCE_URL = "settings_key_balance_url";
	/**
	 * Taken from VersionManager when this class loads, so the balance URL default follows that
	 * class rather than being fixed here.
	 */
	public static final String DEFAULT_KEY_BALANCE_URL = VersionManager.BALANCE_URL;

	public static final String KEY_TRANSPORT = "settings_key_transport";
	/**
	 * Computed by the Settings.Transport helper from the mode name; the result becomes the STRING
	 * default of KEY_TRANSPORT.
	 */
	public static final String DEFAULT_TRANSPORT = Settings.Transport.getMode("TLS");
	public static final String KEY_SECURITY_TRANSPORT = "settings_key_call_security_mode";
	public static final String DEFAULT_SECURITY_TRANSPORT = "0";
	public static final String KEY_MESSAGE_TYPE = "settings_key_message_type";
	public static final int DEFAULT_MESSAGE_TYPE = 0;

	public static final String KEY_NATIVE_CALL_MODE = "settings_key_native_call_mode";
	public static final int DEFAULT_NATIVE_CALL_MODE = 0;
	public static final String KEY_SERVICE_AUTO_START = "settings_key_service_auto_start";
	public static final boolean DEFAULT_SERVICE_AUTO_START = true;
	public static final String KEY_G729 = "settings_key_G729";
	public static final boolean DEFAULT_G729 = true;
	public static final String KEY_G722_16000 = "settings_key_G722_16000";
	public static final boolean DEFAULT_G722_16000 = true;
	public static final String KEY_PCMU_8000 = "settings_key_PCMU_8000";
	public static final boolean DEFAULT_PCMU_8000 = true;
	public static final String KEY_PCMA_8000 = "settings_key_PCMA_8000";
	public static final boolean DEFAULT_PCMA_8000 = true;
	public static final String KEY_SILK_8000 = "settings_key_SILK_8000";
	public static final boolean DEFAULT_SILK_8000 = true;
	public static final String KEY_SILK_12000 = "settings_key_SILK_12000";
	public static final boolean DEFAULT_SILK_12000 = false;
	public static final String KEY_SILK_16000 = "settings_key_SILK_16000";
	public static final boolean DEFAULT_SILK_16000 = false;
	public static final String KEY_SILK_24000 = "settings_key_SILK_24000";
	public static final boolean DEFAULT_SILK_24000 = false;
	public static final String KEY_GSM_8000 = "settings_key_GSM_8000";
	public static final boolean DEFAULT_GSM_8000 = true;
	public static final String KEY_AMR_NB = "settings_key_AMR_8000_1";
	public static final boolean DEFAULT_AMR_NB_8000_1 = true;
	public static final String KEY_AMR_WB = "settings_key_AMR_WB_16000_1";
	public static final boolean DEFAULT_AMR_WB_16000_1 = false;
	public static final String KEY_SPEEX_16000 = "settings_key_speex_16000";
	public static final boolean DEFAULT_SPEEX_16000 = false;
	public static final String KEY_SPEEX_8000 = "settings_key_speex_8000";
	public static final boolean DEFAULT_SPEEX_8000 = true;
	public static final String KEY_ILBC_8000 = "settings_key_iLBC_8000";
	public static final boolean DEFAULT_ILBC_8000 = false;
	public static final String KEY_H264_1 = "settings_key_H264_116";
	public static final boolean DEFAULT_H264_1 = true;
	public static final String KEY_H264_2 = "settings_key_H264_117";
	public static final boolean DEFAULT_H264_2 = false;
	public static final String KEY_H263_1998_90000 = "settings_key_H263_1998_115";
	public static final boolean DEFAULT_H263_1998_90000 = false;
	public static final String KEY_H263_90000 = "settings_key_H263_34";
	public static final boolean DEFAULT_H263_90000 = false;

	/**
	 * KEY_ACTIVATED is registered as not persisted with a literal false default;
	 * DEFAULT_WAS_REGISTERED on the next line is the default of KEY_WAS_REGISTERED, not of this
	 * key.
	 */
	public static final String KEY_ACTIVATED = "activated";
	public static final boolean DEFAULT_WAS_REGISTERED = false;
	public static final String KEY_SMS_ACTIVATION_CODE = "settings_key_sms_activation_code";
	public static final String DEFAULT_SMS_ACTIVATION_CODE = "";
	public static final String KEY_SMS_ACTIVATION_CODE_IS_READ = "settings_key_sms_activation_code_is_read";
	public static final boolean DEFAULT_SMS_ACTIVATION_CODE_IS_READ = true;
	public static final String KEY_ACTIVATION_CODE = "settings_key_activation_code";

	/**
	 * Default for the INT-typed activation code mode; "-1" parses like any other int, so
	 * getValueInt returns -1 until a mode is set.
	 */
	public static final int DEFAULT_ACTIVATION_CODE_MODE = -1;
	public static final String KEY_ACTIVATION_CODE_MODE = "settings_key_activation_code_mode";
	public static final String KEY_ACTIVATION_CODE_MD5 = "settings_key_activation_code_md5";
	public static final String KEY_ACTIVATION_TIMESTAMP = "settings_key_activation_timestamp";
	public static final String KEY_ACTIVATION_PREFIX_URL = "settings_key_activation_prefix_url";
	public static final String KEY_ACTIVATION_PREFIX_URL_BACKUP = "settings_key_activation_prefix_url_backup";
	public static final boolean DEFAULT_KEY_SIP_BCK_TUNNEL_AVAILABLE = false;
	public static final boolean DEFAULT_KEY_SIP_USE_BCK_TUNNEL = false;

	public static final String KEY_DTMF_MODE = "settings_key_dtmf_mode";
	public static final int DEFAULT_DTMF_MODE = 0;

	public static final String KEY_NATIVE_CALLLOG = "settings_key_native_calllog";
	public static final boolean DEFAULT_NATIVE_CALLLOG = true;

	public static final String KEY_WAS_REGISTERED = "settings_key_was_registered";
	public static final String KEY_FIRST_PAYMENT = "settings_key_first_payment";
	public static final String KEY_LAST_ACTIVATED_USERNAME = "settings_key_last_activated_username";
	public static final String DEFAULT_LAST_ACTIVATED_USERNAME = "";

	public static final String KEY_CALL_THRU_ENABLE = "settings_key_callthru_enabled";
	public static final String KEY_CALL_THRU_NUMBER = "settings_key_callthru_number";
	public static final String KEY_AUTOANSWER_AUDIO = "settings_key_auto_answer_audio";
	public static final boolean DEFAULT_AUTOANSWER_AUDIO = false;
	public static final String KEY_AUTOANSWER_VIDEO = "settings_key_auto_answer_video";
	public static final boolean DEFAULT_AUTOANSWER_VIDEO = false;

	public static final String KEY_LAST_NUMBER_FROM_DIALPAD = "settings_key_last_number_from_dialpad";
	public static final String DEFAULT_LAST_NUMBER_FROM_DIALPAD = "";

	public static final String KEY_STATUS_BAR_CUSTOM_TEXT = "settings_key_status_bar_custom_text";
	public static final String DEFAULT_STATUS_BAR_CUSTOM_TEXT = "";

	public static final String KEY_VOICEMAIL_SEND_EMAIL = "settings_voicemail_attachment_email";
	public static final String DEFAULT_VOICEMAIL_SEND_EMAIL = "";

	public static final String KEY_FACEBOOK_TOKEN = "settings_key_facebook_token";
	public static final String DEFAULT_FACEBOOK_TOKEN = "";

	public static final String KEY_FACEBOOK_EXPIRES = "settings_key_facebook_expires";
	public static final int DEFAULT_FACEBOOK_EXPIRES = 0;

	public static final String KEY_LOG_SENDER_EMAIL = "settings_key_log_sender_email";

	public static final String KEY_WAS_SMS_SENT = "settings_key_was_sms_send";
	public static final boolean DEFAULT_WAS_SMS_SENT = false;

	public static final String KEY_PUSH_NOTIFICATIONS = "settings_key_push_notifications";

	/**
	 * Default of the three privacy settings registered near the end of initDefaults; they are
	 * STRING-typed, so the stored value is this text itself.
	 */
	public static final String TYPE_EVERYONE = "TYPE_EVERYONE";

	public static final boolean DEFAULT_PUSH_NOTIFICATIONS = true;

	public static final String KEY_POP_UP_NOTIFICATIONS = "settings_key_pop_up_notifications";
	public static final boolean DEFAULT_POP_UP_NOTIFICATIONS = false;

	public static final String KEY_PUSH_REGISTRATION_ID = "settings_key_push_reg_id";
	public static final String DEFAULT_PUSH_REGISTRATION_ID = "";

	public static final String KEY_LAST_CONTACTS_VERIFY = "last_contacts_verify";
	public static final String DEFAULT_LAST_CONTACTS_VERIFY = "";

	public static final String KEY_REGISTRATION_NUMBER = "settings_key_registration_username";
	public static final String KEY_USE_VIPPIE_RINGTONE_SMS = "settings_use_vippie_sms_ring";
	public static final String KEY_USE_VIPPIE_RINGTONE = "settings_use_vippie_ringtone";
	public static final boolean DEFAULT_USE_VIPPIE_RINGTONE = true;
	public static final boolean DEFAULT_USE_VIPPIE_SMS_RING = true;

	public static final String KEY_WAS_VOICEMAIL_CHECKED = "settings_voicemail_attachment_email_checked";
	public static final boolean DEFAULT_WAS_VOICEMAIL_CHECKED = false;

	public static final String KEY_INTRO_SHOWED = "was_intro";
	public static final boolean DEFAULT_INTRO_SHOWED = false;

	public static final String KEY_LAUNCH_COUNTER = "launch_counter";
	public static final int DEFAULT_LAUNCH_COUNTER = 0;

	public static final String KEY_TYPE_PHOTO = "type_photo";

	public static final String KEY_FIRST_LAUNCH_DATE = "key_first_launch_date";
	public static final String KEY_FEEDBACK_REQUEST_SHOWN = "feedback_request_shown";
	public static final boolean DEFAULT_FEEDBACK_REQUEST_SHOWN = false;

	public static final String KEY_SETTINGS_VERSION_CODE = "settings_key_version_code";
	public static final String KEY_FORCED_TURN = "settings_key_forced_turn";
	public static final String KEY_TURN_FROM_API_DISABLED = "settings_key_turn_from_api_disabled";

	public static final String KEY_CURRENCY_SYMBOL = "currency_symbol";
	public static final String DEFAULT_CURRENCY_SYMBOL = "$";

	public static final String KEY_SHOW_REGISTRATION_ICON = "settings_key_show_registration_icon";
	public static final String KEY_CURRENCY_ON_LEFT = "currency_on_left";
	public static final boolean DEFAULT_CURRENCY_ON_LEFT = true;

	public static final String KEY_CURRENCY_FRACTION_DIGITS = "currency_fraction_digits";
	public static final int DEFAULT_CURRENCY_FRACTION_DIGITS = 2;

	public static final String KEY_HAS_REFERRED = "has_referred";

	public static final String KEY_CONVERATION_TONES = "custom_notifications_conversation_tones";
	public static final String KEY_CALLBACK = "settings_key_callback";

	public static final String KEY_CALL_PRIVACY_LAST_SEEN = "settings_key_call_privacy_last_seen";
	public static final String KEY_CALL_PRIVACY_PROFILE_PHOTO = "settings_key_call_privacy_profile_photo";
	public static final String KEY_CALL_PRIVACY_STATUS = "settings_key_call_privacy_status";

	public static final String KEY_READ_RECEIPTS_ENABLED = "settings_read_receipts_enabled";
	public static final boolean DEFAULT_READ_RECEIPTS = true;

	public static final String KEY_SAVE_INCOMING_MEDIA = "settings_key_save_media";
	public static final boolean DEFAULT_SAVE_INCOMING_MEDIA = true;
	public static final String KEY_AUTODOWNLOAD_IMAGE = "settings_key_data_images";
	/**
	 * Auto-download defaults are enum constants, but their settings are STRING-typed and hold the
	 * constant's ordinal as text, so reordering AutoDownloadPreference.Type would change what
	 * already stored values mean.
	 */
	public static final AutoDownloadPreference.Type DEFAULT_AUTODOWNLOAD_IMAGE = AutoDownloadPreference.Type.AUTODOWNLOAD_NEVER;
	public static final String KEY_AUTODOWNLOAD_AUDIO = "settings_key_data_audio";
	public static final AutoDownloadPreference.Type DEFAULT_AUTODOWNLOAD_AUDIO = AutoDownloadPreference.Type.AUTODOWNLOAD_NEVER;
	public static final String KEY_AUTODOWNLOAD_VIDEO = "settings_key_data_videos";
	public static final AutoDownloadPreference.Type DEFAULT_AUTODOWNLOAD_VIDEO = AutoDownloadPreference.Type.AUTODOWNLOAD_NEVER;
	public static final String KEY_AUTODOWNLOAD_DOCUMENT = "settings_key_data_documents";
	public static final AutoDownloadPreference.Type DEFAULT_AUTODOWNLOAD_DOCUMENT = AutoDownloadPreference.Type.AUTODOWNLOAD_NEVER;

	/**
	 * Source of the default SharedPreferences fetched by load and save.
	 */
	private Context mContext;
	private String mFileName;
	/**
	 * One Setting per registered key, filled once by initDefaults and never added to afterwards; a
	 * key missing here makes get return null and every setSetting overload return false.
	 */
	private Map<String, Setting> mSettings;

	/**
	 * Registers every known key with its type, default value and persistence flag; each put
	 * creates a fresh Setting whose current value starts equal to its default. The Type argument,
	 * not the Java type of the default, decides how load and save treat the key: an int default on
	 * a STRING setting is kept as its decimal text. The ringtone defaults are looked up from the
	 * system here, so they reflect the device defaults at construction time.
	 */
	private static final void initDefaults(Context context,
			Map<String, Setting> settings) {

		settings.put(KEY_USER_NAME, new Setting(KEY_USER_NAME,
				Setting.Type.STRING, DEFAULT_USER_NAME));
		settings.put(KEY_PASSWORD, new Setting(KEY_PASSWORD, Setting.Type.STRING,
				DEFAULT_PASSWORD));
		settings.put(KEY_MSISDN, new Setting(KEY_MSISDN, Setting.Type.STRING,
				DEFAULT_MSISDN));
		// Registered with existsInPreferences false: load and save skip it, so its value lives
		// only as long as this editor.
		settings.put(KEY_SIP_INSTANCE, new Setting(KEY_SIP_INSTANCE,
				Setting.Type.STRING, "", false));
		settings.put(KEY_REG_ID, new Setting(KEY_REG_ID, Setting.Type.INT, 0,
				false));
		settings.put(KEY_COUNTRY_CODE, new Setting(KEY_COUNTRY_CODE,
				Setting.Type.STRING, DEFAULT_COUNTRY_CODE));
		settings.put(KEY_COUNTRY_ISO, new Setting(KEY_COUNTRY_ISO,
				Setting.Type.STRING, DEFAULT_COUNTRY_ISO));
		settings.put(KEY_DISPLAY_NAME, new Setting(KEY_DISPLAY_NAME,
				Setting.Type.STRING, DEFAULT_DISPLAY_NAME));
		settings.put(KEY_SIP_SERVER, new Setting(KEY_SIP_SERVER,
				Setting.Type.STRING, ""));
		settings.put(KEY_SIP_SERVER_DISABLE, new Setting(KEY_SIP_SERVER_DISABLE,
				Setting.Type.BOOLEAN, false));
		settings.put(KEY_FORCE_CUSTOM_SERVER, new Setting(KEY_FORCE_CUSTOM_SERVER,
				Setting.Type.BOOLEAN, false));
		// STRING-typed with an int default: String.valueOf turns 5060 into "5060", load reads it
		// with getString, and setSetting(KEY_SIP_PORT, 5060) returns false because only the String
		// overload matches this type. The tunnel ports below follow the same rule.
		settings.put(KEY_SIP_PORT, new Setting(KEY_SIP_PORT, Setting.Type.STRING,
				5060));
		settings.put(KEY_SIP_TUNNEL_PORT, new Setting(KEY_SIP_TUNNEL_PORT,
				Setting.Type.STRING, 1305));
		settings.put(KEY_SIP_TUNNEL_REMOTE_PORT, new Setting(
				KEY_SIP_TUNNEL_REMOTE_PORT, Setting.Type.STRING, 6060));
		settings.put(KEY_SIP_TUNNEL_LOCAL_IP, new Setting(
				KEY_SIP_TUNNEL_LOCAL_IP, Setting.Type.STRING, "sip.voip.example"));
		settings.put(KEY_SIP_TUNNEL_REMOTE_IP, new Setting(
				KEY_SIP_TUNNEL_REMOTE_IP, Setting.Type.STRING, "sip.voip.example"));
		settings.put(KEY_REGION_ISO, new Setting(KEY_REGION_ISO,
				Setting.Type.STRING, "GB")); // always GB as default
		settings.put(KEY_WEB_SERVER_URL, new Setting(KEY_WEB_SERVER_URL,
				Setting.Type.STRING, "https://wa.voip.example"));
		settings.put(KEY_PROVISIONING_SERVER_URL, new Setting(KEY_PROVISIONING_SERVER_URL,
				Setting.Type.STRING, ""));
		settings.put(KEY_QR_PORTAL_URL, new Setting(KEY_QR_PORTAL_URL,
				Setting.Type.STRING, "https://uk.qrportal.example"));
		settings.put(KEY_ONLINE_SHOP_URL, new Setting(KEY_ONLINE_SHOP_URL,
				Setting.Type.STRING, "https://onlineshop.example/osand/wsOnlineShop.asmx"));
		settings.put(KEY_CALL_THRU_URL, new Setting(KEY_CALL_THRU_URL,
				Setting.Type.STRING, "http://account.operator.example/access_ani.xml"));
		settings.put(KEY_TUNNEL_IDS, new Setting(KEY_TUNNEL_IDS,
				Setting.Type.STRING, ""));
		settings.put(KEY_TUNNEL_USE_NEXT, new Setting(KEY_TUNNEL_USE_NEXT,
				Setting.Type.BOOLEAN, false));
		// INT-typed, so it is read with getInt and written with putInt; a value stored under this
		// key with another type would make getInt fail on load.
		settings.put(KEY_TUNNEL_CURRENT, new Setting(KEY_TUNNEL_CURRENT,
				Setting.Type.INT, 0));

		settings.put(KEY_ERROR_REPORTS_INFO, new Setting(
				KEY_ERROR_REPORTS_INFO, Setting.Type.STRING, ""));
		settings.put(KEY_VSL_LAST_SUCCESSFULL_CON, new Setting(
				KEY_VSL_LAST_SUCCESSFULL_CON, Setting.Type.STRING, ""));
		settings.put(KEY_SIP_PRESENCE_PUBLISH_METHOD, new Setting(
				KEY_SIP_PRESENCE_PUBLISH_METHOD, Setting.Type.STRING,
				PRESENCE_PUBLISH_METHOD_AGENT));
		settings.put(KEY_AUTH_USER_NAME, new Setting(KEY_AUTH_USER_NAME,
				Setting.Type.STRING, DEFAULT_AUTH_USER_NAME));
		settings.put(KEY_OUTBOUND_PROXY, new Setting(KEY_OUTBOUND_PROXY,
				Setting.Type.STRING, DEFAULT_OUTBOUND_PROXY));
		// STUN mode, default call, message type, native call mode and DTMF mode are all
		// STRING-typed with int defaults, so each holds decimal text: "1" here and "0" for the
		// others.
		settings.put(KEY_STUN_MODE, new Setting(KEY_STUN_MODE,
				Setting.Type.STRING, DEFAULT_STUN_MODE));
		settings.put(KEY_STUN_SERVER, new Setting(KEY_STUN_SERVER,
				Setting.Type.STRING, DEFAULT_STUN_SERVER));
		settings.put(KEY_ENABLED_ICE, new Setting(KEY_ENABLED_ICE,
				Setting.Type.BOOLEAN, DEFAULT_ENABLED_ICE));
		settings.put(KEY_ENABLED_TURN, new Setting(KEY_ENABLED_TURN,
				Setting.Type.BOOLEAN, DEFAULT_ENABLED_TURN));
		settings.put(KEY_TURN_SERVER, new Setting(KEY_TURN_SERVER,
				Setting.Type.STRING, DEFAULT_TURN_SERVER));
		settings.put(KEY_TURN_REALM, new Setting(KEY_TURN_REALM,
				Setting.Type.STRING, DEFAULT_TURN_REALM));
		settings.put(KEY_TURN_USERNAME, new Setting(KEY_TURN_USERNAME,
				Setting.Type.STRING, DEFAULT_TURN_USERNAME));
		settings.put(KEY_TURN_PASSWORD, new Setting(KEY_TURN_PASSWORD,
				Setting.Type.STRING, DEFAULT_TURN_PASSWORD));

		settings.put(KEY_CONTACT_REWRITE, new Setting(KEY_CONTACT_REWRITE,
				Setting.Type.BOOLEAN, DEFAULT_CONTACT_REWRITE));
		settings.put(KEY_DEFAULT_CALL, new Setting(KEY_DEFAULT_CALL,
				Setting.Type.STRING, DEFAULT_DEFAULT_CALL));
		settings.put(KEY_VIDEO_FRONT_CAMERA, new Setting(KEY_VIDEO_FRONT_CAMERA,
				Setting.Type.BOOLEAN, DEFAULT_VIDEO_FRONT_CAMERA));
		settings.put(KEY_VIDEO_TABLET_FIX, new Setting(KEY_VIDEO_TABLET_FIX,
				Setting.Type.BOOLEAN, DEFAULT_VIDEO_TABLET_FIX));
		settings.put(KEY_VIDEO_CAMERA_PREVIEW_FIX, new Setting(KEY_VIDEO_CAMERA_PREVIEW_FIX,
				Setting.Type.BOOLEAN, DEFAULT_VIDEO_CAMERA_PREVIEW_FIX));
		// The audio and video bitrate switches are separate settings from their STRING-typed
		// rates, so each rate keeps its own value whatever its switch holds.
		settings.put(KEY_AUDIO_BPS_ENABLE, new Setting(KEY_AUDIO_BPS_ENABLE,
				Setting.Type.BOOLEAN, DEFAULT_LOW_DATA_USAGE));
		settings.put(KEY_AUDIO_BPS, new Setting(KEY_AUDIO_BPS,
				Setting.Type.STRING, DEFAULT_AUDIO_BPS));
		settings.put(KEY_VIDEO_BPS_ENABLE, new Setting(KEY_VIDEO_BPS_ENABLE,
				Setting.Type.BOOLEAN, DEFAULT_LOW_DATA_USAGE));
		settings.put(KEY_VIDEO_BPS, new Setting(KEY_VIDEO_BPS,
				Setting.Type.STRING, DEFAULT_VIDEO_BPS));

		// video resolution
		settings.put(KEY_VIDEO_RES, new Setting(KEY_VIDEO_RES,
				Setting.Type.STRING, DEFAULT_VIDEO_RES));
		// video max frame rate
		settings.put(KEY_VIDEO_FPS, new Setting(KEY_VIDEO_FPS,
				Setting.Type.STRING, DEFAULT_VIDEO_FPS));

		settings.put(KEY_LOW_DATA_ENABLED, new Setting(
				KEY_LOW_DATA_ENABLED, Setting.Type.BOOLEAN,
				DEFAULT_LOW_DATA_USAGE));
		// Default comes from the system's actual default ringtone URI; when the device reports
		// none the default is null, so reset and a missing stored value both give a null string.
		// The SMS tone on the next line uses the notification sound the same way.
		settings.put(KEY_RINGTONE, new Setting(KEY_RINGTONE,
				Setting.Type.STRING, getDefaultRingtone(context)));
		settings.put(KEY_RINGTONE_SMS, new Setting(KEY_RINGTONE_SMS,
				Setting.Type.STRING, getDefaultRingtoneSMS(context)));
		settings.put(KEY_KEYTONES, new Setting(KEY_KEYTONES,
				Setting.Type.BOOLEAN, DEFAULT_KEYTONES));
		settings.put(KEY_VIBRATION, new Setting(KEY_VIBRATION,
				Setting.Type.BOOLEAN, DEFAULT_VIBRATION));
		settings.put(KEY_BLUETOOTH, new Setting(KEY_BLUETOOTH,
				Setting.Type.BOOLEAN, DEFAULT_BLUETOOTH));
		settings.put(KEY_EC,
				new Setting(KEY_EC, Setting.Type.BOOLEAN, DEFAULT_EC));
		settings.put(KEY_VOICEMAIL,
				new Setting(KEY_VOICEMAIL, Setting.Type.STRING, DEFAULT_VOICEMAIL));
		settings.put(KEY_VOICEMAIL_ENABLED, new Setting(KEY_VOICEMAIL_ENABLED,
				Setting.Type.BOOLEAN, DEFAULT_VOICEMAIL_ENABLED));
		settings.put(KEY_TRANSPORT, new Setting(KEY_TRANSPORT,
				Setting.Type.STRING, DEFAULT_TRANSPORT));
		settings.put(KEY_SECURITY_TRANSPORT, new Setting(
				KEY_SECURITY_TRANSPORT, Setting.Type.STRING,
				DEFAULT_SECURITY_TRANSPORT));
		settings.put(KEY_MESSAGE_TYPE, new Setting(KEY_MESSAGE_TYPE,
				Setting.Type.STRING, DEFAULT_MESSAGE_TYPE));
		settings.put(KEY_NATIVE_CALL_MODE, new Setting(KEY_NATIVE_CALL_MODE,
				Setting.Type.STRING, DEFAULT_NATIVE_CALL_MODE));
		settings.put(KEY_SERVICE_AUTO_START, new Setting(
				KEY_SERVICE_AUTO_START, Setting.Type.BOOLEAN,
				DEFAULT_SERVICE_AUTO_START));

		settings.put(KEY_G729, new Setting(KEY_G729, Setting.Type.BOOLEAN,
				DEFAULT_G729));
		settings.put(KEY_G722_16000, new Setting(KEY_G722_16000,
				Setting.Type.BOOLEAN, DEFAULT_G722_16000));
		settings.put(KEY_PCMU_8000, new Setting(KEY_PCMU_8000,
				Setting.Type.BOOLEAN, DEFAULT_PCMU_8000));
		settings.put(KEY_PCMA_8000, new Setting(KEY_PCMA_8000,
				Setting.Type.BOOLEAN, DEFAULT_PCMA_8000));
		settings.put(KEY_SILK_8000, new Setting(KEY_SILK_8000,
				Setting.Type.BOOLEAN, DEFAULT_SILK_8000));
		settings.put(KEY_SILK_12000, new Setting(KEY_SILK_12000,
				Setting.Type.BOOLEAN, DEFAULT_SILK_12000));
		settings.put(KEY_SILK_16000, new Setting(KEY_SILK_16000,
				Setting.Type.BOOLEAN, DEFAULT_SILK_16000));
		settings.put(KEY_SILK_24000, new Setting(KEY_SILK_24000,
				Setting.Type.BOOLEAN, DEFAULT_SILK_24000));
		settings.put(KEY_GSM_8000, new Setting(KEY_GSM_8000,
				Setting.Type.BOOLEAN, DEFAULT_GSM_8000));
		settings.put(KEY_AMR_NB, new Setting(KEY_AMR_NB, Setting.Type.BOOLEAN,
				DEFAULT_AMR_NB_8000_1));
		settings.put(KEY_AMR_WB, new Setting(KEY_AMR_WB, Setting.Type.BOOLEAN,
				DEFAULT_AMR_WB_16000_1));
		settings.put(KEY_SPEEX_16000, new Setting(KEY_SPEEX_16000,
				Setting.Type.BOOLEAN, DEFAULT_SPEEX_16000));
		settings.put(KEY_SPEEX_8000, new Setting(KEY_SPEEX_8000,
				Setting.Type.BOOLEAN, DEFAULT_SPEEX_8000));
		settings.put(KEY_ILBC_8000, new Setting(KEY_ILBC_8000,
				Setting.Type.BOOLEAN, DEFAULT_ILBC_8000));
		settings.put(KEY_H264_1, new Setting(KEY_H264_1, Setting.Type.BOOLEAN,
				DEFAULT_H264_1));
		settings.put(KEY_H264_2, new Setting(KEY_H264_2, Setting.Type.BOOLEAN,
				DEFAULT_H264_2));
		settings.put(KEY_H263_1998_90000, new Setting(KEY_H263_1998_90000,
				Setting.Type.BOOLEAN, DEFAULT_H263_1998_90000));
		settings.put(KEY_H263_90000, new Setting(KEY_H263_90000,
				Setting.Type.BOOLEAN, DEFAULT_H263_90000));

		settings.put(KEY_ACTIVATION_CODE, new Setting(KEY_ACTIVATION_CODE,
				Setting.Type.STRING, DEFAULT_ACTIVATION_CODE));
		settings.put(KEY_SMS_ACTIVATION_CODE, new Setting(
				KEY_SMS_ACTIVATION_CODE, Setting.Type.STRING,
				DEFAULT_SMS_ACTIVATION_CODE));
		settings.put(KEY_SMS_ACTIVATION_CODE_IS_READ, new Setting(
				KEY_SMS_ACTIVATION_CODE_IS_READ, Setting.Type.BOOLEAN,
				DEFAULT_SMS_ACTIVATION_CODE_IS_READ));
		settings.put(KEY_OPERATOR_CODE, new Setting(KEY_OPERATOR_CODE,
				Setting.Type.STRING, DEFAULT_OPERATOR_CODE));
		settings.put(KEY_ACTIVATION_TIMESTAMP, new Setting(
				KEY_ACTIVATION_TIMESTAMP, Setting.Type.STRING,
				DEFAULT_ACTIVATION_TIMESTAMP));
		settings.put(KEY_ACTIVATION_PREFIX_URL, new Setting(
				KEY_ACTIVATION_PREFIX_URL, Setting.Type.STRING,
				""));
		settings.put(KEY_ACTIVATION_PREFIX_URL_BACKUP, new Setting(
				KEY_ACTIVATION_PREFIX_URL_BACKUP, Setting.Type.STRING,
				""));
		settings.put(KEY_DTMF_MODE,
				new Setting(KEY_DTMF_MODE, Setting.Type.STRING, DEFAULT_DTMF_MODE));
		settings.put(KEY_NATIVE_CALLLOG, new Setting(KEY_NATIVE_CALLLOG,
				Setting.Type.BOOLEAN, DEFAULT_NATIVE_CALLLOG));

		// Not persisted and defaults to false, so every new editor reports false here until
		// something sets it in memory.
		settings.put(KEY_WAS_REGISTERED, new Setting(KEY_WAS_REGISTERED,
				Setting.Type.BOOLEAN, DEFAULT_WAS_REGISTERED, false));
		settings.put(KEY_FIRST_PAYMENT, new Setting(KEY_FIRST_PAYMENT,
				Setting.Type.BOOLEAN, true));
		settings.put(KEY_LAST_ACTIVATED_USERNAME, new Setting(
				KEY_LAST_ACTIVATED_USERNAME, Setting.Type.STRING,
				DEFAULT_LAST_ACTIVATED_USERNAME));
		settings.put(KEY_ADVERTISEMENT_URL, new Setting(KEY_ADVERTISEMENT_URL,
				Setting.Type.STRING, DEFAULT_KEY_ADVERTISEMENT_URL));
		settings.put(KEY_BALANCE_URL, new Setting(KEY_BALANCE_URL,
				Setting.Type.STRING, DEFAULT_KEY_BALANCE_URL));
		settings.put(KEY_LOG_SENDER_EMAIL, new Setting(KEY_LOG_SENDER_EMAIL,
				Setting.Type.STRING, "", false));

		settings.put(KEY_FIRST_AVATAR_CHECK, new Setting(KEY_FIRST_AVATAR_CHECK,
				Setting.Type.BOOLEAN, DEFAULT_FIRST_AVATAR_CHECK));
		settings.put(KEY_MSISDN_PREFIX, new Setting(KEY_MSISDN_PREFIX,
				Setting.Type.STRING, DEFAULT_MSISDN_PREFIX));

		settings.put(KEY_CALL_THRU_ENABLE, new Setting(KEY_CALL_THRU_ENABLE,
				Setting.Type.BOOLEAN, DEFAULT_CALL_THRU_VALUE));
		settings.put(KEY_CALL_THRU_NUMBER, new Setting(KEY_CALL_THRU_NUMBER,
				Setting.Type.STRING, DEFAULT_CALL_THRU_NUMBER));

		settings.put(KEY_LAST_NUMBER_FROM_DIALPAD, new Setting(
				KEY_LAST_NUMBER_FROM_DIALPAD, Setting.Type.STRING,
				DEFAULT_LAST_NUMBER_FROM_DIALPAD));

		settings.put(KEY_AUTOANSWER_AUDIO, new Setting(KEY_AUTOANSWER_AUDIO,
				Setting.Type.BOOLEAN, DEFAULT_AUTOANSWER_AUDIO));
		settings.put(KEY_AUTOANSWER_VIDEO, new Setting(KEY_AUTOANSWER_VIDEO,
				Setting.Type.BOOLEAN, DEFAULT_AUTOANSWER_VIDEO));

		settings.put(KEY_STATUS_BAR_CUSTOM_TEXT, new Setting(
				KEY_STATUS_BAR_CUSTOM_TEXT, Setting.Type.STRING,
				DEFAULT_STATUS_BAR_CUSTOM_TEXT));
		settings.put(KEY_VOICEMAIL_SEND_EMAIL, new Setting(
				KEY_VOICEMAIL_SEND_EMAIL, Setting.Type.STRING,
				DEFAULT_VOICEMAIL_SEND_EMAIL));

		// The token and its expiry are registered as not persisted, so load never restores them
		// and commit never writes them.
		settings.put(KEY_FACEBOOK_TOKEN, new Setting(KEY_FACEBOOK_TOKEN,
				Setting.Type.STRING, DEFAULT_FACEBOOK_TOKEN, false));
		settings.put(KEY_FACEBOOK_EXPIRES, new Setting(KEY_FACEBOOK_EXPIRES,
				Setting.Type.INT, DEFAULT_FACEBOOK_EXPIRES, false));

		settings.put(KEY_WAS_SMS_SENT, new Setting(KEY_WAS_SMS_SENT,
				Setting.Type.BOOLEAN, DEFAULT_WAS_SMS_SENT, false));

		settings.put(KEY_PUSH_NOTIFICATIONS, new Setting(
				KEY_PUSH_NOTIFICATIONS, Setting.Type.BOOLEAN,
				DEFAULT_PUSH_NOTIFICATIONS));
		settings.put(KEY_POP_UP_NOTIFICATIONS, new Setting(
				KEY_POP_UP_NOTIFICATIONS, Setting.Type.BOOLEAN,
				DEFAULT_POP_UP_NOTIFICATIONS));
		settings.put(KEY_PUSH_REGISTRATION_ID, new Setting(
				KEY_PUSH_REGISTRATION_ID, Setting.Type.STRING,
				DEFAULT_PUSH_REGISTRATION_ID));

		settings.put(KEY_LAST_CONTACTS_VERIFY, new Setting(
				KEY_LAST_CONTACTS_VERIFY, Setting.Type.STRING,
				DEFAULT_LAST_CONTACTS_VERIFY));

		settings.put(KEY_ACTIVATION_CODE_MD5, new Setting(
				KEY_ACTIVATION_CODE_MD5, Setting.Type.STRING,
				DEFAULT_ACTIVATION_CODE_MD5));
		settings.put(KEY_ACTIVATION_CODE_MODE, new Setting(
				KEY_ACTIVATION_CODE_MODE, Setting.Type.INT,
				DEFAULT_ACTIVATION_CODE_MODE));

		settings.put(KEY_REGISTRATION_NUMBER, new Setting(
				KEY_REGISTRATION_NUMBER, Setting.Type.STRING, ""));
		settings.put(KEY_USE_VIPPIE_RINGTONE_SMS, new Setting(
				KEY_USE_VIPPIE_RINGTONE_SMS, Setting.Type.BOOLEAN,
				DEFAULT_USE_VIPPIE_SMS_RING));
		settings.put(KEY_USE_VIPPIE_RINGTONE, new Setting(
				KEY_USE_VIPPIE_RINGTONE, Setting.Type.BOOLEAN,
				DEFAULT_USE_VIPPIE_RINGTONE));

		settings.put(KEY_WAS_VOICEMAIL_CHECKED, new Setting(
				KEY_WAS_VOICEMAIL_CHECKED, Setting.Type.BOOLEAN,
				DEFAULT_WAS_VOICEMAIL_CHECKED));
		settings.put(KEY_INTRO_SHOWED, new Setting(KEY_INTRO_SHOWED,
				Setting.Type.BOOLEAN, DEFAULT_INTRO_SHOWED));
		// INT counter that load and save skip; it restarts at 0 in every new editor, so a count
		// built up in one editor does not carry to the next.
		settings.put(KEY_LAUNCH_COUNTER, new Setting(KEY_LAUNCH_COUNTER,
				Setting.Type.INT, DEFAULT_LAUNCH_COUNTER, false));
		// STRING-typed with default "0" and not persisted, so each new editor starts from "0".
		settings.put(KEY_FIRST_LAUNCH_DATE, new Setting(KEY_FIRST_LAUNCH_DATE,
				Setting.Type.STRING, "0", false));
		// Holds the ordinal of VersionManager.TYPE_PHOTO as an INT; like the auto-download keys,
		// the number depends on the enum's declaration order.
		settings.put(KEY_TYPE_PHOTO, new Setting(KEY_TYPE_PHOTO,
				Setting.Type.INT, VersionManager.TYPE_PHOTO.ordinal()));
		settings.put(KEY_FEEDBACK_REQUEST_SHOWN, new Setting(
				KEY_FEEDBACK_REQUEST_SHOWN, Setting.Type.BOOLEAN,
				DEFAULT_FEEDBACK_REQUEST_SHOWN, false));

		// Not persisted, so getValueInt on this key returns DEFAULT_SETTINGS_VERSION_CODE in every
		// new editor unless code changes it in memory first.
		settings.put(KEY_SETTINGS_VERSION_CODE, new Setting(
				KEY_SETTINGS_VERSION_CODE, Setting.Type.INT,
				DEFAULT_SETTINGS_VERSION_CODE, false));
		// Uses the boolean constructor with the persistence flag, so it starts as "false" and is
		// never read from or written to storage.
		settings.put(KEY_ACTIVATED,
				new Setting(KEY_ACTIVATED, Setting.Type.BOOLEAN, false, false));
		settings.put(KEY_TURN_FROM_API_DISABLED, new Setting(
				KEY_TURN_FROM_API_DISABLED, Setting.Type.BOOLEAN, false));
		settings.put(KEY_FORCED_TURN, new Setting(KEY_FORCED_TURN,
				Setting.Type.BOOLEAN, false));

		settings.put(KEY_CURRENCY_SYMBOL, new Setting(
				KEY_CURRENCY_SYMBOL, Setting.Type.STRING, DEFAULT_CURRENCY_SYMBOL));
		settings.put(KEY_CURRENCY_ON_LEFT, new Setting(
				KEY_CURRENCY_ON_LEFT, Setting.Type.BOOLEAN, DEFAULT_CURRENCY_ON_LEFT));
		settings.put(KEY_CURRENCY_FRACTION_DIGITS, new Setting(
				KEY_CURRENCY_FRACTION_DIGITS, Setting.Type.INT, DEFAULT_CURRENCY_FRACTION_DIGITS));

		settings.put(KEY_HAS_REFERRED, new Setting(
				KEY_HAS_REFERRED, Setting.Type.BOOLEAN, false));

		settings.put(KEY_SHOW_REGISTRATION_ICON, new Setting(
				KEY_SHOW_REGISTRATION_ICON, Setting.Type.BOOLEAN, false));

		settings.put(KEY_CALLBACK, new Setting(
				KEY_CALLBACK, Setting.Type.BOOLEAN, true));

		settings.put(KEY_CONVERATION_TONES, new Setting(
				KEY_CONVERATION_TONES, Setting.Type.BOOLEAN, true));

		settings.put(KEY_CALL_PRIVACY_LAST_SEEN, new Setting(
				KEY_CALL_PRIVACY_LAST_SEEN, Setting.Type.STRING, TYPE_EVERYONE));
		settings.put(KEY_CALL_PRIVACY_PROFILE_PHOTO, new Setting(
				KEY_CALL_PRIVACY_PROFILE_PHOTO, Setting.Type.STRING, TYPE_EVERYONE));
		settings.put(KEY_CALL_PRIVACY_STATUS, new Setting(
				KEY_CALL_PRIVACY_STATUS, Setting.Type.STRING, TYPE_EVERYONE));

		settings.put(KEY_READ_RECEIPTS_ENABLED, new Setting(
				KEY_READ_RECEIPTS_ENABLED, Setting.Type.BOOLEAN, DEFAULT_READ_RECEIPTS));

        settings.put(KEY_SAVE_INCOMING_MEDIA, new Setting(
				KEY_SAVE_INCOMING_MEDIA, Setting.Type.BOOLEAN, DEFAULT_SAVE_INCOMING_MEDIA));
        // The ordinal is turned into text here because this Setting is STRING-typed; the other
        // three auto-download keys below do the same.
        settings.put(KEY_AUTODOWNLOAD_IMAGE, new Setting(
				KEY_AUTODOWNLOAD_IMAGE, Setting.Type.STRING, Integer.toString(DEFAULT_AUTODOWNLOAD_IMAGE.ordinal())));
        settings.put(KEY_AUTODOWNLOAD_AUDIO, new Setting(
				KEY_AUTODOWNLOAD_AUDIO, Setting.Type.STRING, Integer.toString(DEFAULT_AUTODOWNLOAD_AUDIO.ordinal())));
        settings.put(KEY_AUTODOWNLOAD_VIDEO, new Setting(
				KEY_AUTODOWNLOAD_VIDEO, Setting.Type.STRING, Integer.toString(DEFAULT_AUTODOWNLOAD_VIDEO.ordinal())));
        settings.put(KEY_AUTODOWNLOAD_DOCUMENT, new Setting(
				KEY_AUTODOWNLOAD_DOCUMENT, Setting.Type.STRING, Integer.toString(DEFAULT_AUTODOWNLOAD_DOCUMENT.ordinal())));
	}

	/**
	 * Defaults must be registered before load, because loadFromPreferences only fills Settings
	 * already in the map and falls back to each one's default.
	 */
	public SettingsEditor(Context context, String fileName) {
		mContext = context;
		mFileName = fileName;

		mSettings = new HashMap<String, Setting>();
		initDefaults(context,mSettings);

		load();
	}

	/**
	 * Only writes: settings that are not persisted are left out, and nothing is read back, so the
	 * in-memory table stays as it is.
	 */
	public void commit() {
		save();
	}

	/**
	 * Overwrites every persisted setting with its stored value, or with its default when the key
	 * is absent, so uncommitted changes to persisted keys are lost; settings that are not
	 * persisted keep their current in-memory values.
	 */
	public void reload() {
		load();
	}

	/**
	 * Resets in memory only, including keys that are not persisted; call commit afterwards to make
	 * storage match, otherwise reload brings the stored values back.
	 */
	public void resetToDefaults() {
		for (Setting s : mSettings.values())
			s.reset();
	}

	/**
	 * Returns the same Setting object held in the map, so setValue on it changes what commit later
	 * writes; returns null for unregistered keys.
	 */
	public Setting get(String key) {
		return mSettings.get(key);
	}

	/**
	 * Accepts the value only when the key is registered and typed STRING; for example
	 * setSetting(KEY_STUN_MODE, "2") succeeds while setSetting(KEY_STUN_MODE, 2) returns false.
	 * The text itself is not validated, and null is accepted.
	 */
	public boolean setSetting(String key,String value) {
		Setting s = mSettings.get(key);
		if ((s != null) && ((s.getType() == Setting.Type.STRING))) {
			s.setValue(value);
			return true;

		} else {
			return false;
		}
	}

	/**
	 * Same guard for INT keys; the int is kept as decimal text, so setSetting(KEY_LAUNCH_COUNTER,
	 * 3) makes getValue return "3".
	 */
	public boolean setSetting(String key,int value) {
		Setting s = mSettings.get(key);
		if ((s != null) && ((s.getType() == Setting.Type.INT))) {
			s.setValue(value);
			return true;

		} else {
			return false;
		}
	}

	/**
	 * Same guard for BOOLEAN keys; the value becomes "true" or "false", which getValueBoolean
	 * parses back.
	 */
	public boolean setSetting(String key,boolean value) {
		Setting s = mSettings.get(key);
		if ((s != null) && ((s.getType() == Setting.Type.BOOLEAN))) {
			s.setValue(value);
			return true;

		} else {
			return false;
		}
	}

	/**
	 * Fills each persisted Setting from prefs using the getter that matches its Type, passing the
	 * Setting's default as fallback; a key absent from prefs therefore gets its default, not its
	 * previous in-memory value. The getter must match the type the key was saved with, since
	 * SharedPreferences throws ClassCastException for a key stored under another type. A Setting
	 * whose type code matches no case is left unchanged.
	 */
	public void loadFromPreferences(SharedPreferences prefs) {
		for (Setting s : mSettings.values()) {
			if (s.existsInPreferences()) {
				switch (s.getType()) {
				case Setting.Type.STRING: {
					s.setValue(prefs.getString(s.getKey(), s.getDefaultValue()));
					break;
				}
				case Setting.Type.BOOLEAN: {
					s.setValue(prefs.getBoolean(s.getKey(),
							s.getDefaultValueBoolean()));
					break;
				}
				case Setting.Type.INT: {
					// getDefaultValueInt parses the default text; every INT setting registered in
					// initDefaults is built from an int, so this parse succeeds.
					s.setValue(prefs.getInt(s.getKey(), s.getDefaultValueInt()));
					break;
				}
				}
			}
		}
	}

	/**
	 * Puts every persisted setting into one editor and applies them together, so a single apply
	 * covers the whole table. Settings that are not persisted are skipped, and any stored entries
	 * under their keys are left untouched.
	 */
	public void saveToPreferences(SharedPreferences prefs) {
		final Collection<Setting> settings = mSettings.values();
		SharedPreferences.Editor editor = prefs.edit();
		for (Setting s : settings) {
			if (s.existsInPreferences()) {
				switch (s.getType()) {
				case Setting.Type.STRING: {
					editor.putString(s.getKey(), s.getValue());
					break;
				}
				case Setting.Type.BOOLEAN: {
					editor.putBoolean(s.getKey(), s.getValueBoolean());
					break;
				}
				case Setting.Type.INT: {
					// getValueInt parses the current text, so an INT setting given non-numeric
					// text through Setting.setValue(String) throws NumberFormatException here,
					// before apply runs, and none of the batch is written.
					editor.putInt(s.getKey(), s.getValueInt());
					break;
				}
				}
			}
		}

		// apply updates the in-memory SharedPreferences at once and writes to disk in the
		// background without returning a result, so write failures are not reported to the caller.
		editor.apply();
	}

	/**
	 * Both load and save fetch the default SharedPreferences of mContext on each call rather than
	 * keeping a reference.
	 */
	private void load() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		loadFromPreferences(prefs);
	}

	private void save() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		saveToPreferences(prefs);
	}

	/**
	 * Asks RingtoneManager for the device's current default ringtone URI and returns its text, or
	 * null when none is set.
	 */
	static String getDefaultRingtone(Context context) {
		Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context,
				RingtoneManager.TYPE_RINGTONE);
		return defaultRingtoneUri == null ? null : defaultRingtoneUri.toString();
	}

	/**
	 * Same lookup for the default notification sound, which serves as the SMS tone default.
	 */
	static String getDefaultRingtoneSMS(Context context) {
		Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context,
				RingtoneManager.TYPE_NOTIFICATION);
		return defaultRingtoneUri == null ? null : defaultRingtoneUri.toString();
	}

	/**
	 * Records the new name and re-reads all persisted values through load, discarding uncommitted
	 * changes to them as reload does.
	 */
	public void changeFilenameTo(String fileName) {
		mFileName = fileName;
		load();
	}

	/**
	 * One typed setting: the key, a type code from Type, and a default and current value that are
	 * both kept as strings whatever the type, plus whether load and save include it. The typed
	 * getters parse the text on each call instead of caching.
	 */
	public static class Setting {

		/**
		 * Plain int codes rather than an enum, so they compare with == and serve as switch case
		 * labels; any other int is accepted by the constructors but ignored by load and save.
		 */
		public static class Type {
			public static final int STRING = 1;
			public static final int BOOLEAN = 2;
			public static final int INT = 3;
		}

		private String mKey;
		private int mType;
		private String mDefaultValue;
		private String mValue;
		/**
		 * True unless one of the constructors that take a persistence flag turns it off; nothing
		 * changes it afterwards.
		 */
		private boolean mExistsInPreferences = true;

		/**
		 * Each constructor turns its default into text with String.valueOf, for example 5060 into
		 * "5060" and false into "false", and delegates to init; the type argument is stored as
		 * given and is not checked against the default's Java type.
		 */
		Setting(String key,int type,int defaultValue) {
			init(key,type,String.valueOf(defaultValue));
		}

		Setting(String key,int type,int defaultValue,boolean existsInPreferences) {
			init(key,type,String.valueOf(defaultValue));
			mExistsInPreferences = existsInPreferences;
		}

		Setting(String key,int type,String defaultValue) {
			init(key,type,defaultValue);
		}

		Setting(String key,int type,String defaultValue,boolean existsInPreferences) {
			init(key,type,defaultValue);
			mExistsInPreferences = existsInPreferences;
		}

		Setting(String key,int type,boolean defaultValue) {
			init(key,type,String.valueOf(defaultValue));
		}

		Setting(String key,int type,boolean defaultValue,boolean existsInPreferences) {
			init(key,type,String.valueOf(defaultValue));
			mExistsInPreferences = existsInPreferences;
		}

		public int getType() {
			return mType;
		}

		public String getKey() {
			return mKey;
		}

		public String getDefaultValue() {
			return mDefaultValue;
		}

		/**
		 * Boolean.parseBoolean yields true only for "true" in any letter case, so a null or
		 * malformed default reads as false.
		 */
		public boolean getDefaultValueBoolean() {
			return Boolean.parseBoolean(mDefaultValue);
		}

		/**
		 * Throws NumberFormatException if the default is not decimal integer text, including when
		 * the default is null.
		 */
		public int getDefaultValueInt() {
			return Integer.parseInt(mDefaultValue);
		}

		/**
		 * Stores the text without checking the type, unlike setSetting, so a later getValueInt can
		 * fail if non-numeric text lands on an INT setting.
		 */
		public void setValue(String value) {
			mValue = value;
		}

		public void setValue(boolean value) {
			mValue = String.valueOf(value);
		}

		public void setValue(int value) {
			mValue = String.valueOf(value);
		}

		public String getValue() {
			return mValue;
		}

		/**
		 * Any value other than "true" in some letter case, including null, reads as false.
		 */
		public boolean getValueBoolean() {
			return Boolean.parseBoolean(mValue);
		}

		/**
		 * Parses on every call: "-1" gives -1, while empty, null or non-numeric text throws
		 * NumberFormatException.
		 */
		public int getValueInt() {
			return Integer.parseInt(mValue);
		}

		public boolean existsInPreferences() {
			return mExistsInPreferences;
		}

		/**
		 * Restores the default text given at construction; storage is not touched until commit.
		 */
		public void reset() {
			mValue = mDefaultValue;
		}

		/**
		 * Sets the current value equal to the default, so a new Setting reads as its default
		 * before load runs.
		 */
		private void init(String key,int type,String defaultValue) {
			mKey = key;
			mType = type;
			mDefaultValue = defaultValue;
			mValue = mDefaultValue;
		}
	}
}
