/*
 * Lets administrators list, upload and remove a trusted server certificate for each monitored
 * database over REST under /server-certificates. Each handler first runs validateAdminRights, then
 * acts only on databases that isCertificateExceptionSupported accepts. GET joins the repository's
 * database list with the service's map of certificates keyed by database id. POST and DELETE drop
 * unsupported ids from the request, log a warning if any were dropped, and pass the rest to
 * ServerCertificatesManagementService in one call.
 */
package com.zaltadex.iwc.rest.internal.servercertificates;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.common.domain.CertificateInfoDTO;
import com.zaltadex.iwc.rest.internal.servercertificates.model.ServerCertificateDTO;
import com.zaltadex.iwc.security.servercert.ServerCertificatesManagementService;
import com.telletix.dpa.connection.jdbc.domain.JdbcDriver;

import io.swagger.annotations.Api;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * This controller adds functionality for adding/removing trusted server certificates for databases which support certificate exceptions.
 */
@RestController
@RequestMapping("/server-certificates")
@Api(tags = "Server Certificates Management Controller", description = " ")
public class ServerCertificatesManagementController extends RepositoryRestController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerCertificatesManagementController.class);

    private final ServerCertificatesManagementService serverCertificatesManagementService;

    @Autowired
    public ServerCertificatesManagementController(ServerCertificatesManagementService serverCertificatesManagementService) {
        this.serverCertificatesManagementService = serverCertificatesManagementService;
    }

    @GetMapping()
    public ResponseEntity<RestResponse<List<ServerCertificateDTO>>> getServerCertificates() throws RepositoryNotAccessibleException, RepositoryAccessException {
        // Checked ahead of any repository or service call; the same pattern opens each handler.
        validateAdminRights("Retrieve server certificates.");
        Repository repository = getRepository();
        // Fetched once and reused for every database; a database with no entry gets a null
        // certificate, so it is still listed.
        Map<Integer, X509Certificate> serverCertificates = serverCertificatesManagementService.getServerCertificates();
        List<ServerCertificateDTO> dtos = getDatabasesSupportingCertificateExceptionsFromRepo()
            .stream()
            .map(database -> {
                int databaseId = database.getId();
                // The name comes from a fresh lookup by id rather than from the streamed object.
                String name = repository.getDatabaseById(databaseId).getName();
                X509Certificate certificate = serverCertificates.get(databaseId);
                // Example: a PostgreSQL database with id 5 and no stored certificate becomes
                // ServerCertificateDTO(5, its name, null).
                CertificateInfoDTO certificateDTO = certificate == null ? null : CertificateInfoDTO.fromCertificate(certificate);
                return new ServerCertificateDTO(databaseId, name, certificateDTO);
            })
            .collect(Collectors.toList());
        return buildOkResponse(dtos);
    }

    @PostMapping(consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<RestResponse<Object>> setServerCertificates(@RequestParam("databaseIds") Set<Integer> databaseIds,
                                                                      @RequestParam("file") MultipartFile file)
        throws RepositoryNotAccessibleException, RepositoryAccessException, CertificateException, IOException {
        validateAdminRights("Set server certificates.");
        // Example: ids {1, 2, 3} where 2 is a SQL Server database on Amazon yields {1, 3}; the
        // sizes 3 and 2 differ, so a warning is logged and only 1 and 3 are sent on.
        Set<Integer> supportedDatabaseIds = filterNotSupportedDatabasesFromRequest(databaseIds);
        if (supportedDatabaseIds.size() != databaseIds.size()) {
            LOGGER.warn("Request contains database id of some not supported types. Such ids will be ignored.");
        }
        // try-with-resources closes the upload stream even when the service call throws.
        try (InputStream inputStream = file.getInputStream()) {
            // The one uploaded stream goes with the whole filtered id set in a single call; an
            // empty set is still passed through.
            serverCertificatesManagementService.setServerCertificate(supportedDatabaseIds, inputStream);
        }
        return buildOkResponse();
    }

    /**
     * The ids come from the path as a comma-separated list, e.g. /server-certificates/1,3, which
     * Spring converts into a Set, collapsing duplicates.
     */
    @DeleteMapping(value = "/{databaseIds}")
    public ResponseEntity<RestResponse<Object>> removeServerCertificates(@PathVariable("databaseIds") Set<Integer> databaseIds)
        throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Remove server certificates.");
        Set<Integer> supportedDatabaseIds = filterNotSupportedDatabasesFromRequest(databaseIds);
        if (supportedDatabaseIds.size() != databaseIds.size()) {
            LOGGER.warn("Request contains database id of some not supported types. Such ids will be ignored.");
        }
        serverCertificatesManagementService.removeServerCertificate(supportedDatabaseIds);
        return buildNoContentResponse();
    }

    /**
     * Read database dto objects from repo and filter the ones which support certificate exceptions
     *
     * @return Set of application representation of supported databases.
     */
    private Set<MonitoredDatabase> getDatabasesSupportingCertificateExceptionsFromRepo() throws RepositoryNotAccessibleException, RepositoryAccessException {
        // getDatabases returns an array, which Stream.of streams element by element; the filtered
        // results are collected into a Set.
        return Stream.of(getRepository().getDatabases())
            .filter(this::isCertificateExceptionSupported)
            .collect(Collectors.toSet());
    }

    /**
     * Matches requested database ids with repository objects and extract those which support certificate exceptions.
     *
     * @param databaseIds Set of database ids from request.
     * @return Set of databases which supports certificate exception and contains in provided database id's set.
     */
    private Set<Integer> filterNotSupportedDatabasesFromRequest(Set<Integer> databaseIds) throws RepositoryNotAccessibleException, RepositoryAccessException {
        Repository repository = getRepository();
        // One repository lookup is made for each requested id.
        return databaseIds.stream()
            .filter(databaseId -> isCertificateExceptionSupported(repository.getDatabaseById(databaseId)))
            .collect(Collectors.toSet());
    }

    private boolean isCertificateExceptionSupported(MonitoredDatabase database) {
        // && binds tighter than ||, so the driver and Amazon checks apply only to SQL Server and
        // every PostgreSQL database qualifies. Example: SQL Server with the MS SQL driver on
        // Amazon is rejected, while the same database off Amazon is accepted; the driver class
        // name is compared ignoring case.
        return database.getDatabaseType() == DatabaseType.POSTGRESQL
               || database.getDatabaseType() == DatabaseType.SQLSERVER
                  && JdbcDriver.MS_SQL.getDriverClassName().equalsIgnoreCase(database.getJdbcDriverClassName())
                  && !database.isAmazon();
    }

}
