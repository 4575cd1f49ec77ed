/*
 * Lists the wizard forms as enum constants, each fixed at declaration to a human-readable title
 * that getDisplayName returns.
 */
package com.zaltadex.idc.wizard.action;

public enum WizardFormId
{
    REGMON_WIZARD("Register Monitored Database"),
    UNREGMON_WIZARD("Unresister a Monitored Database"),
    REPOINT_WIZARD("Repoint a Monitored Database"),
    CREATE_REPO_WIZARD("Create a Repository"),
    LDAP_CONFIG_WIZARD("AD/LDAP Configuration");
    
    private final String displayName;
    
    WizardFormId(String displayName)
    {
        this.displayName = displayName;
    }

    /**
     * Returns the title passed to the constructor for this constant.
     */
    public String getDisplayName() {
        return displayName;
    }
}
