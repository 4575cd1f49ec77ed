package com.zaltadex.iwc.web.controller.vsphere;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.idc.repo.RepositoryMonitor;
import com.zaltadex.ignite.license.service.LicenseInformationService;
import com.zaltadex.ignite.license.service.LicenseStateService;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.InsufficientDatabasePrivilegesException;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.ReportService;
import com.zaltadex.iwc.user.IgniteUserDetails;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.web.servlet.ModelAndView;

class VMDatabaseChartsControllerTest {

    @Test
    void waitTabWithoutChartPermissionRendersTheError() throws Exception {
        Repository repository = stub(Repository.class, Map.of("getDatabaseById", new MonitoredDatabase(null, null)));
        VMDatabaseChartsController controller = new VMDatabaseChartsController() {
            @Override
            protected IgniteUserDetails getIgniteUserDetails() {
                return stub(IgniteUserDetails.class, Map.of("getUsername", "admin"));
            }

            @Override
            protected Map<String, Object> getModelMap(HttpServletRequest request, RepositoryMonitor monitor, HttpServletResponse response) {
                return new HashMap<>();
            }

            @Override
            protected Repository getRepository() {
                return repository;
            }

            @Override
            protected String getMessage(String key) {
                return key;
            }
        };
        controller.setLicenseStateService(stub(LicenseStateService.class, Map.of()));
        controller.setLicenseInformationService(stub(LicenseInformationService.class, Map.of("isVirtualizationSupported", true)));
        controller.setReportServices(stub(ReportService.class, Map.of("getEmbeddedDatabaseReport",
                new InsufficientDatabasePrivilegesException("view charts", "REPO1", "user1", "db1"))));
        HttpServletRequest request = stub(HttpServletRequest.class, Map.of("getParameter", Map.of("action", "2", "db_id", "3", "tab", "0")));
        StringWriter body = new StringWriter();
        PrintWriter writer = new PrintWriter(body);

        ModelAndView tab = controller.handleRequest(request, null);
        tab.getView().render(tab.getModel(), request, stub(HttpServletResponse.class, Map.of("getWriter", writer)));

        assertTrue(body.toString().contains("id=\"waitTabErrorImg\"") && body.toString().contains("data-desc=\"err.chart.no.permission\""), body.toString());
    }

    /**
     * Answers each named method with the given value (a map is looked up by the first argument, an
     * exception is thrown); other methods give null or false.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            Object answer = answers.get(m.getName());
            if (answer instanceof RuntimeException) {
                throw (RuntimeException) answer;
            }
            if (answer instanceof Map) {
                return ((Map<?, ?>) answer).get(args[0]);
            }
            if (answer == null && m.getReturnType() == boolean.class) {
                return false;
            }
            return answer;
        });
    }
}
