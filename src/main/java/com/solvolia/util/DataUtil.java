package com.solvolia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataUtil {

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	// Digits only: the cache tables compare f_time unquoted (FileInfo.delete).
	private static final String FILE_NAME_FORMAT = "yyyyMMddHHmmss";
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * 当前时间，格式 yyyy-MM-dd HH:mm:ss
	 */
	public static String getDate() {
		return new SimpleDateFormat(DATE_FORMAT).format(new Date());
	}

	/**
	 * 判断消息日期是否晚于比较时间（两者均为 yyyy-MM-dd HH:mm:ss）
	 */
	public static boolean checkDate(String time, String toCompare)
			throws ParseException {
		return ContentComparator.checkDate(time, toCompare);
	}

	/**
	 * 当前时间戳，格式 yyyyMMddHHmmss
	 */
	public static String getFileName() {
		return new SimpleDateFormat(FILE_NAME_FORMAT).format(new Date());
	}

	/**
	 * Whole days from date2 to date1, both getFileName() stamps; negative when date1 is earlier.
	 * Returns 0 when either stamp cannot be read.
	 */
	public static long getdays(String date1, String date2) {
		SimpleDateFormat sdf = new SimpleDateFormat(FILE_NAME_FORMAT);
		try {
			long time1 = sdf.parse(date1).getTime();
			long time2 = sdf.parse(date2).getTime();
			return (time1 - time2) / DAY_MILLIS;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
}
