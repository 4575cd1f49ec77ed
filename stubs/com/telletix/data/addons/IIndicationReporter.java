/*
 * Stand-in for the maker's information-service data library interface of the same name (no
 * registry serves it): receives indications (events) for the subscribers of the information
 * service.
 */
package com.telletix.data.addons;

public interface IIndicationReporter {

    void reportIndication(String indicationType, PropertyBag indicationProperties, PropertyBag sourceInstanceProperties);
}
