/*
 * Date helpers that work on calendar days in the JVM default time zone. They compare two dates by
 * day, format a date as yyyy-MM-dd, and move a date to the start or the last millisecond of its
 * day.
 */
package kd.fi.fa.common.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.text.SimpleDateFormat;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * 只比较年月日（忽略时分秒）：a 早于 b 返回负数，同一天返回 0，晚于返回正数。
     * 任一日期为空时无从比较，返回 0。
     */
    public static int compareShortDate(Date a, Date b) {
        if (a == null || b == null) {
            return 0;
        }
        return toLocalDate(a).compareTo(toLocalDate(b));
    }

    private static LocalDate toLocalDate(Date date) {
        // java.sql.Date throws UnsupportedOperationException from toInstant, so it is converted
        // with its own toLocalDate.
        if (date instanceof java.sql.Date) {
            return ((java.sql.Date) date).toLocalDate();
        }
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * 年月日格式（yyyy-MM-dd）；每次返回新实例，调用方可放心使用。
     */
    public static SimpleDateFormat getShortDate() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * 去掉时分秒：isEnd 为 TRUE 时为当天最后一刻（23:59:59.999），否则为当天零点；日期为空时为 null
     */
    public static Date getDateFormat(Date date, Boolean isEnd) {
        if (date == null) {
            return null;
        }
        LocalDate day = toLocalDate(date);
        // LocalTime.MAX is 23:59:59.999999999, which becomes 23:59:59.999 once stored in a Date
        // with millisecond precision.
        LocalDateTime time = Boolean.TRUE.equals(isEnd) ? day.atTime(LocalTime.MAX) : day.atStartOfDay();
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }
}
