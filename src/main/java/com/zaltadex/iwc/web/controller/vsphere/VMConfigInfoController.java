/*
 * Serves the virtual machine configuration page for a monitored database, plus four AJAX fragments
 * that read the same request parameters. handleRequest first resolves the database, its vSphere
 * server id and the VM id. It then branches on the action parameter: 1 and 2 fill a host or
 * cluster VM inventory that InventoryView renders, 3 and 4 fill datastore settings that
 * StorageView renders, and any other value builds the full page from per-entity configuration maps
 * and tab names. Both inner views write a plain-text body that starts with an err or html marker
 * followed by HTML, escaping entity names and values through escape. Failures are mapped by
 * exception type onto the error view, and a credentials failure notifies about the server once its
 * id has been read.
 */
package com.zaltadex.iwc.web.controller.vsphere;

import com.zaltadex.idc.repo.RepositoryMonitor;
import com.zaltadex.idc.vsphere.exceptions.VSphereDataAccessException;
import com.zaltadex.idc.vsphere.exceptions.VSphereEntityAccessException;
import com.zaltadex.idc.vsphere.service.VSphereEntityConfigurationInformationService;
import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.ignite.vsphere.domain.VSphereServerType;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereClusterInventory;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereConfigurationCategory;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereEntityConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereEntityConfigurationParameter;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereHostInventory;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereVirtualMachineLimitedConfiguration;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.service.MetricDataProviderService;
import com.zaltadex.iwc.notifications.credentials.CyberArkNotificationService;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.web.controller.AbstractRepoController;
import com.zaltadex.iwc.web.supertab.SuperTabInfo;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.service.CredentialsRequestService;
import com.telletix.dpa.credentials.service.CredentialsService;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.util.HtmlUtils;

/**
 * Spring MVC controller whose collaborators are injected through the setters below. handleRequest
 * combines them with the repository and license helpers inherited from AbstractRepoController, and
 * the class keeps no per-request state in fields.
 */
public class VMConfigInfoController extends AbstractRepoController {

    /**
     * Collaborators supplied through the setters and dereferenced without null checks. The three
     * credential collaborators are touched only while handling a VSphereDataAccessException, and
     * the notification service only in the CredentialsException handlers.
     */
    private RepositoryMonitor repositoryMonitor;
    private MetricDataProviderService metricDataProviderService;
    private CredentialsInitializer credentialsInitializer;
    private CredentialsService credentialsService;
    private CredentialsRequestService credentialsRequestService;
    private CyberArkNotificationService cyberArkNotificationService;

    /**
     * Values of the action parameter that select an AJAX fragment instead of the full page. They
     * are compared with equals against the raw parameter, so a missing action (null) or any other
     * string falls through to the full configuration page.
     */
    private static final String AJAX_HOST_VM_ACTION = "1";
    private static final String AJAX_CLUSTER_VM_ACTION = "2";
    private static final String AJAX_VM_STORAGE_ACTION = "3";
    private static final String AJAX_HOST_STORAGE_ACTION = "4";

    /**
     * One instance of each view serves every request. Both render only from the model passed in
     * and hold no fields, so nothing carries over from one render to the next.
     */
    private final View inventoryView = new InventoryView();
    private final View storageView = new StorageView();

    public void setRepositoryMonitor(RepositoryMonitor repositoryMonitor) {
        this.repositoryMonitor = repositoryMonitor;
    }

    public void setMetricDataProviderService(MetricDataProviderService metricDataProviderService) {
        this.metricDataProviderService = metricDataProviderService;
    }

    public void setCredentialsInitializer(CredentialsInitializer credentialsInitializer) {
        this.credentialsInitializer = credentialsInitializer;
    }

    public void setCredentialsService(CredentialsService credentialsService) {
        this.credentialsService = credentialsService;
    }

    public void setCredentialsRequestService(CredentialsRequestService credentialsRequestService) {
        this.credentialsRequestService = credentialsRequestService;
    }

