/*
 * Declares 269 int identifiers for color resources under type byte 0x0c, for code that resolves a
 * color through Android resource lookups. Unlike the other types, the entry numbers do not follow
 * the source order. Entry 0x0000 goes to one field, 0x0001 to 0x00ed run alphabetically through
 * most names, and a second alphabetical run from 0x00ee to 0x010c covers 31 names scattered
 * through the list. All values are compile-time constants, so readers get copies of the numbers
 * when they are compiled.
 */
package unique.packagename;

public final class R$color {
    /**
     * Entry 0x00ee, or 238, opens the second run even though this is the first field by name. A
     * field's position in this file therefore says nothing reliable about its number.
     */
    public static final int abc_background_cache_hint_selector_material_dark=0x7f0c00ee;
    public static final int abc_background_cache_hint_selector_material_light=0x7f0c00ef;
    public static final int abc_btn_colored_borderless_text_material=0x7f0c00f0;
    public static final int abc_btn_colored_text_material=0x7f0c00f1;
    public static final int abc_color_highlight_material=0x7f0c00f2;
    public static final int abc_hint_foreground_material_dark=0x7f0c00f3;
    public static final int abc_hint_foreground_material_light=0x7f0c00f4;
    /**
     * Entry 0x0001 starts the first alphabetical run. The fields between here and the next low
     * number carry entries from the second run.
     */
    public static final int abc_input_method_navigation_guard=0x7f0c0001;
    public static final int abc_primary_text_disable_only_material_dark=0x7f0c00f5;
    public static final int abc_primary_text_disable_only_material_light=0x7f0c00f6;
    public static final int abc_primary_text_material_dark=0x7f0c00f7;
    public static final int abc_primary_text_material_light=0x7f0c00f8;
    public static final int abc_search_url_text=0x7f0c00f9;
    /**
     * Entry 0x0002, while abc_search_url_text just above holds 0x00f9: fields that are neighbours
     * by name can sit 247 entries apart.
     */
    public static final int abc_search_url_text_normal=0x7f0c0002;
    public static final int abc_search_url_text_pressed=0x7f0c0003;
    public static final int abc_search_url_text_selected=0x7f0c0004;
    public static final int abc_secondary_text_material_dark=0x7f0c00fa;
    public static final int abc_secondary_text_material_light=0x7f0c00fb;
    public static final int abc_tint_btn_checkable=0x7f0c00fc;
    public static final int abc_tint_default=0x7f0c00fd;
    public static final int abc_tint_edittext=0x7f0c00fe;
    public static final int abc_tint_seek_thumb=0x7f0c00ff;
    public static final int abc_tint_spinner=0x7f0c0100;
    public static final int abc_tint_switch_thumb=0x7f0c0101;
    public static final int abc_tint_switch_track=0x7f0c0102;
    /**
     * Entry 0x0005 follows 0x0004, three fields up, because every field between them belongs to
     * the high run (0x00fa to 0x0102).
     */
    public static final int accent_material_dark=0x7f0c0005;
    public static final int accent_material_light=0x7f0c0006;
    public static final int action_bar=0x7f0c0007;
    public static final int android_accent_color=0x7f0c0008;
    public static final int avatar_bg=0x7f0c0009;
    public static final int background_floating_material_dark=0x7f0c000a;
    public static final int background_floating_material_light=0x7f0c000b;
    public static final int background_material_dark=0x7f0c000c;
    public static final int background_material_light=0x7f0c000d;
    public static final int background_tab_pressed=0x7f0c000e;
    /**
     * Each field is a constant variable, so it can serve as a case label in a switch, with the
     * number fixed into the switch when that code is compiled.
     */
    public static final int bg_color=0x7f0c000f;
    public static final int bg_gradient_end=0x7f0c0010;
    public static final int bg_gradient_start=0x7f0c0011;
    public static final int bg_registration_dialog=0x7f0c0012;
    /**
     * Entry 0x0013, or decimal 19: the low run counts up by one per field, so entries 0 through 18
     * come before this one.
     */
    public static final int black=0x7f0c0013;
    public static final int bright_foreground_disabled_material_dark=0x7f0c0014;
    public static final int bright_foreground_disabled_material_light=0x7f0c0015;
    public static final int bright_foreground_inverse_material_dark=0x7f0c0016;
    public static final int bright_foreground_inverse_material_light=0x7f0c0017;
    public static final int bright_foreground_material_dark=0x7f0c0018;
    public static final int bright_foreground_material_light=0x7f0c0019;
    public static final int button_material_dark=0x7f0c001a;
    public static final int button_material_light=0x7f0c001b;
    public static final int call_log_missed=0x7f0c001c;
    public static final int call_log_not_missed=0x7f0c001d;
    public static final int calling_active_text=0x7f0c001e;
    public static final int calling_entry_header_text=0x7f0c001f;
    public static final int calling_entry_text=0x7f0c0020;
    public static final int calling_info_active=0x7f0c0021;
    public static final int calling_info_default=0x7f0c0022;
    public static final int calling_info_ended=0x7f0c0023;
    public static final int calling_info_held=0x7f0c0024;
    public static final int cardview_dark_background=0x7f0c0025;
    public static final int cardview_light_background=0x7f0c0026;
    public static final int cardview_shadow_end_color=0x7f0c0027;
    public static final int cardview_shadow_start_color=0x7f0c0028;
    /**
     * Entry 0x0103 belongs to the high run and sits between 0x0028 above and 0x0029 below, so the
     * low run carries on across this field without a break.
     */
    public static final int code_line=0x7f0c0103;
    /**
     * Each group of five fields from here on pairs one high-run entry with four consecutive
     * low-run entries for the names that extend it. Here that is 0x0104 with 0x0029 to 0x002c, and
     * the next three groups repeat the pattern up to 0x0107 with 0x0035 to 0x0038.
     */
    public static final int common_google_signin_btn_text_dark=0x7f0c0104;
    public static final int common_google_signin_btn_text_dark_default=0x7f0c0029;
    public static final int common_google_signin_btn_text_dark_disabled=0x7f0c002a;
    public static final int common_google_signin_btn_text_dark_focused=0x7f0c002b;
    public static final int common_google_signin_btn_text_dark_pressed=0x7f0c002c;
    public static final int common_google_signin_btn_text_light=0x7f0c0105;
    public static final int common_google_signin_btn_text_light_default=0x7f0c002d;
    public static final int common_google_signin_btn_text_light_disabled=0x7f0c002e;
    public static final int common_google_signin_btn_text_light_focused=0x7f0c002f;
    public static final int common_google_signin_btn_text_light_pressed=0x7f0c0030;
    public static final int common_plus_signin_btn_text_dark=0x7f0c0106;
    public static final int common_plus_signin_btn_text_dark_default=0x7f0c0031;
    public static final int common_plus_signin_btn_text_dark_disabled=0x7f0c0032;
    public static final int common_plus_signin_btn_text_dark_focused=0x7f0c0033;
    public static final int common_plus_signin_btn_text_dark_pressed=0x7f0c0034;
    public static final int common_plus_signin_btn_text_light=0x7f0c0107;
    public static final int common_plus_signin_btn_text_light_default=0x7f0c0035;
    public static final int common_plus_signin_btn_text_light_disabled=0x7f0c0036;
    public static final int common_plus_signin_btn_text_light_focused=0x7f0c0037;
    public static final int common_plus_signin_btn_text_light_pressed=0x7f0c0038;
    public static final int contact_info_bg_color=0x7f0c0039;
    public static final int contact_info_panel_avatar_background=0x7f0c003a;
    public static final int contact_info_popup_top_bar_bg=0x7f0c003b;
    public static final int contact_info_text_primary=0x7f0c003c;
    public static final int contact_info_text_secondary=0x7f0c003d;
    public static final int contact_list_divider=0x7f0c003e;
    public static final int contact_list_text_sel=0x7f0c003f;
    public static final int contacts_header_bg=0x7f0c0040;
    public static final int custom_alert_dialog_hinttext_color=0x7f0c0041;
    public static final int custom_alert_dialog_text_color=0x7f0c0042;
    /**
     * Entry 0x0108 in the high run; 0x0042 above and 0x0043 below stay consecutive in the low run.
     */
    public static final int custom_notification_row_title=0x7f0c0108;
    public static final int dark_grey_transparent=0x7f0c0043;
    /**
     * Entry 0x0109; the low run resumes at 0x0044 on the next field.
     */
    public static final int design_error=0x7f0c0109;
    public static final int design_fab_shadow_end_color=0x7f0c0044;
    public static final int design_fab_shadow_mid_color=0x7f0c0045;
    public static final int design_fab_shadow_start_color=0x7f0c0046;
    public static final int design_fab_stroke_end_inner_color=0x7f0c0047;
    public static final int design_fab_stroke_end_outer_color=0x7f0c0048;
    public static final int design_fab_stroke_top_inner_color=0x7f0c0049;
    public static final int design_fab_stroke_top_outer_color=0x7f0c004a;
    public static final int design_snackbar_background_color=0x7f0c004b;
    public static final int design_textinput_error_color_dark=0x7f0c004c;
    public static final int design_textinput_error_color_light=0x7f0c004d;
    /**
     * Entry 0x010a; the low run picks up again at 0x004e right after, continuing from 0x004d two
     * fields above.
     */
    public static final int design_tint_password_toggle=0x7f0c010a;
    public static final int dialog_btn_back=0x7f0c004e;
    public static final int dialog_btn_go=0x7f0c004f;
    public static final int dialpad_bg=0x7f0c0050;
    public static final int dialpad_btn_clicked=0x7f0c0051;
    public static final int dialpad_number_bg=0x7f0c0052;
    public static final int dialpad_text=0x7f0c0053;
    public static final int dim_foreground_disabled_material_dark=0x7f0c0054;
    public static final int dim_foreground_disabled_material_light=0x7f0c0055;
    public static final int dim_foreground_material_dark=0x7f0c0056;
    public static final int dim_foreground_material_light=0x7f0c0057;
    public static final int divide_slidding_tab=0x7f0c0058;
    public static final int emot_icons_bg=0x7f0c0059;
    public static final int foreground_material_dark=0x7f0c005a;
    public static final int foreground_material_light=0x7f0c005b;
    /**
     * Entries 0x005c through 0x0065 on this and the next nine fields are consecutive. The nine
     * numbered names differ only in their suffix, and their entries rise by one with each suffix
     * from 1 to 9.
     */
    public static final int gc_avatars_bar_bg=0x7f0c005c;
    public static final int gc_background_color_incoming_1=0x7f0c005d;
    public static final int gc_background_color_incoming_2=0x7f0c005e;
    public static final int gc_background_color_incoming_3=0x7f0c005f;
    public static final int gc_background_color_incoming_4=0x7f0c0060;
    public static final int gc_background_color_incoming_5=0x7f0c0061;
    public static final int gc_background_color_incoming_6=0x7f0c0062;
    public static final int gc_background_color_incoming_7=0x7f0c0063;
    public static final int gc_background_color_incoming_8=0x7f0c0064;
    public static final int gc_background_color_incoming_9=0x7f0c0065;
    public static final int highlighted_text_material_dark=0x7f0c0066;
    public static final int highlighted_text_material_light=0x7f0c0067;
    public static final int intro_free_call=0x7f0c0068;
    public static final int intro_invite=0x7f0c0069;
    public static final int intro_rate=0x7f0c006a;
    public static final int light_bg=0x7f0c006b;
    public static final int material_blue_grey_800=0x7f0c006c;
    public static final int material_blue_grey_900=0x7f0c006d;
    public static final int material_blue_grey_950=0x7f0c006e;
    public static final int material_deep_teal_200=0x7f0c006f;
    public static final int material_deep_teal_500=0x7f0c0070;
    public static final int material_grey_100=0x7f0c0071;
    public static final int material_grey_300=0x7f0c0072;
    public static final int material_grey_50=0x7f0c0073;
    public static final int material_grey_600=0x7f0c0074;
    public static final int material_grey_800=0x7f0c0075;
    public static final int material_grey_850=0x7f0c0076;
    public static final int material_grey_900=0x7f0c0077;
    public static final int medium_grey=0x7f0c0078;
    public static final int messages_incoming_row_bg=0x7f0c0079;
    public static final int messages_outgoing_row_bg=0x7f0c007a;
    /**
     * Entry 0x0000, the lowest color ID, held by a field that sorts deep in the list. The top byte
     * 0x7f has its high bit clear, so the full ID is still a positive int: 0x7f0c0000 = 127·2^24 +
     * 12·2^16 = 2131492864.
     */
    public static final int notification_action_color_filter=0x7f0c0000;
    /**
     * Entry 0x007b continues from 0x007a two fields up, skipping the entry-0 field between them.
     */
    public static final int notification_icon_bg_color=0x7f0c007b;
    public static final int notification_material_background_media_default_color=0x7f0c007c;
    public static final int pin_normal=0x7f0c007d;
    public static final int place_autocomplete_prediction_primary_text=0x7f0c007e;
    public static final int place_autocomplete_prediction_primary_text_highlight=0x7f0c007f;
    public static final int place_autocomplete_prediction_secondary_text=0x7f0c0080;
    public static final int place_autocomplete_search_hint=0x7f0c0081;
    public static final int place_autocomplete_search_text=0x7f0c0082;
    public static final int place_autocomplete_separator=0x7f0c0083;
    public static final int plans_background_active=0x7f0c0084;
    public static final int plans_background_inactive=0x7f0c0085;
    public static final int plans_text_active=0x7f0c0086;
    public static final int plans_text_inactive=0x7f0c0087;
    public static final int presence_bg=0x7f0c0088;
    public static final int presence_text=0x7f0c0089;
    public static final int primary_dark_material_dark=0x7f0c008a;
    public static final int primary_dark_material_light=0x7f0c008b;
    public static final int primary_material_dark=0x7f0c008c;
    public static final int primary_material_light=0x7f0c008d;
    public static final int primary_text_default_material_dark=0x7f0c008e;
    public static final int primary_text_default_material_light=0x7f0c008f;
    public static final int primary_text_disabled_material_dark=0x7f0c0090;
    public static final int primary_text_disabled_material_light=0x7f0c0091;
    /**
     * Entry 0x0092, or 146; with entry 0 and the low run counted so far, the low numbers up to
     * here run from 0 to 146 in steps of one.
     */
    public static final int red=0x7f0c0092;
    public static final int registration_help_dialog=0x7f0c0093;
    public static final int registration_hint_dialog=0x7f0c0094;
    public static final int registration_login_id=0x7f0c0095;
    public static final int registration_number=0x7f0c0096;
    public static final int registration_number_disabled=0x7f0c0097;
    public static final int registration_sign_id=0x7f0c0098;
    public static final int registration_terms=0x7f0c0099;
    public static final int registration_terms_title=0x7f0c009a;
    public static final int registration_text_row=0x7f0c009b;
    public static final int registration_text_view=0x7f0c009c;
    public static final int registration_title=0x7f0c009d;
    public static final int registration_title_action=0x7f0c009e;
    public static final int replay_incoming=0x7f0c009f;
    public static final int replay_outgoing=0x7f0c00a0;
    public static final int ripple_material_dark=0x7f0c00a1;
    public static final int ripple_material_light=0x7f0c00a2;
    public static final int row_primary=0x7f0c00a3;
    public static final int row_primary_gc=0x7f0c00a4;
    public static final int row_primary_signup=0x7f0c00a5;
    public static final int row_primary_transparent=0x7f0c00a6;
    public static final int row_secondary=0x7f0c00a7;
    public static final int row_secondary_gc=0x7f0c00a8;
    public static final int search_row_bg=0x7f0c00a9;
    public static final int search_text=0x7f0c00aa;
    public static final int search_text_hint=0x7f0c00ab;
    public static final int secondary_text_default_material_dark=0x7f0c00ac;
    public static final int secondary_text_default_material_light=0x7f0c00ad;
    public static final int secondary_text_disabled_material_dark=0x7f0c00ae;
    public static final int secondary_text_disabled_material_light=0x7f0c00af;
    public static final int shadow_dark=0x7f0c00b0;
    public static final int shadow_light=0x7f0c00b1;
    public static final int shadow_light2=0x7f0c00b2;
    public static final int short_line=0x7f0c00b3;
    public static final int spinner_closed_text=0x7f0c00b4;
    public static final int switch_thumb_disabled_material_dark=0x7f0c00b5;
    public static final int switch_thumb_disabled_material_light=0x7f0c00b6;
    /**
     * Entries 0x010b and 0x010c, the last two of the high run and the largest color IDs, sit
     * between the low entries 0x00b6 above and 0x00b7 below.
     */
    public static final int switch_thumb_material_dark=0x7f0c010b;
    public static final int switch_thumb_material_light=0x7f0c010c;
    public static final int switch_thumb_normal_material_dark=0x7f0c00b7;
    public static final int switch_thumb_normal_material_light=0x7f0c00b8;
    public static final int tab_holo_bg=0x7f0c00b9;
    public static final int tab_label_color_selected=0x7f0c00ba;
    public static final int tab_label_color_unselected=0x7f0c00bb;
    public static final int tabs=0x7f0c00bc;
    public static final int tabs_short_line=0x7f0c00bd;
    public static final int text_add_main_info=0x7f0c00be;
    public static final int text_add_minor_info=0x7f0c00bf;
    public static final int text_editable=0x7f0c00c0;
    public static final int text_empty_msg=0x7f0c00c1;
    public static final int text_hint=0x7f0c00c2;
    public static final int text_noneditable=0x7f0c00c3;
    public static final int text_noneditable_messages=0x7f0c00c4;
    public static final int text_row_primary=0x7f0c00c5;
    public static final int text_watcher_default_invalid=0x7f0c00c6;
    public static final int text_watcher_default_valid=0x7f0c00c7;
    public static final int toolbar_menu_top_color=0x7f0c00c8;
    public static final int top_label_color=0x7f0c00c9;
    public static final int transparent=0x7f0c00ca;
    /**
     * Entry 0x00cb; from here through 0x00e8 at the third-to-last field, the entries form one
     * unbroken stretch of the low run, one per line.
     */
    public static final int vippie_black=0x7f0c00cb;
    public static final int vippie_black_semi_transparent=0x7f0c00cc;
    public static final int vippie_black_transparent_80=0x7f0c00cd;
    public static final int vippie_dark_gray=0x7f0c00ce;
    public static final int vippie_dark_gray2=0x7f0c00cf;
    public static final int vippie_dark_gray_transparent=0x7f0c00d0;
    public static final int vippie_dark_gray_transparent2=0x7f0c00d1;
    public static final int vippie_dark_gray_transparent3=0x7f0c00d2;
    public static final int vippie_dark_grey=0x7f0c00d3;
    public static final int vippie_dark_grey10=0x7f0c00d4;
    public static final int vippie_gray=0x7f0c00d5;
    public static final int vippie_green=0x7f0c00d6;
    public static final int vippie_light_gray=0x7f0c00d7;
    public static final int vippie_light_gray_transparent=0x7f0c00d8;
    public static final int vippie_light_grey10=0x7f0c00d9;
    public static final int vippie_light_grey16=0x7f0c00da;
    public static final int vippie_light_grey_76=0x7f0c00db;
    public static final int vippie_orange=0x7f0c00dc;
    public static final int vippie_orange_transparent=0x7f0c00dd;
    public static final int vippie_red=0x7f0c00de;
    public static final int vippie_section_color=0x7f0c00df;
    public static final int vippie_very_light_gray=0x7f0c00e0;
    public static final int vippie_violet=0x7f0c00e1;
    public static final int vippie_violet_transparent=0x7f0c00e2;
    public static final int vippie_white_transparent=0x7f0c00e3;
    public static final int vippie_white_transparent2=0x7f0c00e4;
    public static final int vippie_white_transparent50=0x7f0c00e5;
    public static final int vippie_white_transparent60=0x7f0c00e6;
    public static final int vippie_yellow=0x7f0c00e7;
    public static final int vippie_yellow_transaprent=0x7f0c00e8;
    public static final int voicemail_record_bg=0x7f0c00e9;
    public static final int white=0x7f0c00ea;
    public static final int white_transparent=0x7f0c00eb;
    public static final int white_transparent2=0x7f0c00ec;
    /**
     * Entry 0x00ed, or 237, ends the low run, while 0x010c from the high run remains the largest
     * entry in this type.
     */
    public static final int yellow=0x7f0c00ed;
}
