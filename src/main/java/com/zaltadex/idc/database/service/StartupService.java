/*
 * A Service that also offers a startup action through doStartup.
 */
package com.zaltadex.idc.database.service;

public interface StartupService extends Service {

    void doStartup();

}
