/*
 * Runtime-retained annotation for fields that describes how a configurable parameter behaves. It
 * covers where the parameter applies, how its value is typed and bounded, and how updates are
 * logged and stored. Runtime retention keeps these settings readable through reflection while the
 * program runs.
 */
package com.zaltadex.ignite.common.parameters;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.domain.ParameterDataType;
import com.zaltadex.ignite.common.parameters.domain.ParameterScope;
import com.zaltadex.ignite.common.parameters.domain.ParameterVisibility;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface AdvancedOption {
	String description();

	// This element has no default, so every use of the annotation must name its scopes.
	ParameterScope[] scope();

	// An empty array is the default, so a use that names no database type lists none.
	DatabaseType[] databaseType() default {};

	ParameterVisibility visibility() default ParameterVisibility.PUBLIC;

	ParameterDataType dataType() default ParameterDataType.STRING;

	boolean readOnly() default false;

	String defaultValue() default "";

	boolean emptyValueAllowed() default false;

	// The bounds default to the full double range. -Double.MAX_VALUE is used because
	// Double.MIN_VALUE is the smallest positive double, not the most negative one.
	double minValue() default -Double.MAX_VALUE;

	double maxValue() default Double.MAX_VALUE;

	String[] customValues() default {};

	String[] customDisplayValues() default {};

	String takesEffect() default "";

	String condTableColumn() default "";

	boolean logUpdates() default true;

	boolean deleteIfDefault() default true;

	/**
	 * Whether or not the parameter needs to be persisted in the DB
	 */
	boolean isTransient() default false;

}
