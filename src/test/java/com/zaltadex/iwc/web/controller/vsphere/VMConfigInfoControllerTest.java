/*
 * Drives VMConfigInfoController.handleRequest through a VM whose configuration lookup fails as
 * unreachable while the credentials lookup also fails. It expects the error view with "Invalid
 * CyberArk query." as error_desc and one failure notification for id 7. Collaborators are either
 * reflection proxies from stub, which answer by method name, or anonymous subclasses that override
 * the controller's own hooks for user, model map, repository and messages. The notifyFailure
 * override records each id in a list the test owns, so the last assertion can read what the
 * controller reported.
 */
package com.zaltadex.iwc.web.controller.vsphere;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltadex.idc.repo.RepositoryMonitor;
import com.zaltadex.idc.vsphere.exceptions.VSphereDataAccessException;
import com.zaltadex.idc.vsphere.exceptions.VSphereEntityNotFoundException;
import com.zaltadex.idc.vsphere.service.VSphereEntityConfigurationInformationService;
import com.zaltadex.ignite.license.service.LicenseInformationService;
import com.zaltadex.ignite.license.service.LicenseStateService;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.ignite.vsphere.domain.VSphereServerType;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.notifications.credentials.CyberArkNotificationService;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.service.CredentialsService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.web.servlet.ModelAndView;

class VMConfigInfoControllerTest {

    @Test
    void failedCredentialsLookupForAnUnreachableVmGivesTheErrorPageAndNotifies() throws Exception {
        VSphereServer server = new VSphereServer(7, "vcenter1", VSphereServerType.VCENTER);
        // Every call of getConfigurationMapForVirtualMachine throws a VSphereDataAccessException
        // wrapping a not-found error for VM vm-12 on server 7, whatever arguments it gets.
        VSphereEntityConfigurationInformationService configInfo = stub(VSphereEntityConfigurationInformationService.class,
                Map.of("getConfigurationMapForVirtualMachine", new VSphereDataAccessException("VM not reachable",
                        new VSphereEntityNotFoundException(server, VSphereEntityType.VIRTUAL_MACHINE, "db-vm-01", "vm-12", null))));
        // Only getVsphereServerId is overridden; 7 matches the server id above and the id the test
        // expects to see notified.
        MonitoredDatabase database = new MonitoredDatabase(null, null) {
            @Override
            public Integer getVsphereServerId() {
                return 7;
            }
        };
        // getDatabaseById answers this database for any id, since the answer is not a map.
        Repository repository = stub(Repository.class, Map.of("getDatabaseById", database));
        List<Long> notified = new ArrayList<>();

        VMConfigInfoController controller = new VMConfigInfoController() {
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

            // Echoing the key keeps the controller from needing a message source; any text it
            // looks up comes back as its key.
            @Override
            protected String getMessage(String key) {
                return key;
            }
        };
        controller.setLicenseStateService(stub(LicenseStateService.class, Map.of()));
        controller.setLicenseInformationService(stub(LicenseInformationService.class, Map.of()));
        controller.setRepositoryMonitor(new RepositoryMonitor() {
            @Override
            public ApplicationContext getCoreServiceContext() {
                // getBean answers the configuration service for every overload and whatever bean
                // name or type is asked for.
                return stub(ApplicationContext.class, Map.of("getBean", configInfo));
            }
        });
        controller.setCredentialsInitializer(new CredentialsInitializer());
        // getCredentials is answered with a CredentialsException, the failed credentials lookup
        // the test name refers to.
        controller.setCredentialsService(stub(CredentialsService.class, Map.of("getCredentials", new CredentialsException("no credentials stored"))));
        controller.setCyberArkNotificationService(new CyberArkNotificationService(null, Set::of) {
            @Override
            public void notifyFailure(long monitorId) {
                notified.add(monitorId);
            }
        });

        // getParameter looks the name up in the inner map, so db_id gives "3", vm_id gives "12"
        // and any other name null; the response argument is null.
        ModelAndView page = controller.handleRequest(
                stub(HttpServletRequest.class, Map.of("getParameter", Map.of("db_id", "3", "vm_id", "12"))), null);

        assertEquals("error", page.getViewName());
        assertEquals("Invalid CyberArk query.", page.getModel().get("error_desc"));
        assertEquals(List.of(7L), notified);
    }

    /**
     * Answers each named method with the given value (a map is looked up by the first argument, an
     * exception is thrown); other methods give null or false.
     */
    @SuppressWarnings("unchecked")
    static <T> T stub(Class<T> type, Map<String, Object> answers) {
        // Checks run in order: an exception answer is thrown before the map test, and a map answer
        // is read with args[0], so a method whose real result is a map cannot be given one here.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            Object answer = answers.get(m.getName());
            if (answer instanceof RuntimeException) {
                throw (RuntimeException) answer;
            }
            if (answer instanceof Map) {
                return ((Map<?, ?>) answer).get(args[0]);
            }
            // A proxy returning null for a primitive boolean result fails with a
            // NullPointerException on unboxing, so an unanswered boolean method becomes false;
            // other primitive results get no such default.
            if (answer == null && m.getReturnType() == boolean.class) {
                return false;
            }
            return answer;
        });
    }
}
