package com.telletix.dpa.swis.changebroker;

import java.time.ZonedDateTime;

import org.springframework.beans.BeanWrapper;
import org.springframework.jdbc.core.BeanPropertyRowMapper;

/**
 * Row mapper that converts column values into {@link ZonedDateTime} properties
 * by means of {@link ZonedDateTimeEditor}.
 *
 * @param <T>
 *     type of mapped object
 */
public class CustomBeanPropertyMapper<T> extends BeanPropertyRowMapper<T> {

    public CustomBeanPropertyMapper(Class<T> mappedClass) {
        super(mappedClass);
    }

    /**
     * Registers the editor on every wrapper the mapper creates, so ZonedDateTime properties are
     * filled through the editor's conversion rather than left to default conversion.
     */
    @Override
    protected void initBeanWrapper(BeanWrapper wrapper) {
        wrapper.registerCustomEditor(ZonedDateTime.class, new ZonedDateTimeEditor());
    }
}
