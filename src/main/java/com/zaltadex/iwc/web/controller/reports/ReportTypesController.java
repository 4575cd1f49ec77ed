/*
 * Answers POSTed requests about report chart types for a monitored database and renders every
 * outcome through one injected view. With a "type" parameter, it resolves that TrendChart into the
 * model and, for RESOURCE_METRIC only, adds the database's metric properties. Without it,
 * setReportTypes fills the model with the available types, and failures there become error_title
 * and error_desc entries. Unauthenticated requests get only an "err" entry.
 */
package com.zaltadex.iwc.web.controller.reports;

import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.service.MetricDataProviderService;
import com.zaltadex.iwc.security.SecurityUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * Processes the Report chart types and returns the chart types available.
 * 
 */
public class ReportTypesController extends AbstractReportController
{
    /**
     * Consulted only when the requested type is RESOURCE_METRIC.
     */
    private MetricDataProviderService metricProviderService;
    private View reportTypesView;

    public void setMetricProviderService(MetricDataProviderService metricProviderService)
    {
        this.metricProviderService = metricProviderService;
    }

    public void setView(View reportTypesView)
    {
        this.reportTypesView = reportTypesView;
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        Integer databaseId = getDatabaseId(request, "db_id");
        String type = request.getParameter("type");

        logger.debug("DatabaseId [{}]", databaseId);
        logger.debug("Report Type [{}]", type);

        Map modelMap = new HashMap();

        if (SecurityUtils.isAuthenticated())
        {

            // As in the search controller, the session check precedes the method check.
            if (!isPost(request))
            {
                return methodNotAllowed(reportTypesView, response, modelMap);
            }

            if (StringUtils.hasText(type))
            {
                // This branch has no try block, so an exception from fromString or the metric
                // lookup propagates out of handleRequest. Only setReportTypes failures are turned
                // into model errors.
                TrendChart trendChart = TrendChart.fromString(type);

                modelMap.put("reportType", trendChart);

                if (trendChart == TrendChart.RESOURCE_METRIC)
                {
                    // The database is looked up directly by id, which differs from the
                    // getMonitoredDatabase helper used by the search controller.
                    MonitoredDatabase monitoredDatabase = getRepository().getDatabaseById(databaseId);
                    modelMap.put("metrics", metricProviderService.getMetricProperties(monitoredDatabase));
                }
            }
            else
            {
                try
                {
                    setReportTypes(databaseId, modelMap);
                }
                catch (IgniteSecurityException e)
                {
                    // Permission failures show the err.permission text under the database error
                    // title, without the exception detail.
                    String errTxt = getMessage("err.permission");

                    logger.error(errTxt);

                    modelMap.put("error_title", getMessage("database.error.title"));
                    modelMap.put("error_desc", errTxt);
                    return new ModelAndView(reportTypesView, modelMap);
                }
                catch (Exception e)
                {

                    // Other failures report the exception's toString, plus its cause when there is
                    // one. error_desc2 is empty otherwise.
                    String errTxt = getMessage("err.report.types", new String[] { e.toString() });
                    String errTxt2 = "";
                    if (e.getCause() != null)
                    {
                        errTxt2 = getMessage("err.caused.by", new String[] { e.getCause().toString() });
                    }
                    logger.error("{} {}", new Object[] { errTxt, errTxt2, e });
                    modelMap.put("error_title", getMessage("database.error.title"));
                    modelMap.put("error_desc", errTxt.trim());
                    modelMap.put("error_desc2", errTxt2.trim());
                    return new ModelAndView(reportTypesView, modelMap);
                }
            }
        }
        else
        {
            // Only "err" is set, so the view must check that key to detect an expired session.
            System.out.println("no user");
            String errTxt = "User session has expired";
            logger.error(errTxt);

            modelMap.put("err", errTxt);
        }

        return new ModelAndView(reportTypesView, modelMap);
    }

}
