/*
 * Collects named int constants, each a compile-time constant copied into any class that references
 * it, so callers must be recompiled after an edit here. Names are in character-code order, which
 * in this class does not follow value order.
 */
package com.google.android.gms.samples.vision.barcodereader;

/**
 * Final and static-only. auto_focus, read_barcode and use_flash repeat names from R$id with
 * different numbers, and since all are int the compiler cannot tell the two sets apart.
 */
public final class R$string {
    public static final int abc_action_bar_home_description = 2131165184;
    public static final int abc_action_bar_home_description_format = 2131165185;
    public static final int abc_action_bar_home_subtitle_description_format = 2131165186;
    public static final int abc_action_bar_up_description = 2131165187;
    public static final int abc_action_menu_overflow_description = 2131165188;
    public static final int abc_action_mode_done = 2131165189;
    public static final int abc_activity_chooser_view_see_all = 2131165190;
    public static final int abc_activitychooserview_choose_application = 2131165191;
    public static final int abc_capital_off = 2131165192;
    public static final int abc_capital_on = 2131165193;
    /**
     * The abc_font_family values run from 2131165842 to 2131165853, one apart in name order. They
     * sit between abc_capital_on at 2131165193 and abc_search_hint at 2131165194, which are
     * themselves consecutive.
     */
    public static final int abc_font_family_body_1_material = 2131165842;
    public static final int abc_font_family_body_2_material = 2131165843;
    public static final int abc_font_family_button_material = 2131165844;
    public static final int abc_font_family_caption_material = 2131165845;
    public static final int abc_font_family_display_1_material = 2131165846;
    public static final int abc_font_family_display_2_material = 2131165847;
    public static final int abc_font_family_display_3_material = 2131165848;
    public static final int abc_font_family_display_4_material = 2131165849;
    public static final int abc_font_family_headline_material = 2131165850;
    public static final int abc_font_family_menu_material = 2131165851;
    public static final int abc_font_family_subhead_material = 2131165852;
    public static final int abc_font_family_title_material = 2131165853;
    public static final int abc_search_hint = 2131165194;
    public static final int abc_searchview_description_clear = 2131165195;
    public static final int abc_searchview_description_query = 2131165196;
    public static final int abc_searchview_description_search = 2131165197;
    public static final int abc_searchview_description_submit = 2131165198;
    public static final int abc_searchview_description_voice = 2131165199;
    public static final int abc_shareactionprovider_share_with = 2131165200;
    public static final int abc_shareactionprovider_share_with_application = 2131165201;
    public static final int abc_toolbar_collapse_description = 2131165202;
    public static final int appbar_scrolling_view_behavior = 2131165884;
    public static final int auto_focus = 2131165908;
    /**
     * barcode_error 2131165914 through barcode_success 2131165917 are consecutive and in name
     * order.
     */
    public static final int barcode_error = 2131165914;
    public static final int barcode_failure = 2131165915;
    public static final int barcode_header = 2131165916;
    public static final int barcode_success = 2131165917;
    public static final int bottom_sheet_behavior = 2131165922;
    public static final int character_counter_pattern = 2131165985;
    /**
     * The common_google_play_services values run from 2131165203 to 2131165219 in steps of one,
     * continuing from abc_toolbar_collapse_description at 2131165202.
     */
    public static final int common_google_play_services_enable_button = 2131165203;
    public static final int common_google_play_services_enable_text = 2131165204;
    public static final int common_google_play_services_enable_title = 2131165205;
    public static final int common_google_play_services_install_button = 2131165206;
    public static final int common_google_play_services_install_text_phone = 2131165207;
    public static final int common_google_play_services_install_text_tablet = 2131165208;
    public static final int common_google_play_services_install_title = 2131165209;
    public static final int common_google_play_services_notification_ticker = 2131165210;
    public static final int common_google_play_services_unknown_issue = 2131165211;
    public static final int common_google_play_services_unsupported_text = 2131165212;
    public static final int common_google_play_services_unsupported_title = 2131165213;
    public static final int common_google_play_services_update_button = 2131165214;
    public static final int common_google_play_services_update_text = 2131165215;
    public static final int common_google_play_services_update_title = 2131165216;
    public static final int common_google_play_services_updating_text = 2131165217;
    public static final int common_google_play_services_updating_title = 2131165218;
    public static final int common_google_play_services_wear_update_text = 2131165219;
    public static final int common_open_on_phone = 2131165220;
    public static final int common_signin_button_text = 2131165221;
    public static final int common_signin_button_text_long = 2131165222;
    /**
     * low_storage_error at 2131166161 is far above search_menu_title at 2131165225, and
     * title_activity_main (2131166475) and use_flash (2131166500) also sit well above their
     * alphabetical neighbours.
     */
    public static final int low_storage_error = 2131166161;
    public static final int no_camera_permission = 2131166216;
    public static final int ok = 2131166230;
    public static final int permission_camera_rationale = 2131166233;
    public static final int read_barcode = 2131166267;
    public static final int search_menu_title = 2131165225;
    public static final int status_bar_notification_info_overflow = 2131165226;
    public static final int title_activity_main = 2131166475;
    public static final int use_flash = 2131166500;
}
