package com.zaltadex.idc.core.advisors.annotations;

import com.zaltadex.ignite.common.database.ColumnDataType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method returning beans whose encrypted properties are decrypted on the way out. With
 * {@code update} set, a value still stored in an outdated form is written back re-encrypted to
 * {@code updateColumn} of {@code tableName}, the row found by {@code idColumn}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SecurityRead {

    /** Kind of encrypted value, as understood by the interceptor. */
    int type() default 1;

    /** Bean properties holding encrypted values. */
    String[] properties() default {"password"};

    /** Whether values read are written back to the table. */
    boolean update() default false;

    String tableName() default "";

    /**
     * Column matched against the row id; ID unless set.
     */
    String idColumn() default "ID";

    /**
     * Data type of the id column, NUMERIC unless set.
     */
    ColumnDataType idColumnType() default ColumnDataType.NUMERIC;

    /**
     * Column that receives the re-encrypted value; empty by default, like tableName, so both must
     * be set when update is used.
     */
    String updateColumn() default "";

    /** Index of the argument holding the row id; -1 takes the id from the returned bean's getId. */
    int idArgumentIndex() default -1;

    /** Getter of the returned bean that yields the value to write back. */
    String encryptedValueGetterName() default "getPassword";
}
