/*
 * Declares lookups that take strings and return Long ids for modules, actions, OS and database
 * user names, programs, machines, client info, deadlock objects and availability group ids.
 */
package com.zaltadex.idc.database.dao;

public interface LookupDao {
    Long lookupModule(String module);

    Long lookupAction(String action);

    Long lookupOsUsername(String osUsername);

    Long lookupDbUsername(String dbUsername);

    Long lookupProgramName(String programName);

    Long lookupMachineName(String machineName);

    Long lookupClientInfo(String clientInfo);

    Long lookupDeadlockObject(String deadlockObject);

    Long lookupAgGroupId(String agGroupId, String agName);
}
