/*
 * Holds the fixed schema version 1, exposed through a static getter.
 */
package com.telletix.dpa.swis;

public class DpaSwisSchemaInfo {
    private static final int SWIS_SCHEMA_VERSION = 1;

    public static int getSwisSchemaVersion() {
        return SWIS_SCHEMA_VERSION;
    }
}
