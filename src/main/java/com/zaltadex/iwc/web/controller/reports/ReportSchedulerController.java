/*
 * Serves the report schedule management pages and the AJAX actions behind them. handleRequest
 * dispatches on the "f" request parameter. The view/edit function builds the edit-page model by
 * splitting contacts, contact groups, saved reports and report groups into selected and available
 * lists. Save and test email turn posted parameters into a Schedule and answer with plain text
 * written to the response, and delete removes a schedule by id. Before any dispatch, GET requests
 * for the three changing functions are refused, an over-allocated license yields the error view,
 * and non-administrators get only the overview page. ajaxUnloadReports is shared by save and test
 * email, and isIdInvalid guards every function that takes an id.
 */
package com.zaltadex.iwc.web.controller.reports;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.contacts.Contact;
import com.zaltadex.iwc.contacts.ContactGroup;
import com.zaltadex.iwc.contacts.ContactManagementService;
import com.zaltadex.iwc.core.ReportSchedulerManager;
import com.zaltadex.iwc.mail.MailService;
import com.zaltadex.iwc.reports.Report;
import com.zaltadex.iwc.reports.ReportGroup;
import com.zaltadex.iwc.reports.SavedReport;
import com.zaltadex.iwc.reports.schedule.Schedule;
import com.zaltadex.iwc.reports.schedule.ScheduleItem;
import com.zaltadex.iwc.reports.schedule.ScheduleTime;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.ReportSchedulerService;
import com.zaltadex.iwc.services.ReportService;
import com.zaltadex.iwc.user.IgniteUserDetails;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.HtmlUtils;

/**
 * This class is the controller for scheduled reports.
 *
 */
public class ReportSchedulerController extends AbstractReportController
{

    /**
     * View name returned for the list of schedules, and for every request that is neither handled
     * by a function nor rejected.
     */
    private static final String REPORT_SCHEDULE_OVERVIEW_PAGE = "scheduleManagement";

    private static final String REPORT_SCHEDULE_EDIT_PAGE = "scheduleEdit";

    /**
     * Function codes compared against the "f" request parameter; vfe is the only one allowed
     * through a GET.
     */
    private static final String FUNCTION_VIEW_EDIT_PAGE = "vfe";

    private static final String FUNCTION_SAVE_SCHEDULE = "fss";

    private static final String FUNCTION_DELETE_SCHEDULE = "fds";

    private static final String FUNCTION_SEND_TEST_EMAIL = "fste";

    /**
     * Collaborators are injected through the setters at the end of the class and must be set
     * before handleRequest runs.
     */
    private ReportSchedulerService reportSchedulerService;

    private ContactManagementService contactManagementService;

    private ReportService reportService;

    private ReportSchedulerManager reportSchedulerManager;

    /**
     * Used only to put the mail server display text into the model; it has a setter but no getter.
     */
    private MailService mailService;

