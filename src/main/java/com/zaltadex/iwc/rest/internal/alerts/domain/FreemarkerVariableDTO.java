/*
 * One template variable entry holding a code snippet, a description and a display name, set once
 * through the constructor or reflectively through the private no-argument one.
 */
package com.zaltadex.iwc.rest.internal.alerts.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

public class FreemarkerVariableDTO {

    private String codeSnippet;

    /**
     * Left out of JSON output when null or an empty string.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String description;

    private String displayName;

    public FreemarkerVariableDTO(String codeSnippet,
                                 String description,
                                 String displayName) {
        this.codeSnippet = codeSnippet;
        this.description = description;
        this.displayName = displayName;
    }

    private FreemarkerVariableDTO() {
    }

    public String getCodeSnippet() {
        return codeSnippet;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayName() {
        return displayName;
    }
}
