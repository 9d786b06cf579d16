/*
 * Checked exception that signals a blocked message, carrying only a message.
 */
package unique.packagename.sip.ex;

public class MsgBlockedException extends Exception {
    public MsgBlockedException(String message) {
        super(message);
    }
}
