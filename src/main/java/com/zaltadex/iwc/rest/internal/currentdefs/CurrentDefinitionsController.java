/*
 * Serves the live current-definitions endpoints for one table of a monitored database; the
 * DemoMode-marked class in this package maps the same paths. Every handler follows the same order:
 * block user-manager access, load the database by its id, and translate the numeric table fqId
 * into an ObjectName through IndexAnalysisDataProvider. It then takes the HTTP session id, asks
 * CurrentDefinitionsService for the data and converts the result into DTOs wrapped in an OK
 * response. The statistics handler also draws average data churn from the index analysis provider.
 */
package com.zaltadex.iwc.rest.internal.currentdefs;

import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.iwc.context.DemoMode;
import com.zaltadex.iwc.data.currentdefs.CurrentDefinitionsService;
import com.zaltadex.iwc.data.currentdefs.domain.BestPractices;
import com.zaltadex.iwc.data.currentdefs.domain.IndexFragmentationResponse;
import com.zaltadex.iwc.data.indexanalysis.IndexAnalysisDataProvider;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.currentdefs.domain.BestPracticesDTO;
import com.zaltadex.iwc.rest.internal.currentdefs.domain.IndexFragmentationDTO;
import com.zaltadex.iwc.rest.internal.currentdefs.domain.IndexFragmentationResponseDto;
import com.zaltadex.iwc.rest.internal.currentdefs.domain.TableColumnDTO;
import com.zaltadex.iwc.rest.internal.currentdefs.domain.TableColumnKeyInfoDTO;
import com.zaltadex.iwc.rest.internal.currentdefs.domain.TableIndexDTO;
import com.zaltadex.iwc.rest.internal.currentdefs.domain.TableStatisticsDTO;

import io.swagger.annotations.Api;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Exposes API to fetch details of current definitions of the provided table id.
 */
@RestController
@DemoMode(false)
@RequestMapping("/databases/{databaseId}/current-defs")
@Api(tags = "Current Definitions Controller", description = " ")
public class CurrentDefinitionsController extends DatabaseRestController {

    /**
     * Source of all table details: columns, key info, fragmentation, indexes, statistics and best
     * practices, each looked up by a resolved table name.
     */
    private final CurrentDefinitionsService currentDefinitionsService;
    /**
     * Maps a table fqId to its qualified name for every handler, and supplies the average data
     * churn used only by the statistics endpoint.
     */
    private final IndexAnalysisDataProvider indexAnalysisDataProvider;

    @Autowired
    public CurrentDefinitionsController(CurrentDefinitionsService currentDefinitionsService,
                                        IndexAnalysisDataProvider indexAnalysisDataProvider) {
        this.currentDefinitionsService = currentDefinitionsService;
        this.indexAnalysisDataProvider = indexAnalysisDataProvider;
    }

    /**
     * Returns the columns of the table identified by tableFqId.
     *
     * @param databaseId   the ID of the monitored database for which data should be returned
     * @param tableFqId   fqId of the table selected for analysis
     */
    @GetMapping("/{tableFqId}/tableColumns")
    public ResponseEntity<RestResponse<List<TableColumnDTO>>> getTableColumns(
            @Context HttpServletRequest request,
            @PathVariable("databaseId") int databaseId,
            @PathVariable("tableFqId") long tableFqId)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        // Runs first, so the access check happens before any database or service work is done; the
        // text names the action being checked.
        preventUserManagerAccess("Get table columns");
        MonitoredDatabase database = getDatabase(databaseId);
        // The service methods take a table name, not the numeric id, so every handler resolves the
        // fqId path value against the chosen database.
        ObjectName tableName = indexAnalysisDataProvider.getFqTableById(database, tableFqId);
        // The caller's session id is passed to every service call; getSession() without an
        // argument creates a session if the request has none.
        String sessionId = request.getSession().getId();

