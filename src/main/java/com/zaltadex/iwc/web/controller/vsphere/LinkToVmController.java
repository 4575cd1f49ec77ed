/*
 * Handles the page and AJAX calls that link a monitored database to a vSphere virtual machine.
 * Requests first need a virtualization license, then a signed-in user, a repository and
 * repository-administrator rights. Two POST actions are answered as plain text through
 * LinkToVmAjaxView: one turns VM auto-link on, the other records a manual database-to-VM link.
 * Every other request renders a VM list, filtered when asked, with each VM's IP addresses
 * attached. Repository, permission and other failures are caught at the end and turned into the
 * error view.
 */
package com.zaltadex.iwc.web.controller.vsphere;

import com.zaltadex.idc.repo.RepositoryMonitor;
import com.zaltadex.idc.vsphere.VsphereLinkAdjuster;
import com.zaltadex.idc.vsphere.residency.VSphereResidencyService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.vsphere.dao.VSphereInventoryFromRepositoryDao;
import com.zaltadex.ignite.vsphere.domain.VSphereVirtualMachine;
import com.zaltadex.ignite.vsphere.service.VSphereInventoryService;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.web.controller.AbstractRepoController;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;
import com.telletix.dpa.logging.LoggingUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.RedirectView;

public class LinkToVmController extends AbstractRepoController {

    /**
     * Source of the core service context that supplies the vSphereInventoryService bean on each
     * listing request.
     */
    private RepositoryMonitor repositoryMonitor;
    /**
     * Records which VM a database resides on when a manual link is made.
     */
    private VSphereResidencyService residencyService;
    /**
     * The linked database is removed from this adjuster's map after a manual link.
     */
    private VsphereLinkAdjuster vSphereLinkAdjuster;

    /**
     * A single stateless view instance is shared by all requests; it only reads the model passed
     * to render.
     */
    private final LinkToVmAjaxView linkToVmAjaxView = new LinkToVmAjaxView();

    /**
     * Values of the "action" request parameter; any other value, or none, leads to the VM listing.
     */
    private static final String FILTER_ACTION = "3";
    private static final String SET_AUTO_LINK_MODE_ACTION = "4";
    private static final String LINK_ACTION = "8";

    /**
     * @param repositoryMonitor The repositoryMonitor to set.
     */
    public void setRepositoryMonitor(RepositoryMonitor repositoryMonitor) {
        this.repositoryMonitor = repositoryMonitor;
    }

    public void setResidencyService(VSphereResidencyService residencyService) {
        this.residencyService = residencyService;
    }