    public void setCyberArkNotificationService(CyberArkNotificationService cyberArkNotificationService) {
        this.cyberArkNotificationService = cyberArkNotificationService;
    }

    /**
     * Order of steps matters here: user check, repository, license overallocation check, database
     * resolution, demo shortcut, the four AJAX actions, then the full page. Without user details
     * only getNoUserModelAndView is returned and no other work is done.
     */
    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // db_id is only a fallback: a non-blank db_name below replaces it with the id looked up by
        // that name.
        Integer databaseId = getDatabaseId(request, "db_id");
        String dbName = request.getParameter("db_name");
        String tab = request.getParameter("tab");
        String vmTab = request.getParameter("vm_tab");
        String time = request.getParameter("time");
        String actionParam = request.getParameter("action");
        String vmId = request.getParameter("vm_id");
        String hostId = request.getParameter("host_id");
        String clusterId = request.getParameter("cluster_id");
        logger.debug("Database Id [{}] VM Id [{}] VM Tab [{}] Tab is [{}] Time Interval is [{}] Action is [{}]", databaseId, vmId, vmTab, tab, time, actionParam);
        
        IgniteUserDetails igniteUserDetails = getIgniteUserDetails();
        Map modelMap = getModelMap(request, repositoryMonitor, response);
        if (igniteUserDetails != null) {
            modelMap.put("user", igniteUserDetails.getUsername());
            // Declared outside the try so the CredentialsException handlers can report the server.
            // It stays null when the failure happens before the database is loaded, and then no
            // notification is sent.
            Integer serverId = null;
            try {
                final Repository repository = getRepository();
                if (repository != null) {
                    modelMap.put("repo", repository);
                    // Request parameters are copied into the model so the rendered view can read
                    // them back.
                    modelMap.put("action", actionParam);
                    modelMap.put("tab", tab);
                    modelMap.put("vm_tab", vmTab);
                    modelMap.put("time", time);
                    
                    // This check runs before the demo shortcut and every action, so an
                    // over-allocated license blocks the full page and all AJAX fragments alike.
                    if (getLicenseStateService().getLicenseOverallocationExists()) {
                        setOverallocationMessage(getMessage("main.error.title"), modelMap);
                        return new ModelAndView("error", modelMap);
                    }
                    
                    // A database name wins over db_id: with db_id=5 and a db_name given, the id
                    // looked up for that name is what goes into the model and selects the
                    // database.
                    if (StringUtils.hasText(dbName)) {
                        databaseId = getDatabaseIdFromName(dbName, repository);
                    }
                    modelMap.put("db_id", databaseId.toString());
    
                    final MonitoredDatabase monitoredDatabase = repository.getDatabaseById(databaseId);
                    modelMap.put("database", monitoredDatabase);
                    // Read before any vSphere call so the credential error handlers know which
                    // server to report.
                    serverId = monitoredDatabase.getVsphereServerId();
    
                    // Without a vm_id parameter, the VM linked to the monitored database is used.
                    // That same vmId also feeds action 3 and the full page.
                    if (!StringUtils.hasText(vmId)) {
                        vmId = String.valueOf(monitoredDatabase.getVirtualMachineId());
                    }
                    modelMap.put("vm_id", vmId);
    
                    final IgniteProduct currentProduct = getProductMode(request, repository);
                    // Demo mode returns the page with only the tab info. It never fetches the
                    // configuration service and reads no vSphere data.
                    if (repository.isDemoMode()) {
                        modelMap.put("superTabInfo", new SuperTabInfo(monitoredDatabase, metricDataProviderService.getMetricAlarmLevel(monitoredDatabase, currentProduct), currentProduct, "vmConfig"));
                        return new ModelAndView("vsphere/vmConfigInfo", "model", modelMap);
                    }
    
                    // The configuration service is fetched by bean name from the core service
                    // context on every request and cast to its service type.
                    VSphereEntityConfigurationInformationService vSphereConfigInfoService = (VSphereEntityConfigurationInformationService)repositoryMonitor.getCoreServiceContext().getBean("vSphereConfigInfoService");
    
                    // Action 1, the host VM inventory. Lookup failures, including a non-numeric
                    // host_id rejected by Long.valueOf, are caught here and handed to
                    // InventoryView as err text instead of reaching the outer handlers.
                    if (AJAX_HOST_VM_ACTION.equals(actionParam)) {
                        if (StringUtils.hasText(hostId)) {
                            try {
                                modelMap.put("hostInventory", vSphereConfigInfoService.getHostInventory(Long.valueOf(hostId)));
                            }
                            catch (Exception exception) {
                                modelMap.put("err", exception.toString());
                            }
                        }
                        else {
                            modelMap.put("err", "No host ID provided");
                        }
                        return new ModelAndView(inventoryView, modelMap);
                    }
    
                    // Action 2 also puts cluster_id into the model. Like action 1 it answers with
                    // InventoryView, which draws the cluster layout when hostInventory is absent.
                    if (AJAX_CLUSTER_VM_ACTION.equals(actionParam)) {
                        if (StringUtils.hasText(clusterId)) {
                            modelMap.put("cluster_id", clusterId);
                            try {
                                modelMap.put("clusterInventory", vSphereConfigInfoService.getClusterInventory(Long.valueOf(clusterId)));
                            }
                            catch (Exception exception) {
                                modelMap.put("err", exception.toString());
                            }
                        }
                        else {
                            modelMap.put("err", "No cluster ID provided");
                        }
                        return new ModelAndView(inventoryView, modelMap);
                    }
    
                    // Action 3 needs no extra id because vmId already defaults to the database's
                    // VM. A storageTableIndex of 1 makes StorageView name its table storageTable1.
                    if (AJAX_VM_STORAGE_ACTION.equals(actionParam)) {
                        try {
                            modelMap.put("datastoreConfigMap", vSphereConfigInfoService.getDatastoreConfigurationsForVirtualMachine(monitoredDatabase, Long.valueOf(vmId)));
                            modelMap.put("datastoreLabel", "Virtual Machine Datastores");
                            modelMap.put("storageTableIndex", "1");
                        }
                        catch (Exception exception) {
                            modelMap.put("err", exception.toString());
                        }
                        return new ModelAndView(storageView, modelMap);
                    }
    
                    // Action 4 mirrors action 3 for the host. It uses index 2, so the host table
                    // and its row ids are named storageTable2 and differ from the VM storage
                    // table.
                    if (AJAX_HOST_STORAGE_ACTION.equals(actionParam)) {
                        if (StringUtils.hasText(hostId)) {
                            try {
                                modelMap.put("datastoreConfigMap", vSphereConfigInfoService.getDatastoreConfigurationsForHost(monitoredDatabase, Long.valueOf(hostId)));
                                modelMap.put("datastoreLabel", "Host Datastores");
                                modelMap.put("storageTableIndex", "2");
                            }
                            catch (Exception exception) {
                                modelMap.put("err", exception.toString());
                            }
                        }
                        else {
                            modelMap.put("err", "No host ID provided");
                        }
                        return new ModelAndView(storageView, modelMap);
                    }
    
                    // Full page path. The service returns configurations keyed by entity type;
                    // only the VIRTUAL_MACHINE entry is required, while host and cluster entries
                    // are optional. A non-numeric vm_id makes Long.valueOf throw here, and that
                    // lands in the generic Exception handler.
                    Map<VSphereEntityType, VSphereEntityConfiguration> vSphereEntityConfigurationMap = vSphereConfigInfoService.getConfigurationMapForVirtualMachine(monitoredDatabase, Long.valueOf(vmId));
                    VSphereEntityConfiguration vmConfiguration = vSphereEntityConfigurationMap.get(VSphereEntityType.VIRTUAL_MACHINE);
                    if (vmConfiguration != null) {
                        // The first entries of tabList line up with configList. For a VM with host
                        // and cluster, tabList becomes Virtual Machine, Host, Cluster, Host VMs,
                        // Cluster VMs, VM Storage, Host Storage, and configList holds three maps.
                        // For a VM with neither, tabList is Virtual Machine, VM Storage and
                        // configList holds one map.
                        List configList = new ArrayList();
                        List tabList = new ArrayList();
                        tabList.add("Virtual Machine");
                        // LinkedHashMap keeps the categories in the order getCategories returns
                        // them, so the page lists them in that order.
                        Map configMap = new LinkedHashMap();
                        Collection<VSphereConfigurationCategory> virtualMachineConfigurationCategories = vmConfiguration.getCategories();
                        for (VSphereConfigurationCategory category : virtualMachineConfigurationCategories) {
                            configMap.put(category, vmConfiguration.getParameters(category));
                        }
                        configList.add(configMap);
                        VSphereEntityConfiguration hostConfiguration = vSphereEntityConfigurationMap.get(VSphereEntityType.HOST);
                        VSphereEntityConfiguration clusterConfiguration = vSphereEntityConfigurationMap.get(VSphereEntityType.CLUSTER);
                        // Cluster data is read only inside the host branch. A cluster entry
                        // without a host entry therefore adds no Cluster tab, no cluster map and
                        // no cluster_id.
                        if (hostConfiguration != null) {
                            tabList.add("Host");
                            Map hostMap = new LinkedHashMap();
                            Collection<VSphereConfigurationCategory> hostConfigurationCategories = hostConfiguration.getCategories();
                            for (VSphereConfigurationCategory category : hostConfigurationCategories) {
                                hostMap.put(category, hostConfiguration.getParameters(category));
                            }
                            configList.add(hostMap);
                            // host_id and cluster_id here are the ids of the resolved entities,
                            // not the request parameters of the same names.
                            modelMap.put("host_id", hostConfiguration.getEntity().getId());
    
                            if (clusterConfiguration != null) {
                                tabList.add("Cluster");
                                Map clusterMap = new LinkedHashMap();
                                Collection<VSphereConfigurationCategory> clusterConfigurationCategories = clusterConfiguration.getCategories();
                                for (VSphereConfigurationCategory category : clusterConfigurationCategories) {
                                    clusterMap.put(category, clusterConfiguration.getParameters(category));
                                }
                                configList.add(clusterMap);
                                modelMap.put("cluster_id", clusterConfiguration.getEntity().getId());
                            }
    
                            // The Host VMs and Cluster VMs tabs follow the configuration tabs and
                            // appear only when the matching entity was found.
                            tabList.add("Host VMs");
                            if (clusterConfiguration != null) {
                                tabList.add("Cluster VMs");
                            }
                        }
                        // VM Storage is always offered; Host Storage only when a host
                        // configuration exists.
                        tabList.add("VM Storage");
                        if (hostConfiguration != null) {
                            tabList.add("Host Storage");
                        }
    
                        modelMap.put("vm_config", vmConfiguration);
                        modelMap.put("configList", configList);
                        modelMap.put("tabList", tabList);
                        modelMap.put("superTabInfo", new SuperTabInfo(monitoredDatabase, metricDataProviderService.getMetricAlarmLevel(monitoredDatabase, currentProduct), currentProduct, "vmConfig"));
                        return new ModelAndView("vsphere/vmConfigInfo", "model", modelMap);
                    }
                    else {
                        // Reached when the service map has no VIRTUAL_MACHINE entry for the
                        // requested vmId.
                        final String error = "VM Configuration Error: Unable to find the virtual machine with id [" + vmId + "].";
                        modelMap.put("error_title", getMessage("main.error.title"));
                        modelMap.put("error_desc", error);
                        return new ModelAndView("error");
                    }
                }
                else {
                    final String error = getMessage("err.repo.null");
                    logger.error(error);
                    modelMap.put("error_title", getMessage("main.error.title"));
                    modelMap.put("error_desc", error);
                    return new ModelAndView("error");
                }
            }
            catch (VSphereDataAccessException exception) {
                if (exception.getCause() != null && exception.getCause() instanceof VSphereEntityAccessException) {
                    VSphereEntityAccessException entityAccessException = (VSphereEntityAccessException)exception.getCause();
                    modelMap.put("vmName", entityAccessException.getEntityName());
                    modelMap.put("vmNotFoundError", entityAccessException.getMessage());
                    VSphereServer server = entityAccessException.getServer();
                    // When CyberArk manages vSphere credentials, the pending credentials request
                    // is shown. Otherwise the stored username is shown. Either lookup can throw a
                    // CredentialsException, which is handled here as in the CredentialsException
                    // handler below.
                    try {
                        if (credentialsInitializer.isCyberArkEnabled(CredentialsType.VSPHERE)) {
                            modelMap.put("credentialsInfo", credentialsRequestService.getCredentialsRequest(server.getId().intValue()));
                        }
                        else {
                            modelMap.put("credentialsInfo", credentialsService.getCredentials(server.getId().intValue()).getUsername());
                        }
                    }
                    catch (CredentialsException credentialsException) {
                        if (serverId != null) {
                            cyberArkNotificationService.notifyFailure(serverId);
                        }
                        final String error = "Invalid CyberArk query.";
                        logger.error(error);
                        modelMap.put("error_title", getMessage("main.error.title"));
                        modelMap.put("error_desc", error.trim());
                        return new ModelAndView("error", modelMap);
                    }
                    // The description depends on the server type: a VCENTER server named vc01
                    // gives "vCenter vc01", and any other type gives "ESX/ESXi host" followed by
                    // the name.
                    String serverDescription;
                    if (server.getServerType() == VSphereServerType.VCENTER) {
                        serverDescription = "vCenter " + server.getName();
                    }
                    else {
                        serverDescription = "ESX/ESXi host " + server.getName();
                    }
                    modelMap.put("serverDescription", serverDescription);
    
                    return new ModelAndView("vsphere/vmConfigInfo", "model", modelMap);
                }
                else {
                    // Other data access failures go to the error view with the exception text and,
                    // when present, the cause formatted through the err.caused.by message.
                    final String error = "VM Configuration Error: " + exception.toString();
                    String causedBy = "";
                    if (exception.getCause() != null) {
                        causedBy = getMessage("err.caused.by", new String[] { exception.getCause().toString() });
                    }
                    logger.error("{} {}", error, causedBy, exception);
                    modelMap.put("error_title", getMessage("main.error.title"));
                    modelMap.put("error_desc", error.trim());
                    modelMap.put("error_desc2", causedBy.trim());
                    return new ModelAndView("error", modelMap);
                }
            }
            catch (RepositoryAccessException exception) {
                final String error = exception.getMessage();
                logger.error(error);
                modelMap.put("error_title", getMessage("main.error.title"));
                modelMap.put("error_desc", error);
                if (exception instanceof InvalidRepositoryCredentialsException) {
                    String wrongCredentials = getMessage("error.xi.wrong.credentials.help");
                    modelMap.put("error_desc", error + " " + wrongCredentials);
                }
                return new ModelAndView("error", modelMap);
            }
            catch (CredentialsException exception) {
                if (serverId != null) {
                    cyberArkNotificationService.notifyFailure(serverId);
                }
                final String error = "Invalid CyberArk query.";
                logger.error(error);
                modelMap.put("error_title", getMessage("main.error.title"));
                modelMap.put("error_desc", error.trim());
                return new ModelAndView("error", modelMap);
            }
            catch (IgniteSecurityException exception) {
                final String error = "You do not have permission to view VM Configuration page.";
                logger.error(error);
                modelMap.put("error_title", getMessage("main.error.title"));
                modelMap.put("error_desc", error.trim());
                return new ModelAndView("error", modelMap);
            }
            catch (Exception exception) {
                final String error = "VM Configuration Error: " + exception.toString();
                String causedBy = "";
                if (exception.getCause() != null) {
                    causedBy = getMessage("err.caused.by", new String[] { exception.getCause().toString() });
                }
                logger.error("{} {}", error, causedBy, exception);
                modelMap.put("error_title", getMessage("main.error.title"));
                modelMap.put("error_desc", error.trim());
                modelMap.put("error_desc2", causedBy.trim());
                return new ModelAndView("error", modelMap);
            }
        }
        else {
            return getNoUserModelAndView();
        }
    }

    /**
     * String.valueOf runs before HTML escaping, so a null value is written as the text null
     * instead of failing.
     */
    private static String escape(Object value) {
        return HtmlUtils.htmlEscape(String.valueOf(value));
    }

    /**
     * Writes the VM inventory fragment for actions 1 and 2 as text/plain. The body is err|99
     * followed by an escaped message, or html|99 followed by a sortable table.
     */
    private final class InventoryView implements View {

        @Override
        public String getContentType() {
            return "text/plain";
        }

        @Override
        public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            // try-with-resources closes the response writer once the fragment is written.
            try (PrintWriter writer = response.getWriter()) {
                String errorMessage = (String) model.get("err");
                // A non-blank err from the controller wins over any inventory data. It is
                // HTML-escaped because it carries exception text.
                if (StringUtils.hasText(errorMessage)) {
                    writer.print("err|99" + "<div class='global_desc_no_width'>" + HtmlUtils.htmlEscape(errorMessage) + "</div>");
                }
                else {
                    writer.print("html|99");
                    writer.print("<table class='sortable stats' width='98%' border='0' style='margin-left:7px;text-align:left;'>");
                    // Two header rows give eight leaf columns: Virtual Machine and Status span
                    // both rows, then three CPU and three memory columns. The colspan of 8 on host
                    // group rows relies on this count.
                    writer.print("<thead><tr style='text-align:center;'><th rowspan='2' style='cursor: pointer' class='sorttable_sorted'>Virtual Machine<span id='sorttable_sortfwdind'>&nbsp;&#x25BE;</span></th>");
                    writer.print("<th rowspan='2' class='sorttable_nosort'>Status</th>");
                    writer.print("<th class='sorttable_multicol_nosort' style='text-align:center;' colspan='3'>CPU</th>");
                    writer.print("<th class='sorttable_multicol_nosort' style='text-align:center;' colspan='3'>Memory</th></tr>");
                    writer.print("<tr><th class='sorttable_nosort'>vCPUs</th>");
                    writer.print("<th class='sorttable_nosort'>Shares</th>");
                    writer.print("<th class='sorttable_nosort'>Reservation</th>");
                    writer.print("<th class='sorttable_nosort'>Configured</th>");
                    writer.print("<th class='sorttable_nosort'>Shares</th>");
                    writer.print("<th class='sorttable_nosort'>Reservation</th></tr></thead>");

                    final VSphereHostInventory hostInventory = (VSphereHostInventory) model.get("hostInventory");
                    // A present hostInventory means action 1. Otherwise the model is treated as
                    // action 2 and clusterInventory is read.
                    if (hostInventory != null) {
                        outputVirtualMachineConfiguration(hostInventory.getVirtualMachineList(), writer, false, null);
                    }
                    else { // cluster inventory
                        final VSphereClusterInventory clusterInventory = (VSphereClusterInventory) model.get("clusterInventory");
                        final List<VSphereHostInventory> hostInventories = clusterInventory.getHostInventories();

                        // Each host gets a group row whose cell id is clusterVMTable_i, and its
                        // VMs get row ids clusterVMTable_i_j; the second host's first VM is
                        // clusterVMTable_1_0. The toggle link passes the cell id and its _image
                        // span id to treetable_toggleRow.
                        String clusterVMTableId = "clusterVMTable";
                        String hostTableId;
                        for (int i = 0; i < hostInventories.size(); i++) {
                            VSphereHostInventory inventory = hostInventories.get(i);
                            hostTableId = clusterVMTableId + "_" + i;

                            StringBuilder sb = new StringBuilder();
                            // data-nosort carries the same host id on the group row. The context
                            // path is prefixed so the icon URL resolves relative to the
                            // application's deployment path.
                            sb.append("<tr data-nosort='" + hostTableId + "' ><td id='").append(hostTableId).append("' style='text-align:left;' colspan='8'><b>");
                            sb.append("<a href='#' style='outline:none;' onclick='treetable_toggleRow(\"").append(hostTableId).append("\",\"").append(hostTableId).append("_image\");'>");
                            sb.append("<span id='").append(hostTableId).append("_image'><img src='").append(request.getContextPath()).append("/pages/images/svg/triangle_down.svg' width='14' height='14' style='border:none'/></span></a> ");
                            sb.append(escape(inventory.getHostName())).append(" (Host)");
                            sb.append("</b></td></tr>");
                            writer.print(sb);

                            outputVirtualMachineConfiguration(inventory.getVirtualMachineList(), writer, true, hostTableId);
                        }
                    }
                    writer.print("</table>");
                }
                writer.flush();
            }
        }

        /**
         * Writes one row per VM. With a hostTableId, the row id is that id plus _ and the VM
         * index, tying the row to its host group; action 1 passes null and gets rows without ids.
         * addIndentation puts non-breaking spaces before the name so cluster rows sit under their
         * host.
         */
        private void outputVirtualMachineConfiguration(List<VSphereVirtualMachineLimitedConfiguration> inventory, PrintWriter writer, boolean addIndentation, String hostTableId) {
            for (int i = 0; i < inventory.size(); i++) {
                VSphereVirtualMachineLimitedConfiguration vmConfig = inventory.get(i);
                if (hostTableId != null) {
                    String vmRowIndex = hostTableId + "_" + i;
                    writer.print("<tr id='" + vmRowIndex + "'><td style='text-align:left;width:250px;'>");
                }
                else {
                    writer.print("<tr><td style='text-align:left;width:250px;'>");
                }
                if (addIndentation) {
                    writer.println("&nbsp;&nbsp;&nbsp;");
                }
                writer.print(escape(vmConfig.getName()) + "</td>");
                writer.print("<td>" + escape(vmConfig.getPowerState()) + "</td>");
                // Each numeric cell shows the display getter but carries the raw value getter in
                // sorttable_customkey, so sorting follows the value rather than the displayed
                // text.
                writer.print("<td sorttable_customkey='" + vmConfig.getCpuCountValue() + "'>" + vmConfig.getCpuCount() + "</td>");
                writer.print("<td sorttable_customkey='" + vmConfig.getCpuSharesValue() + "'>" + vmConfig.getCpuShares() + "</td>");
                writer.print("<td sorttable_customkey='" + vmConfig.getCpuReservationValue() + "'>" + vmConfig.getCpuReservation() + "</td>");
                writer.print("<td sorttable_customkey='" + vmConfig.getConfiguredMemoryValue() + "'>" + vmConfig.getConfiguredMemory() + "</td>");
                writer.print("<td sorttable_customkey='" + vmConfig.getMemorySharesValue() + "'>" + vmConfig.getMemoryShares() + "</td>");
                writer.print("<td sorttable_customkey='" + vmConfig.getMemoryReservationValue() + "'>" + vmConfig.getMemoryReservation() + "</td></tr>");
            }
        }
    }

    /**
     * Writes the datastore fragment for actions 3 and 4, using the same err|99 and html|99 framing
     * as InventoryView.
     */
    private final class StorageView implements View {

        @Override
        public String getContentType() {
            return "text/plain";
        }

        @Override
        public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            try (PrintWriter writer = response.getWriter()) {
                String errorMessage = (String) model.get("err");
                if (StringUtils.hasText(errorMessage)) {
                    writer.print("err|99" + "<div class='global_desc_no_width'>" + HtmlUtils.htmlEscape(errorMessage) + "</div>");
                }
                else {
                    writer.print("html|99");
                    Map<String, List<VSphereEntityConfigurationParameter>> datastoreConfigMap = (Map<String, List<VSphereEntityConfigurationParameter>>) model.get("datastoreConfigMap");
                    // A null or empty map gives html|99 followed by "No datastores found" instead
                    // of an empty table.
                    if (datastoreConfigMap != null && !datastoreConfigMap.isEmpty()) {
                        // A storageTableIndex of 1 or 2 yields table id storageTable1 or
                        // storageTable2. The label is written exactly as the controller set it.
                        String tableId = "storageTable" + model.get("storageTableIndex");
                        writer.print("<span style='margin-left:10px;font-weight:bold;font-size:larger'>" + model.get("datastoreLabel") + "</span>");
                        writer.print("<table id='" + tableId + "' class='stats' width='98%' border='0' style='margin-left:7px;text-align:left;'>");

                        int bodyRowIndex = 0;
                        for (Map.Entry<String, List<VSphereEntityConfigurationParameter>> entry : datastoreConfigMap.entrySet()) {
                            String datastore = entry.getKey();
                            List<VSphereEntityConfigurationParameter> configList = entry.getValue();
                            // Each datastore gets header id tableId_n in map iteration order, and
                            // its parameters get rows tableId_n_m. The first parameter of the
                            // second datastore in storageTable2 has id storageTable2_1_0.
                            String headerRowId = tableId + "_" + bodyRowIndex;
                            StringBuilder builder = new StringBuilder();
                            builder.append("<tr><th id='").append(headerRowId).append("' colspan='2'>");
                            builder.append("<a href='#' style='outline:none;' onclick='treetable_toggleRow(\"").append(headerRowId).append("\",\"").append(headerRowId).append("_image\");'>");
                            builder.append("<span id='").append(headerRowId).append("_image'><img src='").append(request.getContextPath()).append("/pages/images/svg/triangle_down.svg' width='14' height='14' style='border:none'/></span></a> ");
                            builder.append(escape(datastore));
                            builder.append("</th></tr>");
                            writer.print(builder);
                            int configRowIndex = 0;
                            for (VSphereEntityConfigurationParameter configuration : configList) {
                                String rowId = headerRowId + "_" + configRowIndex;
                                StringBuilder configbuilder = new StringBuilder("<tr id='" + rowId + "'><td style='width:150px;padding-left:10px;font-weight:bold;'>");
                                configbuilder.append(escape(configuration.getName()));
                                configbuilder.append("</td>");
                                configbuilder.append("<td>");
                                // Multi-value parameters list their values separated by <br>, each
                                // escaped, so values [a, b, c] become a<br>b<br>c. The first value
                                // is read without a size check, so such a parameter is expected to
                                // carry at least one value.
                                if (configuration.isMultiValue()) {
                                    List<String> values = configuration.getValues();
                                    configbuilder.append(escape(values.get(0)));
                                    for (int index = 1; index < values.size(); index++) {
                                        configbuilder.append("<br>").append(escape(values.get(index)));
                                    }
                                }
                                else {
                                    configbuilder.append(escape(configuration.getValue()));
                                }
                                configbuilder.append("</td></tr>");
                                writer.print(configbuilder.toString());
                                configRowIndex++;
                            }
                            bodyRowIndex++;
                        }
                        writer.print("</table>");
                    }
                    else {
                        writer.print("No datastores found");
                    }
                }
                writer.flush();
            }
        }
    }
}
