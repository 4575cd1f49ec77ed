/*
 * Serves VM events for one database over a time interval as a list of VmEventDTO. A request first
 * passes the user-manager check and a database lookup. It then either returns an empty list for
 * the NONE and CUSTOM request types or validates the interval. The residency service supplies the
 * database's virtual machine residencies for that interval in epoch milliseconds. The events
 * service is queried once per residency index, and each returned VSphereEvent becomes a DTO in
 * that order.
 */
package com.zaltadex.iwc.rest.internal.vm;

import com.zaltadex.idc.vsphere.residency.VSphereResidencyService;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.events.EventRequestType;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.RestParameterUtils;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.exceptions.InvalidDateTimeRangeException;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.vm.domain.VmEventDTO;
import com.zaltadex.iwc.vsphere.events.VSphereEvent;
import com.zaltadex.iwc.vsphere.events.service.VSphereEventsDataProviderService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API controller for VM events.
 */
@RestController
@RequestMapping("/vm/events")
@Api(tags = "Virtual Machine Events", description = " ")
public class VmEventController extends RepositoryRestController {

    /**
     * Queried once for each residency index; its results supply the events that are turned into
     * DTOs.
     */
    private final VSphereEventsDataProviderService vsphereEventsDataProviderService;
    /**
     * Supplies the virtual machine residency timeline that decides which residencies are queried
     * for events.
     */
    private final VSphereResidencyService vsphereResidencyService;

    @Autowired
    public VmEventController(final VSphereEventsDataProviderService vsphereEventsDataProviderService,
                             final VSphereResidencyService vsphereResidencyService) {
        this.vsphereEventsDataProviderService = vsphereEventsDataProviderService;
        this.vsphereResidencyService = vsphereResidencyService;
    }

    /**
     * Retrieve vm events for specific database.
     *
     * @param databaseId       Id of the target {@link com.zaltadex.iwc.database.Database}.
     * @param startTime        Inclusive start time of the interval.
     * @param endTime          Exclusive end time of the interval.
     * @param eventRequestType Type of VM events to return, by default events for all VMs on host.
     */
    @GetMapping("/databases/{databaseId}")
    public ResponseEntity<RestResponse<List<VmEventDTO>>> getVmEvents(@PathVariable("databaseId") final int databaseId,
                                                                      @RequestParam("startTime") @ApiParam(value = "Inclusive start time of the interval.", example = "2018-10-20T09:12:00+02:00") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) final OffsetDateTime startTime,
                                                                      @RequestParam("endTime") @ApiParam(value = "Exclusive end time of the interval.", example = "2018-11-20T09:42:00+02:00") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) final OffsetDateTime endTime,
                                                                      @RequestParam(value = "eventRequestType", required = false, defaultValue = "VM_AND_HOST") @ApiParam("Type of VM events to return, by default events for all VMs on host.") final EventRequestType eventRequestType)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        // The role check comes before any repository work; the database returned by the lookup is
        // not used further.
        preventUserManagerAccess("Get VM events");
        getRepository().getDatabaseById(databaseId);

        // These two types end the request with an empty 200 list before the interval is checked,
        // so an invalid range is never reported for them.
        if (eventRequestType == EventRequestType.NONE || eventRequestType == EventRequestType.CUSTOM) {
            return buildOkResponse(List.of());
        }

        // Any other type needs a range that passes RestParameterUtils; otherwise the exception
        // names both parameters and their values.
        if (!RestParameterUtils.isDateTimeRangeValid(startTime, endTime)) {
            throw new InvalidDateTimeRangeException("startTime", startTime, "endTime", endTime);
        }

        // Both bounds become epoch milliseconds of their instant, so offsets are normalised: an
        // input of 09:12 at +02:00 maps to the same millisecond value as 07:12 UTC.
        List virtualMachineResidenciesDTO = vsphereResidencyService.getDatabaseResidencyTimeline(databaseId, startTime.toInstant().toEpochMilli(), endTime.toInstant().toEpochMilli()).getVirtualMachineResidencies();

        List<VmEventDTO> result = new ArrayList<>();
        // The loop walks indexes because the events service takes the whole residency list plus an
        // index rather than a single residency; an empty timeline yields an empty result.
        for (int i = 0; i < virtualMachineResidenciesDTO.size(); i++) {
            for (VSphereEvent event : vsphereEventsDataProviderService.getVsphereEvents(virtualMachineResidenciesDTO, i, eventRequestType, false).getEvents()) {
                // Event time arrives as milliseconds and becomes a ZonedDateTime, which VmEventDTO
                // then formats as an ISO offset string; description and primary-entity flag are
                // copied unchanged.
                result.add(new VmEventDTO(DateTimeUtils.zdtFromMillis(event.getEventTime()), event.getDescription(), event.isPrimaryEntityEvent()));
            }
        }
        // Results keep residency order and, within a residency, the order the service returned; no
        // sorting happens here.
        return buildOkResponse(result);
    }
}
