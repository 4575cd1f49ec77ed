/*
 * Receives single comparisons from a filter expression and keeps those that can be sent straight
 * to the resource definition query as params. Name and category name accept Equal with a String or
 * In with a collection. Database id accepts Equal with an Integer or In with a collection. A true
 * result means the comparison was recorded, and false means it was not. One handler holds one
 * params object, so it collects across every comparison it is given.
 */
package com.telletix.dpa.swis.dataprovider.resourcedefinition;

import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.informationservice.utils.queryparamhandler.QueryParamHandler;

import java.util.Collection;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceDefinitionQueryParamHandler
implements QueryParamHandler<ResourceDefinitionQueryProperty> {

    private static final Logger LOGGER = LoggerFactory.getLogger(
        ResourceDefinitionQueryParamHandler.class
    );

    /**
     * Only these three properties are reported as param properties; the other four are never
     * turned into params.
     */
    private static final EnumSet<ResourceDefinitionQueryProperty> PARAM_PROPERTIES =
        EnumSet.of(
            ResourceDefinitionQueryProperty.NAME,
            ResourceDefinitionQueryProperty.CATEGORY_NAME,
            ResourceDefinitionQueryProperty.DATABASE_ID
        );


    private final ResourceDefinitionQueryParams params = new ResourceDefinitionQueryParams();


    public ResourceDefinitionQueryParams getParams() {
        return params;
    }


    @Override
    public ResourceDefinitionQueryProperty decodeProperty(String swisName) {
        // Returns null for a name that matches no property, since parse looks it up in a map by
        // exact, case-sensitive name.
        return ResourceDefinitionQueryProperty.parse(swisName);
    }


    @Override
    public boolean handleParamExpression(
        ResourceDefinitionQueryProperty property, ComparisonKind compKind, Object constOperand
    ) {
        LOGGER.trace(
            "paramExpression: {}, {}, {}{}", property, compKind, constOperand,
            (constOperand == null ? "" : " (" + constOperand.getClass().getSimpleName() + ")")
        );

        // Any other comparison kind or operand type, such as an Integer operand for NAME, breaks
        // out of the switch and returns false.
        switch (property) {
        case NAME:
            if (compKind == ComparisonKind.Equal && constOperand instanceof String) {
                // The set's add result is returned, so repeating a value already collected, for
                // example Name equal to "a" twice, yields false on the second call.
                return params.getNames().add((String)constOperand);
            }
            if (compKind == ComparisonKind.In && constOperand instanceof Collection<?>) {
                return params.getNames().addAll((Collection<String>)constOperand);
            }
            break;
        case CATEGORY_NAME:
            if (compKind == ComparisonKind.Equal && constOperand instanceof String) {
                return params.getCategoryNames().add((String)constOperand);
            }

            if (compKind == ComparisonKind.In && constOperand instanceof Collection<?>) {
                return params.getCategoryNames().addAll((Collection<String>) constOperand);
            }
            break;

        case DATABASE_ID:
            if (compKind == ComparisonKind.Equal && constOperand != null && constOperand instanceof Integer) {
                return params.addDatabaseId((Integer) constOperand);
            }
            if (compKind == ComparisonKind.In && constOperand != null && constOperand instanceof Collection<?>) {
                return params.addDatabaseIds((Collection<Integer>) constOperand);
            }
            break;

        // nothing for other properties
        default:
            break;
        }

        return false; // not handled
    }


    @Override
    public boolean isParamProperty(ResourceDefinitionQueryProperty property) {
        return PARAM_PROPERTIES.contains(property);
    }

}
