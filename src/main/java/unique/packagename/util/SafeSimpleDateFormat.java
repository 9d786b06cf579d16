/*
 * Wraps SimpleDateFormat, which is not thread-safe, in a ThreadLocal. Each thread builds its own
 * copy with the same pattern, US locale and optional zone on its first format or parse.
 */
package unique.packagename.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A SimpleDateFormat that may be shared between threads: each thread gets its own copy.
 */
public class SafeSimpleDateFormat {

	private final ThreadLocal<SimpleDateFormat> mFormat;

	public SafeSimpleDateFormat(String pattern) {
		// A null zone leaves every copy on the device's default time zone.
		this(pattern, null);
	}

	SafeSimpleDateFormat(final String pattern, final TimeZone zone) {
		mFormat = new ThreadLocal<SimpleDateFormat>() {
			@Override
			protected SimpleDateFormat initialValue() {
				SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
				if (zone != null) {
					format.setTimeZone(zone);
				}
				return format;
			}
		};
	}

	public String format(Date date) {
		return mFormat.get().format(date);
	}

	public Date parse(String text) throws ParseException {
		// Null text fails as a ParseException at offset 0, like other parse errors, instead of
		// reaching SimpleDateFormat.
		if (text == null) {
			throw new ParseException("null", 0);
		}
		return mFormat.get().parse(text);
	}
}
