package br.com.ralnolor.util;

import java.util.GregorianCalendar;

/**
 * A calendar that counts whole calendar days between two dates.
 */
public class ImprovedCalendar extends GregorianCalendar {

    private static final long serialVersionUID = 1L;

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public ImprovedCalendar(long millis) {
        setTimeInMillis(millis);
    }

    /**
     * Calendar days from this date to the other one, the time of day ignored: 0 on the same local
     * day, 1 when the other is the next day, negative when it is earlier.
     */
    public long diffDayPeriods(ImprovedCalendar other) {
        return other.localDay() - localDay();
    }

    private long localDay() {
        long localMillis = getTimeInMillis() + get(ZONE_OFFSET) + get(DST_OFFSET);
        return (long) Math.floor(localMillis / (double) DAY_MILLIS);
    }
}
