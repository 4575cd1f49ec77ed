package com.zaltadex.iwc.rest.internal.user;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.user.domain.UserPermissionsDetailsDto;
import com.zaltadex.iwc.rest.internal.user.domain.UserPermissionsDto;

import io.swagger.annotations.Api;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The controller for User Permissions
 */
@RestController
@RequestMapping(value = "/databases")
@Api(tags = "User Permissions Controller", description = " ")
public class UserPermissionsController extends DatabaseRestController {

    /**
     * Get the repository user's permissions. For the database-level permissions, if at least one
     * database has the permission, the permission is set to true, otherwise false.
     *
     * @param fields Passed by rest query param, a list of permission fields to fetch.
     *
     * If the fields list is
     * empty than all permission values will be set; else only the fields requested will be set.
     * Example: ./rest/databases/permissions?include=isAdmin,isRepositoryOwner,manageUsers
     *
     * Also note that if one of the permissions is not found the service will return an error. Example:
     * './rest/databases/permissions?include=isAdmin,invalid,manageUsers.  This call will result
     * in an error and no permissions will be returned.
     *
     * @return User permissions for the repository.
     *
     * @throws RepositoryNotAccessibleException If the IWC repository is not accessible.
     * @throws RepositoryAccessException If the IWC repository is not accessible.
     */
    @GetMapping(value = "/permissions")
    public ResponseEntity<RestResponse<UserPermissionsDto>> getUserPermissions(
            @RequestParam(value = "include", required = false, defaultValue = "") List<String> fields)
            throws RepositoryNotAccessibleException, RepositoryAccessException {

        Repository repo = getRepository();
        UserPermissionsDto dto = new UserPermissionsDto();
        // An empty "include" (absent or blank) means every permission is resolved; otherwise only
        // the named fields are set and the rest stay null, so they are left out of the JSON.
        if (fields.isEmpty()) {
            resolveAndSetPermissions(repo, dto);
        }
        else {
            // The database list is fetched once, before the loop, so repeated database-level
            // fields reuse the same array instead of asking the repository again.
            MonitoredDatabase[] monitoredDBs = repo.getDatabases();
            for (String field : fields) {
                switch (field) {
                    case "isAdmin":
                        dto.setAdmin(repo.getIsRepositoryAdministrator());
                        break;
                    case "isRepositoryOwner":
                        dto.setRepositoryOwner(repo.getIsRepositoryOwner());
                        break;
                    case "manageUsers":
                        dto.setManageUsers(repo.canManageUsers());
                        break;
                    case "manageMonitoring":
                        setManageMonitoringField(dto, monitoredDBs);
                        break;
                    case "manageReporting":
                        setManageReportingField(dto, monitoredDBs);
                        break;
                    case "manageAlerts":
                        dto.setManageAlerts(repo.userCanManageAlerts());
                        break;
                    case "viewAlerts":
                        dto.setViewAlerts(repo.userCanViewAlerts());
                        break;
                    case "viewPerformanceData":
                        setViewPerformanceDataField(dto, monitoredDBs);
                        break;
                    // Any unknown name aborts the whole request, even after earlier fields were
                    // set, so no partial result is returned.
                    default:
                        throw new IllegalArgumentException("Invalid permission type used in include parameter");
                }
            }
        }
        return buildOkResponse(dto);
    }

    /**
     * Get the repository user's permissions, including the per-database permission lists.
     * @param fields Passed by rest query param, a list of permission fields to fetch.
     *               If the fields list is
     *               empty than all fields will be fetched; else only the fields requested will be fetched.
     *               Example: ./rest/databases/permissions/details?include=isAdmin,isRepositoryOwner,viewAlertsList
     *
     *               Also note that if one of the permissions is not found the service will return an error.Example:
     *              './rest/databases/permissions/details?include=isAdmin,invalid,manageUsers.  This call will result
     *              in an error and no permissions will be returned.
     *
     * @return User permissions for the repository.
     * @throws RepositoryNotAccessibleException If the IWC repository is not accessible.
     * @throws RepositoryAccessException If the IWC repository is not accessible.
     */
    @GetMapping(value = "/permissions/details")
    public ResponseEntity<RestResponse<UserPermissionsDetailsDto>> getUserPermissionsDetails(
            @RequestParam(value = "include", required = false, defaultValue = "") List<String> fields)
            throws RepositoryNotAccessibleException, RepositoryAccessException {

        Repository repo = getRepository();
        UserPermissionsDetailsDto dto = new UserPermissionsDetailsDto();
        // The user name is set on every path, including when an include list is given.
        dto.setUserName(repo.getUserName());

        if (fields.isEmpty()) {
            // fetch all permission fields
            setDatabasePermissionsDetails(repo, dto);
        }
        else {
            // Unlike the summary endpoint, this one answers with per-database id lists rather than
            // one aggregated flag per permission.
            resolvePermissionDetailsWithFieldList(fields, repo, dto);
        }

        return buildOkResponse(dto);
    }

