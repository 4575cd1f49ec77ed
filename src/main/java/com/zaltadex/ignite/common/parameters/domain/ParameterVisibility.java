/*
 * Audience levels for a parameter; OptionParameter.isPublic is true only for PUBLIC.
 */
package com.zaltadex.ignite.common.parameters.domain;

public enum ParameterVisibility {
    PUBLIC, SUPPORT, PRIVATE
}
