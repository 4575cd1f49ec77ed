/*
 * Serves the current-definitions paths when demo mode is on, answering each request from a
 * recorded file instead of the live result. Every handler resolves the database and the table
 * name, then builds a CurrentDefinitionsDemoDataRequest from the database id and table name as the
 * lookup key. When the recording system property is true, the handler first fetches live data,
 * converts it to DTOs and stores it in the currentDefinitions folder under the method name. It
 * then replays the file for that key in every mode, so even a recording request replies with what
 * the player reads back, not with the DTOs just built. Replies are raw List or Map values rather
 * than typed DTOs.
 */
package com.zaltadex.iwc.rest.internal.currentdefs;

import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.iwc.context.DemoMode;
import com.zaltadex.iwc.data.currentdefs.CurrentDefinitionsService;
import com.zaltadex.iwc.data.currentdefs.domain.BestPractices;
import com.zaltadex.iwc.data.currentdefs.domain.CurrentDefinitionsDemoDataRequest;
import com.zaltadex.iwc.data.currentdefs.domain.TableStatistics;
import com.zaltadex.iwc.data.indexanalysis.IndexAnalysisDataProvider;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.demo.DemoDataPlayer;
import com.zaltadex.iwc.demo.DemoDataRecorder;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.RestMessageHandler;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.currentdefs.domain.BestPracticesDTO;
import com.zaltadex.iwc.rest.internal.currentdefs.domain.IndexFragmentationDTO;
import com.zaltadex.iwc.rest.internal.currentdefs.domain.TableColumnDTO;
import com.zaltadex.iwc.rest.internal.currentdefs.domain.TableColumnKeyInfoDTO;
import com.zaltadex.iwc.rest.internal.currentdefs.domain.TableIndexDTO;
import com.zaltadex.iwc.rest.internal.currentdefs.domain.TableStatisticsDTO;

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

@RestController
@DemoMode
@RequestMapping("/databases/{databaseId}/current-defs")
public class CurrentDefinitionsDemoController extends DatabaseRestController {

    /**
     * Parameter name under which the database id is attached to the table-no-longer-exists
     * message.
     */
    private static final String DATABASE_ID = "dbId";
    /**
     * Folder passed to both recorder and player; a recording is addressed by this folder, a method
     * name and the demo request.
     */
    private static final String MOCKED_FILES_FOLDER = "currentDefinitions";

    private static final String TABLE_KEY_INFO_JSON = "getTableKeyInfo";
    private static final String INDEX_FRAGMENTATION_JSON = "getFragmentation";
    private static final String TABLE_INDEXES_JSON = "getTableIndexes";
    private static final String TABLE_STATISTICS_JSON = "getTableStatistics";
    private static final String TABLE_BEST_PRACTICES_JSON = "getTableBestPractices";

    /**
     * Queried only while recording; in replay mode no handler calls it.
     */
    private final CurrentDefinitionsService currentDefinitionsService;
    /**
     * Used in both modes, because the replay key needs the resolved table name.
     */
    private final IndexAnalysisDataProvider indexAnalysisDataProvider;

    @Autowired
    public CurrentDefinitionsDemoController(CurrentDefinitionsService currentDefinitionsService,
                                            IndexAnalysisDataProvider indexAnalysisDataProvider) {
        this.currentDefinitionsService = currentDefinitionsService;
        this.indexAnalysisDataProvider = indexAnalysisDataProvider;
    }

    /**
     * Returns the recorded columns of the table identified by tableFqId, recording them first when in recording mode.
     *
     * @param databaseId   the ID of the monitored database for which data should be returned
     * @param tableFqId   fqId of the table selected for analysis
     */
    @GetMapping("/{tableFqId}/tableColumns")
    public ResponseEntity<RestResponse<List>> getTableColumns(@Context HttpServletRequest request,
                                                                           @PathVariable("databaseId") int databaseId,
                                                                           @PathVariable("tableFqId") long tableFqId)
            throws RepositoryNotAccessibleException, RepositoryAccessException {

        // Resolved even when not recording, because the demo key built below needs the table name.
        MonitoredDatabase database = getDatabase(databaseId);
        ObjectName tableName = indexAnalysisDataProvider.getFqTableById(database, tableFqId);
        // The session id is used only inside the recording branch.
        String sessionId = request.getSession().getId();
        // Lookup key for the recording: the database id turned into a string, plus the resolved
        // table name, so the key differs per database and table.
        CurrentDefinitionsDemoDataRequest demoDataRequest =
            new CurrentDefinitionsDemoDataRequest(String.valueOf(database.getId()), tableName);

        // Off unless the system property is set to true; when it is off, this block is skipped and
        // no live query runs.
        if (isDemoRecordingMode()) {
            var tableColumns = currentDefinitionsService.getTableColumns(database, sessionId, tableName);
            // Adds an informational message only when the service returned null; an empty but
            // non-null list passes without a message.
            checkObjectEmpty(tableColumns, databaseId);
            List<TableColumnDTO> tableColumnDTOS = tableColumns.stream()
                    .map(TableColumnDTO::fromProperty)
                    .collect(Collectors.toList());
            // The DTOs, not the domain objects, are stored under the literal method name, and the
            // read below uses the same name.
            storeDemoRecording("getTableColumns", tableColumnDTOS, demoDataRequest);
        }

        // Read back as a raw List, so the elements are not typed as TableColumnDTO. A missing
        // recording gives a null payload.
        return buildOkResponse(getDemoPlayerResultAsList("getTableColumns", demoDataRequest));
    }

