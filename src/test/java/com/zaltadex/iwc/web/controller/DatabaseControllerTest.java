package com.zaltadex.iwc.web.controller;

import static com.zaltadex.test.ProxyStubs.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltadex.idc.repo.RepositoryMonitor;
import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.license.service.LicenseStateService;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.MonitoredDay;
import com.zaltadex.iwc.database.groups.DatabaseGroup;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.metrics.service.MetricDataProviderService;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.web.data.UserSession;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class DatabaseControllerTest {

    @Test
    void aTimeOfADayIsShownWhenTheSessionIntervalIsLongerThanADay() throws Exception {
        long day = 1704412800000L;
        long time = day + 10 * 3600_000L;
        MonitoredDatabase database = new MonitoredDatabase(null, null) {
            @Override
            public Integer getId() {
                return 1;
            }

            @Override
            public String getName() {
                return "MON1";
            }

            @Override
            public DatabaseType getDatabaseType() {
                return DatabaseType.MARIADB;
            }

            @Override
            public boolean isDeadlockSupported() {
                return false;
            }

            @Override
            public boolean isLockCollectionEnabled() {
                return false;
            }

            @Override
            public DatabaseGroup getDatabaseGroup() {
                return null;
            }

            @Override
            public MonitoredDay[] getMonitoredDays() {
                return new MonitoredDay[0];
            }

            @Override
            public MonitoredDay getMonitoredDay(long dayStart) {
                return null;
            }
        };
        Repository repository = proxy(Repository.class, (method, args) -> "getDatabaseById".equals(method) ? database : null);
        UserSession session = new UserSession(proxy(IgniteUserDetails.class, (method, args) -> "getUsername".equals(method) ? "dpa" : null));
        session.setTimeSliceInterval(TimeSliceInterval.TWO_DAYS);
        Map<String, Object> model = new HashMap<>();
        DatabaseController controller = new DatabaseController() {
            @Override
            protected UserSession getUserSession(HttpServletRequest request) {
                return session;
            }

            @Override
            protected Map<String, Object> getModelMap(HttpServletRequest request, RepositoryMonitor monitor, HttpServletResponse response) {
                return model;
            }

            @Override
            protected Repository getRepository() {
                return repository;
            }

            @Override
            protected IgniteProduct getProductMode(HttpServletRequest request, Repository repository) {
                return IgniteProduct.PERFORMANCE;
            }

            @Override
            protected String getMessage(String key) {
                return key;
            }

            @Override
            protected String getMessage(String key, Object[] params) {
                return key;
            }
        };
        controller.setLicenseStateService(proxy(LicenseStateService.class, (method, args) -> null));
        controller.setIgniteParameterService(proxy(IgniteParameterService.class, (method, args) -> new ParameterValue("24")));
        controller.setMetricDataProviderService(proxy(MetricDataProviderService.class, (method, args) -> null));
        Map<String, String> parameters = Map.of("db_id", "1", "day", "day!99" + day, "time", "10:00!99" + time);
        HttpServletRequest request = proxy(HttpServletRequest.class, (method, args) -> "getParameter".equals(method) ? parameters.get(args[0]) : null);

        controller.handleRequest(request, null);

        assertEquals(String.valueOf(time), model.get("lastTime"), String.valueOf(model.get("error_desc")));
    }
}
