/*
 * Wraps a Parameter definition with a scope and an editable value, and passes name, type, range
 * and visibility queries straight to that definition. When the stored value has no text, getValue
 * and getDisplayValue fall back to getDefaultValue. That default is the overridden one only when
 * the scope is not REPOSITORY, the definition defaults to the repository value, and an override
 * was supplied; otherwise it is the definition's own default.
 */
package com.zaltadex.ignite.common.parameters.domain;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;

import org.springframework.util.StringUtils;

public class OptionParameter {
    private final Parameter parameter;
    private final ParameterScope scope;
    /**
     * Null when the three-argument constructor is used; consulted only while
     * getDefaultsToRepositoryParameter is true.
     */
    private final String overriddenDefaultValue;

    private String value;

    public OptionParameter(Parameter parameter, ParameterScope scope, String value) {
        this(parameter, scope, value, null);
    }

    public OptionParameter(Parameter parameter, ParameterScope scope, String value, String overriddenDefaultValue) {
        this.parameter = parameter;
        this.scope = scope;
        this.value = value;
        this.overriddenDefaultValue = overriddenDefaultValue;
    }

    public String getName() {
        return parameter.getName();
    }

    public boolean supportsDatabaseType(DatabaseType dbType) {
        return parameter.isDatabaseTypeSupported(dbType);
    }

    public String getValue() {
        // hasText treats null, empty and whitespace-only strings as unset, so a value of "  " also
        // falls back to the default.
        if (StringUtils.hasText(value)) {
            return value;
        }

        return getDefaultValue();
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDisplayValue() {
        if (StringUtils.hasText(value)) {
            return value;
        }

        return getDefaultValue();
    }

    public boolean getDefaultsToRepositoryParameter() {
        return scope != ParameterScope.REPOSITORY
                && parameter.isDefaultingToRepositoryValue();
    }

    public String getDefaultValue() {
        // For example, a DATABASE-scoped option whose definition defaults to the repository value,
        // built with override "5", returns "5"; the same option with REPOSITORY scope returns the
        // definition's default.
        if (getDefaultsToRepositoryParameter() && overriddenDefaultValue != null) {
            return overriddenDefaultValue;
        }

        return parameter.getDefaultValue();
    }

    public String getDisplayDefaultValue() {
        return getDefaultValue();
    }

    public String getDescription() {
        return parameter.getDescription();
    }

    public ParameterDataType getDataType() {
        return parameter.getDataType();
    }

    public String getTakesEffect() {
        return parameter.getTakesEffect();
    }

    public ParameterVisibility getVisibility() {
        return parameter.getVisibility();
    }

    public boolean isPublic() {
        return getVisibility() == ParameterVisibility.PUBLIC;
    }

    public boolean isReadOnly() {
        return parameter.isReadOnly();
    }

    public boolean isBoolean() {
        return parameter.getDataType() == ParameterDataType.BOOLEAN;
    }

    public boolean isNumber() {
        return parameter.getDataType().isNumberType();
    }

    public Double getMinValue() {
        return parameter.getMinValue();
    }

    public Double getMaxValue() {
        return parameter.getMaxValue();
    }

    public String[] getValidValues() {
        return parameter.getCustomValues();
    }

    public String[] getValidDisplayValues() {
        return parameter.getCustomDisplayValues();
    }
}