    private void resolvePermissionDetailsWithFieldList(List<String> fields, Repository repo,
                                                UserPermissionsDetailsDto dto) {
        // Repository-level fields are handled here and database-level ones per database; the two
        // loops must accept the same names or a valid field would be rejected.
        MonitoredDatabase[] monitoredDBs = repo.getDatabases();

        for (String field : fields) {
            if ("isAdmin".equals(field)) {
                dto.setAdmin(repo.getIsRepositoryAdministrator());
            } else if ("isRepositoryOwner".equals(field)) {
                dto.setRepositoryOwner(repo.getIsRepositoryOwner());
            } else if ("manageUsers".equals(field)) {
                dto.setManageUsers(repo.canManageUsers());
            }
        }

        // With no monitored databases this loop never runs, so an invalid field name goes
        // unnoticed and the call returns without error.
        for (MonitoredDatabase monitoredDB : monitoredDBs) {
            addPermissionsForDatabase(fields, dto, monitoredDB);
        }
    }

    /**
     * Validates every field again for each database; an unknown name throws on the first database,
     * before any list entry for later fields of that database is added.
     */
    private void addPermissionsForDatabase(List<String> fields, UserPermissionsDetailsDto dto,
                                           MonitoredDatabase monitoredDB) {
        for (String field : fields) {
            switch (field) {
                case "manageMonitoringList":
                    if (monitoredDB.getUserCanManageMonitoring()) {
                        dto.addManageMonitoring(monitoredDB.getId());
                    }
                    break;
                case "manageReportsList":
                    if (monitoredDB.getUserCanManageReporting()) {
                        dto.addManageReports(monitoredDB.getId());
                    }
                    break;
                case "manageAlertsList":
                    if (monitoredDB.getUserCanManageAlerts()) {
                        dto.addManageAlerts(monitoredDB.getId());
                    }
                    break;
                case "viewAlertsList":
                    if (monitoredDB.getUserCanViewAlerts()) {
                        dto.addViewAlerts(monitoredDB.getId());
                    }
                    break;
                case "viewPerformanceDataList":
                    if (monitoredDB.getUserCanViewPerformanceData()) {
                        dto.addViewPerformanceData(monitoredDB.getId());
                    }
                    break;
                // These must stay listed here, or the default branch would reject names that are
                // valid at repository level.
                case "isAdmin":
                case "isRepositoryOwner":
                case "manageUsers":
                    // repository-level fields, already set by the caller
                    break;
                default:
                    throw new IllegalArgumentException("Invalid permission type used in include parameter");
            }

        }
    }

    /**
     * Get the repository user's permissions for a user database.
     *
     * @param databaseId The database id for which to fetch user permissions.
     * @param fields Passed by rest query param, a list of permission fields to fetch.
     *               If the fields list is
     *               empty than all permission values will be set; else only the fields requested will be set.
     *               Example: ./rest/databases/3/permissions?include=manageMonitoring,manageReporting
     *
     *               Also note that if one of the permissions is not found the service will return an error.Example:
     *              './rest/databases/3/permissions?include=manageMonitoring,invalidField,manageAlerts.
     *              This call will result in an error and no permissions will be returned.
     *
     * @return User permissions for a user database.
     * @throws RepositoryNotAccessibleException If the IWC repository is not accessible.
     * @throws RepositoryAccessException If the IWC repository is not accessible.
     */
    @GetMapping(value = "/{databaseId}/permissions")
    public ResponseEntity<RestResponse<UserPermissionsDto>> getUserDatabasePermissions(@PathVariable("databaseId")
                                                           int databaseId,
                                                           @RequestParam(value = "include", required = false,
                                                                   defaultValue = "")
                                                                   List<String> fields)
            throws RepositoryNotAccessibleException, RepositoryAccessException {

        // The database is resolved first, so an unknown id fails before any field is validated.
        MonitoredDatabase monitoredDatabase = getDatabase(databaseId);
        UserPermissionsDto dto = new UserPermissionsDto();

        // Repository-level flags are never set on this path and stay null, so they are omitted
        // from the response.
        if (fields.isEmpty()) {
            dto.setManageMonitoring(monitoredDatabase.getUserCanManageMonitoring())
                    .setManageReporting(monitoredDatabase.getUserCanManageReporting())
                    .setManageAlerts(monitoredDatabase.getUserCanManageAlerts())
                    .setViewAlerts(monitoredDatabase.getUserCanViewAlerts())
                    .setViewPerformanceData(monitoredDatabase.getUserCanViewPerformanceData());
        }
        else {

            for (String field : fields) {
                switch (field) {
                    case "manageMonitoring":
                        dto.setManageMonitoring(monitoredDatabase.getUserCanManageMonitoring());
                        break;
                    case "manageReporting":
                        dto.setManageReporting(monitoredDatabase.getUserCanManageReporting());
                        break;
                    case "manageAlerts":
                        dto.setManageAlerts(monitoredDatabase.getUserCanManageAlerts());
                        break;
                    case "viewAlerts":
                        dto.setViewAlerts(monitoredDatabase.getUserCanViewAlerts());
                        break;
                    case "viewPerformanceData":
                        dto.setViewPerformanceData(monitoredDatabase.getUserCanViewPerformanceData());
                        break;
                    default: throw new IllegalArgumentException("Invalid permission type used in include parameter");
                }
            }
        }
        return buildOkResponse(dto);
    }

