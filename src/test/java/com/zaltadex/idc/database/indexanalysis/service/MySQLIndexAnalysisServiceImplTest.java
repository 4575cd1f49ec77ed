package com.zaltadex.idc.database.indexanalysis.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.dao.jdbc.KeyGeneratorDaoJdbc;
import com.zaltadex.idc.database.indexanalysis.dao.MySQLIndexAnalysisDaoImpl;
import com.zaltadex.idc.database.indexanalysis.dao.RepoIndexAnalysisDaoImpl;
import com.zaltadex.idc.database.indexanalysis.domain.PlanStepData;
import com.zaltadex.idc.repo.datasource.C3P0DelegatingRepositoryDataSource;
import com.zaltadex.idc.wizard.utils.SQLScriptBuilder;
import com.zaltadex.idc.wizard.utils.SQLScripts;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.iwc.utils.sql.MySqlSQLTranslator;
import com.zaltadex.iwc.utils.sql.SQLTranslationManager;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.telletix.dpa.core.utils.LoggingSemaphore;
import com.telletix.dpa.database.mysql.indexadvisor.MySQLIndexAdvisorJobService;
import com.telletix.dpa.database.whatif.dao.WhatIfJobDaoImpl;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The daily index analysis of a MySQL-type database, as the index analysis job runs it, on a
 * repository made from the MySQL scripts on a MariaDB server; the monitored database is a schema of
 * the same server. Skipped when no server answers at dpa.test.mariadb.{host,port,user,password}
 * (env DPA_TEST_MARIADB_HOST, ...), defaults 127.0.0.1:3306 and the user .ci/run creates.
 */
class MySQLIndexAnalysisServiceImplTest {

    private final String host = setting("host", "127.0.0.1");
    private final String user = setting("user", "dpa_ci");
    private final String password = setting("password", "dpa_ci");
    private final String server = "jdbc:mysql://" + host + ":" + setting("port", "3306") + "/";
    private final String repository = "dpa_ia_test_" + ProcessHandle.current().pid();
    private final String monitored = "dpa_ia_mon_" + ProcessHandle.current().pid();
    private final Map<Parameter, ParameterValue> updatedParameters = new HashMap<>();
    private C3P0DelegatingRepositoryDataSource repositoryDataSource;

    private static String setting(String name, String defaultValue) {
        String value = System.getProperty("dpa.test.mariadb." + name);
        if (value == null) {
            value = System.getenv("DPA_TEST_MARIADB_" + name.toUpperCase());
        }
        return value != null ? value : defaultValue;
    }

    private void execute(String... statements) throws Exception {
        try (Connection cn = DriverManager.getConnection(server + "?connectTimeout=3000", user, password); Statement st = cn.createStatement()) {
            for (String sql : statements) {
                st.execute(sql);
            }
        }
    }

    @BeforeEach
    void createRepositoryAndMonitoredSchema() throws Exception {
        try {
            execute("CREATE DATABASE " + repository, "CREATE DATABASE " + monitored,
                    "CREATE TABLE " + monitored + ".t1 (a INT, b INT)");
        } catch (Exception e) {
            Assumptions.abort("No MariaDB reachable at " + server + " as " + user + ": " + e);
        }
        ComboPooledDataSource pool = new ComboPooledDataSource();
        pool.setJdbcUrl(server + repository);
        pool.setUser(user);
        pool.setPassword(password);
        repositoryDataSource = new C3P0DelegatingRepositoryDataSource();
        repositoryDataSource.setTargetDataSource(pool, DatabaseType.MYSQL);
        JdbcTemplate repo = new JdbcTemplate(repositoryDataSource);
        SQLScriptBuilder scripts = new SQLScriptBuilder();
        SQLScripts created = scripts.getRepoCreationScripts(DatabaseType.MYSQL, null);
        for (String[] part : List.of(created.getInitSQL(), created.getInitSQLData(), created.getBaseSQL(), created.getBaseSQLData(),
                scripts.getMonDatabaseCreationScripts(DatabaseType.MYSQL, 1).getBaseSQL())) {
            for (String sql : part) {
                repo.execute(sql);
            }
        }
    }

    @AfterEach
    void dropDatabases() throws Exception {
        if (repositoryDataSource != null) {
            repositoryDataSource.closeDataSource();
            execute("DROP DATABASE IF EXISTS " + repository, "DROP DATABASE IF EXISTS " + monitored);
        }
    }

