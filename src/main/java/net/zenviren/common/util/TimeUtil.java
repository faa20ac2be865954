/*
 * Formats and parses date-times across epoch millis, Timestamp, Date, Instant, LocalDateTime and
 * ZonedDateTime, converting between instants and local times in the JVM's default zone. A FmtType
 * supplies the DateTimeFormatter plus a flag saying whether the text holds only a date; the enum
 * maps to fixed formatters, while CustomFmtType compiles any pattern. Every parse goes through
 * parseToLdt, and the Zdt, Instant and millis variants build on it. The overloads taking a default
 * return that default for null or empty text instead of parsing.
 */
package net.zenviren.common.util;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * 封装常用时间类型转换和格式化<br>
 * <br>
 * ZonedDateTime 带有默认时区<br>
 * LocalDateTime 不带时区信息<br>
 */
public class TimeUtil {
	
	/**
	 * 默认的几种格式化
	 */
	public enum DefaultFmtType implements FmtType {
		/**
		 * 带时间 "yyyy-MM-dd HH:mm:ss"
		 */
		View, 
		
		/**
		 * 带时间 "yyyy/MM/dd HH:mm:ss"
		 */
		View2, 
		
		/**
		 * 带时间 "yyyyMMdd HH:mm:ss"
		 */
		View3, 
		
		/**
		 * "yyyyMMddHHmmss"
		 */
		Data, 
		
		/**
		 * "yyMMddHHmm"
		 */
		Cmpp,
		
		/**
		 * 仅仅是日期 "yyyy-MM-dd"
		 */
		Day,
		
		/**
		 * 仅仅是时间 "HH:mm:ss"
		 */
		Time;

		@Override
		public DateTimeFormatter getFormatter() {
			// Each constant returns one of the shared static formatters; DateTimeFormatter is
			// immutable, so these can be used from any thread.
			switch (this) {
			case Data:
				return dataPattern;
			case Cmpp:
				return cmppPattern;
			case View2:
				return view2Pattern;
			case View3:
				return view3Pattern;
			case View:
				return viewPattern;
			case Day:
				return dayPattern;
			case Time:
				return timePattern;
			default:
				return viewPattern;
			}
		}

		@Override
		public boolean parseToLocalDate() {
			// Only Day parses as a date alone; Time has no date fields and goes through the
			// time-only branch of parseToLdt.
			if (this == Day) {
				return true;
			}
			return false;
		}
	}

	/**
	 * 自定义的格式化
	 */
	public static class CustomFmtType implements FmtType {
		private DateTimeFormatter formatter;
		private String pattern;
		/**
		 * Set when the pattern contains none of the hour letters h, H, K or k, so parsing yields
		 * that date at midnight.
		 */
		private boolean parseToLocalDate = false;

		private CustomFmtType(String pattern) {
			this.pattern = pattern;
			// ofPattern throws IllegalArgumentException for an invalid pattern, so a bad pattern
			// fails here rather than at first use.
			this.formatter = DateTimeFormatter.ofPattern(pattern);
			if (!pattern.contains("h") && !pattern.contains("H") 
					&& !pattern.contains("K") && !pattern.contains("k")) {
				this.parseToLocalDate = true;
			}
		}

		public static CustomFmtType ofPattern(String pattern) {
			return new CustomFmtType(pattern);
		}

		@Override
		public DateTimeFormatter getFormatter() {
			return this.formatter;
		}

		@Override
		public String toString() {
			return "CustomFmtType(" + this.pattern + ")";
		}

		@Override
		public boolean parseToLocalDate() {
			return this.parseToLocalDate;
		}
	}

	public interface FmtType {
		DateTimeFormatter getFormatter();

		boolean parseToLocalDate();
	}

	private static DateTimeFormatter viewPattern = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static DateTimeFormatter view2Pattern = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
	private static DateTimeFormatter view3Pattern = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss");
	private static DateTimeFormatter dataPattern = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	/**
	 * With DateTimeFormatter, "yy" reads two digits against base 2000, so "99" parses to the year
	 * 2099.
	 */
	private static DateTimeFormatter cmppPattern = DateTimeFormatter.ofPattern("yyMMddHHmm");
	private static DateTimeFormatter dayPattern = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static DateTimeFormatter timePattern = DateTimeFormatter.ofPattern("HH:mm:ss");



	public static String format(Timestamp time) {
		return format(time, DefaultFmtType.View);
	}

	/**
	 * Only getTime() is used, so Timestamp nanos finer than a millisecond are dropped.
	 */
	public static String format(Timestamp time, FmtType fmtType) {
		if (time != null) {
			return format(time.getTime(), fmtType);
		}
		return null;
	}

	public static String format(Date time) {
		return format(time, DefaultFmtType.View);
	}

	public static String format(Date time, FmtType fmtType) {
		if (time != null) {
			return format(time.getTime(), fmtType);
		}
		return null;
	}

	public static String format(long milliTime) {
		return format(milliTime, DefaultFmtType.View);
	}

	public static String format(long milliTime, FmtType fmtType) {
		// The millis are read as an instant and shown as wall-clock time in the default zone, so
		// the same value formats differently on hosts in other zones.
		LocalDateTime ldt = LocalDateTime.ofInstant(Instant.ofEpochMilli(milliTime), ZoneId.systemDefault());
		return ldt.format(fmtType.getFormatter());
	}

	public static String format(LocalDateTime ldt) {
		return format(ldt, DefaultFmtType.View);
	}

