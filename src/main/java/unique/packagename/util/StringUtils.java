/*
 * Stateless static string helpers: null, empty and blank checks, joining, an MD5 hex digest,
 * reading a UTF-8 stream into text, cutting a time to local midnight, and XML escaping.
 */
package unique.packagename.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

/**
 * String helpers shared by the app and the SIP classes.
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(String s) {
		return isNullOrEmpty(s);
	}

	public static boolean isNullOrEmptyWhenTrimmed(String s) {
		// Blank means null or only characters that trim removes (up to the space character), so "
		// " counts as blank but a non-breaking space does not.
		return s == null || s.trim().length() == 0;
	}

	public static boolean isBlank(String s) {
		return isNullOrEmptyWhenTrimmed(s);
	}

	/**
	 * The separator goes only between items: {"a","b","c"} with ", " gives "a, b, c", and an empty
	 * array gives "".
	 */
	public static String join(String separator, String[] items) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(items[i]);
		}
		return sb.toString();
	}

	/** lower-case hex MD5 of the UTF-8 bytes */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff makes a negative byte print as two hex digits (byte -1 gives
				// "ff"), so the digest is always 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			// MD5 and UTF-8 are required on every Java platform, so this only turns checked
			// exceptions into an unchecked one.
			throw new IllegalStateException(e);
		}
	}

	public static String convertStreamToString(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line;
		// readLine drops line terminators and the lines are rejoined with '\n', so "\r\n" endings
		// become "\n" and a trailing newline is lost.
		while ((line = reader.readLine()) != null) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(line);
		}
		return sb.toString();
	}

	/** the time in milliseconds cut to the start of its (local) day */
	public static long truncateToDate(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** escapes the XML markup characters; a numeric character reference (&#160;) stays as it is */
	public static String escapeXml(String s) {
		// The & replacement runs first, so the entities added after it are not escaped again: "a<b
		// & c" becomes "a&lt;b &amp; c".
		return s.replaceAll("&(?!#\\d+;)", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
