/*
 * Runs repository creation against a real MySQL-protocol server and then inspects the result
 * directly. Setup creates an empty database with a per-process name, or aborts when the server
 * can't be reached, empties the classpath repo.properties and builds a Spring context from
 * hand-made singletons plus DAO beans sharing one ThreadLocalDataSource. Teardown closes the
 * context, drops the database and empties the file again. The test sends creation through the
 * delegating service, then checks repo.properties state and queries the new schema with its own
 * connection.
 */
package com.telletix.dpa.repository.creation.mysql.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.repository.creation.RepositoryCreationService;
import com.telletix.dpa.repository.creation.common.service.RepositoryCreationDelegatingService;
import com.telletix.dpa.repository.creation.domain.RepositoryValidationResult;
import com.telletix.dpa.repository.dao.MySqlRepositoryServerInfoDao;
import com.telletix.dpa.repository.validation.mysql.dao.MySqlRepositoryValidationDaoImpl;
import com.telletix.dpa.repository.validation.mysql.service.MySqlRepositoryValidationService;
import com.zaltadex.idc.repo.RepositoryMonitor;
import com.zaltadex.idc.repo.RepositoryPropertiesServiceImpl;
import com.zaltadex.idc.repo.RepositoryPropertiesState;
import com.zaltadex.idc.repo.migration.service.RepositoryMigrationService;
import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;
import com.zaltadex.idc.repo.migration.support.RepositoryVersionStore;
import com.zaltadex.idc.wizard.dao.impl.ScriptDaoImpl;
import com.zaltadex.idc.wizard.utils.SQLScriptBuilder;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderDao;
import com.zaltadex.ignite.common.jdbc.datasource.ThreadLocalDataSource;
import com.zaltadex.ignite.common.jdbc.datasource.ThreadLocalDataSourceSQLExceptionTranslator;
import com.zaltadex.ignite.common.repo.RepositoryProperty;
import com.zaltadex.ignite.license.service.LicenseInformationService;
import com.zaltadex.iwc.reports.AutoEmailConfigurationServiceImpl;
import com.zaltadex.iwc.rest.internal.repository.RepositoryPropertiesMapper;
import com.zaltadex.iwc.rest.internal.repository.domain.CreateRepositoryDto;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Creates a MySQL-type repository on a MariaDB server the way POST /rest/repository/create does,
 * then reads it back through the collector's own start-up checks. Skipped when no server answers
 * at dpa.test.mariadb.{host,port,user,password} (env DPA_TEST_MARIADB_HOST, ...), defaults
 * 127.0.0.1:3306 and the user .ci/run creates.
 */
class MySqlRepositoryCreationServiceTest {

    /**
     * The migration service looks for patches under this package; its latest level must equal the
     * version stored in the new repository.
     */
    private static final String PATCH_PATH = "com.zaltadex.idc.repo.migration.patches";

    private final String host = setting("host", "127.0.0.1");
    private final int port = Integer.parseInt(setting("port", "3306"));
    private final String user = setting("user", "dpa_ci");
    private final String password = setting("password", "dpa_ci");
    /**
     * The process id suffix keeps parallel runs on one server apart, e.g. pid 4321 gives
     * dpa_repo_test_4321.
     */
    private final String database = "dpa_repo_test_" + ProcessHandle.current().pid();

    private AnnotationConfigApplicationContext context;

    /**
     * Lookup order is the system property, then the environment variable, then the default; e.g.
     * "port" reads dpa.test.mariadb.port, then DPA_TEST_MARIADB_PORT, else "3306".
     */
    private static String setting(String name, String defaultValue) {
        String value = System.getProperty("dpa.test.mariadb." + name);
        if (value == null) {
            value = System.getenv("DPA_TEST_MARIADB_" + name.toUpperCase());
        }
        return value != null ? value : defaultValue;
    }

    /**
     * An empty db gives a URL ending in "/?connectTimeout=3000", connecting without selecting a
     * database as CREATE and DROP DATABASE need; the 3000 ms timeout bounds how long an
     * unreachable server delays the abort.
     */
    private String url(String db) {
        return "jdbc:mysql://" + host + ":" + port + "/" + db + "?connectTimeout=3000";
    }

