/*
 * Holds named integer constants in a final class, so other code reads them as R$id.name without
 * creating an object. Each field is a public static final int set from a literal, which makes it a
 * compile-time constant. The Java compiler copies the number into every class that uses it, so a
 * changed value reaches a caller only after that caller is recompiled. Because the fields are
 * constant expressions, they can also serve as case labels in a switch.
 */
package com.google.android.gms.samples.vision.barcodereader;

/**
 * Final and made up only of static fields, so it keeps no per-instance state and cannot be
 * subclassed.
 */
public final class R$id {
    /**
     * Fields are listed in name order by character code, not by value. Digits sort before
     * uppercase letters, which sort before the underscore, which sorts before lowercase, so
     * action0 comes ahead of action_bar and listMode comes ahead of list_item.
     */
    public static final int action0 = 2131624759;
    public static final int action_bar = 2131624067;
    /**
     * Numerically adjacent values can sit far apart in the listing. For example,
     * action_bar_activity_content is 2131623936 and action_bar_spinner is 2131623937, while the
     * next value, 2131623938, belongs to action_menu_divider and 2131623940 belongs to home, much
     * further down.
     */
    public static final int action_bar_activity_content = 2131623936;
    public static final int action_bar_container = 2131624066;
    public static final int action_bar_root = 2131624062;
    public static final int action_bar_spinner = 2131623937;
    public static final int action_bar_subtitle = 2131624033;
    public static final int action_bar_title = 2131624032;
    public static final int action_context_bar = 2131624068;
    public static final int action_divider = 2131624763;
    public static final int action_menu_divider = 2131623938;
    public static final int action_menu_presenter = 2131623939;
    public static final int action_mode_bar = 2131624064;
    public static final int action_mode_bar_stub = 2131624063;
    public static final int action_mode_close_button = 2131624034;
    public static final int activity_chooser_view_content = 2131624035;
    public static final int add = 2131623965;
    public static final int adjust_height = 2131624011;
    public static final int adjust_width = 2131624012;
    public static final int alertTitle = 2131624055;
    public static final int all = 2131623990;
    public static final int always = 2131624016;
    public static final int auto = 2131623972;
    /**
     * auto_focus, read_barcode and use_flash also exist in R$string with other numbers; auto_focus
     * is 2131624124 here and 2131165908 there. Both are plain int, so the compiler accepts either
     * where the other is meant, and the mistake only shows as a wrong number at run time.
     */
    public static final int auto_focus = 2131624124;
    public static final int barcode_square = 2131624177;
    /**
     * barcode_value 2131624122, read_barcode 2131624123, auto_focus 2131624124 and use_flash
     * 2131624125 form a run of consecutive values, though their names are spread across the
     * alphabet.
     */
    public static final int barcode_value = 2131624122;
    public static final int beginning = 2131624009;
    public static final int bottom = 2131623975;
    public static final int buttonPanel = 2131624042;
    public static final int buttonStart = 2131624178;
    public static final int cancel_action = 2131624760;
    public static final int center = 2131623976;
    public static final int center_horizontal = 2131623977;
    public static final int center_vertical = 2131623978;
    public static final int checkbox = 2131624058;
    public static final int chronometer = 2131624768;
    public static final int clip_horizontal = 2131623987;
    public static final int clip_vertical = 2131623988;
    public static final int collapseActionView = 2131624017;
    public static final int contentPanel = 2131624045;
    public static final int custom = 2131624052;
    public static final int customInfo = 2131624175;
    public static final int customPanel = 2131624051;
    public static final int dark = 2131624028;
    public static final int decor_content_parent = 2131624065;
    public static final int default_activity_button = 2131624038;
    public static final int design_bottom_sheet = 2131624383;
    public static final int design_menu_item_action_area = 2131624390;
    public static final int design_menu_item_action_area_stub = 2131624389;
    public static final int design_menu_item_text = 2131624388;
    public static final int design_navigation_view = 2131624387;
    public static final int dialogContainer = 2131624176;
    public static final int disableHome = 2131623953;
    public static final int edit_query = 2131624069;
    public static final int end = 2131623979;
    public static final int end_padder = 2131624776;
    public static final int enterAlways = 2131623960;
    public static final int enterAlwaysCollapsed = 2131623961;
    public static final int exitUntilCollapsed = 2131623962;
    public static final int expand_activities_button = 2131624036;
    public static final int expanded_menu = 2131624057;
    public static final int fill = 2131623973;
    public static final int fill_horizontal = 2131623989;
    public static final int fill_vertical = 2131623980;
    public static final int fixed = 2131624030;
    public static final int graphicOverlay = 2131624174;
    public static final int home = 2131623940;
    public static final int homeAsUp = 2131623954;
    public static final int icon = 2131624040;
    public static final int icon_only = 2131624025;
    public static final int ifRoom = 2131624018;
    public static final int image = 2131624037;
    public static final int info = 2131624099;
    public static final int item_touch_helper_previous_elevation = 2131623941;
    public static final int left = 2131623981;
    public static final int light = 2131624029;
    public static final int line1 = 2131624773;
    public static final int line3 = 2131624775;
    public static final int listMode = 2131623950;
    public static final int list_item = 2131624039;
    public static final int media_actions = 2131624762;
    public static final int middle = 2131624010;
    public static final int mini = 2131624008;
    public static final int multiply = 2131623966;
    public static final int navigation_header_container = 2131624386;
    public static final int never = 2131624019;
    public static final int none = 2131623955;
    public static final int normal = 2131623951;
    public static final int parallax = 2131623985;
    public static final int parentPanel = 2131624044;
    public static final int pin = 2131623986;
    public static final int preview = 2131624173;
    public static final int progress_circular = 2131623942;
    public static final int progress_horizontal = 2131623943;
    public static final int radio = 2131624060;
    public static final int read_barcode = 2131624123;
    public static final int right = 2131623982;
    public static final int screen = 2131623967;
    public static final int scroll = 2131623963;
    /**
     * Character-code order puts uppercase V (86) before lowercase a (97), so scrollView precedes
     * scrollable.
     */
    public static final int scrollIndicatorDown = 2131624050;
    public static final int scrollIndicatorUp = 2131624046;
    public static final int scrollView = 2131624047;
    public static final int scrollable = 2131624031;
    public static final int search_badge = 2131624071;
    public static final int search_bar = 2131624070;
    public static final int search_button = 2131624072;
    public static final int search_close_btn = 2131624077;
    public static final int search_edit_frame = 2131624073;
    public static final int search_go_btn = 2131624079;
    public static final int search_mag_icon = 2131624074;
    public static final int search_plate = 2131624075;
    public static final int search_src_text = 2131624076;
    public static final int search_voice_btn = 2131624080;
    public static final int select_dialog_listview = 2131624081;
    public static final int shortcut = 2131624059;
    public static final int showCustom = 2131623956;
    public static final int showHome = 2131623957;
    public static final int showTitle = 2131623958;
    public static final int snackbar_action = 2131624385;
    public static final int snackbar_text = 2131624384;
    public static final int snap = 2131623964;
    public static final int spacer = 2131624043;
    public static final int split_action_bar = 2131623944;
    public static final int src_atop = 2131623968;
    public static final int src_in = 2131623969;
    public static final int src_over = 2131623970;
    public static final int standard = 2131624026;
    public static final int start = 2131623983;
    public static final int status_bar_latest_event_content = 2131624761;
    public static final int status_message = 2131624121;
    public static final int submenuarrow = 2131624061;
    public static final int submit_area = 2131624078;
    public static final int tabMode = 2131623952;
    public static final int text = 2131623945;
    /**
     * text, text2, textSpacerNoButtons and text_input_password_toggle show the ordering across all
     * classes of character: 2 before S before the underscore.
     */
    public static final int text2 = 2131624774;
    public static final int textSpacerNoButtons = 2131624049;
    public static final int text_input_password_toggle = 2131624391;
    public static final int time = 2131624767;
    public static final int title = 2131624041;
    public static final int title_template = 2131624054;
    public static final int top = 2131623984;
    /**
     * topLayout 2131624172 starts a consecutive run with preview 2131624173, graphicOverlay
     * 2131624174, customInfo 2131624175, dialogContainer 2131624176, barcode_square 2131624177 and
     * buttonStart 2131624178.
     */
    public static final int topLayout = 2131624172;
    public static final int topPanel = 2131624053;
    public static final int touch_outside = 2131624382;
    public static final int up = 2131623948;
    public static final int useLogo = 2131623959;
    public static final int use_flash = 2131624125;
    public static final int view_offset_helper = 2131623949;
    public static final int wide = 2131624027;
    public static final int withText = 2131624020;
    public static final int wrap_content = 2131623971;
}
