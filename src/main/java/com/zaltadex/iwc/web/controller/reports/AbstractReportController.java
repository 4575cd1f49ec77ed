/*
 * Base class for report controllers: it holds the ReportService that subclasses reach through
 * getReportService, and it leaves handleRequest abstract. setReportTypes loads the trend chart
 * types for a database and stores them in the caller's model under "reportTypes", sorted by
 * description.
 */
package com.zaltadex.iwc.web.controller.reports;

import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.services.ReportService;
import com.zaltadex.iwc.web.controller.AbstractRepoController;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public abstract class AbstractReportController extends AbstractRepoController
{
    private ReportService reportService;

    protected void setReportTypes(Integer dbId,
                                Map<String, Object> model)
            throws IgniteSecurityException, Exception
    {
        TrendChart[] reportTypes = null;
        // When dbId is null, or getTypes returns null, the "reportTypes" key is still written,
        // with a null value, so views must cope with a missing array.
        if (dbId != null)
        {
            reportTypes = TrendChart.getTypes(getRepository().getDatabaseById(dbId));
        }

        if (reportTypes != null)
        {
            // Sorting reorders the array returned by getTypes in place, so the model holds that
            // same array in description order.
            Arrays.sort(reportTypes, Comparator.comparing(TrendChart::getDescription));
        }

        model.put("reportTypes", reportTypes);
    }

    @Override
    public abstract ModelAndView handleRequest(HttpServletRequest request,
                                               HttpServletResponse response)
            throws Exception;

    public ReportService getReportService()
    {
        return reportService;
    }

    public void setReportService(ReportService reportService)
    {
        this.reportService = reportService;
    }

}
