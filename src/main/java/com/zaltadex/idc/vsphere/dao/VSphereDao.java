/*
 * Declares no methods; AbstractVSphereDao and VSphereEventsDao use it as a shared type.
 */
package com.zaltadex.idc.vsphere.dao;

public interface VSphereDao {

}
