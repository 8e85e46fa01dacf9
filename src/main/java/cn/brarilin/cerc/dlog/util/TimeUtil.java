package cn.brarilin.cerc.dlog.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志记录的时间格式
 */
public final class TimeUtil {
	
	private TimeUtil(){}
	
	/**
	 * @return "yyyy-MM-dd HH:mm:ss"格式的时间
	 */
	public static String formatForDateTime(Date date) {
		// SimpleDateFormat is not thread-safe, so each call makes its own.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
