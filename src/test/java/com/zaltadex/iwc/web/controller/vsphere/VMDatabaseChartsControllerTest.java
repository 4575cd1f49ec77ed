/*
 * Checks that the wait tab (action 2, tab 0) of VMDatabaseChartsController, when the report
 * service refuses the embedded report for missing privileges, gives a view whose rendered HTML
 * carries the waitTabErrorImg element with err.chart.no.permission as data-desc. It reuses stub
 * from VMConfigInfoControllerTest and the same overrides of the controller's user, model,
 * repository and message hooks.
 */
package com.zaltadex.iwc.web.controller.vsphere;

import static com.zaltadex.iwc.web.controller.vsphere.VMConfigInfoControllerTest.stub;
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
        // isVirtualizationSupported is answered true; every other license method falls back to
        // null or false.
        controller.setLicenseInformationService(stub(LicenseInformationService.class, Map.of("isVirtualizationSupported", true)));
        // getEmbeddedDatabaseReport throws InsufficientDatabasePrivilegesException for any
        // arguments, the missing permission the rendered error reports.
        controller.setReportServices(stub(ReportService.class, Map.of("getEmbeddedDatabaseReport",
                new InsufficientDatabasePrivilegesException("view charts", "REPO1", "user1", "db1"))));
        HttpServletRequest request = stub(HttpServletRequest.class, Map.of("getParameter", Map.of("action", "2", "db_id", "3", "tab", "0")));
        StringWriter body = new StringWriter();
        PrintWriter writer = new PrintWriter(body);

        ModelAndView tab = controller.handleRequest(request, null);
        // The view is rendered into body through the stubbed getWriter; since getMessage echoes
        // keys, the description attribute holds the key err.chart.no.permission rather than a
        // text.
        tab.getView().render(tab.getModel(), request, stub(HttpServletResponse.class, Map.of("getWriter", writer)));

        // The body is passed as the failure message, so a failed check prints the HTML that was
        // rendered.
        assertTrue(body.toString().contains("id=\"waitTabErrorImg\"") && body.toString().contains("data-desc=\"err.chart.no.permission\""), body.toString());
    }
}