    public void setVsphereLinkAdjuster(VsphereLinkAdjuster vSphereLinkAdjuster) {
        this.vSphereLinkAdjuster = vSphereLinkAdjuster;
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // check license
        if (!licenseInformationService.isVirtualizationSupported()) {
            // Without a virtualization license, every request is redirected to main.iwc before any
            // parameter is read.
            return new ModelAndView(new RedirectView("main.iwc"));
        }

        // dbid is null when no database is requested; the listing works without it.
        Integer dbid = getDatabaseId(request, "db_id");
        String action = request.getParameter("action");
        String vm_id = request.getParameter("vm_id");
        String vm_name = request.getParameter("vm_name");

        String filterType = request.getParameter("filterType");
        String filterValue = request.getParameter("filterValue");

        logger.debug(
                "Database Id [{}] VM Id [{}] VM name [{}] Filter Type [{}] Filter Value [{}] Action [{}]",
                dbid, vm_id, vm_name, filterType, filterValue, action);

        IgniteUserDetails user = getIgniteUserDetails();
        Map<String, Object> modelMap = getModelMap(request, response);

        // With no signed-in user, the method skips all of this and returns the no-user view at the
        // end.
        if (user != null) {
            modelMap.put("user", user.getUsername());
            MonitoredDatabase db;
            try {
                Repository repo = getRepository();
                if (repo != null) {
                    modelMap.put("repo", repo);
                    modelMap.put("action", action);
                    // Only repository administrators get past this point; others reach the
                    // IgniteSecurityException branch below.
                    if (repo.getIsRepositoryAdministrator()) {
                        if (dbid != null) {
                            modelMap.put("db_id", dbid.toString());
                            db = repo.getDatabaseById(dbid);
                            modelMap.put("database", db);
                        } else {
                            // Both POST actions below call methods on db, so they rely on db_id
                            // being present.
                            db = null;
                        }

                        // Enable VM auto link mode for the repository and
                        // for this database
                        if (SET_AUTO_LINK_MODE_ACTION.equals(action) && isPost(request)) {
                            try {

                                // The repository-wide setting is updated before the database
                                // setting, so if the second update fails the repository stays in
                                // auto-link mode and the error is reported.
                                getIgniteParameterService().updateRepositoryParameterValue(
                                        Parameter.VM_AUTO_LINK, new ParameterValue(true));
                                getIgniteParameterService().updateDatabaseParameterValue(
                                        db.getId(), Parameter.VM_AUTO_LINK, new ParameterValue(true));
                            } catch (Exception e) {
                                // Clean up error message so it works in
                                // AJAX/JSON
                                String estr = "Unable to set the VM Auto Link Mode: " + e;
                                // Each double quote becomes a backslash and a quote, so that the
                                // text can be embedded in JSON; for example, a"b becomes a\"b.
                                estr = estr.replaceAll("\"", "\\\\\"");
                                String estr2 = "";
                                if (e.getCause() != null) {
                                    estr2 = getMessage("err.caused.by",
                                            new String[] { e.getCause().toString() });
                                    estr2 = estr2.replaceAll("\"", "\\\\\"");
                                }
                                logger.error("{} {}", estr, estr2, e);
                                modelMap.put("err", estr + " " + estr2);
                            }
                            // The AJAX view is returned on success and on failure; it writes
                            // "done" or the err text.
                            return new ModelAndView(linkToVmAjaxView, modelMap);
                        } else if (LINK_ACTION.equals(action) && isPost(request)) {
                            // Databases deployed on Azure, Amazon or Google are refused with a
                            // localized message, and no setting is changed.
                            DeploymentLocationType type = db.getDeployment();
                            if (type == DeploymentLocationType.AZURE) {
                                String err = getMessage("err.vm.repo.azure.forbidden");
                                modelMap.put("err", err);
                            } else if (type == DeploymentLocationType.AMAZON) {
                                String err = getMessage("err.vm.repo.amazon.forbidden");
                                modelMap.put("err", err);
                            } else if (type == DeploymentLocationType.GOOGLE) {
                                String err = getMessage("err.vm.repo.google.forbidden");
                                modelMap.put("err", err);
                            } else {
                                // Link the database and VM together, turning
                                // off auto link for this database
                                try {
                                    // Auto-link is switched off for this database first; a failure
                                    // in any later step leaves it off and is reported in err.
                                    getIgniteParameterService().updateDatabaseParameterValue(
                                            db.getId(), Parameter.VM_AUTO_LINK,
                                            new ParameterValue(false));

                                    // A missing or non-numeric vm_id throws here, and the catch
                                    // below reports it.
                                    Long vmId = Long.valueOf(vm_id);
                                    residencyService.updateDatabaseResidency(dbid, db.getName(),
                                            vmId, vm_name, true);
                                    vSphereLinkAdjuster.removeDBFromMap(dbid);

                                    // Clear any existing logging context
                                    MDC.clear();
                                    // Set entity name for logging to correct
                                    // directory
                                    MDC.put("name", db.getName());
                                    LoggingUtils.addQueueAppenderToLogger(this.getClass());

                                    logger.info("The database [{}] has been manually linked to the VM [{}].",
                                            db.getName(), vm_name);

                                    // The appender is removed right after the single message, and
                                    // the finally block clears the context even when linking
                                    // fails.
                                    LoggingUtils.removeQueueAppenderFromLogger(this.getClass());

                                } catch (Exception e) {
                                    // Clean up error message so it works in
                                    // AJAX/JSON
                                    String estr = "Unable to link the VM id " + vm_id
                                            + " to the database " + db.getName() + ": " + e;
                                    estr = estr.replaceAll("\"", "\\\\\"");
                                    String estr2 = "";
                                    if (e.getCause() != null) {
                                        estr2 = getMessage("err.caused.by",
                                                new String[] { e.getCause().toString() });
                                        estr2 = estr2.replaceAll("\"", "\\\\\"");
                                    }
                                    logger.error("{} {}", estr, estr2, e);
                                    modelMap.put("err", estr + " " + estr2);
                                } finally {
                                    // Clear the logging context
                                    MDC.clear();
                                }
                            }
                            return new ModelAndView(linkToVmAjaxView, modelMap);
                        }

                        // Pass the requested VM id on to the view
                        modelMap.put("vm_id", vm_id);
                        // The inventory service is looked up by bean name in the core context on
                        // each request rather than injected.
                        VSphereInventoryService vSphereInventoryService =
                                (VSphereInventoryService) repositoryMonitor.getCoreServiceContext().getBean(
                                        "vSphereInventoryService");
                        // limit of returned VM items
                        int limit = getIgniteParameterService().getRepositoryParameterValue(
                                Parameter.LIMIT_OF_VM_ITEMS).getInteger();

                        List<VSphereVirtualMachine> vms;

                        if (FILTER_ACTION.equals(action)) {

                            // valueOf throws on a missing or unknown filterType; the general catch
                            // below turns that into the error view.
                            vms = vSphereInventoryService.getVirtualMachines(true /* includeLostVMs */, 
                                    limit, VSphereInventoryFromRepositoryDao.VirtualMachineFilterType.valueOf(filterType),
                                    filterValue);
                            modelMap.put("filterType", filterType);
                            modelMap.put("filterValue", filterValue);
                        } else {

                            vms = vSphereInventoryService.getVirtualMachines(true /* includeLostVMs */, 
                                    limit);
                        }

                        List<VirtualMachineLinkInformation> linkVMInfoList = new ArrayList<>();

                        // The IP map is fetched only when there are VMs, and a single map covers
                        // all of them.
                        if (!vms.isEmpty()) {

                            final Map<Long, List<String>> ipsMap = vSphereInventoryService.getIPAddressByVirtualMachineIdMap(
                                    true /* includeLostVMs */, 
                                    false /* returnAsIPV4 */);

                            for (VSphereVirtualMachine vsVm : vms) {
                                // A VM with no entry in the map gets a null list, which
                                // VirtualMachineLinkInformation handles.
                                List<String> ipsList = ipsMap.get(vsVm.getId());
                                linkVMInfoList.add(new VirtualMachineLinkInformation(vsVm, ipsList));
                            }
                        }       
                        
                        modelMap.put("vms", linkVMInfoList);
                        // The current repository auto-link value goes to the page along with the
                        // VM rows.
                        modelMap.put("repo_vm_auto_link", 
                                getIgniteParameterService().getRepositoryParameterValue(
                                        Parameter.VM_AUTO_LINK).getValue());
                        // This view receives the whole map under the single key "model"; the error
                        // views get the map directly.
                        return new ModelAndView("vsphere/linkToVM", "model", modelMap);
                    } else {
                       
                        // The anonymous exception subclass is caught by the
                        // IgniteSecurityException handler below, which reports the same fixed
                        // message.
                        throw new IgniteSecurityException("You do not have permission to link virtual machines to databases.") {
                            private static final long serialVersionUID = -7731706665745058017L;
                        };
                    }
                } else {
                    // Repository not available
                    String err = getMessage("err.repo.null");
                    logger.error(err);
                    modelMap.put("error_title", getMessage("main.error.title"));
                    modelMap.put("error_desc", err);
                    return new ModelAndView("error");
                }

            } catch (RepositoryAccessException rae) {
                String err = rae.getMessage();
                logger.error(err);
                modelMap.put("error_title", getMessage("main.error.title"));
                modelMap.put("error_desc", err);
                // For invalid credentials, the error description gets the localized help text
                // added after the exception message.
                if (rae instanceof InvalidRepositoryCredentialsException) {
                    modelMap.put(
                            "error_desc",
                            err + ' '
                                    + getMessage("error.xi.wrong.credentials.help"));
                }
                return new ModelAndView("error", modelMap);
            } catch (IgniteSecurityException ise) {
                String err = "You do not have permission to link virtual machines to databases.";
                logger.error(err);
                modelMap.put("error_title", getMessage("main.error.title"));
                modelMap.put("error_desc", err.trim());
                return new ModelAndView("error", modelMap);
            } catch (Exception e) {
                // Any other failure, such as a bad filterType or a null database, is shown with
                // its cause in a second description line.
                String err = "Link VM to DB Error: " + e.toString();
                String err2 = "";
                if (e.getCause() != null) {
                    err2 = getMessage("err.caused.by", new String[] { e.getCause().toString() });
                }
                logger.error("{} {}", err, err2, e);
                modelMap.put("error_title", getMessage("main.error.title"));
                modelMap.put("error_desc", err.trim());
                modelMap.put("error_desc2", err2.trim());
                return new ModelAndView("error", modelMap);
            }
        }
        // Reached only when getIgniteUserDetails returned null.
        return getNoUserModelAndView();
    }

