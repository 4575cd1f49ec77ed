/*
 * Holds the name and category name filters gathered by the handler, next to the database ids kept
 * by the base class; the getters return the live sets the handler adds to.
 */
package com.telletix.dpa.swis.dataprovider.resourcedefinition;

import com.telletix.dpa.swis.dataprovider.BaseQueryParamsWithDatabaseIds;

import java.util.HashSet;
import java.util.Set;

public class ResourceDefinitionQueryParams extends BaseQueryParamsWithDatabaseIds {

    private final Set<String> ids = new HashSet<>();
    private final Set<String> categoryIds = new HashSet<>();


    public Set<String> getNames() {
        return ids;
    }


    public Set<String> getCategoryNames() {
        return categoryIds;
    }

}
