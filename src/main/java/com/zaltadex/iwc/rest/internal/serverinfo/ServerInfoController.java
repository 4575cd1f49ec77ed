/*
 * Serves GET /server-info, returning the server and repository properties that the client names in
 * the include parameter. The public handler rejects any name missing from SUPPORTED_VARIABLES with
 * IllegalArgumentException before touching the repository. The private getServerInfo then fills a
 * new ServerInfoDTO one field at a time, each only when isFieldIncluded accepts its name. Values
 * come from the repository, the HTTP request and its session, the injected license, SQL-security,
 * monitor and cloud services, and static utilities; getCentralInfo and getProductMode derive the
 * two values that need more than one source.
 */
package com.zaltadex.iwc.rest.internal.serverinfo;

import static com.zaltadex.iwc.rest.common.RestParameterUtils.isFieldIncluded;
import static java.util.Objects.requireNonNullElse;
import static java.util.Objects.requireNonNullElseGet;

import com.zaltadex.central.CentralFlags;
import com.zaltadex.idc.core.bootstrap.ProductDeploymentType;
import com.zaltadex.idc.core.bootstrap.cloud.CloudInitializer;
import com.zaltadex.idc.repo.RepositoryMonitor;
import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.security.sql.SQLSecurityService;
import com.zaltadex.ignite.common.security.sql.SQLSecurityStatus;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.license.service.LicenseInformationService;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.RepositoryLicenseState;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.serverinfo.domain.ServerInfoDTO;
import com.zaltadex.iwc.utils.HelpLink;
import com.zaltadex.iwc.utils.IWC;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.zaltadex.iwc.web.data.UserSession;
import com.zaltadex.iwc.web.utils.CookieUtils;

import io.swagger.annotations.Api;

import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.VisibleForTesting;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * This controller gathers the server information, some properties may require a repository.
 */
@RestController
@RequestMapping({"/server-info"})
@Api(tags = "Server Info Controller", description = " ")
public class ServerInfoController extends DatabaseRestController {
    // Whitelist for include, with exactly one isFieldIncluded branch in getServerInfo per entry;
    // adding a field needs both an entry here and a branch there, or the name is either rejected
    // or never filled.
    @VisibleForTesting
    public static final Set<String> SUPPORTED_VARIABLES = Set.of(
        "centralEnabled",
        "centralLinkState",
        "containsVSphereMonitor",
        "hasCommercialLicense",
        "helpUrl",
        "helpVersion",
        "igniteVersion",
        "repoVersion",
        "repoType",
        "osVersion",
        "isDemoMode",
        "licenseState",
        "manageLicensesAndAllocation",
        "pmCode",
        "serverTime",
        "sqlSecurityDisabled",
        "vsphereReturnAddress",
        "sslPort",
        "isSecured",
        "isMultiByte",
        "isLicensingBYOL",
        "serverUtcOffset",
        "serverTimeZone");

    // Returned unchanged whenever vsphereReturnAddress is requested.
    private static final String VSPHERE_RETURN_ADDRESS = "returnAddress=/iwc/ng/options";

    private final LicenseInformationService licenseInformationService;
    private final SQLSecurityService sqlSecurityService;
    private final RepositoryMonitor repositoryMonitor;
    private final CloudInitializer cloudInitializer;

    @Autowired
    public ServerInfoController(LicenseInformationService licenseInformationService,
                                SQLSecurityService sqlSecurityService,
                                RepositoryMonitor repositoryMonitor,
                                CloudInitializer cloudInitializer) {
        this.licenseInformationService = licenseInformationService;
        this.sqlSecurityService = sqlSecurityService;
        this.repositoryMonitor = repositoryMonitor;
        this.cloudInitializer = cloudInitializer;
    }

    // With defaultValue set to an empty string, a request without include still reaches the
    // handler with a set rather than null; a value like include=pmCode,serverTime becomes a
    // two-element set.
    @GetMapping
    public ResponseEntity<RestResponse<ServerInfoDTO>> getServerInfo(HttpServletRequest request,
                                                                     @RequestParam(value = "include", required = false, defaultValue = "") Set<String> include) throws RepositoryNotAccessibleException, RepositoryAccessException {
        // A single unknown name fails the whole request, e.g. include=pmCode,foo, and this happens
        // before getRepository is called.
        if (include.stream().anyMatch(s -> !SUPPORTED_VARIABLES.contains(s))) {
            throw new IllegalArgumentException("Invalid value used in include parameter");
        }
        return buildOkResponse(getServerInfo(include, request));
    }

