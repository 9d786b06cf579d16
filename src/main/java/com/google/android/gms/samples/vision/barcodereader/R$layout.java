/*
 * Holds one public static final int per name in a final class. As compile-time constants, the
 * values are copied into callers when those callers compile, so a changed value reaches a caller
 * only after it is rebuilt. Names are in character-code order, and in this class the values rise
 * with that order, with gaps.
 */
package com.google.android.gms.samples.vision.barcodereader;

/**
 * Final with only static fields, so it is never instantiated or extended.
 */
public final class R$layout {
    public static final int abc_action_bar_title_item = 2130903040;
    public static final int abc_action_bar_up_container = 2130903041;
    public static final int abc_action_bar_view_list_nav_layout = 2130903042;
    public static final int abc_action_menu_item_layout = 2130903043;
    public static final int abc_action_menu_layout = 2130903044;
    public static final int abc_action_mode_bar = 2130903045;
    public static final int abc_action_mode_close_item_material = 2130903046;
    public static final int abc_activity_chooser_view = 2130903047;
    public static final int abc_activity_chooser_view_list_item = 2130903048;
    public static final int abc_alert_dialog_button_bar_material = 2130903049;
    public static final int abc_alert_dialog_material = 2130903050;
    /**
     * abc_dialog_title_material is 2130903052 while the entry before it is 2130903050, so values
     * skip numbers, and one constant cannot be derived from another by adding an offset.
     */
    public static final int abc_dialog_title_material = 2130903052;
    public static final int abc_expanded_menu_layout = 2130903053;
    public static final int abc_list_menu_item_checkbox = 2130903054;
    public static final int abc_list_menu_item_icon = 2130903055;
    public static final int abc_list_menu_item_layout = 2130903056;
    public static final int abc_list_menu_item_radio = 2130903057;
    public static final int abc_popup_menu_header_item_layout = 2130903058;
    public static final int abc_popup_menu_item_layout = 2130903059;
    public static final int abc_screen_content_include = 2130903060;
    public static final int abc_screen_simple = 2130903061;
    public static final int abc_screen_simple_overlay_action_mode = 2130903062;
    public static final int abc_screen_toolbar = 2130903063;
    public static final int abc_search_dropdown_item_icons_2line = 2130903064;
    public static final int abc_search_view = 2130903065;
    public static final int abc_select_dialog_material = 2130903066;
    /**
     * activity_main (2130903074) and barcode_capture (2130903090) are neighbours here yet differ
     * by 16.
     */
    public static final int activity_main = 2130903074;
    public static final int barcode_capture = 2130903090;
    public static final int design_bottom_sheet_dialog = 2130903150;
    public static final int design_layout_snackbar = 2130903151;
    public static final int design_layout_snackbar_include = 2130903152;
    public static final int design_layout_tab_icon = 2130903153;
    public static final int design_layout_tab_text = 2130903154;
    public static final int design_menu_item_action_area = 2130903155;
    public static final int design_navigation_item = 2130903156;
    public static final int design_navigation_item_header = 2130903157;
    public static final int design_navigation_item_separator = 2130903158;
    public static final int design_navigation_item_subheader = 2130903159;
    public static final int design_navigation_menu = 2130903160;
    public static final int design_navigation_menu_item = 2130903161;
    public static final int design_text_input_password_icon = 2130903162;
    /**
     * Values jump here from 2130903162 for design_text_input_password_icon to 2130903277.
     */
    public static final int notification_media_action = 2130903277;
    public static final int notification_media_cancel_action = 2130903278;
    public static final int notification_template_big_media = 2130903279;
    public static final int notification_template_big_media_narrow = 2130903281;
    public static final int notification_template_media = 2130903286;
    public static final int notification_template_part_chronometer = 2130903288;
    public static final int notification_template_part_time = 2130903289;
    public static final int select_dialog_item_material = 2130903355;
    public static final int select_dialog_multichoice_material = 2130903356;
    public static final int select_dialog_singlechoice_material = 2130903357;
    public static final int support_simple_spinner_dropdown_item = 2130903383;
}
