/*
 * Stand-in for the maker's information-service data library class of the same name (no registry
 * serves it): named values of an indication, in insertion order.
 */
package com.telletix.data.addons;

import java.util.LinkedHashMap;

public class PropertyBag extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
