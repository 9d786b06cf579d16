package unique.packagename.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.jalvatra.vippie2.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates and durations as the lists and screens show them, and the UTC dates of the web API.
 */
public final class DateAndTimeFormater {

	private static final SafeSimpleDateFormat UTC = new SafeSimpleDateFormat("yyyy-MM-dd HH:mm:ss",
			TimeZone.getTimeZone("UTC"));

	private DateAndTimeFormater() {
	}

	/** "yyyy-MM-dd HH:mm:ss" in UTC */
	public static Date parseToDateFromUTC(String text) throws ParseException {
		return UTC.parse(text);
	}

	public static String formatDateAsDateAndTimeSingleLine(Context context, Date date) {
		return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
	}

	public static String formatDateDayMedium(Context context, Date date) {
		return date == null ? "" : DateFormat.getMediumDateFormat(context).format(date);
	}

	/** the time for today's rows, the date for older ones */
	public static String formatDateTimeAsListRow(Context context, Date date) {
		return isToday(date.getTime()) ? DateFormat.getTimeFormat(context).format(date)
				: DateFormat.getDateFormat(context).format(date);
	}

	/** "Today", "Yesterday" or the medium date */
	public static String formatDateDayAsListRow(Context context, Date date) {
		if (isToday(date.getTime())) {
			return context.getString(R.string.date_today);
		}
		if (isYesterday(date.getTime())) {
			return context.getString(R.string.date_yesterday);
		}
		return DateFormat.getMediumDateFormat(context).format(date);
	}

	/** the time for today, "Yesterday" or the date, then ". " and the time */
	public static String formatDateYesterdayOrDatewithMonthAndAfterPointTime(Context context, Date date) {
		String time = DateFormat.getTimeFormat(context).format(date);
		if (isToday(date.getTime())) {
			return time;
		}
		String day = isYesterday(date.getTime()) ? context.getString(R.string.date_yesterday)
				: DateFormat.format("d MMM", date).toString();
		return day + ". " + time;
	}

	public static boolean isToday(long millis) {
		return compareDatesByDate(new Date(millis), new Date());
	}

	public static boolean isYesterday(long millis) {
		return compareDatesByDate(new Date(millis), appendDateDays(new Date(), -1));
	}

	/** whether both dates fall on the same calendar day */
	public static boolean compareDatesByDate(Date first, Date second) {
		Calendar a = Calendar.getInstance();
		a.setTime(first);
		Calendar b = Calendar.getInstance();
		b.setTime(second);
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	public static Date appendDateHours(Date date, int hours) {
		return append(date, Calendar.HOUR_OF_DAY, hours);
	}

	public static Date appendDateDays(Date date, int days) {
		return append(date, Calendar.DAY_OF_YEAR, days);
	}

	public static Date appendDateYears(Date date, int years) {
		return append(date, Calendar.YEAR, years);
	}

	private static Date append(Date date, int field, int amount) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(field, amount);
		return c.getTime();
	}

	/** "m:ss", or "h:mm:ss" from an hour on */
	public static String formatDurationMilisec(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	/** a duration in milliseconds given as text; "" when there is none */
	public static String getDuration(String millis) {
		try {
			int value = Integer.parseInt(millis);
			return value > 0 ? formatDurationMilisec(value) : "";
		} catch (NumberFormatException e) {
			return "";
		}
	}
}
