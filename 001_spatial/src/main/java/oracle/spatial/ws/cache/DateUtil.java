package oracle.spatial.ws.cache;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * ISO 8601 dates of requests and results. Parsed values are java.sql.Timestamp, which the bind
 * code casts them to; a value without an offset is taken in the local time zone.
 */
public class DateUtil {

    /**
     * Accepts yyyy-MM-dd and yyyy-MM-dd'T'HH:mm:ss[.fraction][Z|+hh:mm|-hh:mm].
     */
    public static Date parse(String value) throws DateException {
        try {
            // A null value throws NullPointerException, not DateException, since only
            // DateTimeException is caught.
            String v = value.trim();
            // Without 'T' the value is a bare date, taken as local midnight of that day.
            if (v.indexOf('T') < 0) {
                return Timestamp.valueOf(LocalDate.parse(v).atStartOfDay());
            }
            TemporalAccessor t = DateTimeFormatter.ISO_DATE_TIME.parse(v);
            // With an offset the instant is kept exactly; without one the wall-clock time is read
            // in the local zone.
            if (t.isSupported(ChronoField.OFFSET_SECONDS)) {
                return Timestamp.from(OffsetDateTime.from(t).toInstant());
            }
            return Timestamp.valueOf(LocalDateTime.from(t));
        } catch (DateTimeException e) {
            throw new DateException("Invalid date: " + value, e);
        }
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe. The output
     * is local time with no fraction or offset.
     */
    public static String getIsoDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
    }

    public static String getIsoDateWithoutT(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
