/*
 * Base class for controllers that work with the repository. Its injected services are used to
 * build the shared page model, choose the product mode, check SQL authentication and answer small
 * request questions for subclasses. getModelMap is the main path. It first reads repository
 * parameters. For a logged-in user it then looks up the repository to fill in the version, product
 * mode, logo, product-switch flag and notification. Last, it adds request, browser, time zone and
 * central details. The services are set through setters and must be in place before a request is
 * handled, because methods such as getModelMap use them without null checks.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.central.CentralFlags;
import com.zaltadex.idc.repo.RepositoryMonitor;
import com.zaltadex.idc.util.FileUtils;
import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.security.sql.SQLSecurityService;
import com.zaltadex.ignite.common.security.sql.SQLSecurityStatus;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.license.service.LicenseInformationService;
import com.zaltadex.ignite.license.service.LicenseStateService;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.notifications.NotificationService;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.NoMatchingGroupsFoundException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.utils.IWC;
import com.zaltadex.iwc.utils.NumberUtils;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.zaltadex.iwc.web.LogoFileNames;
import com.zaltadex.iwc.web.data.UserSession;
import com.zaltadex.iwc.web.utils.CookieUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.WebUtils;

/**
 * Super class for all controllers that interact with the repository
 */
public abstract class AbstractRepoController extends AbstractIWCController {
    /**
     * Supplies the repository; getRepository and decorateCentral both use it directly.
     */
    protected RepositoryManagementService repoMgmtService;
    /**
     * Used by getSqlSecurityStatus to read and change the SQL authentication state of a user
     * session.
     */
    private SQLSecurityService sqlSecurityService;
    protected IgniteParameterService parameterService;
    private LicenseStateService licenseStateService;
    /**
     * Source of the sysNotification model entry, which getModelMap requests only for a logged-in
     * user.
     */
    private NotificationService notificationService;
    /**
     * When this service reports that virtualization is unsupported, getProductMode yields
     * PERFORMANCE and getDisplayProductSwitch yields false.
     */
    protected LicenseInformationService licenseInformationService;
    
    /**
     * Twenty-four labels for midnight through 11pm; index i is hour i of the day, so
     * startTimes[13] is "1:00pm".
     */
    protected static final String[] startTimes = {"12:00am", "1:00am", "2:00am", "3:00am",
        "4:00am", "5:00am", "6:00am", "7:00am", "8:00am", "9:00am",
        "10:00am", "11:00am", "12:00pm", "1:00pm", "2:00pm", "3:00pm",
        "4:00pm", "5:00pm", "6:00pm", "7:00pm", "8:00pm", "9:00pm",
        "10:00pm", "11:00pm"};
    
    /**
     * Each label is one hour later than the same index in startTimes; the last one wraps to
     * "12:00am", pairing 11:00pm with midnight.
     */
    protected static final String[] endTimes = {"1:00am", "2:00am", "3:00am",
        "4:00am", "5:00am", "6:00am", "7:00am", "8:00am", "9:00am",
        "10:00am", "11:00am", "12:00pm", "1:00pm", "2:00pm", "3:00pm",
        "4:00pm", "5:00pm", "6:00pm", "7:00pm", "8:00pm", "9:00pm",
        "10:00pm", "11:00pm", "12:00am"};
    
    /**
     * Day names with Sunday at index 0.
     */
    protected static final String[] weekDaysList = {"Sunday", "Monday",
        "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    
    /** We get the new line prop once and store so we don't fetch it every time */
    protected static final String LINE_SEPARATOR = System.getProperty("line.separator");
    
    /**
     * Read once when the class loads and null if the system property is unset; it goes into the
     * model only for a repository in demo mode.
     */
    private static final String DEMO_MODE_MESSAGE = System.getProperty("com.zaltadex.ignite.demoModeMsg");
    
    /**
     * Sets the repository management service.
     * @param repoMgmtService
     */
    public void setRepositoryManagementService(RepositoryManagementService repoMgmtService)
    {
        this.repoMgmtService = repoMgmtService;
    }

    public void setSqlSecurityService(SQLSecurityService sqlSecurityService) {
        this.sqlSecurityService = sqlSecurityService;
    }
    
    protected SQLSecurityService getSqlSecurityService() {
        return sqlSecurityService;
    }
    

    public void setIgniteParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }
    
