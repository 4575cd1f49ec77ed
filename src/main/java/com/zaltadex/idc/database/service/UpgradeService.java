/*
 * A Service that also offers an upgrade action through doUpgrade.
 */
package com.zaltadex.idc.database.service;

public interface UpgradeService extends Service {

    void doUpgrade();

}