    /**
     * Holds the VM fields the link page shows, copied once from the inventory VM, plus that VM's
     * IP list, which may be null.
     */
    public class VirtualMachineLinkInformation {

        private Long  id;
        private String name;
        private String dnsName;
        private String connectionName;
        private String hostName;
        private String clusterName;

        private List<String> ipList;

        VirtualMachineLinkInformation(VSphereVirtualMachine vsVm, List<String> ipList) {

            this.id = vsVm.getId();
            this.name = vsVm.getName();
            this.dnsName = vsVm.getDnsName();

            this.connectionName = vsVm.getConnectionName();
            this.hostName = vsVm.getHostName();
            this.clusterName = vsVm.getClusterName();

            this.ipList = ipList;
        }

        public boolean getIpAddressesExist() {
            // True only for a non-null, non-empty IP list.
            return ipList != null && !ipList.isEmpty();
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDnsName() {
            return dnsName;
        }

        public String getConnectionName() {
            return connectionName;
        }

        public String getHostName() {
            return hostName;
        }

        public String getClusterName() {
            return clusterName;
        }

        public List<String> getIpAddresses() {

            // A null list is replaced by an empty one, so the view can iterate without a null
            // check.
            if (ipList != null) {
                return ipList;
            } else {
                return Collections.<String>emptyList();
            }
        }
    }

    /**
     * Write the ajax text response to the client
     *
     */
    private final class LinkToVmAjaxView implements View {

        @Override
        public String getContentType() {
            return "text/plain";
        }

        /**
         * Writes "err|99" followed by the message when err has text, and otherwise "html|99done".
         */
        @Override
        public void render(Map<String, ?> map, HttpServletRequest request, HttpServletResponse response)
                throws Exception {
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter writer = response.getWriter();

            String err = (String) map.get("err");
            // Spring's hasText treats null, empty and whitespace-only err as no error, so those
            // write the success text.
            if (StringUtils.hasText(err)) {
                writer.print("err|99" + err);
            } else {
                writer.print("html|99done");
            }
            writer.flush();
        }
    }
}