    public IgniteParameterService getIgniteParameterService() {
        return parameterService;
    }
    
    public LicenseStateService getLicenseStateService()
    {
        return licenseStateService;
    }

    public void setLicenseStateService(LicenseStateService licenseStateService)
    {
        this.licenseStateService = licenseStateService;
    }
    
    public NotificationService getNotificationService()
    {
        return notificationService;
    }

    public void setNotificationService(NotificationService notificationService)
    {
        this.notificationService = notificationService;
    }

    public void setLicenseInformationService(LicenseInformationService licenseInformationService)
    {
        this.licenseInformationService = licenseInformationService;
    }

    /**
     * Builds the common page model without a repository monitor.
     * @param request
     * @param response
     * @return the model map
     */
    protected Map<String, Object> getModelMap(HttpServletRequest request, HttpServletResponse response) {
        // With a null monitor, getDisplayProductSwitch can turn the switch on only through the
        // product cookie.
        return getModelMap(request, null, response);
    }

    /**
     * Builds the common page model.
     * @param request
     * @param monitor
     * @param response
     * @return the model map
     */
    protected Map<String, Object> getModelMap(HttpServletRequest request, RepositoryMonitor monitor, HttpServletResponse response) {
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("os", ServerInfoUtils.getDisplayOS());
        // These parameter reads sit outside the try block, so a failure here reaches the caller
        // instead of falling back to defaults.
        model.put("cookieBasedPopupsAllowed", getIgniteParameterService().getRepositoryParameterValue(Parameter.COOKIE_BASED_POPUPS_ALLOWED).getBoolean());
        
        model.put("productBehaviorOptIn", getIgniteParameterService().getRepositoryParameterValue(Parameter.PRODUCT_BEHAVIOR_OPT_IN).getBoolean());
        model.put("accountIdForPendo", getIgniteParameterService().getRepositoryParameterValue(Parameter.SWIP_USER_UUID).getString());
        model.put("pendoFeatureVersion", "v1");

        // Defaults that stand when there is no user, no repository or a caught exception: empty
        // version, LOGO_FILENAME, PERFORMANCE and no product switch.
        String repoVersion = "";
        String logoFileName = LogoFileNames.LOGO_FILENAME;
        IgniteProduct product = IgniteProduct.PERFORMANCE;
        boolean displayProductSwitch = false;

        try {
            IgniteUserDetails igniteUserDetails = getIgniteUserDetails();
            model.put("isBeta", isBeta());

            if ((igniteUserDetails != null)) {
                // The loggedInUserUUID that follows is name-based, so one username always maps to
                // the same UUID; a null username uses a fixed fallback name, so all such users
                // share one value.
                model.put("user", igniteUserDetails.getUsername());
                // generating the UUID here instead of on the client
                String loggedInUserUUID = UUID.nameUUIDFromBytes((igniteUserDetails.getUsername() != null ? igniteUserDetails.getUsername() : "DPA-User").getBytes()).toString();
                model.put("loggedInUserUUID", loggedInUserUUID);
                
                // getRepository can throw; any exception other than NoMatchingGroupsFoundException
                // lands in the empty catch, which skips the remaining user entries but keeps the
                // defaults.
                Repository repository = getRepository();
                if (repository != null) {
                    repoVersion = repository.getRepositoryDatabaseVersionCode();
                    // Product and logo are resolved only when a repository exists.
                    product = getProductMode(request, repository);
                    logoFileName = getLogoFileName(product);
                    
                }
                // repo is put even when null, so a view can test for its absence.
                model.put("repo", repository);
                
                if (repository != null && repository.isDemoMode()) {
                    model.put("demoModeMsg", DEMO_MODE_MESSAGE);
                }
                
                // Runs even when the repository is null; getDisplayProductSwitch then can only
                // return true through the product cookie.
                displayProductSwitch = getDisplayProductSwitch(request, repository, monitor);
                model.put("sysNotification", notificationService.getHighestPriorityNotification());
            }
        } catch (NoMatchingGroupsFoundException ex) {
            // No matching groups here so if this is a login we should redirect back to login
            if (response != null && SecurityUtils.isAuthenticated()) {
                // Keeps the exception in the session under this attribute name. It then logs the
                // user out by clearing the security context and the userSession attribute before
                // redirecting to login.iwc. The method still goes on to return the model.
                request.getSession().setAttribute("SPRING_SECURITY_LAST_EXCEPTION", ex);
                
                // Redirect failures are swallowed, for example when the response is already
                // committed.
                try {
                    SecurityContextHolder.clearContext();
                    request.getSession().removeAttribute("userSession");
                    response.sendRedirect("login.iwc");
                } catch (Exception e) {
                    // ignored
                }
            }
        } catch (Exception ex) {
            // ignored, the model is still built with default values
        }
        
        // From here on, entries are added whether or not the try block succeeded.
        model.put("repoVersion", repoVersion);
        String firstTimeCookieValue = CookieUtils.getFirstTimeCookieValue(request.getCookies());
        // firstTime is false only when the cookie value is exactly "0"; a missing cookie or any
        // other value gives true.
        model.put("firstTime", "0".equals(firstTimeCookieValue) ? Boolean.FALSE : Boolean.TRUE);
        model.put("isUsingDoubleByteCharacters", ServerInfoUtils.isUsingDoubleByteCharacters());
        model.put("pm", product);
        model.put("displayProductSwitch", displayProductSwitch);
        model.put("logoFileName", logoFileName);
        model.put("isIE8AndAbove", isIE8AndAbove(request));
        model.put("serverTimeZone", TimeZone.getDefault().getID());
        // Offset in minutes, positive east of UTC: +05:30 gives 19800 / 60 = 330, and -05:00 gives
        // -300.
        model.put("serverUtcOffset", OffsetDateTime.now().getOffset().getTotalSeconds() / 60);
        model.put("refererUrl", request.getHeader("referer"));
        model.put("igniteVersion", IWC.getVersion());
        
        decorateCentral(request, model);
        
        return model;
    }

