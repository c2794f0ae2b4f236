package com.fennovex.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p> This is a custom Date subclass that adds a local toString
 * in mail header date format, e.g. "Mon, 03 Jan 2000 11:12:32 +0100".</p>
 */
public class MailDate extends Date {
    /**
     *  Constructor allocates a  Date object and
     * initializes it so that it represents the time at which
     * it was allocated, measured to the nearest millisecond.
     */
    public MailDate() {
        super();
    }

    /**
     * Constructor allocates a Date object and initializes it to
     * represent the specified number of milliseconds since the
     * standard base time known as &quot;the epoch&quot;,
     * namely January 1, 1970  GMT.
     *
     * @param date - the milliseconds since January 1, 1970  GMT.
     */
    public MailDate(long date) {
        super(date);
    }

    /**
     * The trailing space separates the time from the zone offset added in toString. Day and month
     * names are always English, as mail headers need.
     */
    private static SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ", Locale.US);
    private final static int MINUTE = 1000 * 60;

    private String getZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        DecimalFormat decform = new DecimalFormat("00");
        int offset = tz.getRawOffset();
        // Adds a fixed hour when in daylight time, whatever the zone's real saving amount.
        if (tz.inDaylightTime(this)) {
            offset += (1000 * 60 * 60); //One hour in miliseconds
        }

        // Minutes east of UTC, e.g. -210 gives hours -3, minutes 30, producing "-0330".
        offset = offset / MINUTE;
        int minutes = Math.abs(offset % 60);
        int hours = offset / 60;
        // Zero offset gives "+0000".
        String sign = (offset >= 0) ? "+" : "-";
        return new StringBuffer(sign)
        		.append(decform.format(Math.abs(hours)))
        		.append(decform.format(minutes)).toString();
    }

    public String toString() {
        return new StringBuffer(df.format(this))
        				.append(getZoneOffset()).toString();
    }

}
