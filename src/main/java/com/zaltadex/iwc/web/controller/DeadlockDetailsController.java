/*
 * Serves a single deadlock, chosen by db_id and dl_id, in several forms selected by the action
 * parameter. "info" returns a help page for a lock resource, lock mode, priority or victim impact
 * through the description dialog view, and runs before the deadlock-support check. "dxml" streams
 * the deadlock's XML as an .xdl download, and "edl" mails the deadlock and answers with the email
 * view. Any other value builds the "deadlockDetails" view with the time, unique objects, programs
 * and users, victim and survivor figures and the process list. The mail and details paths both
 * sort processes with one comparator: victims first, then longest impact, then most log used.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.idc.util.FileUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.deadlock.DeadlockWrapper;
import com.zaltadex.iwc.deadlock.ProcessWrapper;
import com.zaltadex.iwc.deadlock.mail.DeadlockMailProperties;
import com.zaltadex.iwc.deadlock.service.DeadlockDataService;
import com.zaltadex.iwc.mail.exceptions.MailException;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.StaticResourcesService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.util.HtmlUtils;

/**
 * Setters must be called before use: the data service for every deadlock path, the static
 * resources service and the description view for help pages, and the email view for the mail
 * action.
 */
public class DeadlockDetailsController extends AbstractRepoController {
   /**
    * Display format for the deadlock time in the details view: full weekday name, month, day, year
    * and a 12-hour clock with seconds and AM/PM marker.
    */
   private static final String DATE_FORMAT_DISP = "EEEE MMM d, yyyy  h:mm:ss a";
   /**
    * Hyphen-separated timestamp appended to "deadlock-" to form the download file name.
    */
   private static final String DATE_FORMAT_FILE = "MMM-dd-yyyy-hh-mm-ss";

   /**
    * dl_id names the deadlock request parameter; the three action values below pick the handler in
    * handleRequest.
    */
   private static final String DEADLOCK_ID = "dl_id";
   private static final String ACTION_DOWNLOAD_XML = "dxml";
   private static final String ACTION_INFORMATION = "info";
   private static final String EMAIL_DEADLOCK = "edl";

   /**
    * Values of the "type" parameter that pick which family of help page getDeadlockHelp reads.
    */
   private static final String RESOURCE_INFORMATION = "ri";
   private static final String MODE_INFORMATION = "mi";
   private static final String PRIORITY_INFORMATION = "pi";
   private static final String IMPACT_INFORMATION = "ii";

   private DeadlockDataService deadlockDataService;
   private StaticResourcesService staticResourcesService;
   private View emailView;
   private View descDialogView;

   /**
    * Loaded once per controller instance for the default locale; supplies the mail-server error
    * text.
    */
   private final ResourceBundle resourceBundle = ResourceBundle.getBundle("iwcMessages");

   /**
    * @param deadlockDataService the deadlockDataService to set
    */
   public void setDeadlockDataService(DeadlockDataService deadlockDataService) {
      this.deadlockDataService = deadlockDataService;
   }

   /**
    * Use StaticResourcesService to read the help pages.
    * 
    * @param staticResourcesService the new static resource service
    */
   public void setStaticResourcesService(StaticResourcesService staticResourcesService) {
      this.staticResourcesService = staticResourcesService;
   }

   /**
    * @param emailView the emailView to set
    */
   public void setEmailView(View emailView) {
      this.emailView = emailView;
   }

   /**
    * @param descDialogView the view to use for the description dialog for resource, mode, priority
    */
   public void setView(View descDialogView) {
      this.descDialogView = descDialogView;
   }

   @Override
   public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
      if (!SecurityUtils.isAuthenticated()) {
         return null;
      }

      String action = request.getParameter("action");
      Integer databaseId = getDatabaseId(request, "db_id");
      String deadlockId = request.getParameter(DEADLOCK_ID);

      logger.debug("dbId: {}", databaseId);
      logger.debug("dlId: {}", deadlockId);
      logger.debug("action: {}", action);

      Repository repository = getRepository();
      MonitoredDatabase monitoredDatabase = getMonitoredDatabase(repository, databaseId);

      Map<String, Object> modelMap = getModelMap(request, response);

      // Help lookups run before the support check, since they only read static help pages chosen
      // by database type and value.
      if (actionsEqual(action, ACTION_INFORMATION)) {
         return getDeadlockHelp(request, monitoredDatabase, modelMap);
      }

