/*
 * Serves one AJAX endpoint for repository administrators that either lists the databases linked to
 * virtual machines or unlinks one database from its VM. handleRequest checks the user, loads the
 * repository and database, dispatches on the "action" parameter, and puts results or an "err"
 * message into the model. Two inner View classes turn that model into plain-text replies: records
 * are separated by "|99" and fields by "!99". Most failures, including missing permission, end up
 * as an "err|99" reply rather than an error page.
 */
package com.zaltadex.iwc.web.controller.vsphere;

import com.zaltadex.idc.vsphere.VSphereLinkedDatabase;
import com.zaltadex.idc.vsphere.VsphereLinkAdjuster;
import com.zaltadex.idc.vsphere.residency.VSphereResidencyService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.web.controller.AbstractRepoController;
import com.telletix.dpa.logging.LoggingUtils;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * Needs setResidencyService and setVsphereLinkAdjuster called before any request, since both
 * services are used without null checks.
 */
public class UnlinkFromVmController extends AbstractRepoController {

    private VSphereResidencyService residencyService;
    private VsphereLinkAdjuster vSphereLinkAdjuster;

    /**
     * Both views keep no state of their own, so one instance of each is shared by all requests.
     */
    private final UnlinkFromVmAjaxView unlinkFromVmAjaxView = new UnlinkFromVmAjaxView();
    private final UnlinkDataAjaxView unlinkDataAjaxView = new UnlinkDataAjaxView();

    /**
     * Values of the "action" request parameter; any other value falls through to the "error" view.
     */
    private static final String GET_DB_DATA_TO_UNLINK_ACTION = "1";
    private static final String UNLINK_DB_FROM_VM_ACTION = "2";

    public void setResidencyService(VSphereResidencyService residencyService) {
        this.residencyService = residencyService;
    }

    public void setVsphereLinkAdjuster(VsphereLinkAdjuster vsphereLinkAdjuster) {
        this.vSphereLinkAdjuster = vsphereLinkAdjuster;   
    }

    /**
     * Returns the no-user view when nobody is logged in, the "error" view for an unknown action,
     * and one of the two text views otherwise.
     */
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

        final Integer dbId = getDatabaseId(request, "db_id");
        final String action = request.getParameter("action");
        logger.debug("Database Id [{}] Action [{}]", dbId, action);

        MonitoredDatabase database;

