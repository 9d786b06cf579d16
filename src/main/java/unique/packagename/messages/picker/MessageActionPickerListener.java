package unique.packagename.messages.picker;

/**
 * onDismiss fires when the picker's background view is tapped.
 */
public interface MessageActionPickerListener {
    void onMessageActionPicker(MessageActionPickerItem messageActionPickerItem);
    void onDismiss();
}
