package com.zaltadex.ignite.license.mapping;

/**
 * Outcome of trying to license one consumer for one license kind.
 */
public enum ConsumerLicensingResult {
    NOT_ATTEMPTED, //Consumer licensing was not attempted
    INSUFFICIENT_UNITS, //Consumer license mapping failed due to lack of available units
    UNITS_ALLOCATED, //Consumer license mapping succeeded
    ALREADY_LICENSED //Consumer was already licensed
}
