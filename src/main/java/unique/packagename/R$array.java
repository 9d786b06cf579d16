/*
 * Declares int identifiers for array resources under type byte 0x0d, entries 0x0000 to 0x0025,
 * numbered in the same alphabetical order as the field names. The identifiers are resolved through
 * Android resource lookups to get the array contents; the class itself holds no data beyond these
 * numbers.
 */
package unique.packagename;

public final class R$array {
    /**
     * Entry 0, giving the full ID 0x7f0d0000; each following field is one higher.
     */
    public static final int avatar_default_colors=0x7f0d0000;
    public static final int countries_list=0x7f0d0001;
    /**
     * Names with a _values twin sit on adjacent entries, here 0x0002 and 0x0003, because the twin
     * sorts right after its base name. Nothing in this class links the two, so code that uses them
     * as a pair must reference both fields itself.
     */
    public static final int default_call=0x7f0d0002;
    public static final int default_call_values=0x7f0d0003;
    public static final int dtmf_mode=0x7f0d0004;
    public static final int dtmf_mode_values=0x7f0d0005;
    public static final int log_send_emails=0x7f0d0006;
    public static final int message_types=0x7f0d0007;
    public static final int message_types_values=0x7f0d0008;
    public static final int messages_light_colors=0x7f0d0009;
    public static final int messages_light_strings=0x7f0d000a;
    public static final int mute_types=0x7f0d000b;
    public static final int native_call=0x7f0d000c;
    public static final int native_call_values=0x7f0d000d;
    public static final int popup_notification_strings=0x7f0d000e;
    public static final int regions=0x7f0d000f;
    public static final int regions_iso=0x7f0d0010;
    public static final int security_mode=0x7f0d0011;
    public static final int security_mode_values=0x7f0d0012;
    public static final int settings_autodownload=0x7f0d0013;
    public static final int settings_privacy_type=0x7f0d0014;
    public static final int sip_presence=0x7f0d0015;
    public static final int sip_presence_publish_method=0x7f0d0016;
    public static final int sip_presence_publish_method_values=0x7f0d0017;
    public static final int sip_presence_values=0x7f0d0018;
    public static final int stun_mode=0x7f0d0019;
    public static final int stun_mode_values=0x7f0d001a;
    public static final int transport=0x7f0d001b;
    public static final int transport_values=0x7f0d001c;
    public static final int vibration_strings=0x7f0d001d;
    public static final int video_fps=0x7f0d001e;
    public static final int video_fps_values=0x7f0d001f;
    public static final int video_res=0x7f0d0020;
    public static final int video_res_values=0x7f0d0021;
    public static final int xmpp_presence=0x7f0d0022;
    public static final int xmpp_presence_values=0x7f0d0023;
    public static final int xmpp_server_list=0x7f0d0024;
    /**
     * Final entry, 0x0025 or 37, so the type spans 38 consecutive identifiers.
     */
    public static final int xmpp_server_list_values=0x7f0d0025;
}