        // Each domain column maps one-to-one to a DTO in service order, so an empty result gives
        // an empty list in the response.
        List<TableColumnDTO> tableColumns = currentDefinitionsService.getTableColumns(database, sessionId, tableName)
            .stream()
            .map(TableColumnDTO::fromProperty)
            .collect(Collectors.toList());
        return buildOkResponse(tableColumns);
    }

    /**
     * Returns the key information of the table columns, keyed by column.
     */
    @GetMapping("/{tableFqId}/tableKeyInfo")
    public ResponseEntity<RestResponse<Map<String, TableColumnKeyInfoDTO>>> getTableKeyInfo(
            @Context HttpServletRequest request,
            @PathVariable("databaseId") int databaseId,
            @PathVariable("tableFqId") long tableFqId)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        preventUserManagerAccess("Get table key info");

        MonitoredDatabase database = getDatabase(databaseId);
        ObjectName tableName = indexAnalysisDataProvider.getFqTableById(database, tableFqId);
        String sessionId = request.getSession().getId();
        // Keys are carried over unchanged and only the values are converted. Because the source is
        // a map, its keys are already unique, so toMap meets no duplicate key.
        Map<String, TableColumnKeyInfoDTO> tableColumnKeyInfoDTOMap = currentDefinitionsService
                .getTableColumnKeyInfoMap(database, sessionId, tableName).entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, x -> TableColumnKeyInfoDTO.fromProperty(x.getValue())));

        return buildOkResponse(tableColumnKeyInfoDTOMap);
    }

    /**
     * Returns the index fragmentation of the table together with the fragmentation scanning mode.
     */
    @GetMapping("/{tableFqId}/indexFragmentation")
    public ResponseEntity<RestResponse<IndexFragmentationResponseDto>> getFragmentation(
            @Context HttpServletRequest request,
            @PathVariable("databaseId") int databaseId,
            @PathVariable("tableFqId") long tableFqId)
        throws RepositoryNotAccessibleException, RepositoryAccessException {
        preventUserManagerAccess("Get fragmentation");
        MonitoredDatabase database = getDatabase(databaseId);
        ObjectName tableName = indexAnalysisDataProvider.getFqTableById(database, tableFqId);
        String sessionId = request.getSession().getId();

        // One service call returns both the fragmentation rows and the scanning mode, and the
        // response needs both.
        IndexFragmentationResponse response = currentDefinitionsService.getFragmentation(database, sessionId, tableName);
        // Collected into an unmodifiable list, so code receiving the DTO list cannot add or remove
        // rows.
        List<IndexFragmentationDTO> tableIndexFragmentationDTOS= response.getIndexFragmentation().stream()
                .map(IndexFragmentationDTO::fromProperty)
                .collect(Collectors.toUnmodifiableList());
        // The scanning mode is passed through unchanged next to the converted rows.
        final IndexFragmentationResponseDto responseDto =
                new IndexFragmentationResponseDto(tableIndexFragmentationDTOS,
                    response.getFragmentationScanningMode());
        return buildOkResponse(responseDto);
    }

    /**
     * Returns the indexes of the table.
     */
    @GetMapping("/{tableFqId}/tableIndexes")
    public ResponseEntity<RestResponse<List<TableIndexDTO>>> getTableIndexes(@Context HttpServletRequest request,
                                                                             @PathVariable("databaseId") int databaseId,
                                                                             @PathVariable("tableFqId") long tableFqId)

            throws RepositoryNotAccessibleException, RepositoryAccessException {
        preventUserManagerAccess("Get table indexes");
        MonitoredDatabase database = getDatabase(databaseId);
        ObjectName tableName = indexAnalysisDataProvider.getFqTableById(database, tableFqId);
        String sessionId = request.getSession().getId();
        // Converted in service order into an unmodifiable list, in the same way as the
        // fragmentation rows.
        List<TableIndexDTO> tableIndexDTOS = currentDefinitionsService.getTableIndexes(database, sessionId, tableName)
                .stream().map(TableIndexDTO::fromProperty).collect(Collectors.toUnmodifiableList());

        return buildOkResponse(tableIndexDTOS);
    }

    /**
     * Returns the statistics of the table, including its average data churn.
     */
    @GetMapping("/{tableFqId}/tableStatistics")
    public ResponseEntity<RestResponse<TableStatisticsDTO>> getTableStatistics(@Context HttpServletRequest request,
                                                                           @PathVariable("databaseId") int databaseId,
                                                                           @PathVariable("tableFqId") long tableFqId)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        preventUserManagerAccess("Get table statistics");
        MonitoredDatabase database = getDatabase(databaseId);
        ObjectName tableName = indexAnalysisDataProvider.getFqTableById(database, tableFqId);
        // Churn comes from the index analysis provider by the numeric fqId, not from the
        // current-definitions service by name. The boxed Double is handed on as is.
        Double averageDataChurn = indexAnalysisDataProvider.getAverageDataChurn(database, tableFqId);
        String sessionId = request.getSession().getId();

        // The DTO joins two sources: the service's statistics for the named table and the churn
        // value fetched above.
        TableStatisticsDTO tableStatisticsDTO = TableStatisticsDTO.fromProperty(
            currentDefinitionsService.getTableStatistics(database, sessionId, tableName), averageDataChurn);
        return buildOkResponse(tableStatisticsDTO);
    }

    /**
     * Returns the best practices for the table.
     */
    @GetMapping("/{tableFqId}/tableBestPractices")
    public ResponseEntity<RestResponse<BestPracticesDTO>> getTableBestPractices(@Context HttpServletRequest request,
                                                                         @PathVariable("databaseId") int databaseId,
                                                                         @PathVariable("tableFqId") long tableFqId)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        preventUserManagerAccess("Get table best practices");
        MonitoredDatabase database = getDatabase(databaseId);
        ObjectName tableName = indexAnalysisDataProvider.getFqTableById(database, tableFqId);
        String sessionId = request.getSession().getId();

        // Unlike the list endpoints, best practices arrive as a single object and become a single
        // DTO.
        final BestPractices bestPractices = currentDefinitionsService
                .getBestPractices(database, sessionId, tableName);
        final BestPracticesDTO bestPracticesDTO = BestPracticesDTO.fromProperty(bestPractices);
        return buildOkResponse(bestPracticesDTO);
    }
}