    /**
     * True when at least one database grants the permission; false when none do or the array is
     * empty. Stops at the first true, e.g. [false, true, false] reads two databases.
     */
    private void setViewPerformanceDataField(UserPermissionsDto dto, MonitoredDatabase[] monitoredDBs) {
        boolean viewPerformanceDataField = false;
        for (MonitoredDatabase monitoredDB : monitoredDBs) {
            // The check sits before the read so the flag is never overwritten with a later false
            // once it is true.
            if (viewPerformanceDataField) {
                break;
            }
            viewPerformanceDataField = monitoredDB.getUserCanViewPerformanceData();
        }
        dto.setViewPerformanceData(viewPerformanceDataField);
    }

    /**
     * Same "any database" rule as the performance-data flag: true as soon as one database allows
     * reporting management.
     */
    private void setManageReportingField(UserPermissionsDto dto, MonitoredDatabase[] monitoredDBs) {
        boolean manageReportingField = false;
        for (MonitoredDatabase monitoredDB : monitoredDBs) {
            if (manageReportingField) {
                break;
            }
            manageReportingField = monitoredDB.getUserCanManageReporting();
        }
        dto.setManageReporting(manageReportingField);
    }

    /**
     * Same "any database" rule: true as soon as one database allows monitoring management.
     */
    private void setManageMonitoringField(UserPermissionsDto dto, MonitoredDatabase[] monitoredDBs) {
        boolean manageMonitoringField = false;
        for (MonitoredDatabase monitoredDB : monitoredDBs) {
            if (manageMonitoringField) {
                break;
            }
            manageMonitoringField = monitoredDB.getUserCanManageMonitoring();
        }
        dto.setManageMonitoring(manageMonitoringField);
    }

    /**
     * Computes all three "any database" flags in one pass; each flag is read only until it turns
     * true, and the loop ends once all three are true.
     */
    private void resolveAndSetPermissions(Repository repo, UserPermissionsDto dto) {
        MonitoredDatabase[] monitoredDBs = repo.getDatabases();

        boolean manageMonitoringField = false;
        boolean manageReportingField = false;
        boolean viewPerformanceDataField = false;

        for (MonitoredDatabase monitoredDB : monitoredDBs) {


            // The early exit can skip remaining databases only when nothing more could change; a
            // false flag keeps the loop going to the end.
            if (manageMonitoringField && manageReportingField && viewPerformanceDataField) {
                // we already have all values and we don't need to continue the loop.
                break;
            }

            if (!manageMonitoringField) {
                manageMonitoringField = monitoredDB.getUserCanManageMonitoring();
            }

            if (!manageReportingField) {
                manageReportingField = monitoredDB.getUserCanManageReporting();
            }

            if (!viewPerformanceDataField) {
                viewPerformanceDataField = monitoredDB.getUserCanViewPerformanceData();
            }
        }

        // Alert permissions come from the repository, not from the databases, unlike monitoring,
        // reporting and performance data.
        dto.setAdmin(repo.getIsRepositoryAdministrator())
                .setRepositoryOwner(repo.getIsRepositoryOwner())
                .setManageUsers(repo.canManageUsers())
                .setManageMonitoring(manageMonitoringField)
                .setManageAlerts(repo.userCanManageAlerts())
                .setManageReporting(manageReportingField)
                .setViewAlerts(repo.userCanViewAlerts())
                .setViewPerformanceData(viewPerformanceDataField);
    }

    /**
     * Lists keep the repository's database order, and each id appears at most once per list as
     * long as the repository returns each database once.
     */
    private void setDatabasePermissionsDetails(Repository repo, UserPermissionsDetailsDto dto) {

        MonitoredDatabase[] monitoredDBs = repo.getDatabases();
        dto.setAdmin(repo.getIsRepositoryAdministrator())
                .setRepositoryOwner(repo.getIsRepositoryOwner())
                .setManageUsers(repo.canManageUsers());

        for (MonitoredDatabase monitoredDB : monitoredDBs) {
            if (monitoredDB.getUserCanManageMonitoring()) {
                dto.addManageMonitoring(monitoredDB.getId());
            }
            if (monitoredDB.getUserCanManageReporting()) {
                dto.addManageReports(monitoredDB.getId());
            }
            if (monitoredDB.getUserCanManageAlerts()) {
                dto.addManageAlerts(monitoredDB.getId());
            }
            if (monitoredDB.getUserCanViewAlerts()) {
                dto.addViewAlerts(monitoredDB.getId());
            }
            if (monitoredDB.getUserCanViewPerformanceData()) {
                dto.addViewPerformanceData(monitoredDB.getId());
            }
        }
    }
}
