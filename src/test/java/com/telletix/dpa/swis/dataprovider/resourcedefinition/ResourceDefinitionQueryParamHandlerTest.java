/*
 * Checks that ResourceDefinitionQueryParamHandler, driven by ExtractQueryParamsVisitor, moves
 * database id and category conditions from a filter into query parameters and leaves the rest as a
 * residual expression evaluated per row. Conditions are only moved when they sit directly under
 * AND; under OR everything stays in the row filter. Rows are Tuples with the columns databaseId,
 * category and displayName in that order, read through EvaluableTuple.
 */
package com.telletix.dpa.swis.dataprovider.resourcedefinition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.entity.schemamodel.Property;
import com.telletix.data.query.FieldMetadataFactory;
import com.telletix.data.query.Tuple;
import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.query.expressions.QueryExpressionFactory;
import com.telletix.data.swql.PropertyReference;
import com.telletix.dpa.swis.dataprovider.utils.EvaluableTuple;
import com.telletix.informationservice.utils.queryparamhandler.ExtractQueryParamsVisitor;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ResourceDefinitionQueryParamHandlerTest {

    private final QueryExpressionFactory factory = new QueryExpressionFactory();
    private final PropertyReference databaseId = new PropertyReference("E0.DatabaseId", new Property("DatabaseId"));
    private final PropertyReference category = new PropertyReference("E0.CategoryName", new Property("CategoryName"));
    private final PropertyReference displayName = new PropertyReference("E0.DisplayName", new Property("DisplayName"));

    @Test
    void paramConditionsBecomeQueryParamsAndTheRestFiltersRows() {
        ResourceDefinitionQueryParamHandler handler = new ResourceDefinitionQueryParamHandler();
        // The category comparison puts the constant on the left, so the handler must recognise
        // either operand order.
        IExpression<Boolean> filter = factory.and(
                factory.in(factory.property(databaseId), List.of(1, 2)),
                factory.comparison(factory.constant("CPU"), ComparisonKind.Equal, factory.property(category)),
                factory.comparison(factory.property(displayName), ComparisonKind.Equal, factory.constant("Load")));

        // The visitor returns the residue while the handler collects parameters as a side effect,
        // which is why each test creates its own handler.
        IExpression<Boolean> residue = filter.accept(new ExtractQueryParamsVisitor<>(handler, factory));

        // The IN list gives database ids 1 and 2.
        assertEquals(Set.of(1, 2), handler.getParams().getDatabaseIds());
        assertEquals(Set.of("CPU"), handler.getParams().getCategoryNames());

        // The row's id 7 and category Memory contradict the extracted parameters, proving those
        // conditions no longer filter rows.
        Tuple row = newRow();
        EvaluableTuple tuple = new EvaluableTuple(row, List.of(databaseId, category, displayName));
        row.set(0, 7);
        row.set(1, "Memory");
        row.set(2, "load");
        // Only the display name condition is left, compared case-insensitively.
        assertEquals(Boolean.TRUE, residue.evaluate(tuple.setTuple(row)));
        row.set(2, "Queue");
        assertEquals(Boolean.FALSE, residue.evaluate(tuple.setTuple(row)));
        row.set(2, null);
        // A null column gives a null result, not FALSE.
        assertNull(residue.evaluate(tuple.setTuple(row)));
    }

    @Test
    void conditionsUnderOrStayInTheRowFilter() {
        ResourceDefinitionQueryParamHandler handler = new ResourceDefinitionQueryParamHandler();
        // Pulling one branch of an OR into the query parameters would narrow the results, so both
        // conditions stay in the residue.
        IExpression<Boolean> filter = factory.or(
                factory.comparison(factory.property(databaseId), ComparisonKind.Equal, factory.constant(1)),
                factory.comparison(factory.property(category), ComparisonKind.Equal, factory.constant("CPU")));

        IExpression<Boolean> residue = filter.accept(new ExtractQueryParamsVisitor<>(handler, factory));

        assertTrue(handler.getParams().getDatabaseIds().isEmpty());
        assertTrue(handler.getParams().getCategoryNames().isEmpty());
        Tuple row = newRow();
        row.set(0, 1);
        row.set(1, "Memory");
        // Category Memory fails the second branch, but id 1 satisfies the first, so the row
        // passes.
        assertEquals(Boolean.TRUE, residue.evaluate(new EvaluableTuple(row, List.of(databaseId, category, displayName))));
    }

    /**
     * The field order must match the PropertyReference list given to EvaluableTuple, since the
     * tests set values by index.
     */
    private Tuple newRow() {
        return new Tuple(FieldMetadataFactory.createFromProperties(
                List.<IProperty>of(databaseId.getProperty(), category.getProperty(), displayName.getProperty())));
    }
}