      boolean deadlockSupported = false;
      if (monitoredDatabase != null) {
         deadlockSupported = monitoredDatabase.isDeadlockSupported();
      }

      if (!deadlockSupported) {
         modelMap.put("err", "Deadlocks are not supported for this monitored database.");
         return new ModelAndView("deadlockDetails", "model", modelMap);
      }

      // If the deadlock is not found, the download is skipped and the request falls through to the
      // details path, which then reports that no details were found.
      if (actionsEqual(action, ACTION_DOWNLOAD_XML)) {
         DeadlockWrapper dlWrapper = deadlockDataService.getDeadlock(databaseId, deadlockId);
         if (dlWrapper.getDeadlock() != null) {
            SimpleDateFormat deadlockFileFormat = new SimpleDateFormat(DATE_FORMAT_FILE);
            // The name uses the same time value that the details view displays.
            String fileName = "deadlock-" + deadlockFileFormat.format(dlWrapper.getTimeOfDeadlockDpa()) + ".xdl";

            downloadXmlFile(fileName, dlWrapper.getXml(), response);
            return null;
         }
      }

      if (actionsEqual(action, EMAIL_DEADLOCK)) {
         DeadlockWrapper dlWrapper = deadlockDataService.getDeadlock(databaseId, deadlockId);
         // Sorted with the same comparator as the details view before it is handed to the mail
         // properties.
         dlWrapper.sort(getProcessWrapperComparator());

         String emailTo = request.getParameter("emailTo");
         String emailSubject = request.getParameter("emailSubject");
         String attachXML = request.getParameter("attachXDLFile");
         String emailDescription = request.getParameter("emailDescription");

         try {
            // Only the exact text "true" in attachXDLFile turns the XML attachment on.
            emailDeadlock(dlWrapper, emailTo, emailSubject, emailDescription, attachXML.equals("true"), databaseId);
         } catch (MailException me) {
            logger.warn("Error sending deadlock mail", me);
            modelMap.put("err", resourceBundle.getString("email.contacts.SMTP.Error"));
         } catch (Exception e) {
            logger.warn("Error sending deadlock mail", e);
            modelMap.put("err", "DPA was unable to send the message due to the following error: " + e
               + ". <br/> Check the DPA Web Client logs for more details.");
         }

         return new ModelAndView(emailView, modelMap);
      }

      try {
         DeadlockWrapper dlWrapper = deadlockDataService.getDeadlock(databaseId, deadlockId);

         if (dlWrapper.getDeadlock() == null) {
            modelMap.put("err", "No Deadlock Details were found.");
         } else {
            dlWrapper.sort(getProcessWrapperComparator());
            List<ProcessWrapper> processes = dlWrapper.getProcessWrappers();

            SimpleDateFormat deadlockDateFormat = new SimpleDateFormat(DATE_FORMAT_DISP);
            Timestamp deadlockTsDpa = dlWrapper.getTimeOfDeadlockDpa();
            List<?> uniqueObjects = dlWrapper.getUniqueObjects();
            List<?> uniquePrograms = dlWrapper.getUniquePrograms();
            List<?> uniqueUsers = dlWrapper.getUniqueUsers();

            modelMap.put("timeDpa", deadlockDateFormat.format(deadlockTsDpa));
            modelMap.put("objects", uniqueObjects);
            modelMap.put("programs", uniquePrograms);
            modelMap.put("users", uniqueUsers);
            modelMap.put("victimCount", dlWrapper.getVictimCount());

            // Formats the victim impact as a span starting at zero, so the value is shown as a
            // duration rather than as a point in time.
            String victimImpact = DateTimeUtils.dateDifferenceInTime(0L, dlWrapper.getVictimImpact().longValue(), true, true);
            modelMap.put("victimImpact", victimImpact);
            modelMap.put("survivorCount", dlWrapper.getSurvivorCount());

            modelMap.put("dbId", databaseId);
            modelMap.put("dlId", deadlockId);

            modelMap.put("processWrappers", processes);
            modelMap.put("sessionCount", processes.size());
            modelMap.put("resourceWrappers", dlWrapper.getResourceWrappers());

            // Any non-blank debug parameter flags the view and writes each process's timing to the
            // log.
            if (StringUtils.hasText(request.getParameter("debug"))) {
               modelMap.put("debug", Boolean.TRUE);
               logDebug(dlWrapper);
            }
         }
      } catch (Exception e) {
         logger.error("Deadlock List/Chart Exception", e);
         modelMap.put("err", e.toString());
      }