    @Override
    public ModelAndView handleRequest(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        // Without a logged-in user nothing else is evaluated, not even the method check.
        IgniteUserDetails igniteUserDetails = getIgniteUserDetails();
        if (igniteUserDetails == null)
        {
            return getNoUserModelAndView();
        }
        Repository repository = getRepository();
        String function = request.getParameter("f");
        Map modelMap = getModelMap(request, response);

        // The method check comes before the license and administrator checks, so a GET for save,
        // delete or test email gets method-not-allowed whatever the user's role.
        if (!isPost(request) && function != null)
        {
            switch (function)
            {
            case FUNCTION_SAVE_SCHEDULE:
            case FUNCTION_DELETE_SCHEDULE:
            case FUNCTION_SEND_TEST_EMAIL:
                return methodNotAllowed(response, modelMap);
            }
        }

        // While the license is over-allocated, every function, including plain viewing, returns
        // the error view.
        if (getLicenseStateService().getLicenseOverallocationExists())
        {
            setOverallocationMessage(getMessage("main.error.title"), modelMap);
            return new ModelAndView("error", modelMap);
        }

        modelMap.put("repo", repository);
        modelMap.put("user", igniteUserDetails.getUsername());
        modelMap.put("smtpInfo", mailService.getMailServerDisplay());

        // The same flag is exposed to the view and used to gate all functions below.
        Boolean isAdministrator = repository.getIsRepositoryAdministrator();
        modelMap.put("userCanManageSchedules", isAdministrator);

        // Non-administrators get the overview view without the "schedules" list, because that list
        // is only added at the end of the administrator branch.
        if (!isAdministrator)
        {
            return new ModelAndView(REPORT_SCHEDULE_OVERVIEW_PAGE, "model", modelMap);
        }
        else
        {

            // A null or unrecognised function falls through all branches to the overview, which is
            // loaded with every schedule.
            if (function != null)
            {

                /*******************************************************************************************
                 * Function: View/Edit a Schedule
                 ********************************************************************************************/
                if (function.equals(FUNCTION_VIEW_EDIT_PAGE))
                {
                    String scheduleId = request.getParameter("id");

                    // isIdInvalid accepts an empty or missing id, which is how the edit page is
                    // opened for a new schedule.
                    if (isIdInvalid(modelMap, repository, scheduleId))
                    {
                        return new ModelAndView("error", modelMap);
                    }

                    Schedule reportSchedule = null;
                    // With no id, an empty Schedule is shown, so the edit page serves both
                    // creation and editing.
                    if (scheduleId != null && !scheduleId.isEmpty())
                    {
                        reportSchedule = getReportSchedulerService().getReportSchedule(repository, scheduleId);
                    }
                    else
                    {
                        reportSchedule = new Schedule();
                    }
                    modelMap.put("schedule", reportSchedule);

                    // When the schedule has no times, the timeValues and timeDisplays keys are not
                    // set at all.
                    if (reportSchedule.getTimes() != null)
                    {

                        ScheduleTime[] times = reportSchedule.getTimes();
                        // Two parallel arrays of the same length are built: a machine value for
                        // each time and a readable label in the same order.
                        String[] timeValues = new String[reportSchedule.getTimes().length];
                        String[] timeDisplays = new String[reportSchedule.getTimes().length];
                        for (int i = 0; i < reportSchedule.getTimes().length; i++)
                        {
                            // The value is type, day, and then the time's colon-separated parts,
                            // all joined by "!". This is the same shape the save function splits
                            // on "!" into five parts.
                            timeValues[i] = times[i].getType() + "!" + times[i].getDay() + "!"
                                    + times[i].getTime().replaceAll(":", "!");
                            StringBuffer buffer = new StringBuffer();
                            // Type "M" means monthly, where the day is a day of the month. Any
                            // other type is rendered as weekly, where day 1 is Sunday through day
                            // 7 Saturday.
                            if (times[i].getType().equals("M"))
                            {
                                buffer.append("Monthly - ");

                                switch (times[i].getDay())
                                {
                                case 1:
                                    buffer.append("1st at ");
                                    break;
                                case 2:
                                    buffer.append("2nd at ");
                                    break;
                                case 3:
                                    buffer.append("3rd at ");
                                    break;
                                // Day 100 stands for the last day of the month, whatever its
                                // length.
                                case 100:
                                    buffer.append("Last day of month at ");
                                    break;
                                // Every other monthly day is written as its number followed by "th
                                // at ", so day 15 gives "Monthly - 15th at ".
                                default:
                                    buffer.append(times[i].getDay());
                                    buffer.append("th at ");
                                    break;
                                }
                            }
                            else
                            {
                                buffer.append("Weekly - ");
                                switch (times[i].getDay())
                                {
                                case 1:
                                    buffer.append("Sunday at ");
                                    break;
                                case 2:
                                    buffer.append("Monday at ");
                                    break;
                                case 3:
                                    buffer.append("Tuesday at ");
                                    break;
                                case 4:
                                    buffer.append("Wednesday at ");
                                    break;
                                case 5:
                                    buffer.append("Thursday at ");
                                    break;
                                case 6:
                                    buffer.append("Friday at ");
                                    break;
                                case 7:
                                    buffer.append("Saturday at ");
                                    break;
                                }
                            }
                            // The part after the last colon is moved after a space. A getTime()
                            // value of "9:30:PM" would display as "9:30 PM", and a label might
                            // read "Weekly - Monday at 9:30 PM".
                            String time = times[i].getTime();
                            int lastColon = time.lastIndexOf(":");
                            buffer.append(time.substring(0, lastColon));
                            buffer.append(" ");
                            buffer.append(time.substring(lastColon + 1));
                            timeDisplays[i] = buffer.toString();
                        }
                        modelMap.put("timeValues", timeValues);
                        modelMap.put("timeDisplays", timeDisplays);
                    }

                    // SNMP contacts are excluded from the start, so they never appear as
                    // selectable contacts on the edit page.
                    Contact[] contacts = getContactManagementService().getContactsWithoutSNMP();
                    ContactGroup[] contactGroups = getContactManagementService().getContactGroups();
                    // A schedule keeps one id list that holds both contact ids and contact group
                    // ids, so each id is matched against both collections below.
                    String[] scheduleContactIds = reportSchedule.getContacts();

                    if (scheduleContactIds != null && scheduleContactIds.length > 0)
                    {

                        List<Contact> chosenContactList = new ArrayList<Contact>();
                        List<Contact> availContactList = new ArrayList<Contact>();
                        // This is a nested scan of contacts against schedule ids. A contact
                        // matched by an id goes to the selected list; otherwise it is available
                        // unless it is an SNMP contact. Ids that match no contact add nothing.
                        for (int i = 0; i < contacts.length; i++)
                        {
                            boolean chosen = false;
                            for (int j = 0; j < scheduleContactIds.length; j++)
                            {
                                if (contacts[i].getId().equals(scheduleContactIds[j]))
                                {
                                    chosen = true;
                                    chosenContactList.add(contacts[i]);
                                }
                            }
                            if (!chosen)
                            {
                                if (!contacts[i].isSnmpContact())
                                {
                                    availContactList.add(contacts[i]);
                                }
                            }
                        }
                        modelMap.put("selectedContacts", chosenContactList.toArray(new Contact[chosenContactList.size()]));
                        modelMap.put("availableContacts", availContactList.toArray(new Contact[availContactList.size()]));

                        List<ContactGroup> chosenGroupList = new ArrayList<ContactGroup>();
                        List<ContactGroup> availGroupList = new ArrayList<ContactGroup>();

                        // Groups are split the same way. Every unmatched group is available,
                        // because groups have no SNMP filter.
                        for (int i = 0; i < contactGroups.length; i++)
                        {
                            boolean groupChosen = false;
                            for (int j = 0; j < scheduleContactIds.length; j++)
                            {
                                if (contactGroups[i].getId().equals(scheduleContactIds[j]))
                                {
                                    groupChosen = true;
                                    chosenGroupList.add(contactGroups[i]);
                                }
                            }
                            if (!groupChosen)
                            {
                                availGroupList.add(contactGroups[i]);
                            }
                        }
                        modelMap.put("selectedContactGroups", chosenGroupList.toArray(new ContactGroup[chosenGroupList.size()]));
                        modelMap.put("availableContactGroups", availGroupList.toArray(new ContactGroup[availGroupList.size()]));
                    }
                    else
                    {
                        // With no saved contact ids, everything is offered as available and the
                        // selected keys are left unset.
                        modelMap.put("availableContacts", contacts);
                        modelMap.put("availableContactGroups", contactGroups);

                    }

                    ScheduleItem[] repToSchedule = reportSchedule.getItems();
                    SavedReport[] allSaved = getReportService().getSavedReports(repository);
                    ReportGroup[] allGroups = getReportService().getReportGroups(repository);
                    // Schedule items are either single reports (type "R") or report groups (any
                    // other type). The two list types are built separately.
                    if (repToSchedule != null && repToSchedule.length > 0)
                    {

                        List<SavedReport> availReportList = new ArrayList<SavedReport>();
                        List<String> chosenReportNameList = new ArrayList<String>();
                        List<String> chosenReportValueList = new ArrayList<String>();

                        // Names and values are filled in parallel. An "R" item whose report is
                        // null is skipped in both lists so their indexes stay aligned. Values take
                        // the form "R!id" or "G!id", prefixed by type.
                        for (int i = 0; i < repToSchedule.length; i++)
                        {
                            // Is report
                            if (repToSchedule[i].getType().equals("R"))
                            {
                                Report report = repToSchedule[i].getReport();
                                if (report != null)
                                {
                                    chosenReportNameList.add(report.getName());
                                    chosenReportValueList.add("R!" + report.getId());
                                }
                            }
                            else
                            {
                                // Is group
                                ReportGroup reportGroup = repToSchedule[i].getReportGroup();
                                // Group items are labelled with a "(GROUP) " prefix so that
                                // reports and groups can share one selected list.
                                chosenReportNameList.add("(GROUP) " + reportGroup.getName());
                                chosenReportValueList.add("G!" + reportGroup.getId());
                            }

                        }
                        String[] chosenReportNames = chosenReportNameList.toArray(new String[chosenReportNameList.size()]);
                        String[] chosenReportValues = chosenReportValueList.toArray(new String[chosenReportValueList.size()]);

                        modelMap.put("selectedReportNames", chosenReportNames);
                        modelMap.put("selectedReportValues", chosenReportValues);

                        // Available Reports
                        if (allSaved != null)
                        {
                            // A saved report stays available unless some "R" item's item id equals
                            // its report id. Group items are ignored in this comparison.
                            for (int i = 0; i < allSaved.length; i++)
                            {
                                boolean chosen = false;
                                for (int j = 0; j < repToSchedule.length; j++)
                                {
                                    if (repToSchedule[j].getType().equals("R"))
                                    {
                                        if (allSaved[i].getReportId().equals(repToSchedule[j].getItemId()))
                                        {
                                            chosen = true;
                                        }
                                    }
                                }
                                if (!chosen)
                                {
                                    availReportList.add(allSaved[i]);
                                }
                            }
                        }

                        // Available Groups
                        List<ReportGroup> availGroupList = new ArrayList<ReportGroup>();

                        // Report groups are filtered the same way, but only against items whose
                        // type is exactly "G".
                        if (allGroups != null)
                        {
                            for (int i = 0; i < allGroups.length; i++)
                            {
                                boolean chosen = false;
                                for (int j = 0; j < repToSchedule.length; j++)
                                {
                                    if (repToSchedule[j].getType().equals("G"))
                                    {
                                        if (allGroups[i].getId().equals(repToSchedule[j].getItemId()))
                                        {
                                            chosen = true;
                                        }
                                    }
                                }
                                if (!chosen)
                                {
                                    availGroupList.add(allGroups[i]);
                                }
                            }
                        }
                        modelMap.put("availableReports", availReportList.toArray(new SavedReport[availReportList.size()]));
                        modelMap.put("availableReportGroups", availGroupList.toArray(new ReportGroup[availGroupList.size()]));

                    }
                    else
                    {
                        // With no scheduled items, the service results are passed through
                        // unchanged, so these entries may be null if the service returns null.
                        modelMap.put("availableReports", allSaved);
                        modelMap.put("availableReportGroups", allGroups);
                    }
                    return new ModelAndView(REPORT_SCHEDULE_EDIT_PAGE, "model", modelMap);
                }

                /*******************************************************************************************
                 * Function: Save a Schedule
                 ********************************************************************************************/
                else if (function.equals(FUNCTION_SAVE_SCHEDULE))
                {
                    // Save answers the AJAX caller with plain text on the writer and returns null,
                    // so Spring renders no view.
                    PrintWriter out = response.getWriter();
                    String scheduleId = request.getParameter("id");

                    // An empty id passes, and is treated as a new schedule in the steps below.
                    if (isIdInvalid(modelMap, repository, scheduleId))
                    {
                        return new ModelAndView("error", modelMap);
                    }

                    String name = request.getParameter("name");
                    String activeStr = request.getParameter("active");
                    String includeSQLText = request.getParameter("include");
                    String deliveryMethod = request.getParameter("embed");
                    String subject = request.getParameter("subject");
                    String bodyText = request.getParameter("emailText");
                    Map paramMap = request.getParameterMap();

                    // Check to see if new or updating
                    // New requires checking for uniqueness of Schedule Name
                    // Updating does not
                    if ((scheduleId == null || scheduleId.isEmpty()) && !getReportSchedulerService().isReportScheduleNameUnique(name))
                    {
                        out.write("err|99A Schedule with this name already exists. Please provide a different Schedule Name.");
                        out.flush();
                        return null;
                    }
                    else
                    {

                        // Check to make sure the String[] is not null or else the parameter was not submitted
                        String[] values = (String[]) paramMap.get("time");
                        // getParameterMap holds String arrays. A null array means the "time"
                        // parameter was not posted at all.
                        if (values == null || values.length < 1)
                        {
                            out.write("err|99At least one delivery time must be specified.");
                            out.flush();
                            return null;
                        }
                        // Each time value is split on "!" into type, day and three time parts. For
                        // example, "M!100" followed by three time parts makes a monthly,
                        // last-day-of-month time. A value with fewer than five parts, or a
                        // non-numeric day, throws out of handleRequest.
                        ScheduleTime[] times = new ScheduleTime[values.length];
                        for (int i = 0; i < values.length; i++)
                        {
                            String[] temp = values[i].split("!");
                            times[i] = new ScheduleTime();
                            times[i].setType(temp[0]);
                            times[i].setDay(Integer.valueOf(temp[1]));
                            times[i].setTime(temp[2], temp[3], temp[4]);
                        }

                        // On a null result, ajaxUnloadReports has already written the error text,
                        // so this step only returns.
                        ScheduleItem[] repToSchedule = ajaxUnloadReports(out, paramMap);
                        if (repToSchedule == null)
                        {
                            return null;
                        }
                        // The contact parameter carries the mixed contact and group ids that the
                        // edit page splits apart.
                        values = (String[]) paramMap.get("contact");

                        if (values == null || values.length < 1)
                        {
                            out.write("err|99At least one contact must be specified.");
                            out.flush();
                            return null;
                        }

                        // The Schedule is built only from request parameters. The id is set only
                        // when one was posted.
                        Schedule reportSchedule = new Schedule();
                        if (scheduleId != null && !scheduleId.isEmpty())
                        {
                            reportSchedule.setId(scheduleId);
                        }
                        reportSchedule.setName(name);
                        reportSchedule.setSubject(subject);
                        reportSchedule.setText(bodyText);
                        // Both flags are true unless the parameter is exactly "0", so a missing
                        // parameter counts as true.
                        reportSchedule.setActive(!"0".equals(activeStr));
                        reportSchedule.setIncludeSqlText(!"0".equals(includeSQLText));
                        // Only the value "embed" selects method "E"; any other value selects "A".
                        reportSchedule.setMethod(deliveryMethod.equals("embed") ? "E" : "A");
                        reportSchedule.setTimes(times);
                        reportSchedule.setItems(repToSchedule);
                        reportSchedule.setContacts(values);

                        reportSchedulerService.saveReportSchedule(reportSchedule);

                        out.write("success|99success");
                        out.flush();
                        return null;
                    }
                }

                /*******************************************************************************************
                 * Function: Delete a Schedule
                 ********************************************************************************************/
                else if (function.equals(FUNCTION_DELETE_SCHEDULE))
                {
                    // An empty id passes isIdInvalid here as well, and is handed to the delete
                    // call as it is.
                    String id = request.getParameter("id");

                    if (isIdInvalid(modelMap, repository, id))
                    {
                        return new ModelAndView("error", modelMap);
                    }
                    PrintWriter out = response.getWriter();

                    // Any Throwable from the delete becomes an error response carrying its
                    // message. On success, the id is echoed back HTML-escaped.
                    try
                    {
                        reportSchedulerService.deleteReportSchedule(id);
                        out.write("success|99" + HtmlUtils.htmlEscape(id));
                    }
                    catch (Throwable e)
                    {
                        out.write("err|99");
                        out.write(e.getMessage());
                    }

                    out.flush();
                    return null;
                }

                /*******************************************************************************************
                 * Function: Send a Test Email
                 ********************************************************************************************/
                else if (function.equals(FUNCTION_SEND_TEST_EMAIL))
                {
                    // Test email neither checks an id nor checks name uniqueness. It sends to the
                    // single "testemail" address instead of to contacts.
                    String name = request.getParameter("name");
                    String emailAddress = request.getParameter("testemail");
                    String subject = request.getParameter("subject");
                    String bodyText = request.getParameter("emailText");
                    Map paramMap = request.getParameterMap();
                    String deliveryMethod = request.getParameter("embed");
                    String includeSQLText = request.getParameter("include");

                    PrintWriter out = response.getWriter();

                    ScheduleItem[] repToSchedule = ajaxUnloadReports(out, paramMap);
                    if (repToSchedule == null)
                    {
                        return null;
                    }

                    // This Schedule is built only to be emailed once. It is passed to the
                    // scheduler manager and never saved, and no times or contacts are set on it.
                    Schedule schedule = new Schedule();
                    schedule.setContactEmails(new String[] { emailAddress });
                    schedule.setName(name);
                    schedule.setSubject(subject);
                    schedule.setText(bodyText);
                    schedule.setMethod(deliveryMethod.equals("embed") ? "E" : "A");
                    schedule.setItems(repToSchedule);
                    schedule.setIncludeSqlText(!"0".equals(includeSQLText));

                    getReportSchedulerManager().emailSchedule(repository, schedule);
                    out.write("success|99success");
                    return null;
                }
            }
            // Reached only by administrators whose function was null or matched no branch.
            modelMap.put("schedules", getReportSchedulerService().getReportSchedules());
        }
        return new ModelAndView(REPORT_SCHEDULE_OVERVIEW_PAGE, "model", modelMap);
    }

