/*
 * Turns a plain chat message into HTML. Web addresses become anchor tags, and the text between
 * them is XML-escaped, with any email addresses in it turned into mailto anchors. Newlines in the
 * result then become `<br>`, and emoticon strings become img tags. Links are found on the raw text
 * first, so each piece is escaped exactly once and the tags added later are not escaped again.
 */
package unique.packagename.messages;

import com.jalvatra.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.util.StringUtils;

public class MessageHtmlFormater {

	public static final String EMAIL_REGEX = "[\\w\\-\\.]+@(?:[\\w\\-\\.]+\\.[a-zA-Z]{2,3})";
	public static final String WEB_URL_REGEX = "(?:(?:http|https):\\/\\/|)(?<![@\\.])(?:\\b(?:(?:(?:[\\w\\-]+)\\.)+[a-zA-Z]{2,3})\\b)(?![@])(?::[0-9]{1,5})?(?:(?:(?:\\/\\w+)(?=\\/))+)?(?:\\/?(?:[\\w#!:,\\.\\?@\\+=&%!\\-\\/\\(\\)]+)?)?";
	public static final Pattern WEB_URL_PATTERN = Pattern.compile("(" + WEB_URL_REGEX + ")");

	public static String formatAsHtml(String message) {
		// The order matters: escaping happens inside formatWebLinks, so the `<br>` and img tags
		// added afterwards stay real markup.
		return formatEmotIcons(formatNewLines(formatWebLinks(message)));
	}

	private static String formatWebLinks(String originText) {

		StringBuffer newText = new StringBuffer();
		Pattern urlP = Pattern.compile("(" + MessageHtmlFormater.WEB_URL_REGEX + ")");
		Matcher urlM = urlP.matcher(originText);
		int lastEnd = 0;

		while (urlM.find()) {
			newText.append(formatEmailAddresses(htmlEncode(originText.substring(lastEnd, urlM.start()))));
			newText.append(formatLink(urlM.group(1)));
			lastEnd = urlM.end();

		}

		newText.append(formatEmailAddresses(htmlEncode(originText.substring(lastEnd))));

		return newText.toString();
	}

	private static String formatLink(String originLink) {

		String linkSpec;
		if (originLink.contains("://")) {
			linkSpec = originLink;
		} else {
			linkSpec = "http://" + originLink;
		}

		return String.format("<a href=\"%s\">%s</a>", htmlEncode(linkSpec), htmlEncode(originLink));
	}

	private static String formatEmailAddresses(String originText) {
		StringBuffer newText = new StringBuffer();
		Pattern emailP = Pattern.compile("(" + MessageHtmlFormater.EMAIL_REGEX + ")");
		Matcher emailM = emailP.matcher(originText);

		while (emailM.find()) {
			emailM.appendReplacement(newText, formatEmail(emailM.group(1)));
		}

		emailM.appendTail(newText);

		return newText.toString();
	}

	private static String formatNewLines(String originText) {
		StringBuffer newText = new StringBuffer();

		Pattern newLinePattern = Pattern.compile("\n");
		Matcher emailM = newLinePattern.matcher(originText);

		while (emailM.find()) {
			emailM.appendReplacement(newText, "<br>");
		}

		emailM.appendTail(newText);

		return newText.toString();
	}

	/**
	 * The address is not escaped here because formatEmailAddresses only runs on text already
	 * passed through htmlEncode.
	 */
	private static String formatEmail(String originEmail) {
		return String.format("<a href=\"mailto:%s\">%s</a>", originEmail, originEmail);
	}

	private static String formatEmotIcons(String originText) {
		StringBuffer newText = new StringBuffer();
		final Pattern allEmotStringsPattern = EmotIcons.ALL_EMOT_STRINGS_PATTERN;
		Matcher emotStringsMatcher = allEmotStringsPattern.matcher(originText);

		while (emotStringsMatcher.find()) {
			// Group 1 of each emoticon match is the icon string, which is escaped and used as the
			// image source.
			emotStringsMatcher.appendReplacement(newText, formatEmotIcon(emotStringsMatcher.group(1)));
		}

		emotStringsMatcher.appendTail(newText);

		return newText.toString();
	}

	private static String formatEmotIcon(String originIconString) {
		return String.format("<img src=\"%s\"/>", htmlEncode(originIconString));
	}

	/**
	 * If escaping throws, the warning is logged and an empty string is returned, so that segment
	 * drops out of the output and formatting does not stop.
	 */
	private static String htmlEncode(String to) {
		String host = "";
		try {
			host = StringUtils.escapeXml(to);
		} catch (Throwable t) {
			Log.w("MessageHtmlFormatter error encoding img tag: " + t);
		}
		return host;
	}

}
