/*
 * Holds one database's id, name and address together with the id, name and address of the VM it is
 * linked to, and whether automatic VM linking is on. Only the name can change after construction.
 */
package com.zaltadex.idc.vsphere;

import com.zaltadex.ignite.common.utils.StringUtils;

/**
 * Contains basic info about a linked database and its VM.
 */
public class VSphereLinkedDatabase{
    private String dbID;

    private String dbName;

    private String databaseIPAddress;

    private String vmId;

    private String vmName;

    private String vmIPAddress;

    /**
     * Automatic VM linking setting as passed in when this object was built; it is not refreshed
     * afterwards.
     */
    private boolean isVMAutoLinkingOn;

    public VSphereLinkedDatabase(String dbID, String dbName, String databaseIPAddress, String vmId, String vmName,
            String vmIPAddress, boolean isVMAutoLinkingOn){
        super();
        this.dbID = dbID;
        this.dbName = dbName;
        this.databaseIPAddress = databaseIPAddress;
        this.vmId = vmId;
        this.vmName = vmName;
        this.vmIPAddress = vmIPAddress;
        this.isVMAutoLinkingOn = isVMAutoLinkingOn;
    }

    public String getDbID(){
        return dbID;
    }

    public String getDbName(){
        return dbName;
    }
    
    public void setDbName(String dbName) {
    	this.dbName = dbName;
    }

    public String getDatabaseIPAddress(){
        return databaseIPAddress;
    }

    public String getVmId(){
        return vmId;
    }

    public String getVmName(){
        return vmName;
    }

    public String getVmIPAddress(){
        return vmIPAddress;
    }

    public boolean isVMAutoLinkingOn(){
        return isVMAutoLinkingOn;
    }
    
    /**
     * Gives a display form of the name, passed to the shared ellipsis helper with a limit of 40.
     */
    public String getDbNameEllipsized() {
    	final int MAX_LENGTH_FOR_DATABASE_NAMES = 40;
    	return StringUtils.ellipsis(this.dbName, MAX_LENGTH_FOR_DATABASE_NAMES);
    }
}