    @Test
    void yesterdaysFullScanOfALongStatementIsScoredAndStored() throws Exception {
        JdbcTemplate repo = new JdbcTemplate(repositoryDataSource);
        LocalDateTime yesterday = LocalDate.now().minusDays(1).atStartOfDay();
        // the job's condition: time slices of two days, yesterday's hourly sums
        repo.update("insert into CONTT_1 (IEDX, CNT, QP, SP, PUB) values (?, 10, 50, 600, 'Y'), (?, 10, 50, 600, 'Y')",
                Timestamp.valueOf(yesterday.plusHours(10)), Timestamp.valueOf(LocalDate.now().atStartOfDay().plusSeconds(1)));
        repo.update("insert into CON_STATS_SUM_1 (DATEHOUR, PERIOD, SQLHASH, EXECS, DREADS, BGETS, ROW_COUNT, TIMESECS) values (?, 'H', 101, 10, 500, 5000, 1000, 100)",
                Timestamp.valueOf(yesterday.plusHours(10)));
        repo.update("insert into CON_PLAN_SUM_1 (DATEHOUR, PERIOD, SQLHASH, PLANHASH, TIMESECS) values (?, 'H', 101, 201, 100)",
                Timestamp.valueOf(yesterday.plusHours(10)));
        repo.update("insert into CONMPT_1 (PLAN_HASH_VALUE, SQLHASH, NODE_ID, PARENT_NODE_ID, NODE_KEY, USING_INDEX, ACCESS_TYPE, SCHEMA_NAME,"
                + " TABLE_NAME, INDEX_NAME, FORMAT_TYPE, NO_OF_ROWS, FILTER, TIMESTAMP) values (201, 101, 1, 0, '', '', 'ALL', ?, 't1', '', '1', 20000, ?, ?)",
                monitored, "(`" + monitored + "`.`t1`.`b` = 2)", Timestamp.valueOf(yesterday.plusHours(3)));
        // a text longer than one piece is stored in two rows
        repo.update("insert into CONST_1 (H, P, ST) values (101, 0, ?), (101, 1, ' from t1 where b = 2')", "select a, b /*" + "x".repeat(1740) + "*/");

        IgniteParameterService parameters = (IgniteParameterService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IgniteParameterService.class }, (proxy, method, args) -> {
                    Parameter parameter = (Parameter) args[1];
                    if (method.getName().equals("updateDatabaseParameterValue")) {
                        return updatedParameters.put(parameter, (ParameterValue) args[2]);
                    }
                    return updatedParameters.getOrDefault(parameter, parameter.getDefaultValueObject());
                });
        MonitoredDatabaseProperties properties = new MonitoredDatabaseProperties();
        properties.setId(1);
        properties.setDatabaseTypeString("MySQL");
        KeyGeneratorDaoJdbc keyGeneratorDao = new KeyGeneratorDaoJdbc();
        keyGeneratorDao.setDataSource(repositoryDataSource);
        keyGeneratorDao.setTableName("CONPRM");
        keyGeneratorDao.setKeyColumn("P");
        keyGeneratorDao.setValueColumn("V");
        keyGeneratorDao.afterPropertiesSet();
        SQLTranslationManager translations = new SQLTranslationManager();
        translations.setTranslators(List.of(new MySqlSQLTranslator()));
        RepoIndexAnalysisDaoImpl repoDao = new RepoIndexAnalysisDaoImpl();
        repoDao.setDataSource(repositoryDataSource);
        repoDao.setSqlTranslationManager(translations);
        repoDao.setKeyGeneratorDao(keyGeneratorDao);
        repoDao.setParameterService(parameters);
        repoDao.setRepositoryDataSourceSemaphore(new LoggingSemaphore(1, true, false));
        repoDao.setDatabaseId(1);
        repoDao.afterPropertiesSet();
        MySQLIndexAnalysisDaoImpl monitoredDao = new MySQLIndexAnalysisDaoImpl();
        monitoredDao.setDataSource(new DriverManagerDataSource(server + monitored, user, password));
        monitoredDao.setMysqlQueryTimeout(60);
        WhatIfJobDaoImpl whatIfJobDao = new WhatIfJobDaoImpl();
        whatIfJobDao.setDataSource(repositoryDataSource);
        MySQLIndexAdvisorJobService advisor = new MySQLIndexAdvisorJobService();
        advisor.setWhatIfJobDao(whatIfJobDao);
        advisor.setMonitoredDatabaseProperties(properties);
        MySQLIndexAnalysisServiceImpl service = new MySQLIndexAnalysisServiceImpl();
        service.setParameterService(parameters);
        service.setMonitoredDatabaseProperties(properties);
        service.setRepoIndexAnalysisDao(repoDao);
        service.setMysqlIndexAnalysisDao(monitoredDao);
        service.setMysqlIndexAdvisorJobService(advisor);

        // the data part of the job's isOkToRun, then its run
        assertTrue(repoDao.haveIndexAnalysisData(1));
        service.runIndexAnalysis();
        // a run across midnight analyses the day after the one loaded
        Assumptions.assumeTrue(yesterday.equals(LocalDate.now().minusDays(1).atStartOfDay()));

        assertEquals(List.of(Map.of("SQLHASH", 101L, "STEP_OPERATION", "ALL")),
                repo.queryForList("select SQLHASH, STEP_OPERATION from CON_INDEX_ANALYSIS_1 where D = ?", Timestamp.valueOf(yesterday)));
        assertEquals("CREATE INDEX `IX_t1_b` ON `" + monitored + "`.`t1` (`b`)", repo.queryForObject("select INDEX_SQL from CON_WHATIF_IDX_1", String.class));
        assertNotNull(updatedParameters.get(Parameter.LAST_IA_DATE));
    }

    @Test
    void aJoinStepWithoutTableOrSchemaIsKeptUnchecked() {
        PlanStepData join = new PlanStepData.PlanStepDataBuilder(201, 101).stepNumber(2).operation("JOIN").build();

        Map<Long, List<PlanStepData>> kept = new MySQLIndexAnalysisServiceImpl().filterPlanStepDataIfNoTableAccess(Map.of(201L, List.of(join)));

        assertEquals(Map.of(201L, List.of(join)), kept);
    }
}
