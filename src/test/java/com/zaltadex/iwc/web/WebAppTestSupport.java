package com.zaltadex.iwc.web;

import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.repository.creation.RepositoryCreationService;
import com.telletix.dpa.repository.creation.common.service.RepositoryCreationDelegatingService;
import com.telletix.dpa.repository.creation.domain.RepositoryValidationResult;
import com.telletix.dpa.repository.creation.mysql.service.MySqlRepositoryCreationService;
import com.telletix.dpa.repository.dao.MySqlRepositoryServerInfoDao;
import com.telletix.dpa.repository.validation.mysql.dao.MySqlRepositoryValidationDaoImpl;
import com.telletix.dpa.repository.validation.mysql.service.MySqlRepositoryValidationService;
import com.zaltadex.idc.repo.RepositoryMonitor;
import com.zaltadex.idc.repo.RepositoryPropertiesServiceImpl;
import com.zaltadex.idc.wizard.dao.impl.ScriptDaoImpl;
import com.zaltadex.idc.wizard.utils.SQLScriptBuilder;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.jdbc.datasource.ThreadLocalDataSource;
import com.zaltadex.ignite.common.jdbc.datasource.ThreadLocalDataSourceSQLExceptionTranslator;
import com.zaltadex.ignite.license.LicenseState;
import com.zaltadex.ignite.license.LicenseStatus;
import com.zaltadex.ignite.license.service.LicenseInformationService;
import com.zaltadex.ignite.license.service.LicenseStateService;
import com.zaltadex.iwc.core.ManagedRepository;
import com.zaltadex.iwc.core.RepositoryManager;
import com.zaltadex.iwc.reports.AutoEmailConfigurationServiceImpl;
import com.zaltadex.iwc.rest.internal.repository.RepositoryPropertiesMapper;
import com.zaltadex.iwc.rest.internal.repository.domain.CreateRepositoryDto;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.jupiter.api.Assumptions;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The web application in an embedded Tomcat 9 (real web.xml and Spring contexts) on a new MySQL-type
 * repository on a MariaDB server, and an HTTP client that keeps the session cookie, signs in and
 * calls the pages, /rest/* (session + CSRF token) and /api/* (bearer token).
 * <p>
 * The repository is created the way POST /rest/repository/create does, into the database
 * {@code dpa_test_<name>_<pid>}, and named in the class path's idc/repo.properties, which the
 * collector finds first; test JVMs that use it take turns (a file lock in the temp folder). The
 * licence store beside idc/ is removed before and after, as in a fresh installation. The server is
 * at dpa.test.mariadb.{host,port,user,password} (env DPA_TEST_MARIADB_HOST, ...), defaults
 * 127.0.0.1:3306 and dpa_ci; {@link #start} skips the test class when no server answers.
 * System properties for the web application are given to {@link #start}: set, and written to an
 * idc/system.properties beside repo.properties (removed by {@link #stop}).
 */
public class WebAppTestSupport {

