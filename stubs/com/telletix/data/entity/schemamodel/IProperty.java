/*
 * Stand-in for the maker's information-service schema model (no registry serves it): a property
 * (column) of an entity.
 */
package com.telletix.data.entity.schemamodel;

public interface IProperty {

    String getName();
}
