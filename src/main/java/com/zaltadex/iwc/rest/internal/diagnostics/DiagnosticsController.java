/*
 * Exposes three GET endpoints under /diag that return system, timing and statistics diagnostics to
 * administrators. Each handler checks admin rights first and fetches one snapshot from the
 * DiagnosticsService bean chosen by the "diagnosticsService" qualifier. It writes that same
 * snapshot to the diagnostic log and returns it in an OK response. Because the log and the
 * response use one object, the logged data is what the caller receives.
 */
package com.zaltadex.iwc.rest.internal.diagnostics;

import com.zaltadex.iwc.diagnostics.StatsInfo;
import com.zaltadex.iwc.diagnostics.SystemInfo;
import com.zaltadex.iwc.diagnostics.TimingInfo;
import com.zaltadex.iwc.diagnostics.service.DiagnosticsService;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;

import io.swagger.annotations.Api;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "Diagnostics Controller", description = " ")
@RestController
@RequestMapping("/diag")
public class DiagnosticsController extends RepositoryRestController {

    private final DiagnosticsService diagnosticsService;

    @Autowired
    public DiagnosticsController(@Qualifier("diagnosticsService") DiagnosticsService diagnosticsService) {
        this.diagnosticsService = diagnosticsService;
    }

    @GetMapping("/system")
    public ResponseEntity<RestResponse<SystemInfo>> systemInfo()
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        // The rights check comes before any diagnostics are gathered or logged.
        validateAdminRights("Get system diagnostics");

        SystemInfo systemInfo = diagnosticsService.getSystemInfo();

        // Optional.of throws NullPointerException on null, so a null snapshot from the service
        // fails here, before the log is written or a response is built.
        diagnosticsService.writeDiagnosticSystemInfoLog(Optional.of(systemInfo));

        return buildOkResponse(systemInfo);
    }


    @GetMapping("/timing")
    public ResponseEntity<RestResponse<TimingInfo>> dpaTiming()
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Get timing diagnostics");

        TimingInfo timingInfo = diagnosticsService.getTimingInfo();

        // Same order as the system endpoint: the timing snapshot is logged, then that same object
        // is returned.
        diagnosticsService.writeDiagnosticTimingInfoLog(Optional.of(timingInfo));

        return buildOkResponse(timingInfo);
    }

    @GetMapping("/stats")
    public ResponseEntity<RestResponse<StatsInfo>> dpaStats()
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Get stats diagnostics");

        StatsInfo statsInfo = diagnosticsService.getStatsInfo();

        // The statistics snapshot is logged through writeDiagnosticStatsInfoToLog before the same
        // object goes into the response.
        diagnosticsService.writeDiagnosticStatsInfoToLog(Optional.of(statsInfo));

        return buildOkResponse(statsInfo);
    }
}
