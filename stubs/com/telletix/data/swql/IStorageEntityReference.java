/*
 * Stand-in for the maker's query-language model (no registry serves it): the entity a query reads,
 * with the references to every property the query uses.
 */
package com.telletix.data.swql;

import com.telletix.data.entity.schemamodel.IEntity;

public interface IStorageEntityReference {

    IEntity getTable();

    Iterable<? extends IPropertyReference> getProperties();
}
