/*
 * Serves the description dialog for one event. It checks that the user is signed in, or anonymous
 * and calling through ajxVmDescDialog.iwc, and rejects any method other than POST. It then builds
 * a breadcrumb array from the "bc" parameter with the "dim" dimension appended. When a SQL
 * breadcrumb is present and exactly one database id was sent, it fetches the formatted SQL text.
 * Any solution HTML for the event and its databases is added, and the breadcrumbs, event fields
 * and SQL text all go to descDialogView. Every failure also renders descDialogView, with error
 * keys in place of the dialog data.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.utils.ListUtils;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.SqlStatementService;
import com.zaltadex.iwc.services.StaticResourcesService;
import com.zaltadex.iwc.web.data.BreadCrumb;
import com.zaltadex.iwc.web.data.BreadCrumbUtility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * Builds the description dialog from the breadcrumb filters, the SQL text of a SQL filter
 * and the static solution HTML
 */
public class DescDialogController extends AbstractRepoController {
    
    /**
     * The same view renders the success model, the expired-session model and both SQL error
     * models, so it must handle maps that hold only error keys.
     */
    View descDialogView;
    private SqlStatementService sqlStmtService;
    private StaticResourcesService staticResourcesService;
    
    public void setSqlStatementService(SqlStatementService sqlStmtService) {
        this.sqlStmtService = sqlStmtService;
    }
    
    public void setStaticResourcesService(StaticResourcesService staticResourcesService) {
        this.staticResourcesService = staticResourcesService;
    }

    public void setView(View descDialogView) {
        this.descDialogView = descDialogView;
    }

    /**
     * The order is fixed: session check, then POST check, then breadcrumb parsing, then the SQL
     * lookup, which is the only step that talks to the repository.
     */
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        String breadCrumbOrder = request.getParameter("bc");
        List<Integer> databaseIds = ListUtils.asIntegerList(request.getParameter("db_id"));
        String repoId = request.getParameter("repo_id");
        String lastDimension = request.getParameter("dim");
        String eventName = request.getParameter("eventName");
        String waitTime = request.getParameter("waitTime");
        String percentTime = request.getParameter("percentTime");
        String percentCharted = request.getParameter("percentCharted");
        logger.debug("Repo id {} databaseId {}", repoId, databaseIds);
        logger.debug("Last Dimension: {}", lastDimension);
        logger.debug("breadCrumbOrder: {}", breadCrumbOrder);
        logger.debug("eventName: {} waitTime: {} percentTime: {} percentCharted: {}",eventName,waitTime,percentTime,percentCharted);
        String formattedSqlText = "";
        BreadCrumb[] bcArr;
        // anonymous users are allowed only when called through ajxVmDescDialog.iwc
        boolean allowAnonAjaxFromVsphere = SecurityUtils.isAnonymousUser() && request.getRequestURI().contains("ajxVmDescDialog.iwc");
     
        // One untyped map is shared by every return path, so a path that returns early carries
        // only the keys it has put in by then.
        Map map = new HashMap();
        // This check runs before the POST check, so a GET from an expired session gets the "err"
        // message rather than a method-not-allowed response.
        if (!SecurityUtils.isAuthenticated() && !allowAnonAjaxFromVsphere) {
            String errorMessage = "User session has expired";
            this.logger.error(errorMessage);
            map.put("err", errorMessage);
            return new ModelAndView(this.descDialogView, map);
        }
        if(!isPost(request)) {
        	return methodNotAllowed(response, map);
        }

        // A missing "bc" becomes empty, so the concatenation below never sees null and a request
        // with neither parameter parses an empty order.
        if (breadCrumbOrder == null) {
            breadCrumbOrder = "";
        }
        // The dimension is joined with ";99". For example, bc="1a;2b" and dim="5x" give
        // "1a;2b;995x", while an empty bc with dim="5x" gives just "5x".
        if (lastDimension != null) {
            if (!(breadCrumbOrder.isEmpty())) {
                breadCrumbOrder += ";99" + lastDimension;
            } else {
                breadCrumbOrder = lastDimension;
            }

        }
        bcArr = BreadCrumbUtility.getBreadCrumbListFromBCOrder(breadCrumbOrder);
        // Breadcrumbs are matched by string id, so the SQL dimension's integer value is turned
        // into its string form before the lookup.
        Integer sqlFilterIndex = DataDimension.SQL.toInt();
        BreadCrumb sqlFilter = BreadCrumbUtility.getBreadCrumbById(bcArr, sqlFilterIndex.toString());
        if (sqlFilter != null) {
            logger.debug("We have a sql filter: {}", sqlFilter.getValue());
            try {

                Repository repository = getRepository();
                // SQL text comes from a single database only; zero or several ids leave
                // formattedSqlText empty, and the dialog still renders.
                if(databaseIds.size() == 1) {
	                MonitoredDatabase database = repository.getDatabaseById(databaseIds.get(0));
	                formattedSqlText = sqlStmtService.getSQLText(database, sqlFilter.getValue()).getFormattedText();
                }
                else {
                	logger.debug("Multiple databases for event therefore SQL text not set.");
                }

            } catch (IgniteSecurityException e) {
                // Permission failures return only error_title and error_desc, with no breadcrumbs,
                // event fields or SQL text in the model.
                String errMessage = getMessage("err.permission");
                logger.error(errMessage);
                map.put("error_title", getMessage("database.error.title"));
                errMessage = errMessage.trim();
                map.put("error_desc", errMessage);
                return new ModelAndView(descDialogView, map);

            } catch (Exception e) {
                // The exception's toString fills the message; for example, a failure with a cause
                // adds a second "caused by" text in error_desc2, and without a cause error_desc2
                // is an empty string.
                String errMessage = getMessage("err.desc.dialog.sql.text", new String[]{e.toString()});
                String causeText = "";
                if (e.getCause() != null) {
                    causeText = getMessage("err.caused.by", new String[]{e.getCause().toString()});
                }
                logger.error("{} {}", errMessage, causeText);
                map.put("error_title", getMessage("database.error.title"));
                errMessage = errMessage.trim();
                map.put("error_desc", errMessage);
                causeText = causeText.trim();
                map.put("error_desc2", causeText);

                return new ModelAndView(descDialogView, map);
            }
        }
        
        logger.debug("SQL text is: {}", formattedSqlText);

		// Look for a solution if it exists
		String solutionHtml = staticResourcesService.getProblemDescriptionAsHtml(eventName, databaseIds);
		// hasText rejects null, empty and whitespace-only text, so in those cases the model has no
		// "solutionHtml" key at all.
		if(StringUtils.hasText(solutionHtml)) {
			map.put("solutionHtml", solutionHtml);
		}

        // Every key below is set even when its value is null or empty, and "sqlText" is an empty
        // string whenever no SQL was looked up.
        map.put("bc_list", bcArr);
        map.put("eventName", eventName);
        map.put("waitTime", waitTime);
        map.put("percentTime", percentTime);
        map.put("percentCharted", percentCharted);
        map.put("sqlText", formattedSqlText);

        return new ModelAndView(descDialogView, map);
    }
}