        final IgniteUserDetails userDetails = getIgniteUserDetails();
        final Map modelMap = getModelMap(request, response);
        if (userDetails != null) {
            modelMap.put("user", userDetails.getUsername());

            Repository repo = null;
            try {
                repo = getRepository();
                if (repo != null) {
                    modelMap.put("repo", repo);
                    modelMap.put("action", action);

                    // Non-administrators reach the throw below, which the IgniteSecurityException
                    // handler turns into a text error.
                    if (repo.getIsRepositoryAdministrator()) {
                        database = null;
                        // Without db_id, database stays null and db_id is left out of the model,
                        // so the list view flags no row as selected.
                        if (dbId != null) {
                            modelMap.put("db_id", dbId.toString());
                            database = repo.getDatabaseById(dbId);
                            modelMap.put("database", database);
                        }

                        if (UNLINK_DB_FROM_VM_ACTION.equals(action)) {
                            if (isPost(request)) {
                                try {
                                    // Steps run in order (auto-link parameter set to false,
                                    // residency cleared, map entry removed); if one throws, the
                                    // later steps are skipped while earlier ones stay applied.
                                    getIgniteParameterService().updateDatabaseParameterValue(database.getId(),
                                            Parameter.VM_AUTO_LINK,
                                            new ParameterValue(false));

                                    residencyService.clearDatabaseResidency(dbId, database.getName(), true);
                                    vSphereLinkAdjuster.removeDBFromMap(dbId);
                                    // MDC is emptied and tagged with the database name so the info
                                    // line below carries it; the queue appender is attached only
                                    // for that single message.
                                    MDC.clear();
                                    MDC.put("name", database.getName());
                                    LoggingUtils.addQueueAppenderToLogger(this.getClass());
                                    logger.info("The database [{}] has been manually unlinked from its virtual machine.", database.getName());
                                    LoggingUtils.removeQueueAppenderFromLogger(this.getClass());

                                }
                                catch (Exception e) {
                                    String err = "Unable to unlink the database instance " + database.getName() + " from its virtual machine: " + e;
                                    // Double quotes are backslash-escaped, so a message containing
                                    // say "x" becomes say \"x\".
                                    err = err.replaceAll("\"", "\\\\\"");
                                    String causedBy = "";
                                    if (e.getCause() != null) {
                                        causedBy = getMessage("err.caused.by", new String[]{e.getCause().toString()});
                                        causedBy = causedBy.replaceAll("\"", "\\\\\"");
                                    }
                                    logger.error(err + " " + causedBy, e);
                                    modelMap.put("err", err + " " + causedBy);
                                }
                                finally {
                                    // Clears the name from this thread's MDC on both success and
                                    // failure, so later log lines on the thread are not tagged
                                    // with it.
                                    MDC.clear();   
                                }
                                // With no "err" in the model the view replies "html|99done".
                                return new ModelAndView(unlinkFromVmAjaxView, modelMap);
                            }
                            else {
                                // A non-POST unlink request is refused here without touching any
                                // service.
                                return methodNotAllowed(response, modelMap);
                            }
                        }
                        else if (GET_DB_DATA_TO_UNLINK_ACTION.equals(action)) {
                            try {
                                // A failure here is recorded in "err", but the repository
                                // auto-link value below is still read and the list view still
                                // renders.
                                List<VSphereLinkedDatabase> linkedDbs = residencyService.getLinkedDatabases();
                                modelMap.put("linkedDbs", linkedDbs);
                            }
                            catch (Exception e) {
                                String err = "Unable to get the linked database instances: " + e;
                                err = err.replaceAll("\"", "\\\\\"");
                                String causedBy = "";
                                if (e.getCause() != null) {
                                    causedBy = getMessage("err.caused.by", new String[]{e.getCause().toString()});
                                    causedBy = causedBy.replaceAll("\"", "\\\\\"");
                                }
                                logger.error(err + " " + causedBy, e);
                                modelMap.put("err", err + " " + causedBy);
                            }

                            Parameter paramVMAutoLink = Parameter.VM_AUTO_LINK;
                            // This call sits outside the try above, so an exception from it goes
                            // to the generic handler at the end and yields the unlink view instead
                            // of the list view.
                            modelMap.put("repo_vm_auto_link", getIgniteParameterService().getRepositoryParameterValue(paramVMAutoLink).getValue());

                            return new ModelAndView(unlinkDataAjaxView, modelMap);
                        }
                        else {
                            // Unknown action: these keys feed the "error" view returned after the
                            // if-chain.
                            modelMap.put("error_title", getMessage("main.error.title"));
                            modelMap.put("error_desc", "Invalid action.");
                        }
                    }
                    else {
                        // Thrown only to reach the IgniteSecurityException handler below, which
                        // replaces its text with its own message.
                        throw new IgniteSecurityException("You do not have permission to unlink virtual machines from databases.") {

                            private static final long serialVersionUID = -7731706665745058017L;
                        };
                    }

                    return new ModelAndView("error", modelMap);
                }
                else {
                    // A null repository is reported through the unlink view as an "err" reply.
                    final String err = getMessage("err.repo.null");
                    logger.error(err);
                    modelMap.put("err", err);
                    return new ModelAndView(unlinkFromVmAjaxView, modelMap);
                }
            }
            catch (RepositoryAccessException rae) {
                final String err = rae.getMessage();
                logger.error(err);
                modelMap.put("error_title", getMessage("main.error.title"));
                modelMap.put("error_desc", err);
                // Only invalid credentials add the help text to error_desc, yet "err" always gets
                // it; the unlink view reads only "err".
                if (rae instanceof InvalidRepositoryCredentialsException) {
                    modelMap.put("error_desc", err + " " + getMessage("error.xi.wrong.credentials.help"));
                }
                modelMap.put("err", err + " " + getMessage("error.xi.wrong.credentials.help"));
                return new ModelAndView(unlinkFromVmAjaxView, modelMap);
            }
            catch (IgniteSecurityException ise) {
                final String err = "You do not have permission to unlink virtual machines from databases.";
                logger.error(err);
                modelMap.put("err", err);
                return new ModelAndView(unlinkFromVmAjaxView, modelMap);
            }
            catch (Exception e) {
                // Unlike the inner handlers, this message and causedBy are not quote-escaped.
                final String err = "Link VM to DB Error: " + e.toString();
                String causedBy = "";
                if (e.getCause() != null) {
                    causedBy = getMessage("err.caused.by", new String[]{e.getCause().toString()});
                }
                logger.error(err + " " + causedBy, e);
                modelMap.put("err", err + " " + causedBy);
                return new ModelAndView(unlinkFromVmAjaxView, modelMap);
            }

        }
        else {
            return getNoUserModelAndView();
        }
    }

    /**
     * Writes "err|99" plus the message when "err" has text, else "html|99done"; all other model
     * keys are ignored.
     */
    private final class UnlinkFromVmAjaxView implements View {

        @Override
        public String getContentType() {
            return "text/plain";
        }

        @Override
        public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {

            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            final PrintWriter printWriter = response.getWriter();

            final String err = (String) model.get("err");
            // StringUtils.hasText treats null, empty and whitespace-only messages as no error.
            if (StringUtils.hasText(err)) {
                printWriter.print("err|99" + err);
            }
            else {
                printWriter.print("html|99done");
            }
            printWriter.flush();
        }
    }

    /**
     * Writes the linked-database list, or an "err|99" reply when "err" has text or the list is
     * null or empty.
     */
    private final class UnlinkDataAjaxView implements View {

        @Override
        public String getContentType() {
            return "text/plain";
        }

        @Override
        public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {

            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            final PrintWriter printWriter = response.getWriter();

            final String err = (String) model.get("err");
            final List dbs = (List) model.get("linkedDbs");
            // Compared below with each record's getDbID, so the selection mark depends on that id
            // equaling this string form of the requested id.
            final String dbId = (String) model.get("db_id");
            if (StringUtils.hasText(err)) {
                printWriter.print("err|99" + err);
            } else if (dbs == null || dbs.isEmpty()){
                    printWriter.print("err|99No monitored database instances are currently linked to virtual machines.");
            } else {
                StringBuilder sb = new StringBuilder(2048);
                sb.append("html");
                final String repoVMAutoLink = (String) model.get("repo_vm_auto_link");
                // The repository-wide auto-link value comes first, before any database record.
                sb.append("|99").append(repoVMAutoLink);

                // Each database adds one record of nine "!99"-separated fields; for a single
                // database matching db_id the reply reads html|99<repo
                // auto-link>|991!99<id>!99<name>!99<db ip>!99<vm id>!99<vm name>!99<vm ip>!99<1 or
                // 0>!99<ellipsized name>.
                for (Iterator it = dbs.iterator(); it.hasNext();) {
                    VSphereLinkedDatabase db = (VSphereLinkedDatabase) it.next();
                    sb.append("|99");
                    // The leading 1 marks the database whose id matches the requested db_id, 0
                    // marks every other row.
                    sb.append(db.getDbID().equals(dbId) ? "1" : "0");
                    sb.append("!99").append(db.getDbID()); //db id
                    sb.append("!99").append(db.getDbName()); //db name
                    sb.append("!99").append(db.getDatabaseIPAddress()); //db ip address
                    sb.append("!99").append(db.getVmId()); //vm id
                    sb.append("!99").append(db.getVmName()); //vm name
                    sb.append("!99").append(db.getVmIPAddress()); //vm ip address
                    // Booleans are sent as "1" or "0", matching the selection flag's format.
                    sb.append("!99").append(db.isVMAutoLinkingOn() ? "1" : "0"); // is vm auto link on
                    sb.append("!99").append(db.getDbNameEllipsized()); // ellipsized dbname
                }
                printWriter.print(sb);
            }
            printWriter.flush();
        }
    }

}