    private ServerInfoDTO getServerInfo(Set<String> include, HttpServletRequest request) throws RepositoryNotAccessibleException, RepositoryAccessException {
        // Fetched up front even when no requested field reads it.
        Repository repository = getRepository();
        // getAttribute yields null when the session has no userSession entry; the value is only
        // used by the SQL security check.
        UserSession userSession = (UserSession) request.getSession().getAttribute("userSession");
        ServerInfoDTO dto = new ServerInfoDTO();
        if (isFieldIncluded(include, "licenseState")) {
            dto.setLicenseState(repository.getLicenseState().getId());
        }
        if (isFieldIncluded(include, "pmCode")) {
            dto.setPmCode(getProductMode(request).getCode());
        }
        if (isFieldIncluded(include, "containsVSphereMonitor")) {
            dto.setContainsVSphereMonitor(repositoryMonitor.containsVSphereServers());
        }
        if (isFieldIncluded(include, "vsphereReturnAddress")) {
            dto.setVsphereReturnAddress(VSPHERE_RETURN_ADDRESS);
        }
        if (isFieldIncluded(include, "isDemoMode")) {
            dto.setDemoMode(repository.isDemoMode());
        }
        if (isFieldIncluded(include, "sqlSecurityDisabled")) {
            // True only for the AUTHENTICATION_DISABLED status; any other status gives false.
            dto.setSqlSecurityDisabled(sqlSecurityService.getAuthenticationStatus(userSession) == SQLSecurityStatus.AUTHENTICATION_DISABLED);
        }
        if (isFieldIncluded(include, "centralEnabled")) {
            dto.setCentralEnabled(CentralFlags.getEnabled());
        }
        // getCentralInfo also sets centralEnabled from the same flag, so requesting
        // centralLinkState alone fills both fields.
        if (isFieldIncluded(include, "centralLinkState")) {
            getCentralInfo(dto, repository);
        }
        if (isFieldIncluded(include, "serverTime")) {
            // Current time in the JVM's default zone, formatted with its offset.
            dto.setServerTime(DateTimeUtils.zdtToIsoOffsetString(ZonedDateTime.now()));
        }
        if (isFieldIncluded(include, "helpUrl")) {
            dto.setHelpUrl(HelpLink.getHelpUrlGeneral());
        }
        if (isFieldIncluded(include, "helpVersion")) {
            dto.setHelpVersion(HelpLink.getHelpVersion());
        }
        if (isFieldIncluded(include, "manageLicensesAndAllocation")) {
            dto.setManageLicensesAndAllocation(licenseInformationService.manageLicensesAndAllocation());
        }
        if (isFieldIncluded(include, "hasCommercialLicense")) {
            dto.setCommercialLicense(licenseInformationService.hasCommercialLicense());
        }
        if (isFieldIncluded(include, "igniteVersion")) {
            dto.setIgniteVersion(IWC.getVersion());
        }
        if (isFieldIncluded(include, "repoVersion")) {
            dto.setRepoVersion(repository.getRepositoryDatabaseVersionCode());
        }
        if (isFieldIncluded(include, "repoType")) {
            dto.setRepoType(repository.getDatabaseType().toString());
        }
        if (isFieldIncluded(include, "osVersion")) {
            dto.setOsVersion(ServerInfoUtils.getDisplayOS());
        }
        if (isFieldIncluded(include, "sslPort")) {
            dto.setSslPort(ServerInfoUtils.getTomcatHttpsPort());
        }
        if (isFieldIncluded(include, "isSecured")) {
            // Reflects this request's channel, e.g. true over HTTPS.
            dto.setIsSecured(request.isSecure());
        }
        if (isFieldIncluded(include, "isMultiByte")) {
            dto.setMultiByte(ServerInfoUtils.isUsingDoubleByteCharacters());
        }
        if (isFieldIncluded(include, "isLicensingBYOL")) {
            // True only for the BYOL deployment type.
            dto.setIsLicensingBYOL(cloudInitializer.getProductDeploymentType() == ProductDeploymentType.BYOL);
        }
        if (isFieldIncluded(include, "serverUtcOffset")) {
            // Offset in minutes as a string: UTC+05:30 gives 19800 / 60 = "330", and UTC-08:00
            // gives "-480"; integer division drops any leftover seconds.
            dto.setServerUtcOffset(Integer.toString(OffsetDateTime.now().getOffset().getTotalSeconds() / 60));
        }
        if (isFieldIncluded(include, "serverTimeZone")) {
            // The ID of the JVM default zone, the same zone serverTime uses.
            dto.setServerTimeZone(TimeZone.getDefault().getID());
        }
        return dto;
    }

    // Link state is 0 for a caller who isn't repository administrator, otherwise 1 for NO_KEYS, 2
    // for FREE_ONLY and 3 for any other license state; when Central is disabled, only
    // centralEnabled=false is set and the link state is left untouched.
    private void getCentralInfo(ServerInfoDTO dto, Repository repository) {
        if (CentralFlags.getEnabled()) {
            int centralLinkState;
            if (repository.getIsRepositoryAdministrator()) {
                RepositoryLicenseState licenseState = repository.getLicenseState();
                if (licenseState == RepositoryLicenseState.NO_KEYS) {
                    centralLinkState = 1;
                } else if (licenseState == RepositoryLicenseState.FREE_ONLY) {
                    centralLinkState = 2;
                } else {
                    centralLinkState = 3;
                }
            } else {
                centralLinkState = 0;
            }
            dto.setCentralEnabled(true);
            dto.setCentralLinkState(centralLinkState);
        } else {
            dto.setCentralEnabled(false);
        }
    }

    // Without virtualization support the result is always PERFORMANCE; with it, the pm request
    // parameter wins, then the product cookie, then PERFORMANCE. requireNonNullElseGet calls its
    // supplier only when the value is null, so the request is read only in the virtualization
    // case. Example: with virtualization supported, no pm parameter, and a cookie code that
    // fromCode maps to a product, the result is that cookie's product.
    protected IgniteProduct getProductMode(HttpServletRequest request) {
        final IgniteProduct product;
        if (licenseInformationService.isVirtualizationSupported()) {
            product = null;
        } else {
            product = IgniteProduct.PERFORMANCE;
        }
        return requireNonNullElseGet(product, () -> {
            // Check if there are parameter request defined and the value is non-null
            IgniteProduct tempProduct = IgniteProduct.fromCode(request.getParameter("pm"));
            return requireNonNullElseGet(tempProduct, () -> {
                // Fall back to the product stored in the cookie, then to PERFORMANCE
                IgniteProduct cookieProduct = IgniteProduct.fromCode(CookieUtils.getProductCookieValue(request.getCookies()));
                // PERFORMANCE is the final default, so the method never returns null.
                return requireNonNullElse(cookieProduct, IgniteProduct.PERFORMANCE);
            });
        });
    }
}
