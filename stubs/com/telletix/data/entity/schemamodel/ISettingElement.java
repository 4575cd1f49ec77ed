/*
 * Stand-in for the maker's information-service schema model (no registry serves it): an element of
 * the schema a data provider is initialized with.
 */
package com.telletix.data.entity.schemamodel;

public interface ISettingElement {
}
