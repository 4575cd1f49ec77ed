/*
 * Named group of FreemarkerVariableDTO entries with an optional description. There are no setters,
 * so the contents are fixed by the public constructor or by reflective binding through the private
 * one.
 */
package com.zaltadex.iwc.rest.internal.alerts.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

public class FreemarkerVariableCategoryDTO {

    private String categoryName;

    /**
     * Omitted from JSON when null or empty.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String description;

    /**
     * The caller's list is stored as is, not copied.
     */
    private List<FreemarkerVariableDTO> variablesList;

    public FreemarkerVariableCategoryDTO(String categoryName,
                                         String description,
                                         List<FreemarkerVariableDTO> variablesList) {
        this.categoryName = categoryName;
        this.description = description;
        this.variablesList = variablesList;
    }

    private FreemarkerVariableCategoryDTO() {
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getDescription() {
        return description;
    }

    public List<FreemarkerVariableDTO> getVariablesList() {
        return variablesList;
    }
}
