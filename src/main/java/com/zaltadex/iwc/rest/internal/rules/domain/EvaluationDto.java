/*
 * Carries a rule evaluation result: the syntactic and semantic errors inherited from ValidationDto
 * plus the set of integers recorded in matchedDbs.
 */
package com.zaltadex.iwc.rest.internal.rules.domain;

import java.util.List;
import java.util.Set;

public class EvaluationDto extends ValidationDto {
    /**
     * As a Set, each matched integer appears at most once; the reference passed in is stored as
     * given, and null is accepted.
     */
    private Set<Integer> matchedDbs;

    public EvaluationDto(List<String> syntacticErrors, List<SemanticErrorDto> semanticErrors, Set<Integer> matchedDbs) {
        super(syntacticErrors, semanticErrors);
        this.matchedDbs = matchedDbs;
    }

    public Set<Integer> getMatchedDbs() {
        return matchedDbs;
    }

    public void setMatchedDbs(Set<Integer> matchedDbs) {
        this.matchedDbs = matchedDbs;
    }
}
