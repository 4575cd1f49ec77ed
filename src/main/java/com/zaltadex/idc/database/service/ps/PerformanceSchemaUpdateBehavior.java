/*
 * Chooses whether items an alias marks off are skipped (ADDITIVE) or switched off (REPLACE).
 */
package com.zaltadex.idc.database.service.ps;

public enum PerformanceSchemaUpdateBehavior {

    ADDITIVE, REPLACE

}
