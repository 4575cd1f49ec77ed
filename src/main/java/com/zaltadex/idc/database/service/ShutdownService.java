/*
 * A Service that also offers a shutdown action through doShutdown.
 */
package com.zaltadex.idc.database.service;

public interface ShutdownService extends Service {

    void doShutdown();

}
