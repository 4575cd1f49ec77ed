/*
 * Stand-in for the maker's information-service schema model (no registry serves it): an entity
 * (table) that a data provider serves.
 */
package com.telletix.data.entity.schemamodel;

public interface IEntity {

    String getName();
}
