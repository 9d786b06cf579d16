/*
 * Callback with no arguments, invoked when an item's selection state changes.
 */
package unique.packagename.messages.forward;

public interface ItemSelectionChangeListener {
    void onItemSelectionStateChange();
}