    private static final Pattern CSRF_TOKEN = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"");
    private static final Pattern CSRF_META = Pattern.compile("<meta name=\"_csrf\" content=\"([^\"]+)\"");

    /**
     * These are read once per instance: system property, then environment, then default.
     */
    private final String host = setting("host", "127.0.0.1");
    private final int port = Integer.parseInt(setting("port", "3306"));
    private final String user = setting("user", "dpa_ci");
    private final String password = setting("password", "dpa_ci");
    private final String database;

    private FileChannel lockChannel;
    private FileLock lock;
    private File repoProperties;
    private File systemPropertiesFile;
    private File licensingDir;
    private Tomcat tomcat;
    private HttpClient client;
    private String base;
    private String csrfToken;
    private Map<String, String> repositoryPropertiesAdded = Map.of();

    /**
     * @param name short name of the test class's area, part of the database name
     */
    public WebAppTestSupport(String name) {
        // For example, "vault" run in pid 4242 gives dpa_test_vault_4242.
        this.database = "dpa_test_" + name + "_" + ProcessHandle.current().pid();
    }

    private static String setting(String name, String defaultValue) {
        String value = System.getProperty("dpa.test.mariadb." + name);
        if (value == null) {
            value = System.getenv("DPA_TEST_MARIADB_" + name.toUpperCase());
        }
        return value != null ? value : defaultValue;
    }

    public String getRepositoryHost() {
        return host;
    }

    public int getRepositoryPort() {
        return port;
    }

    public String getRepositoryUser() {
        return user;
    }

    public String getRepositoryPassword() {
        return password;
    }

    /**
     * Lines that {@link #start} adds to idc/repo.properties once the repository is created (e.g. the
     * vault query of its credentials).
     */
    public void setRepositoryPropertiesAdded(Map<String, String> repositoryPropertiesAdded) {
        this.repositoryPropertiesAdded = repositoryPropertiesAdded;
    }

    public String getBaseUrl() {
        return base;
    }

    /**
     * The root web application context of the running web application.
     */
    public WebApplicationContext getRootContext() {
        // The web application is found by its context path, "/iwc".
        Context context = (Context) tomcat.getHost().findChild("/iwc");
        return WebApplicationContextUtils.getRequiredWebApplicationContext(context.getServletContext());
    }

    private String url(String db) {
        // With db "", the URL points at the server itself, for CREATE and DROP DATABASE.
        // connectTimeout is in milliseconds, so a missing server fails in 3 s.
        return "jdbc:mysql://" + host + ":" + port + "/" + db + "?connectTimeout=3000";
    }

    private void execute(String sql) throws Exception {
        // the driver itself: the web application deregisters the JDBC drivers when it stops
        Properties credentials = new Properties();
        credentials.setProperty("user", user);
        credentials.setProperty("password", password);
        try (Connection cn = new org.mariadb.jdbc.Driver().connect(url(""), credentials); Statement st = cn.createStatement()) {
            st.execute(sql);
        }
    }

    /**
     * Creates the repository, starts the web application and waits until the collector reaches
     * {@code awaitedState} (STARTED, or the first-run state the system properties ask for).
     */
    public void start(Map<String, String> systemProperties, IDCState awaitedState) throws Exception {
        URL resource = getClass().getClassLoader().getResource("idc/repo.properties");
        if (resource == null) {
            throw new IllegalStateException("idc/repo.properties is not on the class path");
        }
        repoProperties = new File(resource.toURI());
        // The lock file name comes from the hash of repo.properties' path. JVMs using the same
        // class-path file share one lock; other checkouts do not wait on it.
        lockChannel = FileChannel.open(new File(System.getProperty("java.io.tmpdir"),
                        "dpa-repo-properties-" + Integer.toHexString(repoProperties.getPath().hashCode()) + ".lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        // This blocks until no other JVM holds the lock. The lock is held until release, which
        // covers every write to repo.properties, system.properties and licensing.
        lock = lockChannel.lock();
        // a fresh installation: no licence store bound to an earlier test's repository
        licensingDir = new File(repoProperties.getParentFile().getParentFile(), "licensing");
        FileSystemUtils.deleteRecursively(licensingDir);
        try {
            execute("CREATE DATABASE " + database);
        } catch (Exception e) {
            // The lock is released before aborting so that waiting JVMs go on. Assumptions.abort
            // throws, so nothing after it runs and the class is skipped.
            release();
            Assumptions.abort("No MariaDB reachable at " + host + ":" + port + " as " + user + ": " + e);
        }
        // Creation starts from an empty file, as in a fresh install.
        Files.write(repoProperties.toPath(), new byte[0]);
        createRepository();
        // This is appended after creation so that it follows what creation wrote. The leading "\n"
        // guards against a last line with no line break. For example, {a=b} gives "\na=b\n"; an
        // empty map adds just "\n\n". ISO-8859-1 is the charset Properties reads from a stream.
        Files.write(repoProperties.toPath(), repositoryPropertiesAdded.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("\n", "\n", "\n"))
                .getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.APPEND);

        // idc/system.properties beside it, which the first-run pages rewrite
        systemPropertiesFile = new File(repoProperties.getParentFile(), "system.properties");
        Files.write(systemPropertiesFile.toPath(), systemProperties.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("\n", "", "\n")).getBytes(StandardCharsets.ISO_8859_1));
        // The web application runs in this JVM and sees these values as system properties too.
        // stop does not clear them.
        systemProperties.forEach(System::setProperty);

        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(0);
        tomcat.getConnector();
        Context context = tomcat.addWebapp("/iwc", new File("src/main/webapp").getAbsolutePath());
        context.setParentClassLoader(getClass().getClassLoader());
        ((StandardJarScanner) context.getJarScanner()).setScanManifest(false);
        tomcat.start();
        if (!context.getState().isAvailable()) {
            throw new IllegalStateException("the web application did not start");
        }
        // base includes the /iwc context path, so all paths given to the helpers are relative to
        // it.
        base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/iwc";
        client = HttpClient.newBuilder()
                .cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(10))
                .build();
        // A timeout throws while the lock is still held; stop releases it.
        awaitState(awaitedState, 120_000);
    }

    /**
     * The state is read once more after the deadline, so a state reached at the last moment still
     * passes. On failure, the message names the state actually reached.
     */
    public void awaitState(IDCState state, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (IDCStateProviderService.getState() != state && System.currentTimeMillis() < deadline) {
            Thread.sleep(250);
        }
        if (IDCStateProviderService.getState() != state) {
            throw new IllegalStateException("IDC state " + IDCStateProviderService.getState() + ", expected " + state);
        }
    }

    /**
     * The repository as POST /rest/repository/create makes it, named in repo.properties.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void createRepository() throws Exception {
        // This is a standalone Spring context, apart from the web application's, and it is closed
        // once the repository exists.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            StaticMessageSource messages = new StaticMessageSource();
            // A code with no message returns the code itself instead of throwing
            // NoSuchMessageException.
            messages.setUseCodeAsDefaultMessage(true);
            RepositoryPropertiesServiceImpl repoPropsService = new RepositoryPropertiesServiceImpl();
            repoPropsService.setMessageAccessor(new MessageSourceAccessor(messages));
            repoPropsService.setSecurityUpdateLock(new ReentrantReadWriteLock());
            repoPropsService.setCredentialsInitializer(new CredentialsInitializer());
            context.getBeanFactory().registerSingleton("repositoryPropertiesService", repoPropsService);
            context.getBeanFactory().registerSingleton("credentialsInitializer", new CredentialsInitializer());
            context.getBeanFactory().registerSingleton("sqlScriptBuilder", new SQLScriptBuilder());
            context.getBeanFactory().registerSingleton("autoEmailService", new AutoEmailConfigurationServiceImpl());
            context.getBeanFactory().registerSingleton("repositoryMonitor", new RepositoryMonitor());
            // no licence store here: the stand-in refuses the evaluation licences anyway
            context.getBeanFactory().registerSingleton("licenseInformationService", Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] { LicenseInformationService.class },
                    (proxy, method, args) -> {
                        if (method.getName().equals("installDefaultLicenses")) {
                            return Collections.emptyMap();
                        }
                        throw new UnsupportedOperationException(method.getName());
                    }));
            ThreadLocalDataSource threadLocalDataSource = new ThreadLocalDataSource();
            context.registerBean("scriptDao", ScriptDaoImpl.class, () -> {
                ScriptDaoImpl dao = new ScriptDaoImpl();
                dao.setDataSource(threadLocalDataSource);
                dao.setSQLExceptionTranslator(new ThreadLocalDataSourceSQLExceptionTranslator());
                return dao;
            });
            context.registerBean("mySqlValidateRepositoryServerInfoDao", MySqlRepositoryServerInfoDao.class, () -> {
                MySqlRepositoryServerInfoDao dao = new MySqlRepositoryServerInfoDao();
                dao.setDataSource(threadLocalDataSource);
                dao.setSQLExceptionTranslator(new ThreadLocalDataSourceSQLExceptionTranslator());
                return dao;
            });
            context.registerBean(MySqlRepositoryValidationDaoImpl.class, () -> {
                MySqlRepositoryValidationDaoImpl dao = new MySqlRepositoryValidationDaoImpl();
                dao.setDataSource(threadLocalDataSource);
                dao.setSQLExceptionTranslator(new ThreadLocalDataSourceSQLExceptionTranslator());
                return dao;
            });
            context.registerBean(MySqlRepositoryValidationService.class);
            context.registerBean(MySqlRepositoryCreationService.class);
            // The beans added with registerBean are created here, after all registrations.
            context.refresh();

            RepositoryCreationDelegatingService creationService = new RepositoryCreationDelegatingService();
            creationService.setRepositoryCreationServiceTargetMap(
                    Map.of("MYSQL", (RepositoryCreationService) context.getBean(MySqlRepositoryCreationService.class)));
            CreateRepositoryDto dto = new CreateRepositoryDto();
            dto.setDatabaseType(DatabaseType.MYSQL);
            dto.setHostName(host);
            dto.setPort(port);
            dto.setDatabase(database);
            dto.setRepositoryUser(user);
            dto.setRepositoryPassword(password.toCharArray());
            dto.setContactEmail("dba@example.com");
            RepositoryValidationResult result = creationService.createRepository(RepositoryPropertiesMapper.repoPropertiesMapperFromDto(dto));
            // Validation problems come back in the result rather than as an exception. Any missing
            // requirement stops the start, and the result goes into the message.
            if (!result.getMissingRequirements().isEmpty()) {
                throw new IllegalStateException("repository not created: " + result);
            }
        }
    }

    /**
     * Stops the web application as Tomcat undeploys it; the repository stays for a look at what the
     * stop left there ({@link #repositoryParameter}), {@link #stop} then removes it.
     */
    public void undeploy() throws Exception {
        tomcat.stop();
    }

    /**
     * A repository parameter (CONPRM) as the repository database holds it.
     */
    public String repositoryParameter(String name) throws Exception {
        Properties credentials = new Properties();
        credentials.setProperty("user", user);
        credentials.setProperty("password", password);
        // This queries the test database itself. It returns null when no row has the name.
        try (Connection cn = new org.mariadb.jdbc.Driver().connect(url(database), credentials);
                PreparedStatement st = cn.prepareStatement("SELECT V FROM CONPRM WHERE P = ?")) {
            st.setString(1, name);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    public void stop() throws Exception {
        try {
            if (tomcat != null) {
                tomcat.stop();
                tomcat.destroy();
            }
            // The lock is null when the start was aborted or never locked. In that case the
            // database is not dropped and repo.properties, which another JVM may now own, is not
            // emptied.
            if (repoProperties != null && lock != null) {
                execute("DROP DATABASE IF EXISTS " + database);
                Files.write(repoProperties.toPath(), new byte[0]);
            }
            if (systemPropertiesFile != null) {
                Files.deleteIfExists(systemPropertiesFile.toPath());
            }
            if (licensingDir != null) {
                FileSystemUtils.deleteRecursively(licensingDir);
            }
        } finally {
            // The lock is released even when the drop or a file deletion throws.
            release();
        }
    }

    /**
     * The fields are nulled, so a second call does nothing.
     */
    private void release() throws IOException {
        if (lock != null) {
            lock.release();
            lock = null;
        }
        if (lockChannel != null) {
            lockChannel.close();
            lockChannel = null;
        }
    }

    // ------------------------------------------------------------------ HTTP

    public HttpResponse<String> get(String path) throws IOException, InterruptedException {
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(base + path)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        rememberCsrfToken(response.body());
        return response;
    }

    /**
     * Posts a form with the session's CSRF token (read from the last page, else from login.iwc).
     */
    public HttpResponse<String> postForm(String path, Map<String, String> fields) throws IOException, InterruptedException {
        // A post made before any page was read takes its token from login.iwc.
        if (csrfToken == null) {
            get("/login.iwc");
        }
        String body = fields.entrySet().stream()
                .map(e -> enc(e.getKey()) + "=" + enc(e.getValue()))
                .collect(Collectors.joining("&")) + "&_csrf=" + enc(csrfToken);
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        rememberCsrfToken(response.body());
        return response;
    }

    /**
     * Signs in through login.iwc as the security chain and LoginController do it for a browser.
     *
     * @return the page the login leads to
     */
    public HttpResponse<String> login(String userName, String userPassword) throws IOException, InterruptedException {
        get("/login.iwc");
        // The get above has just refreshed the token from the login page.
        return postForm("/login.iwc", Map.of("user", userName, "password", userPassword));
    }

    /**
     * A call of the internal REST API (/rest/...) on the signed-in session; changing calls carry the
     * CSRF token header.
     */
    public HttpResponse<String> rest(String method, String path, String json) throws IOException, InterruptedException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + "/rest" + path))
                .header("Accept", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        // Content-Type is sent only with a body; a null json sends no body.
        if (json != null) {
            builder.header("Content-Type", "application/json");
        }
        // The token comes from the last page read. Before any page is read, no header is sent.
        if (csrfToken != null) {
            builder.header("X-CSRF-TOKEN", csrfToken);
        }
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A call of the external REST API (/api/...) with a bearer access token, without the session.
     */
    public HttpResponse<String> api(String method, String path, String accessToken, String json) throws IOException, InterruptedException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + "/api" + path))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + accessToken)
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (json != null) {
            builder.header("Content-Type", "application/json");
        }
        // A new client without a cookie manager sends no session cookie, so only the bearer token
        // authenticates.
        return HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * POST /api/oauth/token with a refresh token: the JSON answer with access_token.
     */
    public HttpResponse<String> accessToken(String refreshToken) throws IOException, InterruptedException {
        String body = "grant_type=refresh_token&refresh_token=" + enc(refreshToken);
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/api/oauth/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The hidden form field is preferred over the meta tag. A page with neither keeps the earlier
     * token.
     */
    private void rememberCsrfToken(String page) {
        if (page == null) {
            return;
        }
        Matcher matcher = CSRF_TOKEN.matcher(page);
        if (matcher.find()) {
            csrfToken = matcher.group(1);
            return;
        }
        matcher = CSRF_META.matcher(page);
        if (matcher.find()) {
            csrfToken = matcher.group(1);
        }
    }

    // ------------------------------------------------------------------ behind the licence check

    /**
     * The web client's view of the repository (RepositoryManager's ManagedRepository), whose licence service the
     * tests behind the licence check set.
     */
    public ManagedRepository managedRepository() throws Exception {
        // setAccessible lets the call go through whatever the method's access.
        Method getManagedRepository = RepositoryManager.class.getDeclaredMethod("getManagedRepository");
        getManagedRepository.setAccessible(true);
        return (ManagedRepository) getManagedRepository.invoke(getRootContext().getBean("repoManager"));
    }

    /**
     * Behind the licence check: the program's LicenseStateService (bean licenseStateManager) for
     * all but a database's licence status, which answers licensed for performance and
     * virtualization. A test sets it, in place of licenseStateManager, into the parts whose
     * licence decision it skips (DatabaseManager, ManagedRepository, VsphereManager, ...); nothing
     * else changes.
     */
    public LicenseStateService licensed() {
        // licenseStateManager lives in the parent of the root context.
        LicenseStateService real = getRootContext().getParent().getBean("licenseStateManager", LicenseStateService.class);
        ClassLoader loader = getClass().getClassLoader();
        return (LicenseStateService) Proxy.newProxyInstance(loader, new Class<?>[] { LicenseStateService.class }, (proxy, method, args) -> {
            Object status = invoke(method, real, args);
            // Methods not returning LicenseStatus pass the real answer through unchanged.
            if (method.getReturnType() != LicenseStatus.class) {
                return status;
            }
            return Proxy.newProxyInstance(loader, new Class<?>[] { LicenseStatus.class }, (p, m, a) -> {
                if (m.getName().equals("getLicenseState")) {
                    return LicenseState.LICENSED_DB_CAT_ONE_VM;
                }
                // This matches isLicensed, isLicensedForPerformance, isLicensedForVirtualization
                // and isLicensedForAnyProduct.
                if (m.getName().matches("isLicensed(ForPerformance|ForVirtualization|ForAnyProduct)?")) {
                    return true;
                }
                // Any other method goes to the real status, or gives null when the real service
                // returned none.
                return status == null ? null : invoke(m, status, a);
            });
        });
    }

    /**
     * The target's own exception is unwrapped from the reflection wrapper. Otherwise a proxy
     * caller would get UndeclaredThrowableException for a checked one.
     */
    private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
