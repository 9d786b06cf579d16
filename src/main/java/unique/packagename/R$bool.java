/*
 * Declares int identifiers for seven resources under type byte 0x0a, entries 0 to 6 in name order;
 * a resource lookup with one of these identifiers returns the actual boolean.
 */
package unique.packagename;

public final class R$bool {
    public static final int abc_action_bar_embed_tabs=0x7f0a0000;
    public static final int abc_allow_stacked_button_bar=0x7f0a0001;
    public static final int abc_config_actionMenuItemAllCaps=0x7f0a0002;
    public static final int abc_config_closeDialogWhenTouchOutside=0x7f0a0003;
    public static final int abc_config_showMenuShortcutsWhenKeyboardPresent=0x7f0a0004;
    public static final int ga_autoActivityTracking=0x7f0a0005;
    public static final int ga_reportUncaughtExceptions=0x7f0a0006;
}
