package com.zaltadex.iwc.reports;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.repository.Repository;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Simple object representing a Group of saved Reports.
 * 
 */
public class ReportGroup {

    private Repository repository;
    
    private String id = null;

    private String name;

    private String description;
    
    /** Collection of saved reports associated with this Report Group. */
    private ArrayList<SavedReport> reports;

    /**
     * Constants representing the special "Auto-Email Reports" group.
     */
    public static final String AUTO_EMAIL_REPORT_NAME = "Auto-Email Reports";
    public static final String AUTO_EMAIL_DEFAULT_DESC = "Click Show to view a set of reports on one page."
    		+ " Click the Report Schedules tab to see the email schedule for this set of reports.";
    
    
    /**
     * @param repository - The Repository to which this Report Group belongs.
     */
    public ReportGroup(Repository repository) {
        this.repository = repository;
    }
    
    /**
     * @param repository - The Repository to which this Report Group belongs.
     * @param id - unique ID for this Report Group
     */
    public ReportGroup(Repository repository, String id) {
        this.repository = repository;
        this.id = id;
    }

    /**
     * Retrieve the Repository for this Report Group.
     */
    public Repository getRepository() {
		return repository;
	}

    /**
     * Sets the Repository for this Report Group.  This method should be used carefully.
     * @param repository - the Repository to assign this Report Group
     */
	public void setRepository(Repository repository) {
		this.repository = repository;
	}

	/**
     * Get the ID for this Report Group
     */
    public String getId() {
        return id;
    }
    
    /**
     * Set the ID for this Report Group
     */
    protected void setId(String id) {
        this.id = id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
    
    /**
     * @return the URL-decoded name, escaped for use in a tooltip
     */
    public String getEscapedName() {
    	// Names are stored URL-encoded; decoding with UTF-8 happens before tooltip escaping.
    	return StringUtils.escapeTooltipValue(URLDecoder.decode(name, StandardCharsets.UTF_8));
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description
     *            the description to set
     */
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * @return whether the report is the special "Auto-Email Reports" Report Group or not
     */
    public boolean isAutoEmailReportGroup() {
    	// Identified purely by name, so any group named this way is treated as the auto-email
    	// group.
    	return AUTO_EMAIL_REPORT_NAME.equals(getName());
    }
    
    /**
     * @return whether the current description is the default auto-email description
     */
    public boolean isAutoEmailDefaultDesc() {
    	return AUTO_EMAIL_DEFAULT_DESC.equals(getDescription());
    }


    /**
     * @return the description as HTML, shortened with a tooltip holding the full text when it is too long
     */
    public String getHtmlDescription() {
    
        int maxDescriptionLength = 150;
        // Line breaks become two spaces and backslashes are doubled so the text fits inside a
        // script string literal.
        String reportDescription = (this.description != null ? this.description : "").replaceAll("\\n|\\r", "  ").replaceAll("\\\\",
                "\\\\\\\\");
        if (reportDescription.length() > maxDescriptionLength) {
            // Cut at 149 characters, then back to the last space so no word is split; with no
            // space the full 149 are kept.
            int endIndex = maxDescriptionLength - 1;
            String htmlDesc = reportDescription.substring(0, (endIndex));
            String nonHtmlDesc = htmlDesc.substring(0, htmlDesc.lastIndexOf(" ") != -1 ? htmlDesc.lastIndexOf(" ") : endIndex);
            // The full text goes into the tooltip with double quotes turned into single quotes and
            // backslashes doubled again before XML escaping.
            StringBuilder html = new StringBuilder(StringUtils.escapeHTML(nonHtmlDesc)).append(" <span onmouseout='return nd();' onmouseover='return showToolTip(\\\"")
                    .append(StringUtils.escapeXML(reportDescription.replaceAll("\"", "'").replaceAll("\\\\","\\\\\\\\")))
                    .append("\\\")'>...</span>");
            return html.toString();
        }
        // else
        reportDescription = StringUtils.escapeHTML(reportDescription);
        return reportDescription;
    }
    
    /**
     * @return number of reports associated with this report group
     */
    public int getNumberOfReports() {
    	if (reports == null)
    		return 0;
    	return reports.size();
    }
    
    /**
     * @return the reports of this group, or an empty array if there are none
     */
    public SavedReport[] getReports() {
    	if (reports != null)
    		return reports.toArray(new SavedReport[reports.size()]);
    	return new SavedReport[0];
    }

    /**
     * @param report - the report to append; must belong to the same Repository
     */
    public void addReport(SavedReport report) {
    	if (reports == null)
    		reports = new ArrayList<SavedReport>();
        if (report != null) {
        	// Reports are compared by repository GUID; a report from another repository is
        	// rejected rather than silently added.
        	if (!report.getRepository().getGUID().equals(getRepository().getGUID()))
        		throw new IllegalArgumentException("Report is from different Repository ["+report.getRepository().getName()+"] than Report Group ["+getRepository().getName()+"]");
            reports.add(report);
        }
    }

    /**
     * @param index - the position to insert the report at
     * @param report - the report to insert; must belong to the same Repository
     */
    public void addReport(int index, SavedReport report) {
    	if (reports == null)
    		reports = new ArrayList<SavedReport>();
        if (report != null) {
        	if (!report.getRepository().getGUID().equals(getRepository().getGUID()))
        		throw new IllegalArgumentException("Report is from different Repository ["+report.getRepository().getName()+"] than Report Group ["+getRepository().getName()+"]");
            // The index must be between 0 and the current size, or ArrayList throws
            // IndexOutOfBoundsException.
            reports.add(index, report);
        }
    }

    /**
     * @param report - the report to remove
     * @return the given report
     */
    public SavedReport removeReport(SavedReport report) {
    	// Removes only the first equal entry; a null report or empty group is a no-op.
    	if (report != null && reports != null)
    		reports.remove(report);
        return report;
    }

    /**
     * @param reportId - the ID of the report to remove
     */
    public void removeReportById(String reportId) {
        // Iterates a copy so the list can be changed; only the first report with a matching ID is
        // removed.
        SavedReport[] rptArray = getReports();
        for (int i = 0; i < rptArray.length; i++) {
            if (rptArray[i].getReportId().equals(reportId)) {
                reports.remove(rptArray[i]);
                return;
            }
        }
    }

}
