package com.zaltadex.iwc.webservice.model;

import com.zaltadex.idc.wizard.services.RepositoryCreationService;
import com.zaltadex.iwc.webservice.repo.RepositoryOperationResponse;
import com.zaltadex.iwc.webservice.repo.azuresqldb.AzureSqlDbRepositoryProperties;
import com.zaltadex.iwc.webservice.repo.mysql.MySQLRepositoryProperties;
import com.zaltadex.iwc.webservice.repo.oracle.OracleRepositoryProperties;
import com.zaltadex.iwc.webservice.repo.sqlserver.SqlServerRepositoryProperties;

import javax.jws.WebService;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * The central web service (JAX-RS, served by CXF under /iwc/ws/rest). A central server calls it on
 * every remote server it shows, through the proxy built by ClientFactory, and on itself directly.
 * <p>
 * Each call family carries a version, published by getServiceProperties under the property names
 * "repo.summary.version", "search.version", "token.version" and "ldap.info.version"; a caller only
 * uses a call whose remote version is the same as or newer than its own.
 * <p>
 * The LDAP information is sent as form parameter "centralLdap", which CentralAuthenticationFilter
 * reads before the call is dispatched.
 */
@WebService
@Path("/")
@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
public interface CentralRepositoryService {

	// Raise the matching constant when a call family changes in a way older callers cannot handle,
	// since callers gate each family on remote version >= own; e.g. own 2 against remote 1 skips
	// the call.
	Integer REPOSITORY_SUMMARY_VERSION = 1;

	Integer SEARCH_VERSION = 1;

	// Published as "token.version" and gates createTokenForUser callers the same way.
	Integer TOKEN_VERSION = 1;

	// Published as "ldap.info.version"; unlike the others its name does not end in VERSION.
	Integer SET_LDAP_INFORMATION = 1;

	/**
	 * Version, public key and cipher details of this server, needed before any authenticated call.
	 */
	@GET
	@Path("/properties")
	NameValuePairs getServiceProperties();

	/**
	 * Summary of all monitored databases; with a record type (an alarm level) it also lists the
	 * databases in alarm at that level or worse.
	 */
	@GET
	@Path("/summary")
	RepositorySummary getRepositorySummary(@QueryParam("recordType") String recordTypeString);

	/**
	 * Databases whose name contains the given text (ignoring case) and that are of the given type.
	 */
	@GET
	@Path("/search")
	DatabaseSummaries searchForDatabase(@QueryParam("name") String nameString, @QueryParam("type") String typeString);

	/**
	 * Databases in alarm at the given level or worse.
	 */
	@GET
	@Path("/problems")
	DatabaseSummaries searchForProblemDatabase(@QueryParam("recordType") String recordTypeString);

	/**
	 * Old form of setCentralLdapInfo, kept for central servers that do not know the newer call.
	 */
	@Deprecated
	@POST
	@Path("/ldap")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.TEXT_PLAIN)
	Boolean setCentralLdap(@FormParam("centralLdap") String ldapInfoString);

	/**
	 * Pushes the encrypted LDAP information of the calling user; it is used by the authentication
	 * of this same request.
	 */
	@POST
	@Path("/ldapinfo")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	void setCentralLdapInfo(@FormParam("centralLdap") String hash);

	/**
	 * Issues a login token for the calling user, bound to the encrypted unique id of the request.
	 */
	@POST
	@Path("/token")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.TEXT_PLAIN)
	String createTokenForUser(@FormParam("requestInfo") String requestInfo);

	// The four repository operations share one shape: a POST of that database type's properties to
	// its own path, answered with a RepositoryOperationResponse.
	@POST
	@Path("/repository/sqlserver")
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	RepositoryOperationResponse sqlServerRepositoryOperation(SqlServerRepositoryProperties repositoryProperties);

	// The Content-Type header picks the JSON or XML reader; a body of any other media type is
	// refused by JAX-RS before this method runs.
	@POST
	@Path("/repository/oracle")
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	RepositoryOperationResponse oracleRepositoryOperation(OracleRepositoryProperties repositoryProperties);

	@POST
	@Path("/repository/mysql")
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	RepositoryOperationResponse mysqlRepositoryOperation(MySQLRepositoryProperties repositoryProperties);

	// Like the others, the answer is JSON or XML according to the caller's Accept header, as the
	// interface declares.
	@POST
	@Path("/repository/azuresqldb")
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	RepositoryOperationResponse azureSqlDbRepositoryOperation(AzureSqlDbRepositoryProperties repositoryProperties);

	/**
	 * Wiring only (not a web method): the service that creates repositories for the repository
	 * operations.
	 */
	void setRepositoryCreationService(RepositoryCreationService repoCreationService);
}
