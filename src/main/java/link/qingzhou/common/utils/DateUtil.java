/*
 * Local-time helpers built on Calendar. todayWithHoursAndMin pins today's date to hour:min with
 * zero seconds and milliseconds. The next-day and next-occurrence helpers build on it.
 */
package link.qingzhou.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /** 时间戳按格式转为文字，如 longToString(t, "HH:mm") */
    public static String longToString(long time, String format) throws ParseException {
        // Makes a new SimpleDateFormat on each call, using the default locale and time zone.
        return new SimpleDateFormat(format).format(new Date(time));
    }

    /** 今天的 hour:min */
    public static Date todayWithHoursAndMin(int hour, int min) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** 明天的 hour:min */
    public static Date nextDayWithHoursAndMin(int hour, int min) {
        Calendar c = Calendar.getInstance();
        c.setTime(todayWithHoursAndMin(hour, min));
        // Adding to DAY_OF_MONTH rolls over month and year ends.
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** 下一次到达 hour:min 的时间：今天还没到就是今天，否则明天 */
    public static Date nextWithHoursAndMin(int hour, int min) {
        Date date = todayWithHoursAndMin(hour, min);
        // A time equal to now counts as passed: asking for 7:00 at exactly 07:00:00.000 returns
        // tomorrow.
        return date.after(new Date()) ? date : nextDayWithHoursAndMin(hour, min);
    }
}
