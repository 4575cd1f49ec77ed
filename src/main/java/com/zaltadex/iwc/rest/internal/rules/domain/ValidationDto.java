/*
 * Holds the two kinds of errors found when validating a rule: plain syntactic messages and
 * semantic errors tied to a position.
 */
package com.zaltadex.iwc.rest.internal.rules.domain;

import java.util.List;

public class ValidationDto {
    private List<String> syntacticErrors;
    private List<SemanticErrorDto> semanticErrors;

    public ValidationDto(List<String> syntacticErrors, List<SemanticErrorDto> semanticErrors) {
        this.syntacticErrors = syntacticErrors;
        this.semanticErrors = semanticErrors;
    }

    /**
     * Starting with empty lists lets callers read either list without a null check. List.of()
     * returns an unmodifiable list, so replace it through the setter instead of adding to it.
     */
    public ValidationDto() {
        syntacticErrors = List.of();
        semanticErrors = List.of();
    }

    public List<String> getSyntacticErrors() {
        return syntacticErrors;
    }

    public void setSyntacticErrors(List<String> syntacticErrors) {
        this.syntacticErrors = syntacticErrors;
    }

    public List<SemanticErrorDto> getSemanticErrors() {
        return semanticErrors;
    }

    public void setSemanticErrors(List<SemanticErrorDto> semanticErrors) {
        this.semanticErrors = semanticErrors;
    }
}
