/*
 * Answers POSTed search requests against one monitored database and renders every outcome through
 * a single injected view. It reads the database id, the search dimension, the search value, the
 * SQL search sub-type and a wait-depth flag. When the dimension id equals the SQL dimension, it
 * runs a SQL search, with the sub-type defaulting to HASH_AND_NAME. Otherwise it maps the id to a
 * DataDimension and runs a generic search. Results or error text go into a fresh model map. An
 * unauthenticated request gets only an "err" entry.
 */
package com.zaltadex.iwc.web.controller.reports;

import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.search.SQLSearchType;
import com.zaltadex.iwc.search.SearchResults;
import com.zaltadex.iwc.search.SearchScope;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.SearchService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * Performs the search and returns the results.
 * 
 */
public class ReportSearchController extends AbstractReportController
{

    /**
     * Set through setView. Every return path in handleRequest renders this view.
     */
    View reportSearchView;

    private SearchService searchService;

    public void setView(View reportSearchView)
    {
        this.reportSearchView = reportSearchView;
    }

    public void setSearchService(SearchService searchService)
    {
        this.searchService = searchService;
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        Integer databaseId = getDatabaseId(request, "db_id");
        String searchType = request.getParameter("searchType");
        String searchVal = request.getParameter("search");
        String sqlSearchTypeStr = request.getParameter("sqlSearchType");

        logger.debug("DatabaseId [{}]", databaseId);
        logger.debug("Search Dimension [{}]", searchType);
        logger.debug("Search Value [{}]", searchVal);
        logger.debug("SQL Search Type [{}]", sqlSearchTypeStr);

        Map modelMap = new HashMap();

        // Authentication is checked before the method, so an unauthenticated GET gets the
        // expired-session message rather than method-not-allowed.
        if (SecurityUtils.isAuthenticated())
        {
            if (!isPost(request))
            {
                return methodNotAllowed(reportSearchView, response, modelMap);
            }

            try
            {
                MonitoredDatabase monitoredDatabase = getMonitoredDatabase(getRepository(), databaseId);

                modelMap.put("searchType", searchType);
                // A missing or non-numeric searchType leaves -1, which never takes the SQL branch
                // and is left for DataDimension.fromInt to resolve.
                int searchTypeId = -1;
                try
                {
                    searchTypeId = Integer.parseInt(searchType);
                }
                catch (Exception e)
                {
                    // Ignore
                }

                // Wait-depth searching is on only when searchByWait is exactly "1".
                boolean searchByWaitDepth = "1".equals(request.getParameter("searchByWait"));
                SearchResults searchResults;
                if (searchTypeId == DataDimension.SQL.getId())
                {
                    // A blank sqlSearchType, a non-numeric one, or a value that makes fromInt
                    // throw all fall back to HASH_AND_NAME.
                    SQLSearchType sqlSearchType = SQLSearchType.HASH_AND_NAME;
                    try
                    {
                        if (StringUtils.hasText(sqlSearchTypeStr))
                        {
                            sqlSearchType = SQLSearchType.fromInt(Integer.parseInt(sqlSearchTypeStr));
                        }
                    }
                    catch (Exception e)
                    {
                        // Ignore, uses default
                        sqlSearchType = SQLSearchType.HASH_AND_NAME;
                    }

                    // Perform SQL Search
                    searchResults = searchService.searchForSQL(monitoredDatabase, searchVal, sqlSearchType,
                            SearchScope.LOOKUP, searchByWaitDepth);
                }
                else
                {
                    DataDimension dataDimension = DataDimension.fromInt(searchTypeId);
                    // An unknown dimension is reported as a model error that quotes the raw
                    // searchType, without calling the search service.
                    if (dataDimension == null)
                    {
                        modelMap.put("error_title", getMessage("main.error.title"));
                        modelMap.put("error_desc", "Unable to search, the search type [" + searchType + "] is not valid.");
                        return new ModelAndView(reportSearchView, modelMap);
                    }
                    searchResults = searchService.search(monitoredDatabase, dataDimension, searchVal, SearchScope.LOOKUP,
                            searchByWaitDepth);
                }
                modelMap.put("searchResult", searchResults);
                // The raw request string is echoed back, not the resolved or defaulted
                // SQLSearchType.
                modelMap.put("sqlSearchType", sqlSearchTypeStr);
            }
            catch (RepositoryAccessException e)
            {
                String errTxt = e.getMessage();

                logger.error(errTxt);

                modelMap.put("error_title", getMessage("main.error.title"));
                modelMap.put("error_desc", errTxt);
                if (e instanceof InvalidRepositoryCredentialsException)
                {
                    modelMap.put("error_desc", errTxt + " " + getMessage("error.xi.wrong.credentials.help"));
                }
                return new ModelAndView(reportSearchView, modelMap);
            }
            catch (IgniteSecurityException e)
            {
                String errTxt = getMessage("err.permission");

                logger.error(errTxt);

                modelMap.put("error_title", getMessage("main.error.title"));
                modelMap.put("error_desc", errTxt.trim());
                return new ModelAndView(reportSearchView, modelMap);
            }
            catch (Exception e)
            {
                // The general message includes the exception's toString. error_desc2 is filled
                // only when there is a cause, and is an empty string otherwise.
                String errTxt = getMessage("err.search", new String[] { e.toString() });
                String errTxt2 = "";
                if (e.getCause() != null)
                {
                    errTxt2 = getMessage("err.caused.by", new String[] { e.getCause().toString() });
                }

                logger.error("{} {}", new Object[] { errTxt, errTxt2, e });

                modelMap.put("error_title", getMessage("main.error.title"));
                modelMap.put("error_desc", errTxt.trim());
                modelMap.put("error_desc2", errTxt2.trim());
                return new ModelAndView(reportSearchView, modelMap);
            }

        }
        else
        {
            // No error_title is set here. The view receives only the "err" key.
            System.out.println("no user");
            String errTxt = "User session has expired";
            logger.error(errTxt);

            modelMap.put("err", errTxt);
        }

        return new ModelAndView(reportSearchView, modelMap);

    }
}