    /**
     * Returns false without virtualization support and true when the product cookie names a known
     * product. Otherwise it returns true only when a monitor and a repository are both given and
     * the monitor has vSphere servers.
     */
    private boolean getDisplayProductSwitch(HttpServletRequest request, Repository repository, RepositoryMonitor monitor) {
        if (!licenseInformationService.isVirtualizationSupported())
        {
            return false;
        }
        
        if (IgniteProduct.fromCode(CookieUtils.getProductCookieValue(request.getCookies())) != null) {
            return true;
        } else if (monitor != null) {
            if (repository != null && monitor.containsVSphereServers()) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Fills the error entries with the localized over-allocation message and sets dontEscapeXML
     * and noSendLink to "1" for the error view.
     */
    protected void setOverallocationMessage(String errorTitle, Map<String, Object> model) {
        String desc = getMessage("overallocated.license.message");
        model.put("error_title", errorTitle);
        model.put("error_desc", desc);
        model.put("dontEscapeXML", "1");
        model.put("noSendLink", "1");
    }
    
    /**
     * Protected so that a subclass can override the value getModelMap stores as isBeta.
     */
    protected boolean isBeta() {
        return ServerInfoUtils.isBeta();
    }
    
    /**
     * Convenience method to get repository.
     * @return
     * @throws RepositoryNotAccessibleException
     * @throws RepositoryAccessException
     */
    protected Repository getRepository() throws RepositoryNotAccessibleException, RepositoryAccessException {
        // Throws when the repository cannot be reached; getModelMap and userIsAdmin rely on that
        // to signal failure.
        return repoMgmtService.getRepository();
    }
    
    protected Integer getDatabaseIdFromName(String name, Repository repository) {
        // The lookup result is used directly, so the name must match a monitored database in the
        // repository.
        return repository.getDatabaseByName(name).getId();
    }
    
    protected MonitoredDatabase getMonitoredDatabase(Repository repository, Integer databaseId) {
    	// A null id returns null without asking the repository.
    	return (databaseId == null) ? null : repository.getDatabaseById(databaseId);
    }
    
    /**
     * Retrieves the db id parameter from the request
     * @param request
     * @param key
     * @return 
     */
    protected Integer getDatabaseId(HttpServletRequest request, String key) {
        // Commas are removed before parsing, so "1,234" becomes 1234; a value without commas is
        // parsed as given.
        return request.getParameter(key) != null && request.getParameter(key).contains(",") ? NumberUtils.tryParseInt(request.getParameter(key).replace(",", "")) : NumberUtils.tryParseInt(request.getParameter(key));
    }
    
    protected Integer tryParseInt(String value){
        return NumberUtils.tryParseInt(value);
    }
    
    protected ModelAndView getNoUserModelAndView() {
        logger.info("No user session go to page login");
        return new ModelAndView("login");
    }
    
    /**
     * Reads the body content of the information page named by the "infoPage" parameter.
     * @param request
     * @return the body html, or null if the file is missing or cannot be read
     */
    protected String getInformationHtml(HttpServletRequest request) {
        // Returns null when the file is missing or an IOException occurs, and an empty string when
        // the file has no body tag.
        String infoHtml = null; 
        // The infoPage value goes through FileUtils.cleanFileNameForDirectoryCharacters before it
        // is joined to the web application root.
        String fileName = FileUtils.cleanFileNameForDirectoryCharacters(request.getParameter("infoPage"));
        logger.debug("infoFileName is {}", fileName);

        // get base directory where webapps are currently installed
        ServletContext servletContext = request.getSession().getServletContext();
        // getRealPath("") gives the deployed application's root directory; the platform file
        // separator is appended before the file name.
        String webappsLocation = servletContext.getRealPath("");

        String filePathName = null;
        webappsLocation += System.getProperty("file.separator");
        filePathName = webappsLocation + fileName;

        File file = new File(filePathName);

        if (file.exists()) {
            BufferedReader reader = null;
            String line = "";
            try {
                reader = new BufferedReader(new FileReader(file));
                StringBuilder sb = new StringBuilder(1024);
                // inBodyTag turns on once the opening body tag is complete; foundBodyOpenTag marks
                // a tag whose closing '>' comes on a later line.
                boolean inBodyTag = false;
                boolean foundBodyOpenTag = false;

                while ((line = reader.readLine()) != null) {
                    if (!inBodyTag) {
                        /* find body tag */
                        if (foundBodyOpenTag && line.contains(">")) {
                            // A body tag split over several lines ends on the first later line
                            // containing '>'. That line is dropped too, because only lines read
                            // while inBodyTag is already true are appended.
                            foundBodyOpenTag = false;
                            inBodyTag = true;
                        }
                        
                        // The whole line holding "<body" is skipped, so for "<body>Hi" the "Hi" is
                        // not kept.
                        if (line.contains("<body")) {
                            if (line.contains(">")) {
                                inBodyTag = true;
                            } else {
                                foundBodyOpenTag = true;
                            }
                            continue;
                        }
                    } else { // in the body now
                        // Reading stops only at a line that is exactly "</body>"; an indented
                        // closing tag is copied, and reading continues to the end of the file.
                        if (line.equals("</body>")) {
                            break; // stop reading the file
                        } else {
                            // Each kept line ends with the platform line separator, so "<p>A</p>"
                            // followed by "</body>" yields "<p>A</p>" plus one separator.
                            sb.append(line);
                            sb.append(LINE_SEPARATOR);
                        }
                    }
                }
                reader.close();
                infoHtml = sb.toString();
            } catch (IOException e) {
                // line holds the last line read, or null once the end of the file was reached.
                String msg = "Unable to get the information file, last line read in was: " + line + " error: " + e;
                logger.warn(msg);
            } finally {
                // Closes the reader when an IOException interrupts reading; after the normal path
                // the reader is already closed, and closing a BufferedReader again has no effect.
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception e) {
                }
            }
        } else {
            String msg = "The information file " + filePathName + " does not exist.";
            // escapeJava and the CR/LF replacement keep the logged path, which comes from a
            // request parameter, on a single log line.
            msg = StringEscapeUtils.escapeJava(msg).replaceAll("[\\r\\n]", " ");
            logger.warn("{}", msg);
        }
        return infoHtml;
    }
    
    /**
     * Precedence: PERFORMANCE when virtualization is unsupported, then the pm request parameter,
     * then the product cookie, then PERFORMANCE. A code for which fromCode returns null falls
     * through to the next source.
     */
    protected IgniteProduct getProductMode(HttpServletRequest request, Repository repository) {
        IgniteProduct product = null;
        
        if (!licenseInformationService.isVirtualizationSupported()) {
            product = IgniteProduct.PERFORMANCE;
        }
        
        if (product == null) {
            // First check to see if the product mode was specified in the URL
            product = IgniteProduct.fromCode(request.getParameter("pm"));
        }
        
        if (product == null) {
            // If not in the URL then check the cookie
            product = IgniteProduct.fromCode(CookieUtils.getProductCookieValue(request.getCookies()));
        }
        
        if (product == null) {
            // If not in the cookie then show Performance
            product = IgniteProduct.PERFORMANCE;
        }
        
        return product;
    }
    
    protected boolean isVirtualizationMode(HttpServletRequest request, Repository repository) {
        // Uses the same precedence as getProductMode, so the pm parameter wins over the cookie.
        return IgniteProduct.VIRTUALIZATION == getProductMode(request, repository);
    }
    
    protected UserSession getUserSession(HttpServletRequest request) {
        // Null when the session has no userSession attribute; getSession() creates a session if
        // none exists.
        return (UserSession) request.getSession().getAttribute("userSession");
    }
    
    protected SQLSecurityStatus getSqlSecurityStatus(HttpServletRequest request, Map<String, Object> map) throws Exception {
        UserSession userSession = getUserSession(request);
        
        SQLSecurityStatus sqlSecurityStatus = sqlSecurityService.getAuthenticationStatus(userSession);
        // These two states return at once and leave the map untouched.
        if (sqlSecurityStatus == SQLSecurityStatus.AUTHENTICATED || sqlSecurityStatus == SQLSecurityStatus.AUTHENTICATION_DISABLED) {
            return sqlSecurityStatus;
        }
        
        if (sqlSecurityStatus == SQLSecurityStatus.AUTHENTICATION_REQUIRED) {
            // check for a password in the request and authenticate with this password
            String sqlPassword = request.getParameter("sqlAuth");
            // With an empty or missing sqlAuth, the status stays as it was.
            if (StringUtils.hasText(sqlPassword)) {
                sqlSecurityStatus = sqlSecurityService.authenticate(userSession, sqlPassword);
            }
        }
        
        map.put("sqlSecurityStatus", sqlSecurityStatus);
        
        // A status that prevents authentication gets its own message and title, both filled with
        // the file-path message. Any other status short of AUTHENTICATED gets the forgot-password
        // hint instead.
        if (sqlSecurityStatus.preventsAuthentication()) {
            map.put("sqlSecurityMessage", getMessage(sqlSecurityStatus.getMessageResourceKey(), new Object[] { getMessage("sqlauth.msg.filePath")} ));
            map.put("sqlSecurityTitle", getMessage(sqlSecurityStatus.getTitleResourceKey()));
        } else if (sqlSecurityStatus != SQLSecurityStatus.AUTHENTICATED) {
            map.put("sqlSecurityForgotPassword", getMessage("sqlauth.msg.forgotPassword", new Object[] { getMessage("sqlauth.msg.filePath") }));
        }
        
        return sqlSecurityStatus;
    }
    
    enum UserAgent
    {
        IE, OPERA, FIREFOX, CHROME, SAFARI, OTHER;
    }
    
    protected UserAgent getBrowserType(HttpServletRequest request) {
        String userAgentHeader = request.getHeader("User-Agent");
        // A missing header becomes an empty string, which yields OTHER.
        String agent = userAgentHeader == null ? "" : userAgentHeader.toLowerCase();
        
        // The order matters because agent strings overlap: a typical Chrome agent also contains
        // "safari", so chrome is tested before safari.
        if (agent.contains("opera")) 
        {
            return UserAgent.OPERA;
        }
        
        if (agent.contains("chrome"))
        {
            return UserAgent.CHROME;
        }
        
        if (agent.contains("safari"))
        {
            return UserAgent.SAFARI;
        }
        
        if (agent.contains("firefox"))
        {
            return UserAgent.FIREFOX;
        }
        
        // IE is recognized by "msie" or by "trident".
        if ((agent.contains("msie")) || 
            (agent.contains("trident")))  
        {
            return UserAgent.IE;
        }
        
        return UserAgent.OTHER;
    }
    
    /**
     * True only for an IE agent containing "trident": "...Trident/7.0; rv:11.0" gives true, while
     * "MSIE 7.0" alone gives false. The header cannot be null here, since IE is detected only from
     * a non-empty agent.
     */
    protected boolean isIE8AndAbove(HttpServletRequest request) {
        // figure out if they are using IE 8 or later using the Trident engine agent string
        if (UserAgent.IE == getBrowserType(request) 
            && request.getHeader("User-Agent").toLowerCase().contains("trident")) {
            return true;
        }

        return false;
    }
    
    protected void decorateCentral(HttpServletRequest request, Map<String, Object> map) {
        // A remote central address from CentralSession comes first. Otherwise, a central host gets
        // a local link, and in every other case centralUrl is not set.
        String centralUrl = CentralSession.get(request).getRemoteCentralUrl();
        if (centralUrl != null) {
            try {
                // The stored value is the URL-decoded form; Java always supports UTF-8, so the
                // catch is not reached.
                String encodedUrl = URLDecoder.decode(centralUrl, "UTF-8");
                map.put("centralUrl", encodedUrl);
            } catch (UnsupportedEncodingException e) {
                // ignore this error
            }
        } else if (CentralFlags.isCentralHost(repoMgmtService)) {
            // For the context path "/app" this gives "/app/central.cen".
            map.put("centralUrl", request.getContextPath() + "/central.cen");
        }
    }
    
    /**
     * Both branches return LOGO_FILENAME, so the result is the same for every product.
     */
    protected String getLogoFileName(IgniteProduct product) {
        String logoFileName = "";
        
        if (IgniteProduct.VIRTUALIZATION == product)
        {
            logoFileName = LogoFileNames.LOGO_FILENAME;
        }
        else
        {
            logoFileName = LogoFileNames.LOGO_FILENAME;
        }
        
        return logoFileName;
    }
    
    /**
     * Redeclared abstract, so each repository controller must supply its own request handling.
     */
    @Override
    public abstract ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception;
    
    /**
     * @return true if userID of current session is Admin, otherwise false
     * @throws RepositoryNotAccessibleException
     * @throws RepositoryAccessException
     */
    protected boolean userIsAdmin() throws RepositoryNotAccessibleException, RepositoryAccessException {
        // Throws when the repository cannot be obtained, instead of returning false.
        return getRepository().getIsRepositoryAdministrator();
    }
    
    /**
     * Builds the error page shown to non-administrators.
     * @param map the model
     * @return ModelAndView for the error page
     */
    protected ModelAndView nonAdminErrorResponse(Map<String, Object> map) {
        // Uses fixed English text rather than localized messages.
        map.put("error_title", "Error");
        map.put("error_desc", "You must be an administrator to access this page.");
        return new ModelAndView("error", map);
    }
    
    /**
     * Spring's WebUtils.getNativeRequest walks the chain of request wrappers and returns null when
     * no layer is a multipart request.
     */
    protected MultipartHttpServletRequest getMultipartRequest(HttpServletRequest request) {
        // Unwrap the request to the underlying multipart request
        return WebUtils.getNativeRequest(request, MultipartHttpServletRequest.class);
    }
    
    /**
     * Returns the database usage code for the given monitored database.
     * @param db the monitored database
     * @return the usage code
     */
    protected String getUserDatabaseUsage(MonitoredDatabase db) {
        // Starts at "3". Oracle gives "1"; SQL Server, Azure SQL DB, Azure SQL MI and Sybase give
        // "2". Any other type stays "3" unless isDb2MonitorSingleDatabase is true, which gives
        // "1".
        String dbUsage = "3";
        if(db.getDatabaseType() == DatabaseType.ORACLE){
            dbUsage = "1";
        }else if(db.getDatabaseType() == DatabaseType.SQLSERVER
                    || db.getDatabaseType() == DatabaseType.AZURESQLDB
                    || db.getDatabaseType() == DatabaseType.AZURESQLMI
                    || db.getDatabaseType() == DatabaseType.SYBASE){
            dbUsage = "2";
        }else{
            if(db.isDb2MonitorSingleDatabase()){
                dbUsage = "1";
            }
        }
        return dbUsage;
    }
    
}