	public static String format(LocalDateTime ldt, FmtType fmtType) {
		return ldt == null ? null : ldt.format(fmtType.getFormatter());
	}

	public static String format(Instant it) {
		return format(it, DefaultFmtType.View);
	}

	public static String format(Instant it, FmtType fmtType) {
		LocalDateTime ldt = LocalDateTime.ofInstant(it, ZoneId.systemDefault());
		return format(ldt, fmtType);
	}

	/**
	 * Malformed text throws DateTimeParseException from java.time and nothing here catches it;
	 * callers that may get null or empty text use the overloads with a default.
	 */
	public static LocalDateTime parseToLdt(String timestr, FmtType fmtType) {
		if (fmtType.parseToLocalDate()) {
			// Date-only text is given midnight, so a Day string yields 00:00:00 on that day.
			return LocalDate.parse(timestr, fmtType.getFormatter()).atTime(0, 0);
		} else {
			// A format with no date, as Time's "HH:mm:ss", gives the time on today's date.
			TemporalAccessor ta = fmtType.getFormatter().parse(timestr);
			return ta.isSupported(ChronoField.EPOCH_DAY) ? LocalDateTime.from(ta) : LocalTime.from(ta).atDate(LocalDate.now());
		}
	}

	public static LocalDateTime parseToLdt(String timestr, FmtType fmtType, LocalDateTime nullDefault) {
		// Only null and the empty string take the default; blank text such as a single space is
		// still parsed.
		return (timestr == null || timestr.length() == 0) ? nullDefault : parseToLdt(timestr, fmtType);
	}

	public static LocalDateTime parseToLdtDefaultNull(String timestr, FmtType fmtType) {
		return parseToLdt(timestr, fmtType, null);
	}
	
	public static LocalDateTime parseToLdtDefaultNow(String timestr, FmtType fmtType) {
		return parseToLdt(timestr, fmtType, LocalDateTime.now());
	}

	public static ZonedDateTime parseToZdt(String timestr, FmtType fmtType) {
		// The local result is placed in the default zone; at a daylight-saving gap atZone moves
		// the time later, and at an overlap it takes the earlier offset.
		return parseToLdt(timestr, fmtType).atZone(ZoneId.systemDefault());
	}

	public static ZonedDateTime parseToZdt(String timestr, FmtType fmtType, ZonedDateTime nullDefault) {
		return (timestr == null || timestr.length() == 0) ? nullDefault : parseToZdt(timestr, fmtType);
	}

	public static ZonedDateTime parseToZdtDefaultNull(String timestr, FmtType fmtType) {
		return parseToZdt(timestr, fmtType, null);
	}
	
	public static ZonedDateTime parseToZdtDefaultNow(String timestr, FmtType fmtType) {
		return parseToZdt(timestr, fmtType, ZonedDateTime.now());
	}

	public static Instant parseToInstant(String timestr, FmtType fmtType) {
		return parseToZdt(timestr, fmtType).toInstant();
	}

	public static Instant parseToInstant(String timestr, FmtType fmtType, Instant nullDefault) {
		return (timestr == null || timestr.length() == 0) ? nullDefault : parseToZdt(timestr, fmtType).toInstant();
	}

	public static Instant parseToInstantDefaultNull(String timestr, FmtType fmtType) {
		return parseToInstant(timestr, fmtType, null);
	}

	public static Instant parseToInstantDefaultNow(String timestr, FmtType fmtType) {
		return parseToInstant(timestr, fmtType, Instant.now());
	}

	public static long parseToMillis(String timestr, FmtType fmtType) {
		return parseToZdt(timestr, fmtType).toInstant().toEpochMilli();
	}

	public static long parseToMillis(String timestr, FmtType fmtType, long nullDefault) {
		return (timestr == null || timestr.length() == 0) ? nullDefault
				: parseToZdt(timestr, fmtType).toInstant().toEpochMilli();
	}

	public static long parseToMillisDefaultZero(String timestr, FmtType fmtType) {
		return parseToMillis(timestr, fmtType, 0);
	}
	
	public static long parseToMillisDefaultNow(String timestr, FmtType fmtType) {
		return parseToMillis(timestr, fmtType, System.currentTimeMillis());
	}
	
	public static LocalDateTime toLocalDateTime(long millis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
	}
	
	public static LocalDateTime toLocalDateTimeDefaultNow(long millis) {
		// Zero and negative millis, the epoch itself included, fall back to the current time.
		if (millis > 0) {
			return toLocalDateTime(millis);
		}
		return LocalDateTime.now();
	}

	public static Timestamp toTimestampDefaultNow(long millis) {
		if (millis > 0) {
			return new Timestamp(millis);
		}
		return new Timestamp(System.currentTimeMillis());
	}

	public static Instant toInstant(Long millis) {
		// A value of 0 or less yields the current instant rather than the epoch.
		if (millis > 0) {
			return Instant.ofEpochMilli(millis);
		}
		return Instant.now();
	}

	public static long toMillis(LocalDateTime ldt) {
		// Null maps to 0, the same value parseToMillisDefaultZero uses for missing text, so 0
		// marks an absent time throughout this class.
		return ldt == null ? 0 : ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	public static long toMillis(Timestamp ts) {
		return ts == null ? 0 : ts.getTime();
	}

	public static long toMillis(Date dt) {
		return dt == null ? 0 : dt.getTime();
	}

	public static long toMillis(Instant it) {
		return it == null ? 0 : it.toEpochMilli();
	}
}