      return new ModelAndView("deadlockDetails", "model", modelMap);
   }

   private boolean actionsEqual(String action, String actionConstant) {
      return StringUtils.isNotEmpty(action) && action.equals(actionConstant);
   }

   private void downloadXmlFile(String fileName, String xmlText, HttpServletResponse resp) throws Exception {
      resp.setContentType("application/x-download");

      resp.setHeader("Content-Disposition", "attachment; filename=" + fileName);
      resp.setHeader("pragma", "");

      // try-with-resources closes both streams, so the response output is closed after the final
      // flush.
      try (InputStream in = new ByteArrayInputStream(xmlText.getBytes("UTF-8"));
           OutputStream out = resp.getOutputStream()) {

         byte[] buffer = new byte[4096];
         int len = -1;
         while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
         }

         out.flush();
      }
   }

   /**
    * Does nothing when no recipient is given, so a blank emailTo returns quietly and the view
    * shows no error.
    */
   private void emailDeadlock(DeadlockWrapper dl,
                              String emailTo,
                              String emailSubject,
                              String emailDescription,
                              boolean attachXML,
                              Integer databaseId) {
      if (StringUtils.hasText(emailTo)) {
         DeadlockMailProperties emailProps = new DeadlockMailProperties(dl, emailTo);
         emailProps.setSubject(emailSubject);
         emailProps.setHeader(emailDescription);
         emailProps.setAttachXML(attachXML);
         emailProps.setDatabaseId(databaseId);
         deadlockDataService.mailDeadlock(emailProps);
      }
   }

   /**
    * Looks up help in two passes. The first reads the page named after the exact value; if that
    * yields null, resource and mode lookups read the shared unknown page with its [???] marker
    * replaced by the escaped value. Any mode starting with "range", in any case, maps to one page;
    * for example RangeS-U on SQLSERVER reads mssql_lockmode_range.htm. Impact help always reads
    * victim_impact.htm.
    */
   private ModelAndView getDeadlockHelp(HttpServletRequest req, MonitoredDatabase database, Map<String, Object> modelMap) {
      String action = req.getParameter("type");
      String value = req.getParameter("val");
      String htmlPage = null;
      String localfileName = null;

      // first, try the help page for the exact value
      if (actionsEqual(action, RESOURCE_INFORMATION)) {
         localfileName = getResourceHelpPage(database, value);
         // First-pass names carry the request value, so they are passed through
         // cleanFileNameForDirectoryCharacters before reading; second-pass names are built from
         // the fixed word unknown.
         htmlPage = staticResourcesService.getPageAsHtml(FileUtils.cleanFileNameForDirectoryCharacters(localfileName));
      } else if (actionsEqual(action, MODE_INFORMATION)) {
         if (value.toLowerCase().startsWith("range")) {
            localfileName = getModeHelpPage(database, "range");
         } else {
            localfileName = getModeHelpPage(database, value);
         }
         htmlPage = staticResourcesService.getPageAsHtml(FileUtils.cleanFileNameForDirectoryCharacters(localfileName));
      } else if (actionsEqual(action, PRIORITY_INFORMATION)) {
         localfileName = getPriorityHelpPage(database, value);
         htmlPage = staticResourcesService.getPageAsHtml(FileUtils.cleanFileNameForDirectoryCharacters(localfileName));
      } else if (actionsEqual(action, IMPACT_INFORMATION)) {
         localfileName = getPriorityHelpPage(database, value);
         htmlPage = staticResourcesService.getPageAsHtml("victim_impact.htm");
      }

      // Map unidentified lock types and modes to the 'unknown' page.
      if (htmlPage == null) {
         if (actionsEqual(action, RESOURCE_INFORMATION)) {
            localfileName = getResourceHelpPage(database, "unknown");
            htmlPage = staticResourcesService.getPageAsHtml(localfileName);
            if (htmlPage != null) {
               htmlPage = htmlPage.replace("[???]", HtmlUtils.htmlEscape(value));
            }
         } else if (actionsEqual(action, MODE_INFORMATION)) {
            localfileName = getModeHelpPage(database, "unknown");
            htmlPage = staticResourcesService.getPageAsHtml(localfileName);
            if (htmlPage != null) {
               htmlPage = htmlPage.replace("[???]", HtmlUtils.htmlEscape(value));
            }
         }
      }

      // Both branches set solutionHtml; on failure it is null, and err names the file that could
      // not be read.
      if (htmlPage == null) {
         modelMap.put("err", "Unable to read resource: " + localfileName);
         modelMap.put("solutionHtml", htmlPage);
      } else {
         modelMap.put("solutionHtml", htmlPage);
      }

      return new ModelAndView(descDialogView, modelMap);
   }

   /**
    * For AZURESQLDB, AZURESQLMI and SQLSERVER the value becomes a lower-cased page name, for
    * example KEY gives mssql_lock_key.htm; for other database types the raw value is used as the
    * file name.
    */
   private String getResourceHelpPage(MonitoredDatabase mdb, String value) {
      DatabaseType dbType = mdb.getDatabaseType();
      switch (dbType) {
         case AZURESQLDB:
         case AZURESQLMI:
         case SQLSERVER:
            return "mssql_lock_" + value.toLowerCase() + ".htm";
         default:
            return value;
      }
   }

   /**
    * Same scheme with the mssql_lockmode_ prefix; for example X gives mssql_lockmode_x.htm.
    */
   private String getModeHelpPage(MonitoredDatabase mdb, String value) {
      DatabaseType dbType = mdb.getDatabaseType();
      switch (dbType) {
         case AZURESQLDB:
         case AZURESQLMI:
         case SQLSERVER:
            return "mssql_lockmode_" + value.toLowerCase() + ".htm";
         default:
            return value;
      }
   }

   /**
    * Same scheme with the mssql_deadlock_ prefix; for example LOW gives mssql_deadlock_low.htm.
    */
   private String getPriorityHelpPage(MonitoredDatabase mdb, String value) {
      DatabaseType dbType = mdb.getDatabaseType();
      switch (dbType) {
         case AZURESQLDB:
         case AZURESQLMI:
         case SQLSERVER:
            return "mssql_deadlock_" + value.toLowerCase() + ".htm";
         default:
            return value;
      }
   }

   /**
    * Logs at info level, although it runs only when the debug parameter is present. Each line
    * shows the last transaction start, or the last batch start when that is null, then V for
    * victim or S for survivor with the total impact time, then the process id. Processes with
    * neither time are not logged.
    */
   private void logDebug(DeadlockWrapper dlWrapper) {
      ZonedDateTime todZoned = DateTimeUtils.zdtFromMillis(dlWrapper.getTimeOfDeadlockUtc());
      logger.info("TimeOfDeadlock:  {}", DateTimeUtils.zdtToString(todZoned));
      for (ProcessWrapper pw : dlWrapper.getProcessWrappers()) {
         StringBuilder sb = new StringBuilder();

         ZonedDateTime tranBatchTime = pw.getProcess().getLastTranStarted();
         if (tranBatchTime == null) {
            tranBatchTime = pw.getProcess().getLastBatchStarted();
            sb.append("LastBatchStarted: ");
         } else {
            sb.append("LastTranStarted: ");
         }
         if (tranBatchTime != null) {
            sb.append(DateTimeUtils.zdtToString(tranBatchTime));
            sb.append(" (").append((pw.isVictim() ? "V " : "S ")).append(pw.getTotalImpactTime()).append(") ");
            sb.append(pw.getProcess().getId());
            logger.info(sb.toString());
         }
      }
   }

   /**
    * Multiplying by -1 reverses each ascending comparison, so victims come before survivors, then
    * larger total impact time first, then larger log used first. A missing log-used value counts
    * as -1 and sorts after any non-negative value. For example, two survivors with impact 30 and
    * 10 come out 30, then 10.
    */
   private Comparator<ProcessWrapper> getProcessWrapperComparator() {
      Comparator<ProcessWrapper> cmp = new Comparator<ProcessWrapper>() {
         @Override
         public int compare(ProcessWrapper o1, ProcessWrapper o2) {
            int result = Boolean.compare(o1.isVictim(), o2.isVictim());
            if (result != 0) {
               return result * -1;
            }
            result = Long.compare(o1.getTotalImpactTime(), o2.getTotalImpactTime());
            if (result != 0) {
               return result * -1;
            }
            return (Optional.ofNullable(o1.getProcess().getLogUsed()).orElse(-1L))
               .compareTo(Optional.ofNullable(o2.getProcess().getLogUsed()).orElse(-1L)) * -1;
         }
      };
      return cmp;
   }
}
