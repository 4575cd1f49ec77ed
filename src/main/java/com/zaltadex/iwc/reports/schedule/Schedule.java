package com.zaltadex.iwc.reports.schedule;

/**
 * A report schedule (CONR_SCHEDULE): which reports and report groups are mailed, to whom, and
 * when. The delivery method is E (charts embedded in the mail) or A (charts attached).
 *
 */
public class Schedule {

    public static final String METHOD_EMBED      = "E";
    public static final String METHOD_ATTACHMENT = "A";

    private String           id;
    private String           name;
    private String           subject;
    private String           text;
    /**
     * Defaults: charts are embedded, the schedule is active, and SQL text is included until set
     * otherwise.
     */
    private String           method             = METHOD_EMBED;
    private Integer          fromContactId;
    private boolean          active             = true;
    private boolean          includeSqlText     = true;
    /**
     * Kept as formatted text, not as a time value.
     */
    private String           lastRun;
    /**
     * Times and items start as empty arrays, but contacts and contactEmails start null, so readers
     * must check those two.
     */
    private ScheduleTime[]   times              = new ScheduleTime[0];
    private ScheduleItem[]   items              = new ScheduleItem[0];
    private String[]         contacts;
    private String[]         contactEmails;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getMethod() {
        return method;
    }

    /**
     * Any string is accepted. Every value other than "E", including null and "A", makes
     * embedEmailImage false.
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * @return true when the charts are embedded in the mail rather than attached
     */
    public boolean embedEmailImage() {
        // The constant comes first, so a null method gives false rather than throwing.
        return METHOD_EMBED.equals(method);
    }

    /**
     * The contact the mail is sent from; null for the default sender.
     */
    public Integer getFromContactId() {
        return fromContactId;
    }

    public void setFromContactId(Integer fromContactId) {
        this.fromContactId = fromContactId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getIncludeSqlText() {
        return includeSqlText;
    }

    public void setIncludeSqlText(boolean includeSqlText) {
        this.includeSqlText = includeSqlText;
    }

    /**
     * The formatted time of the last run, or null if the schedule has not run.
     */
    public String getLastRun() {
        return lastRun;
    }

    public void setLastRun(String lastRun) {
        this.lastRun = lastRun;
    }

    public ScheduleTime[] getTimes() {
        return times;
    }

    /**
     * The arrays are stored and returned without copying, so later changes to an array show in the
     * schedule.
     */
    public void setTimes(ScheduleTime[] times) {
        this.times = times;
    }

    public ScheduleItem[] getItems() {
        return items;
    }

    public void setItems(ScheduleItem[] items) {
        this.items = items;
    }

    /**
     * The ids of the contacts and contact groups the mail goes to; may be null.
     */
    public String[] getContacts() {
        return contacts;
    }

    public void setContacts(String[] contacts) {
        this.contacts = contacts;
    }

    /**
     * Addresses the mail goes to when the contacts give none (e.g. a test mail); may be null.
     */
    public String[] getContactEmails() {
        return contactEmails;
    }

    public void setContactEmails(String[] contactEmails) {
        this.contactEmails = contactEmails;
    }
}
