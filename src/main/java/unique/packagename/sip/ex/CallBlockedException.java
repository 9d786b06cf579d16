/*
 * Checked exception that signals a blocked call, carrying only a message.
 */
package unique.packagename.sip.ex;

public class CallBlockedException extends Exception {
    public CallBlockedException(String message) {
        super(message);
    }
}