    /**
     * Parses the posted "report" values into schedule items, or writes an error and returns null
     * when none were posted. Callers must stop on null, because the response text is already
     * written.
     */
    private ScheduleItem[] ajaxUnloadReports(PrintWriter out, Map paramMap)
    {
        String[] values;
        values = (String[]) paramMap.get("report");
        if (values == null || values.length < 1)
        {
            out.write("err|99At least one report must be specified.");
            out.flush();
            return null;
        }
        ScheduleItem[] repToSchedule = new ScheduleItem[values.length];
        for (int i = 0; i < values.length; i++)
        {
            // Each value is type!id!order. For example, "R!42!3" gives a report item with id 42
            // and sort order 3, while "X!7!1" gives a group item, since any type other than "R"
            // becomes "G". A value with fewer than three parts, or a non-numeric order, throws.
            String[] temp = values[i].split("!");
            Integer order = Integer.valueOf(temp[2]);
            repToSchedule[i] = new ScheduleItem();
            repToSchedule[i].setSortOrder(order);
            repToSchedule[i].setItemId(temp[1]);
            repToSchedule[i].setType((temp[0].equals("R") ? "R" : "G"));
        }
        return repToSchedule;
    }

    // Verifies that the ID is valid
    private boolean isIdInvalid(Map<String, Object> modelMap, Repository repository, String id)
    {
        // A null or empty id counts as valid, which lets callers treat it as "new schedule".
        if (StringUtils.isEmpty(id))
        {
            return false;
        }
        try
        {
            // Oracle ids are parsed as long, other databases as short.
            if (repository.getDatabaseType() == DatabaseType.ORACLE)
            {
                Long.parseLong(id);
            }
            else
            {
                Short.parseShort(id);
            }
            return false;
        }
        catch (NumberFormatException e)
        {
            logger.error("ID is not valid.", e);
            // Fills the error keys that the caller's "error" view shows. The caller must return
            // that view itself.
            modelMap.put("error_title", getMessage("main.error.title"));
            modelMap.put("error_desc", "Report ID is not valid.");
            return true;
        }
    }

    /**
     * handleRequest reaches the services both through these getters and through the fields
     * directly; both read the same injected instance.
     */
    public ReportSchedulerService getReportSchedulerService()
    {
        return reportSchedulerService;
    }

    public void setReportSchedulerService(ReportSchedulerService reportSchedulerService)
    {
        this.reportSchedulerService = reportSchedulerService;
    }

    public ContactManagementService getContactManagementService()
    {
        return contactManagementService;
    }

    public void setContactManagementService(ContactManagementService contactManagementService)
    {
        this.contactManagementService = contactManagementService;
    }

    /**
     * Overrides the base class accessors so that this controller's own field holds the report
     * service.
     */
    @Override
    public ReportService getReportService()
    {
        return reportService;
    }

    @Override
    public void setReportService(ReportService reportService)
    {
        this.reportService = reportService;
    }

    public ReportSchedulerManager getReportSchedulerManager()
    {
        return reportSchedulerManager;
    }

    public void setReportSchedulerManager(ReportSchedulerManager reportSchedulerManager)
    {
        this.reportSchedulerManager = reportSchedulerManager;
    }

    public void setMailService(MailService mailService)
    {
        this.mailService = mailService;
    }
}
