// Stand-in for the shared library kd.scm.common: date helpers.
package kd.scm.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Moves a date to its day's first or last millisecond; null gives null.
 */
public class DateUtil {
    public static Date formatStartDate(Date date) {
        return dayAt(date, 0, 0, 0, 0);
    }

    public static Date formatEndDate(Date date) {
        return dayAt(date, 23, 59, 59, 999);
    }

    private static Date dayAt(Date date, int h, int m, int s, int ms) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, s);
        c.set(Calendar.MILLISECOND, ms);
        return c.getTime();
    }

    public static boolean isBefore(Date a, Date b) {
        return a != null && b != null && a.before(b);
    }

    public static boolean isAfter(Date a, Date b) {
        return a != null && b != null && a.after(b);
    }
}
