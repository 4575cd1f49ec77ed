/*
 * Serialises report-group data as plain text, in one of two formats chosen by the model key "f".
 * For "gr", it lists saved reports as id/name pairs. For "grs", it writes the group's id, name and
 * description, then the group's reports with a flag each, then the reports that could still be
 * added. "|99" separates sections, and "!99" separates items or fields within them.
 */
package com.zaltadex.iwc.web.view.reports;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.reports.ReportGroup;
import com.zaltadex.iwc.reports.SavedReport;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

public class ReportGroupsView implements View {

    @Override
    public String getContentType()
    {
        return "text/plain";
    }
    
    @SuppressWarnings("rawtypes")
    @Override
    public void render(Map<String, ?> map, HttpServletRequest req, HttpServletResponse resp) throws Exception
    {
    	resp.setContentType("text/plain");
    	resp.setCharacterEncoding("UTF-8");
    	PrintWriter out = resp.getWriter();
        
        String err = (String) map.get("err");
        // Only null is checked, so an empty "err" string still produces an error reply.
        if (err != null) {
            out.print("err" + "|99" + err);
            out.flush();
            return;
        }
        
        String f = ((String) map.get("f"));
        // Two reports give, for example, "gr|9912!99Daily|9913!99Weekly". Any value of "f" other
        // than "gr" or "grs" yields an empty body.
        if (f.equals("gr")) {
             out.print(f);
             SavedReport[] reports = (SavedReport[]) map.get("reports");
             if (reports != null) {
	             for (int i = 0; i < reports.length; i++) {
	                 out.print("|99");
	                 out.print(reports[i].getReportId());
	                 out.print("!99");
	                 out.print(reports[i].getReportName());
	             }
	         }
            
             
        } else if (f.equals("grs")) {
            ReportGroup group = (ReportGroup) map.get("group");
            SavedReport[] reports = (SavedReport[]) map.get("reports");
            // "manage" maps a database id to a Boolean flag. The flag sets the "||1" or "||0"
            // suffix of each group member and decides whether a report is offered in the last
            // section.
            Map manage = (Map) map.get("manage");
            out.print(f);
            out.print("|99");
            out.print(group.getId());
            out.print("!99");
            out.print(group.getName());
            out.print("!99");
            if (group.getDescription() != null) {
            	out.print(group.getDescription());
            }
            
            out.print("|99");
            
            SavedReport[] groups = group.getReports();
            if (groups != null) {
                for (int i = 0; i < groups.length; i++) {
                    MonitoredDatabase db = groups[i].getDatabase();
                    // A report with no database is marked 0.
                    Boolean enabled = Boolean.FALSE;
                    if (db != null) {
                        enabled = (Boolean) manage.get(groups[i].getDatabase().getId());
                    }
                    
                    out.print(groups[i].getReportName());
                    // Each member is written as name, "!_99", id, "||", flag, then "!99", e.g.
                    // "Daily!_9912||1!99", so a non-empty section ends with "!99".
                    out.print("!_99");
                    out.print(groups[i].getReportId());
                    out.print("||");
                    if (enabled) {
                        out.print("1");
                    } else {
                    	out.print("0");
                    }
                    out.print("!99");
                }
            }
            
            out.print("|99");
            
            // The last section lists every report not already in the group whose database flag is
            // true, as name "!_99" id "!99". Membership is found by comparing report ids against
            // each group member.
            for (int i = 0; i < reports.length; i++) { 
                boolean exists = false;
                if (groups != null) {
                    for (int j = 0; j < groups.length; j++) {
                        if (reports[i].getReportId().equals(groups[j].getReportId())) {
                            exists = true;
                            break;
                        }
                    }
                }
                
                MonitoredDatabase db = reports[i].getDatabase();
                Boolean enabled = Boolean.FALSE;
                if (db != null) {
                    enabled = (Boolean) manage.get(db.getId());
                }
                
                if (!exists && enabled) {
                    out.print(reports[i].getReportName());
                    out.print("!_99");
                    out.print(reports[i].getReportId());
                    out.print("!99");
                }
            }
        }
        
        out.flush();
    }
    
    
}
