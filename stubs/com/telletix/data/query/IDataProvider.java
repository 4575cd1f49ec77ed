/*
 * Stand-in for the maker's information-service data library interface of the same name (no
 * registry serves it): serves the rows of entities.
 */
package com.telletix.data.query;

import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.swql.IStorageEntityReference;

public interface IDataProvider {

    /**
     * All rows of the entity, one field per requested property in the order given.
     */
    Iterable<ITuple> createRelation(IStorageEntityReference table, Iterable<IProperty> properties);

    /**
     * The rows of the entity for which the filter is TRUE.
     */
    Iterable<ITuple> createFilteredRelation(IStorageEntityReference table, Iterable<IProperty> properties, IExpression filter);

    /**
     * Whether createFilteredRelation may be used for the entity; otherwise the caller filters the
     * rows of createRelation itself.
     */
    boolean entitySupportsFilters(IStorageEntityReference table);

    Iterable<IProperty> getEntityColumns(String entityName);
}
