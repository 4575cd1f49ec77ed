/*
 * Converts values into ZonedDateTime for Spring bean binding, and CustomBeanPropertyMapper
 * registers it for ZonedDateTime properties. Text input and any value that is not a Date, Calendar
 * or ZonedDateTime go through parse as an ISO offset string. Date and Calendar values become an
 * instant in the JVM default zone. getAsText formats the stored value back through DateTimeUtils.
 */
package com.telletix.dpa.swis.changebroker;

import com.zaltadex.ignite.common.utils.DateTimeUtils;

import java.beans.PropertyEditorSupport;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;

public class ZonedDateTimeEditor extends PropertyEditorSupport {

    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        setValue(parse(text));
    }

    @Override
    public void setValue(Object value) {
        if (value == null || value instanceof ZonedDateTime) {
            super.setValue(value);
        } else if (value instanceof Date) {
            // The epoch milliseconds keep the instant, but the offset comes from the JVM default
            // zone, so the same row can map to different offsets on hosts set to different zones.
            super.setValue(Instant.ofEpochMilli(((Date) value).getTime()).atZone(ZoneId.systemDefault()));
        } else if (value instanceof Calendar) {
            super.setValue(((Calendar) value).toInstant().atZone(ZoneId.systemDefault()));
        } else {
            // Any other type, such as a String, is parsed from its toString, so an unparseable
            // value fails here with IllegalArgumentException.
            super.setValue(parse(value.toString()));
        }
    }

    @Override
    public ZonedDateTime getValue() {
       return (ZonedDateTime) super.getValue();
    }

    @Override
    public String getAsText() {
        return DateTimeUtils.zdtToIsoOffsetString(getValue());
    }

    private ZonedDateTime parse(String text) {
        try {
            return DateTimeUtils.zdtFromIsoOffsetString(text);
        } catch (Exception e) {
            // Wrapping every parse failure gives callers the exception type that setAsText
            // declares, with the rejected text in the message.
            throw new IllegalArgumentException("Invalid date time format: " + text, e);
        }
    }

}
