/*
 * Stand-in for the maker's update-check client enum of the same name (no registry serves it): how
 * an installed version relates to the published ones.
 */
package com.telletix.product.updatecheck.client;

public enum ModuleStatusType {
    CURRENT,
    UPDATED,
    UNKNOWN
}
