package unique.packagename.messages;

/**
 * Small utility for escaping and unescaping message body.
 */
public class MessageBodyEscapingHelper {

    /**
     * Escape tilde character ('~') in a message body.
     * All occurences of tilde are replaced with double tilde. <p/> For instance original message
     * body: "Hello ~world." is converted to "Hello ~~world."
     *
     * @param messageBody original body of the message.
     * @return escaped message body.
     */
    public static String escape(String messageBody) {
        // '~' has no special meaning in a regex, so replaceAll matches it literally.
        // unescape(escape(s)) returns s for any s.
        return messageBody.replaceAll("~", "~~");
    }

    /**
     * Unescape tilde character ('~') in a message body. All occurences of double tilde are replaced
     * with single tilde. <p/> For instance escaped message body: "Hello ~~world." is converted to
     * "Hello ~world."
     *
     * @param escapedMessageBody escaped body of the message.
     * @return unescaped message body.
     */
    public static String unescape(String escapedMessageBody) {
        // Pairs are matched left to right, so "~~~" becomes "~~". A null body throws
        // NullPointerException.
        return escapedMessageBody.replaceAll("~~", "~");
    }
}
