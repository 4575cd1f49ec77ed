package com.telletix.dpa.rules;

import com.zaltadex.iwc.repository.Repository;
import com.telletix.dpa.custom.properties.AggregatedCustomPropertiesInfoProvider;
import com.telletix.dpa.custom.properties.domain.AggregatedCustomProperties;
import com.telletix.dpa.rules.domain.EvaluationResult;
import com.telletix.dpa.rules.domain.RuleSyntaxValidationException;
import com.telletix.dpa.rules.domain.SemanticError;
import com.telletix.dpa.rules.domain.UsedProperties;
import com.telletix.dpa.rules.expression.RuleExpression;
import com.telletix.dpa.rules.expression.RuleExpressionParser;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses rule expressions and evaluates them for databases.
 */
public class RuleEvaluationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEvaluationService.class);

    /**
     * Evaluates the expression for each of the databases. An expression with semantic errors
     * matches no database; the errors are returned.
     *
     * @throws RuleSyntaxValidationException when the expression does not parse
     */
    @NotNull
    public EvaluationResult eval(@NotNull String ruleExpression, @NotNull Collection<Integer> databaseIds,
                                 @NotNull RuleEvaluationContextFactory contextFactory) throws RuleSyntaxValidationException {
        RuleExpression expression = RuleExpressionParser.parse(ruleExpression);
        // Semantic errors are checked before any database is evaluated. A rule naming a missing
        // custom property then matches nothing, instead of running against empty values.
        Set<SemanticError> semanticErrors = expression.getSemanticErrors(contextFactory);
        if (!semanticErrors.isEmpty()) {
            LOGGER.debug("Rule expression [{}] has semantic errors {}", ruleExpression, semanticErrors);
            // Semantic errors come back in the result rather than as an exception, with an empty
            // match set.
            return new EvaluationResult(Set.of(), semanticErrors);
        }
        // Duplicate ids in databaseIds give a single entry, because the result is a set.
        Set<Integer> matchingDbIds = databaseIds.stream()
                .filter(databaseId -> expression.evaluate(contextFactory.createContext(databaseId)))
                .collect(Collectors.toSet());
        return new EvaluationResult(matchingDbIds, Set.of());
    }

    /**
     * The database and custom properties the expression refers to.
     *
     * @throws RuleSyntaxValidationException when the expression does not parse
     */
    @NotNull
    public UsedProperties getUsedProperties(@NotNull String ruleExpression) throws RuleSyntaxValidationException {
        Set<String> dbProps = new HashSet<>();
        Set<String> customProps = new HashSet<>();
        // A property used several times is recorded once. A database property and a custom
        // property with the same name go into separate sets.
        RuleExpressionParser.parse(ruleExpression).visitProperties(property -> {
            if (property.isCustom()) {
                customProps.add(property.getName());
            } else {
                dbProps.add(property.getName());
            }
        });
        return new UsedProperties(dbProps, customProps);
    }

    /**
     * A context factory with the values of the properties the expression uses, for the databases
     * of the repository.
     *
     * @throws RuleSyntaxValidationException when the expression does not parse
     */
    @NotNull
    public RuleEvaluationContextFactory getRuleEvaluationContextFactory(@NotNull String ruleExpression,
                                                                        @NotNull AggregatedCustomPropertiesInfoProvider customPropertiesInfoProvider,
                                                                        @NotNull Repository repository) throws RuleSyntaxValidationException {
        // Only the custom properties this expression uses are aggregated, so the factory holds no
        // others. It suits only this expression, and eval parses the expression again.
        UsedProperties usedProperties = getUsedProperties(ruleExpression);
        AggregatedCustomProperties customProperties =
                customPropertiesInfoProvider.getAggregatedProperties(usedProperties.getCustomProps(), repository);
        return new RuleEvaluationContextFactoryImpl(repository, customProperties, usedProperties.getDbProps());
    }
}
