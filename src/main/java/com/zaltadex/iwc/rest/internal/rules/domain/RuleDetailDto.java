/*
 * Extends a rule definition with a list of alert name mappings and an evaluation result, giving a
 * detailed view of one rule. Equality and hashing combine the inherited fields with these two
 * fields, so two details are equal only when both levels match.
 */
package com.zaltadex.iwc.rest.internal.rules.domain;

import java.util.List;
import java.util.Objects;

public class RuleDetailDto extends RuleDefinitionDto {
    private List<AlertNameMappingDto> alertIdToNameMap;
    private EvaluationDto evaluation;

    public RuleDetailDto(Integer id, String name, String description, String type, List<AlertNameMappingDto> alertIdToNameMap, EvaluationDto evaluation) {
        super(id, name, description, type);
        this.alertIdToNameMap = alertIdToNameMap;
        this.evaluation = evaluation;
    }

    public List<AlertNameMappingDto> getAlertIdToNameMap() {
        return alertIdToNameMap;
    }

    public void setAlertIdToNameMap(List<AlertNameMappingDto> alertIdToNameMap) {
        this.alertIdToNameMap = alertIdToNameMap;
    }

    public EvaluationDto getEvaluation() {
        return evaluation;
    }

    public void setEvaluation(EvaluationDto evaluation) {
        this.evaluation = evaluation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing with getClass rather than instanceof means a RuleDetailDto never equals a
        // subclass instance or a sibling such as RuleDto, even when the shared fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // super type check
        if (!super.equals(o)) {
            return false;
        }
        RuleDetailDto that = (RuleDetailDto) o;
        // Objects.equals treats two null fields as equal, and list equality depends on element
        // order.
        return Objects.equals(alertIdToNameMap, that.alertIdToNameMap) && Objects.equals(evaluation, that.evaluation);
    }

    @Override
    public int hashCode() {
        // The parent's hash is folded in so that objects equal under equals, which also requires
        // super.equals, always produce the same hash.
        return Objects.hash(super.hashCode(), alertIdToNameMap, evaluation);
    }
}
