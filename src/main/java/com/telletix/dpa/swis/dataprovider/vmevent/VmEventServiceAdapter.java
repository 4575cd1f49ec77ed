/*
 * Gathers vSphere events for monitored databases over a time window and flattens them into Record
 * objects. queryData first fills in any missing bound of the window. Then, for each database
 * linked to a virtual machine, it asks the residency service for the VM residencies in that window
 * and the events service for the events of each residency. The two services and the inherited
 * repository access are supplied from outside and must be present before queryData runs.
 * Repository failures are logged, and whatever records were built by then are returned.
 */
package com.telletix.dpa.swis.dataprovider.vmevent;

import com.zaltadex.idc.vsphere.residency.VSphereResidencyService;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.events.EventRequestType;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.vsphere.events.VSphereEvent;
import com.zaltadex.iwc.vsphere.events.service.VSphereEventsDataProviderService;
import com.telletix.dpa.swis.dataprovider.BaseServiceAdapter;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmEventServiceAdapter extends BaseServiceAdapter {
    private static final Logger LOGGER = LoggerFactory.getLogger(VmEventServiceAdapter.class);
    private VSphereResidencyService vsphereResidencyService;
    private VSphereEventsDataProviderService vsphereEventsDataProviderService;

    public void setVsphereResidencyService(VSphereResidencyService vsphereResidencyService) {
        this.vsphereResidencyService = vsphereResidencyService;
    }

    public void setVsphereEventsDataProviderService(VSphereEventsDataProviderService vsphereEventsDataProviderService) {
        this.vsphereEventsDataProviderService = vsphereEventsDataProviderService;
    }

    public List<Record> queryData(Set<Integer> databaseIds, ZonedDateTime startTime, ZonedDateTime endTime) {
        LOGGER.debug("queryData({}, {},{}) ", databaseIds, startTime, endTime);

        if (databaseIds == null) {
            throw new IllegalArgumentException("databaseIds is null");
        }

        //get the default time range for fetching data: past hour
        boolean st = startTime != null;
        boolean et = endTime != null;
        // Missing bounds are derived as follows. With neither bound, the window ends now and
        // starts 60 minutes earlier. With only a start of 10:00, the end becomes 11:00. With only
        // an end of 10:00, the start becomes 09:00.
        if (!st && !et) {
            endTime = ZonedDateTime.now();
            startTime = endTime.minusMinutes(60);
        } else if (st && !et) {
            endTime = startTime.plusMinutes(60);
        } else if (!st && et) {
            startTime = endTime.minusMinutes(60);
        }

        final List<Record> result = new ArrayList<>();

        try {
            Repository repository = repositoryManagementService.getRepository();
            // An empty set means all VM-linked databases, and their ids are added into the
            // caller's set, so that set must be mutable and stays filled after the call.
            if (databaseIds.isEmpty()) {
                // all DBs linked to a VM
                for (MonitoredDatabase db : repository.getDatabases()) {
                    if (db.isLinkedToVirtualMachine()) {
                        databaseIds.add(db.getId());
                    }
                }
            }

            // Every query asks for both VM and host events, including related ones.
            EventRequestType eventType = EventRequestType.VM_AND_HOST;
            boolean includeRelated = true;
            for (Integer dbId : databaseIds) {
                MonitoredDatabase db = repository.getDatabaseById(dbId);
                // Ids passed in explicitly are checked too, and databases not linked to a VM
                // contribute no records.
                if (!db.isLinkedToVirtualMachine()) {
                    LOGGER.debug("Skipping DB [{}] as it is not linked to VM", db);
                    continue;
                }

                //1. get residency
                List vmResidencyList = vsphereResidencyService
                        .getDatabaseResidencyTimeline(dbId, DateTimeUtils.zdtToMillis(startTime), DateTimeUtils.zdtToMillis(endTime))
                        .getVirtualMachineResidencies();

                //2. get events
                for (int i = 0; i < vmResidencyList.size(); i++) {
                    //3. convert the results
                    for (VSphereEvent vsphereEvent : vsphereEventsDataProviderService
                            .getVsphereEvents(vmResidencyList, i, eventType, includeRelated).getEvents()) {
                        // Each event becomes one Record tagged with the database id it was fetched
                        // for; its millisecond time is converted to a ZonedDateTime, and its
                        // description becomes the value.
                        result.add(new Record().setDatabaseId(dbId)
                                .setTime(DateTimeUtils.zdtFromMillis(vsphereEvent.getEventTime()))
                                .setValue(vsphereEvent.getDescription())
                                .setEntityId(vsphereEvent.getEntityId()));
                    }
                }
            }
        } catch (RepositoryAccessException rae) {
            // The failure ends the loops early but is not rethrown, so the caller gets a possibly
            // partial list.
            LOGGER.warn("Cannot access repository: {}", rae.getMessage(), rae);
        } catch (RepositoryNotAccessibleException rnae) {
            LOGGER.warn("Repository not accessible: {}", rnae.getMessage(), rnae);
        }
        return result;
    }

    /**
     * Represents a single vSphere event record
     */
    public static class Record {
        /**
         * The ids are primitives that default to zero; only time and value can stay null.
         */
        private int databaseId;
        private ZonedDateTime time;
        private String value;
        private long entityId;

        public Record() {
            super();
        }

        public int getDatabaseId() {
            return this.databaseId;
        }

        /**
         * The setters chain by returning this. Those for database id, time and value are private,
         * so only the enclosing adapter can fill them, while setEntityId is public.
         */
        private Record setDatabaseId(int databaseId) {
            this.databaseId = databaseId;
            return this;
        }

        public ZonedDateTime getTime() {
            return time;
        }

        private Record setTime(ZonedDateTime time) {
            this.time = time;
            return this;
        }

        public String getValue() {
            return value;
        }

        private Record setValue(String value) {
            this.value = value;
            return this;
        }

        public long getEntityId() {
            return entityId;
        }

        public Record setEntityId(long entityId) {
            this.entityId = entityId;
            return this;
        }
    }
}
