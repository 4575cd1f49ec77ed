package com.zaltadex.ignite.license;

/**
 * Tells the two license families apart by what they count: databases or VMs.
 */
public enum LicenseCategory {

    /**
     *  Licencias que autorizan la monitorización de determinado número de RDBMS
     */
    DPA_DB,

    /**
     *  Licencias que autorizan la monitorización de determinado número de VMs
     */
    DPA_VM
}
