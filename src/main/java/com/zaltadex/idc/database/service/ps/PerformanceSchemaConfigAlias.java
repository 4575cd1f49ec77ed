/*
 * Names the stored Performance Schema configuration choices; the service changes nothing under
 * AS_IS.
 */
package com.zaltadex.idc.database.service.ps;

public enum PerformanceSchemaConfigAlias {

    SERVER_DEFAULT,
    DPA_RECOMMENDED,
    DETAILED,
    AS_IS

}
