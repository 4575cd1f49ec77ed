/*
 * Prepares storage for one vSphere entity before its metrics are collected: it creates the
 * entity's metric data tables if none exist yet, then inserts the entity's time row if that row is
 * absent. Both DAOs must be set through the setters before initializeMetricCollectionForEntity is
 * called, and the two steps always run in that order.
 */
package com.zaltadex.idc.vsphere.metrics;

import com.zaltadex.idc.vsphere.dao.VSphereEntityTimesDao;
import com.zaltadex.idc.vsphere.exceptions.VSphereEntityMonitoringInitializationException;
import com.zaltadex.idc.vsphere.metrics.dao.VSphereMetricDataTableCreationDao;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;

public class VSphereEntityMonitoringInitializer {
    
    private VSphereEntityTimesDao entityTimeDao = null;
    private VSphereMetricDataTableCreationDao metricTableCreationDao = null;
    
    public void setEntityTimeDao(VSphereEntityTimesDao entityTimeDao) {
        this.entityTimeDao = entityTimeDao;
    }
    
    public void setMetricTableCreationDao(VSphereMetricDataTableCreationDao metricTableCreationDao) {
        this.metricTableCreationDao = metricTableCreationDao;
    }
    
    /**
     * Each step checks for existing data first, so calling this again for an entity that is
     * already prepared changes nothing. Any exception from a step is wrapped in
     * VSphereEntityMonitoringInitializationException with the entity's type and name. If table
     * creation fails, the time row is not attempted.
     */
    public void initializeMetricCollectionForEntity(VSphereEntity entity) {
        
        try {
            this.createMetricDataTables(entity);
        }
        catch (Exception e) {
            String errorMsg = "Error creating metric data tables for " + entity.getEntityType() + 
                " [" + entity.getName() + "]"; 
            throw new VSphereEntityMonitoringInitializationException(
                entity, errorMsg, e);
        }
        
        try {
            this.insertEntityTimeRow(entity);
        }
        catch (Exception e) {
            String errorMsg = "Error inserting entity time row for " + entity.getEntityType() + 
                " [" + entity.getName() + "]"; 
            throw new VSphereEntityMonitoringInitializationException(
                entity, errorMsg, e);
        }
    }
    
    private void insertEntityTimeRow(VSphereEntity entity) {
        
        if (!entityTimeDao.getEntityRowExists(entity.getId())) {
            entityTimeDao.insertEntity(entity.getId());
        }
    }
    
    private void createMetricDataTables(VSphereEntity entity) {
        
        if (!metricTableCreationDao.metricTablesExistForEntity(entity.getId())) {
            metricTableCreationDao.createMetricDataTables(entity.getId());
        }
    }

}
