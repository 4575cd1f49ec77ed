/*
 * Stand-in for the maker's query-language model (no registry serves it): a reference to a property
 * in a query; the identity names the reference (e.g. "E0.Name") and is what expressions look up.
 */
package com.telletix.data.swql;

import com.telletix.data.entity.schemamodel.IProperty;

public interface IPropertyReference {

    String getIdentity();

    IProperty getProperty();
}