    /**
     * Returns the recorded key information of the table columns.
     */
    @GetMapping("/{tableFqId}/tableKeyInfo")
    public ResponseEntity<RestResponse<Map>> getTableKeyInfo(@Context HttpServletRequest request,
                                                                          @PathVariable("databaseId") int databaseId,
                                                                          @PathVariable("tableFqId") long tableFqId)
            throws RepositoryNotAccessibleException, RepositoryAccessException {

        MonitoredDatabase database = getDatabase(databaseId);
        ObjectName tableName = indexAnalysisDataProvider.getFqTableById(database, tableFqId);
        String sessionId = request.getSession().getId();
        CurrentDefinitionsDemoDataRequest demoDataRequest =
            new CurrentDefinitionsDemoDataRequest(String.valueOf(database.getId()), tableName);

        if (isDemoRecordingMode()) {
            var tableColumnKeyInfo = currentDefinitionsService
                    .getTableColumnKeyInfoMap(database, sessionId, tableName);
            // A null map adds the message; an empty map does not.
            checkObjectEmpty(tableColumnKeyInfo, databaseId);
            Map<String, TableColumnKeyInfoDTO> tableColumnKeyInfoDTOMap = tableColumnKeyInfo.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, x -> TableColumnKeyInfoDTO.fromProperty(x.getValue())));
            // Stored under the same literal name that the replay below reads.
            storeDemoRecording("getTableKeyInfo", tableColumnKeyInfoDTOMap, demoDataRequest);
        }

        return buildOkResponse(getDemoPlayerResultAsMap("getTableKeyInfo", demoDataRequest));
    }

    /**
     * Returns the recorded index fragmentation of the table.
     */
    @GetMapping("/{tableFqId}/indexFragmentation")
    public ResponseEntity<RestResponse<List>> getFragmentation(@Context HttpServletRequest request,
                                                                                @PathVariable("databaseId") int databaseId,
                                                                                @PathVariable("tableFqId") long tableFqId)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        MonitoredDatabase database = getDatabase(databaseId);
        ObjectName tableName = indexAnalysisDataProvider.getFqTableById(database, tableFqId);
        String sessionId = request.getSession().getId();
        CurrentDefinitionsDemoDataRequest demoDataRequest =
            new CurrentDefinitionsDemoDataRequest(String.valueOf(database.getId()), tableName);

        if (isDemoRecordingMode()) {
            // Only the fragmentation rows are kept; the scanning mode is not recorded, so this
            // endpoint replies with a list rather than the live response object.
            var indexFragmentations = currentDefinitionsService
                    .getFragmentation(database, sessionId, tableName).getIndexFragmentation();
            checkObjectEmpty(indexFragmentations, databaseId);
            final List<IndexFragmentationDTO> tableIndexFragmentationDTOS = indexFragmentations.stream()
                    .map(IndexFragmentationDTO::fromProperty)
                    .collect(Collectors.toUnmodifiableList());
            // The unmodifiable DTO list is what gets recorded; replay reads it back as a plain
            // List.
            storeDemoRecording("getFragmentation", tableIndexFragmentationDTOS, demoDataRequest);
        }

        return buildOkResponse(getDemoPlayerResultAsList("getFragmentation", demoDataRequest));
    }

    /**
     * Returns the recorded indexes of the table.
     */
    @GetMapping("/{tableFqId}/tableIndexes")
    public ResponseEntity<RestResponse<List>> getTableIndexes(@Context HttpServletRequest request,
                                                                           @PathVariable("databaseId") int databaseId,
                                                                           @PathVariable("tableFqId") long tableFqId)

            throws RepositoryNotAccessibleException, RepositoryAccessException {
        MonitoredDatabase database = getDatabase(databaseId);
        ObjectName tableName = indexAnalysisDataProvider.getFqTableById(database, tableFqId);
        String sessionId = request.getSession().getId();
        CurrentDefinitionsDemoDataRequest demoDataRequest =
            new CurrentDefinitionsDemoDataRequest(String.valueOf(database.getId()), tableName);

        if (isDemoRecordingMode()) {
            var tableIndexes = currentDefinitionsService.getTableIndexes(database, sessionId, tableName);
            checkObjectEmpty(tableIndexes, databaseId);
            // Indexes are stored as DTOs in service order, in the same way as the columns.
            List<TableIndexDTO> tableIndexDTOS = tableIndexes.stream()
                    .map(TableIndexDTO::fromProperty)
                    .collect(Collectors.toUnmodifiableList());
            storeDemoRecording("getTableIndexes", tableIndexDTOS, demoDataRequest);
        }

        return buildOkResponse(getDemoPlayerResultAsList("getTableIndexes", demoDataRequest));
    }

    /**
     * Returns the recorded statistics of the table, including its average data churn.
     */
    @GetMapping("/{tableFqId}/tableStatistics")
    public ResponseEntity<RestResponse<Map>> getTableStatistics(@Context HttpServletRequest request,
                                                                                 @PathVariable("databaseId") int databaseId,
                                                                                 @PathVariable("tableFqId") long tableFqId)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        MonitoredDatabase database = getDatabase(databaseId);
        ObjectName tableName = indexAnalysisDataProvider.getFqTableById(database, tableFqId);
        String sessionId = request.getSession().getId();
        CurrentDefinitionsDemoDataRequest demoDataRequest =
            new CurrentDefinitionsDemoDataRequest(String.valueOf(database.getId()), tableName);

        if (isDemoRecordingMode()) {
            // Churn is fetched only while recording, because the stored DTO already holds it for
            // replay.
            Double averageDataChurn = indexAnalysisDataProvider.getAverageDataChurn(database, tableFqId);
            TableStatistics tableStatistics = currentDefinitionsService.getTableStatistics(database, sessionId, tableName);
            // A null statistics object adds the message; the churn value is not checked.
            checkObjectEmpty(tableStatistics, databaseId);
            TableStatisticsDTO tableStatisticsDTO = TableStatisticsDTO.fromProperty(tableStatistics, averageDataChurn);
            storeDemoRecording("getTableStatistics", tableStatisticsDTO, demoDataRequest);
        }

        // Replayed as a Map because the recorded value is a single DTO object rather than a list.
        return buildOkResponse(getDemoPlayerResultAsMap("getTableStatistics", demoDataRequest));
    }

    /**
     * Returns the recorded best practices for the table.
     */
    @GetMapping("/{tableFqId}/tableBestPractices")
    public ResponseEntity<RestResponse<Map>> getTableBestPractices(@Context HttpServletRequest request,
                                                                                    @PathVariable("databaseId") int databaseId,
                                                                                    @PathVariable("tableFqId") long tableFqId)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        MonitoredDatabase database = getDatabase(databaseId);
        ObjectName tableName = indexAnalysisDataProvider.getFqTableById(database, tableFqId);
        String sessionId = request.getSession().getId();
        CurrentDefinitionsDemoDataRequest demoDataRequest =
            new CurrentDefinitionsDemoDataRequest(String.valueOf(database.getId()), tableName);

        if (isDemoRecordingMode()) {
            BestPractices bestPractices = currentDefinitionsService
                    .getBestPractices(database, sessionId, tableName);
            checkObjectEmpty(bestPractices, databaseId);
            final BestPracticesDTO bestPracticesDTO = BestPracticesDTO.fromProperty(bestPractices);
            // A single DTO is recorded, so the replay below reads it as a Map, as for statistics.
            storeDemoRecording("getTableBestPractices", bestPracticesDTO, demoDataRequest);
        }

        return buildOkResponse(getDemoPlayerResultAsMap("getTableBestPractices", demoDataRequest));
    }

    /**
     * A fresh recorder is built for each store; this controller keeps no recorder instance.
     */
    private void storeDemoRecording(String methodName, Object data, CurrentDefinitionsDemoDataRequest demoRequest) {
        new DemoDataRecorder().store(MOCKED_FILES_FOLDER, methodName, demoRequest, data);
    }

    /**
     * Returns null when the player finds nothing for the key, because the Optional is unwrapped
     * with orElse(null); buildOkResponse then receives null.
     */
    private List getDemoPlayerResultAsList(String methodName, CurrentDefinitionsDemoDataRequest demoRequest) {
        // List.class tells the player to read the stored value as a list, with raw elements.
        return new DemoDataPlayer().read(MOCKED_FILES_FOLDER, methodName, demoRequest, List.class).orElse(null);
    }

    /**
     * Map counterpart used by the single-object or keyed endpoints: key info, statistics and best
     * practices.
     */
    private Map getDemoPlayerResultAsMap(String methodName, CurrentDefinitionsDemoDataRequest demoRequest) {
        return new DemoDataPlayer().read(MOCKED_FILES_FOLDER, methodName, demoRequest, Map.class).orElse(null);
    }

    /**
     * When the system property is unset, recording mode defaults to off, so every demo request
     * replays its recorded file; only the value "true", ignoring case, turns it on.
     */
    private boolean isDemoRecordingMode() {
        return Boolean.valueOf(System.getProperty("com.zaltadex.demo.mode.recording", "false"));
    }

    /**
     * Only null counts as empty here; empty collections and maps pass without a message. On null
     * it records an INFO message carrying the path's database id under the dbId parameter and then
     * returns normally.
     */
    private void checkObjectEmpty(Object object, int dbId) {
        if (object == null) {
            RestMessageHandler.addMessage(ExceptionCode.TABLE_NO_LONGER_EXIST, MessageSeverity.INFO,
                new DpaContextParameter(DATABASE_ID, ParameterType.NUMBER, dbId));
        }
    }
}