    /**
     * Opens and closes a connection per statement; used only for the server-level statements in
     * setup and teardown.
     */
    private void execute(String sql) throws Exception {
        try (Connection cn = DriverManager.getConnection(url(""), user, password); Statement st = cn.createStatement()) {
            st.execute(sql);
        }
    }

    @BeforeEach
    void createEmptyDatabaseAndRepoProperties() throws Exception {
        try {
            // This first statement doubles as the check that a server is reachable with these
            // credentials.
            execute("CREATE DATABASE " + database);
        } catch (Exception e) {
            // Any failure aborts, so the test is skipped, not failed; context stays null, so
            // dropDatabase does nothing.
            Assumptions.abort("No MariaDB reachable at " + host + ":" + port + " as " + user + ": " + e);
        }
        // the empty file a fresh installation ships: valid, repository not created
        emptyRepoProperties();

        context = new AnnotationConfigApplicationContext();
        StaticMessageSource messages = new StaticMessageSource();
        // Unknown message codes come back as the code itself, so no message bundle is needed.
        messages.setUseCodeAsDefaultMessage(true);
        RepositoryPropertiesServiceImpl repoPropsService = new RepositoryPropertiesServiceImpl();
        repoPropsService.setMessageAccessor(new MessageSourceAccessor(messages));
        repoPropsService.setSecurityUpdateLock(new ReentrantReadWriteLock());
        repoPropsService.setCredentialsInitializer(new CredentialsInitializer());
        // These instances are handed to the bean factory already built; the setter calls above are
        // all the wiring they get.
        context.getBeanFactory().registerSingleton("repositoryPropertiesService", repoPropsService);
        context.getBeanFactory().registerSingleton("credentialsInitializer", new CredentialsInitializer());
        context.getBeanFactory().registerSingleton("sqlScriptBuilder", new SQLScriptBuilder());
        context.getBeanFactory().registerSingleton("autoEmailService", new AutoEmailConfigurationServiceImpl());
        context.getBeanFactory().registerSingleton("repositoryMonitor", new RepositoryMonitor());
        // no licence store here: the evaluation licences are not this test's subject
        context.getBeanFactory().registerSingleton("licenseInformationService", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { LicenseInformationService.class },
                (proxy, method, args) -> {
                    // Only installDefaultLicenses is answered, with an empty map; any other call
                    // throws UnsupportedOperationException naming the method, so an unexpected use
                    // of the licence service fails loudly.
                    if (method.getName().equals("installDefaultLicenses")) {
                        return Collections.emptyMap();
                    }
                    throw new UnsupportedOperationException(method.getName());
                }));
        // The three DAOs below all receive this same data source instance.
        ThreadLocalDataSource threadLocalDataSource = new ThreadLocalDataSource();
        // Unlike the singletons above, beans registered with a supplier are created by calling it
        // when the context refreshes.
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
        // This bean and the two services below are registered by class only, so they are looked up
        // by type, not by a given name.
        context.registerBean(MySqlRepositoryValidationDaoImpl.class, () -> {
            MySqlRepositoryValidationDaoImpl dao = new MySqlRepositoryValidationDaoImpl();
            dao.setDataSource(threadLocalDataSource);
            dao.setSQLExceptionTranslator(new ThreadLocalDataSourceSQLExceptionTranslator());
            return dao;
        });
        context.registerBean(MySqlRepositoryValidationService.class);
        context.registerBean(MySqlRepositoryCreationService.class);
        // Instantiates the supplier beans and the two services; it must come after every
        // registration.
        context.refresh();
    }

    @AfterEach
    void dropDatabase() throws Exception {
        // context is assigned only after the database was created, so it marks whether there is
        // anything to undo.
        if (context != null) {
            context.close();
            execute("DROP DATABASE IF EXISTS " + database);
            // Creation writes into the shared repo.properties, and the next test expects it empty
            // again.
            emptyRepoProperties();
        }
    }

    private void emptyRepoProperties() throws Exception {
        // The resource is rewritten in place, so it must resolve to a file on disk; toURI on a
        // resource inside a jar would not give a usable File.
        URL repoProperties = getClass().getClassLoader().getResource("idc/repo.properties");
        assertNotNull(repoProperties, "test resource idc/repo.properties");
        // Zero bytes is the state that getState reports as VALID_REPO_NOT_CREATED, as the test
        // asserts before creating.
        Files.write(new File(repoProperties.toURI()).toPath(), new byte[0]);
    }

    @Test
    @SuppressWarnings({ "rawtypes", "unchecked" })
    void createdRepositoryPassesTheCollectorsStartUpChecks() throws Exception {
        RepositoryCreationDelegatingService creationService = new RepositoryCreationDelegatingService();
        // The map holds only the MySQL creation service under key MYSQL, so the delegating service
        // has no other target.
        creationService.setRepositoryCreationServiceTargetMap(
                Map.of("MYSQL", (RepositoryCreationService) context.getBean(MySqlRepositoryCreationService.class)));
        RepositoryPropertiesServiceImpl repoPropsService = context.getBean(RepositoryPropertiesServiceImpl.class);
        // Precondition: the emptied file means no repository exists yet.
        assertEquals(RepositoryPropertiesState.VALID_REPO_NOT_CREATED, repoPropsService.getState());

        CreateRepositoryDto dto = new CreateRepositoryDto();
        dto.setDatabaseType(DatabaseType.MYSQL);
        dto.setHostName(host);
        dto.setPort(port);
        dto.setDatabase(database);
        dto.setRepositoryUser(user);
        dto.setRepositoryPassword(password.toCharArray());
        dto.setContactEmail("dba@example.com");
        RepositoryValidationResult result = creationService.createRepository(RepositoryPropertiesMapper.repoPropertiesMapperFromDto(dto));
        // Passing result.toString() as the message shows which requirements were missing when this
        // fails.
        assertTrue(result.getMissingRequirements().isEmpty(), result.toString());

        // repo.properties now names a created MySQL repository
        assertEquals(RepositoryPropertiesState.VALID_REPO_CREATED, repoPropsService.getState());
        assertEquals("MySQL", repoPropsService.getProperty(RepositoryProperty.DB_TYPE));
        assertEquals(database, repoPropsService.getProperty(RepositoryProperty.DB_NAME));
        // Kept to compare with the GUID the new schema stores.
        String guid = repoPropsService.getProperty(RepositoryProperty.GUID);

        // what RepositoryMonitor's start-up checks read: tables, GUID, version = the program's version
        DriverManagerDataSource dataSource = new DriverManagerDataSource(url(database), user, password);
        RepositoryMigrationService migrationService = new RepositoryMigrationService();
        migrationService.setPatchPath(PATCH_PATH);
        RepositoryMigrationContext migrationContext = new RepositoryMigrationContext();
        migrationContext.setDataSource(dataSource);
        try (Connection cn = dataSource.getConnection()) {
            IDCStateProviderDao checks = new IDCStateProviderDao();
            checks.setConnection(cn);
            // This is the common DatabaseType enum, a different type from the one set on the DTO,
            // hence the qualified name.
            assertTrue(checks.isValidRepo(com.zaltadex.ignite.common.database.DatabaseType.MYSQL));
            assertEquals(guid, checks.getRepositoryGuid());
            assertEquals("COMPLETED", checks.getRepositoryParameter("REPO_CREATION_STATUS"));
            // The stored version must equal the latest patch level found under PATCH_PATH.
            assertEquals(migrationService.getLatestPatchLevel(), checks.getRepositoryVersion());
            // The same level read through the migration version store must agree with the one read
            // by the start-up checks.
            assertEquals(checks.getRepositoryVersion(), new RepositoryVersionStore(migrationContext).getPatchLevel());
        } finally {
            // Closes the connection held by the migration context, which is separate from cn,
            // closed by the try block.
            migrationContext.getConnection().close();
        }
    }
}
