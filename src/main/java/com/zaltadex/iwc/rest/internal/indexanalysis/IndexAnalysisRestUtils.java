/*
 * Converts SqlPlan domain objects into SqlPlanDTO trees for the REST layer. convertSqlPlanToDTO is
 * the only public entry: it copies the plan's own fields and delegates to private converters for
 * the recommendations and the steps. The step converter in turn builds each step's index DTO and
 * converts its predicates. Every list keeps the order of its source, and a null recommendation
 * list stays null.
 */
package com.zaltadex.iwc.rest.internal.indexanalysis;

import com.zaltadex.idc.database.indexanalysis.domain.Predicate;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexRecommendation;
import com.zaltadex.iwc.data.indexanalysis.domain.PlanStep;
import com.zaltadex.iwc.data.indexanalysis.domain.SqlPlan;
import com.zaltadex.iwc.rest.internal.indexanalysis.domain.IndexObjectDTO;
import com.zaltadex.iwc.rest.internal.indexanalysis.domain.IndexRecommendationDTO;
import com.zaltadex.iwc.rest.internal.indexanalysis.domain.PlanStepDTO;
import com.zaltadex.iwc.rest.internal.indexanalysis.domain.PredicateDTO;
import com.zaltadex.iwc.rest.internal.indexanalysis.domain.SqlPlanDTO;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Final, with a private constructor, so it is never instantiated and only its static methods are
 * used.
 */
public final class IndexAnalysisRestUtils {

	private IndexAnalysisRestUtils() {
	}

	public static SqlPlanDTO convertSqlPlanToDTO(final SqlPlan planAdvisor) {
		return new SqlPlanDTO(
				planAdvisor.getPlanHash(),
				planAdvisor.getPlanFetchDate(),
				planAdvisor.getCumulativeScore(),
				convertIndexRecommendationToDTO(planAdvisor.getIndexRecommendation()),
				convertPlanStepsToDTO(planAdvisor.getSteps()));
	}

	/**
	 * Each step must have a non-null index and predicate list, since getIndex() is read four times
	 * and getPredicates() is streamed without checks.
	 */
	private static List<PlanStepDTO> convertPlanStepsToDTO(final Collection<PlanStep> steps) {
		return steps.stream()
				.map(step ->
						new PlanStepDTO(
								step.getStepNumber(),
								step.getStepOperation(),
								step.getStepOption(),
								step.getStepRows(),
								step.isPredicateWarningFlag(),
								step.isLookupFlag(),
								step.isParallelFlag(),
								step.isSpoolFlag(),
								new IndexObjectDTO(step.getIndex().getDatabaseName(), step.getIndex().getSchemaName(), step.getIndex().getIndexName(),
										step.getIndex().getTableName()),
								convertPredicatesToDTO(step.getPredicates()),
								step.getStatus(),
								step.isIndexed(),
								step.isPartiallyIndexed()
						))
				.collect(Collectors.toList());
	}

	/**
	 * A null list maps to null, not to an empty list, so the DTO's recommendations may be null; an
	 * empty list gives an empty list.
	 */
	private static List<IndexRecommendationDTO> convertIndexRecommendationToDTO(final List<IndexRecommendation> recs) {
		if(recs != null) {
			return recs.stream()
					.map(rec -> new IndexRecommendationDTO(
							rec.getPlanHash(),
							rec.getStepNumber(),
							rec.getAdvice(),
							rec.getDdl(),
							rec.getImpact(),
							rec.getOtherSqlRecommend(),
							rec.getColumns(),
							rec.getIncludedColumns()
					))
					.collect(Collectors.toList());
		}
		return null;
	}

	/**
	 * Copies each predicate's type and value in order; the list itself must not be null.
	 */
	private static List<PredicateDTO> convertPredicatesToDTO(final List<Predicate> predicates) {
		return predicates.stream()
				.map(pred -> new PredicateDTO(
						pred.getType(),
						pred.getValue()))
				.collect(Collectors.toList());
	}
}
