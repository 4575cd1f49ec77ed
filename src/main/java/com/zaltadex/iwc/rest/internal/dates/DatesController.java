/*
 * Serves two read-only endpoints under /databases/{databaseId}/dates that report per-day data for
 * one database. One reports how many records were monitored each day; the other reports the tuning
 * advice for each day. Each handler first runs the user-manager access check. It then resolves the
 * database from the path id through the base controller and asks DatesService for its days. Each
 * day is wrapped in a DTO, keeping the service's order, and the list is returned through
 * buildOkResponse.
 */
package com.zaltadex.iwc.rest.internal.dates;

import com.zaltadex.iwc.data.dates.DatesService;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.dates.domain.MonitoredDaysDto;
import com.zaltadex.iwc.rest.internal.dates.domain.TuningDayDto;

import io.swagger.annotations.Api;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "Dates Controller", description = " ")
@RestController
@RequestMapping("/databases/{databaseId}/dates")
public class DatesController extends DatabaseRestController {

    private final DatesService datesService;

    @Autowired
    public DatesController(DatesService datesService) {
        this.datesService = datesService;
    }

    @GetMapping("/monitored")
    public ResponseEntity<RestResponse<List<MonitoredDaysDto>>> getMonitoredDays(
            @PathVariable("databaseId") int databaseId) throws RepositoryNotAccessibleException, RepositoryAccessException {
        // The access check runs before any database lookup or service call.
        preventUserManagerAccess("Get monitored days");

        MonitoredDatabase database = getDatabase(databaseId);

        // Here the service returns an array, hence Arrays.stream. Each MonitoredDay becomes a
        // MonitoredDaysDto through the constructor that takes a MonitoredDay.
        List<MonitoredDaysDto> monitoredDaysDto =
                Arrays.stream(datesService.getMonitoredDays(database))
                        .map(MonitoredDaysDto::new)
                        .collect(Collectors.toList());

        return buildOkResponse(monitoredDaysDto);
    }

    @GetMapping("/tuning")
    public ResponseEntity<RestResponse<List<TuningDayDto>>> getTuningDays(
            @PathVariable("databaseId") int databaseId) throws RepositoryNotAccessibleException, RepositoryAccessException {
        preventUserManagerAccess("Get tuning days");

        MonitoredDatabase database = getDatabase(databaseId);

        // Here the service returns a collection. Each element goes through the TuningDayDto
        // constructor, which takes a TuningAdviceDay, and the order is kept.
        List<TuningDayDto> tuningDaysDto =
                datesService.getTuningDays(database).stream()
                        .map(TuningDayDto::new)
                        .collect(Collectors.toList());

        return buildOkResponse(tuningDaysDto);
    }
}
