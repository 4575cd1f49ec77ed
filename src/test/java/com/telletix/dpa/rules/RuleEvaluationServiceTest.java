/*
 * Evaluates rule expressions over three databases with fixed custom property data, covering
 * matches, semantic errors, syntax errors and the extraction of used properties. evaluate builds
 * dynamic proxies for the properties DAO and the repository that assert which method is called and
 * with which ids. It then gets a context factory from the service and evaluates against DATABASES.
 */
package com.telletix.dpa.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zaltadex.iwc.database.properties.DatabaseCustomPropertiesDao;
import com.zaltadex.iwc.database.properties.DatabaseCustomPropertiesServiceImpl;
import com.zaltadex.iwc.repository.Repository;
import com.telletix.dpa.custom.properties.domain.AggregatedCustomProperties;
import com.telletix.dpa.rules.domain.EvaluationResult;
import com.telletix.dpa.rules.domain.RuleSyntaxValidationException;
import com.telletix.dpa.rules.domain.SemanticError;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RuleEvaluationServiceTest {

    /**
     * The candidate ids passed to eval, also what the repository proxy returns and what the DAO
     * proxy expects to receive.
     */
    private static final List<Integer> DATABASES = List.of(1, 2, 3);

    /**
     * Custom properties as the repository aggregates them: Environment (id 10) with Production
     * (100) on database 1 and Test (101) on database 2, Team (11) with Red (110) on databases 1
     * and 2; database 3 has none.
     */
    private static final AggregatedCustomProperties PROPERTIES = new AggregatedCustomProperties(
            Map.of(1, Map.of(10L, Set.of(100L), 11L, Set.of(110L)),
                   2, Map.of(10L, Set.of(101L), 11L, Set.of(110L)),
                   3, Map.of()),
            Map.of(10L, "Environment", 11L, "Team"),
            Map.of(100L, "Production", 101L, "Test", 110L, "Red"));

    private final RuleEvaluationService service = new RuleEvaluationService();

    /**
     * Evaluates through the custom properties service the rule screens use, which reads the values
     * for the databases the repository shows to the user.
     */
    private EvaluationResult evaluate(String expression) throws RuleSyntaxValidationException {
        // The proxy answers only getAggregatedProperties and checks that its second argument
        // equals DATABASES; any other call fails the assertion inside the call.
        DatabaseCustomPropertiesDao dao = (DatabaseCustomPropertiesDao) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DatabaseCustomPropertiesDao.class}, (proxy, method, args) -> {
                    assertEquals("getAggregatedProperties", method.getName());
                    assertEquals(DATABASES, args[1]);
                    return PROPERTIES;
                });
        // Only getMonitoredDatabaseIdsVisibleForUser may be called on this proxy, and it returns
        // the same three ids.
        Repository repository = (Repository) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Repository.class},
                (proxy, method, args) -> {
                    assertEquals("getMonitoredDatabaseIdsVisibleForUser", method.getName());
                    return DATABASES;
                });
        RuleEvaluationContextFactory factory = service.getRuleEvaluationContextFactory(expression,
                new DatabaseCustomPropertiesServiceImpl(dao, null), repository);
        return service.eval(expression, DATABASES, factory);
    }

    @Test
    void customPropertyExpressionsSelectTheDatabasesWhoseValuesMatch() throws Exception {
        // The comparison ignores case: 'production' matches Production on database 1 only.
        assertEquals(Set.of(1), evaluate("[Environment] = 'production'").getMatchingDbIds());
        // Database 3 has no Environment value at all and still counts as not equal, so 2 and 3
        // match.
        assertEquals(Set.of(2, 3), evaluate("[Environment] != 'Production'").getMatchingDbIds());
        // Databases 1 and 2 each have a listed Environment and Red; 3 has neither.
        assertEquals(Set.of(1, 2), evaluate("[Environment] in ('Production', 'Test') and [Team] = 'Red'").getMatchingDbIds());
        // Database 1 is excluded by NOT LIKE 'Prod%', database 3 by having no Team, leaving 2.
        assertEquals(Set.of(2), evaluate("[Team] = 'Red' AND NOT ([Environment] LIKE 'Prod%')").getMatchingDbIds());
        // '_' matches one character, so Test matches 'T_st' and database 2 fails both sides;
        // database 1 passes the first side and database 3, with no values, passes both.
        assertEquals(Set.of(1, 3), evaluate("[Environment] NOT LIKE 'T_st' OR [Team] NOT IN ('Red')").getMatchingDbIds());
    }

    @Test
    void unknownPropertiesAreSemanticErrorsAndMatchNothing() throws Exception {
        // Positions are zero-based offsets: "[Owner]" starts at 26 and the bare COLOR at 44.
        EvaluationResult result = evaluate("[Environment] = 'Test' or [Owner] = 'me' or COLOR = 'red'");
        // Once semantic errors are found nothing matches, even database 2 whose Environment is
        // Test.
        assertEquals(Set.of(), result.getMatchingDbIds());
        assertEquals(Set.of(new SemanticError(26, "Custom property 'Owner' does not exist."),
                            new SemanticError(44, "Unknown database property 'COLOR'.")), result.getSemanticErrors());
    }

    @Test
    void malformedExpressionsAreSyntaxErrors() {
        RuleSyntaxValidationException e = assertThrows(RuleSyntaxValidationException.class, () -> evaluate("[Environment] = 'Test' and"));
        // Position 26 is the expression's length, i.e. its end, after the trailing "and".
        assertEquals(List.of("Expected a property at position 26 but found end of expression."), e.getErrors());
        e = assertThrows(RuleSyntaxValidationException.class, () -> service.getUsedProperties("[Environment] = 'Test"));
        // The unclosed value's apostrophe is at offset 16, right after "[Environment] = ".
        assertEquals(List.of("Missing closing apostrophe for the value starting at position 16."), e.getErrors());
    }

    @Test
    void usedPropertiesTellDatabaseAndCustomPropertiesApart() throws Exception {
        // The Java literal gives It\'s in the expression, a backslash-escaped apostrophe inside a
        // value.
        var used = service.getUsedProperties("name like 'PROD%' and ([Environment] = 'It\\'s' or [Team] = 'Red')");
        // The bare name is reported upper-cased as NAME; bracketed names keep their written case.
        assertEquals(Set.of("NAME"), used.getDbProps());
        assertEquals(Set.of("Environment", "Team"), used.getCustomProps());
    }
}
