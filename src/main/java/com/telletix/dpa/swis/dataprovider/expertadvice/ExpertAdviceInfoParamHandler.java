/*
 * Collects the wait id and database id a query filter names into one ExpertAdviceInfoQueryParams.
 * decodeProperty turns a property name into its enum constant, isParamProperty marks WaitId and
 * DatabaseId as parameters, and handleParamExpression records each accepted condition into the
 * same params object that getParams returns to the data provider.
 */
package com.telletix.dpa.swis.dataprovider.expertadvice;

import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.informationservice.utils.queryparamhandler.QueryParamHandler;

import java.util.Collection;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpertAdviceInfoParamHandler
    implements QueryParamHandler<ExpertAdviceInfoQueryProperty>
{

    private static final Logger LOGGER = LoggerFactory.getLogger(ExpertAdviceInfoParamHandler.class);
    private static final EnumSet<ExpertAdviceInfoQueryProperty> PARAM_PROPERTIES = EnumSet.of(
        ExpertAdviceInfoQueryProperty.WAIT_ID, ExpertAdviceInfoQueryProperty.DATABASE_ID);

    private final ExpertAdviceInfoQueryParams params = new ExpertAdviceInfoQueryParams();

    public ExpertAdviceInfoQueryParams getParams()
    {
        return params;
    }

    @Override
    public ExpertAdviceInfoQueryProperty decodeProperty(final String qualifiedPropName)
    {
        // Names are matched exactly, so "waitid" or an unknown name gives null.
        return ExpertAdviceInfoQueryProperty.parse(qualifiedPropName);
    }

    @Override
    public boolean handleParamExpression(
        final ExpertAdviceInfoQueryProperty property,
        final ComparisonKind comparisonKind,
        final Object value)
    {
        LOGGER.trace(
            "paramExpression: {}, {}, {}, {}", property, comparisonKind, value,
            value == null ? "": " (" + value.getClass().getSimpleName() + ')');
        // Accepts only Equal with a String or Integer, or In with a collection; it returns false
        // for other comparison kinds, mismatched value types and AdviceInfo, and for WaitId an In
        // with an empty collection also returns false because addAll adds nothing.
        switch (property)
        {
            case WAIT_ID:
                if (comparisonKind == ComparisonKind.Equal && value instanceof String)
                {
                    return params.getWaitIds().add((String) value);
                }
                else if (comparisonKind == ComparisonKind.In && value instanceof Collection)
                {
                    // An In list of two wait ids adds both, which later fails the one-id limit in
                    // validateInputs.
                    return params.getWaitIds().addAll((Collection<String>) value);
                }
                break;

            case DATABASE_ID:
                if (comparisonKind == ComparisonKind.Equal && value instanceof Integer)
                {
                    return params.addDatabaseId((Integer) value);
                }
                else if (comparisonKind == ComparisonKind.In && value instanceof Collection)
                {
                    return params.addDatabaseIds((Collection<Integer>) value);
                }
                break;

        }

        return false;
    }

    @Override
    public boolean isParamProperty(final ExpertAdviceInfoQueryProperty property)
    {
        return PARAM_PROPERTIES.contains(property);
    }

}
