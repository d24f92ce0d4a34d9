/*
 * Formats and parses dates in one fixed ISO-8601-style pattern with a numeric zone offset, and
 * parses HTTP header dates through Apache's DateUtils. The overloads that take a default return it
 * on null or unparseable input instead of failing.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * Offer access to some date time functions.
 */
public class DateHelper {
    /**
     * Default ISO8601 date time format.
     */
    public static final String        ISO8601_CUSTOM_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    public static final Date parseDateTime(String iso8601_datetime)
            throws ParseException {
        // A fresh formatter is built on each call because SimpleDateFormat is not thread-safe. Z
        // expects an offset such as +0100.
        SimpleDateFormat dateFormat = new SimpleDateFormat(ISO8601_CUSTOM_FORMAT);
        return dateFormat.parse(iso8601_datetime);
    }
    
    public static final Date parseDateTime(String iso8601_datetime, Date defaultDate) {
        Date parsedDate = defaultDate;
        // A null string yields defaultDate without parsing, as does a ParseException.
        if (iso8601_datetime != null) {
            try {
                parsedDate = parseDateTime(iso8601_datetime);
            }
            catch (ParseException e) {
                // Keep the default date.
            }
        }
        
        return parsedDate;
    }

    public static final String formatDateTime(Date datetime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(ISO8601_CUSTOM_FORMAT);

        return dateFormat.format(datetime);
    }
    
    public static final Date parseHttpDateTime(String httpDateTimeStr) {
        // Falls back to the current time.
        return parseHttpDateTime(httpDateTimeStr, Calendar.getInstance().getTime());
    }
    
    public static final Date parseHttpDateTime(String httpDateTimeStr, Date defaultDate) {
        Date parsedDate = defaultDate;
        if (httpDateTimeStr != null) {
            try {
                // DateUtils.parseDate tries its standard HTTP date patterns and throws
                // DateParseException if none match.
                parsedDate =  DateUtils.parseDate(httpDateTimeStr);
            }
            catch (DateParseException e) {
                // Keep the default date.
            }
        }
                
        return parsedDate;
    }
    
}
