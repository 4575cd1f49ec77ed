/*
 * Serves the plan tab for a monitored database and the downloads and AJAX calls that go with it.
 * handleRequest reads the request parameters, checks that the user is signed in, takes the plan
 * hash from the bread crumb when one is given, and then loads a plan. For SQL Server family
 * databases with polled plan collection it loads the true plan and renders it as HTML with an
 * XSLT; for everything else it loads the historical plan. The result goes to a named page view, to
 * one of two plain-text views for AJAX callers, or straight into the response as a file download.
 * Plan advice is turned into HTML, with links added where an index recommendation matches the
 * advice's table.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.indexanalysis.IndexAnalysisDataProvider;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexRecommendationPerPlan;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.domain.PlanAdvice;
import com.zaltadex.iwc.explainplans.domain.SQLServerTruePlan;
import com.zaltadex.iwc.explainplans.parser.PlanAdviceParser;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.security.WebUtils;
import com.zaltadex.iwc.services.ExplainPlanService;
import com.zaltadex.iwc.web.controller.plans.PlanTextHelper;
import com.zaltadex.iwc.web.data.BreadCrumb;
import com.zaltadex.iwc.web.data.BreadCrumbUtility;
import com.zaltadex.iwc.web.utils.XMLTransformer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * Each call to handleRequest is independent. The setters inject the service, helper and provider
 * beans, and the only other state is the shared SQL Server text view, which keeps no per-request
 * data.
 */
public class TabPlanTextController extends AbstractRepoController {

    /**
     * XSLT resource that XMLTransformer.transform applies to SQL Server showplan XML to produce
     * the graphical plan HTML.
     */
    public static final String SQl_SERVER_EXPLAIN_PLAN_GRAPH_XSLT = "resources/sqlServerQP.xslt";
    /**
     * Action code for downloading the stored SQL Server plan XML as a .sqlplan file; the request
     * must be a POST.
     */
    private static final String SQL_SERVER_PLAN_XML_DOWNLOAD_ACTION = "3";
    /**
     * Action code for a live SQL Server plan: the XML comes from the planXML parameter rather than
     * the repository, and the file is named after sqlHash.
     */
    private static final String SQL_SERVER_LIVE_PLAN_XML_DOWNLOAD_ACTION = "4";
    /**
     * Action code for the Oracle plan text download; the text comes from the planText parameter.
     */
    private static final String ORACLE_PLAN_DOWNLOAD_ACTION = "5";

    private ExplainPlanService explainPlanService;
    private PlanTextHelper planTextHelper;
    private IndexAnalysisDataProvider indexAnalysisDataProvider;

    /**
     * One instance is reused because render reads everything from its arguments; PlanTextView is
     * created for each response instead.
     */
    private final SQLServerTruePlanView sqlServerTruePlanView = new SQLServerTruePlanView();

    public void setExplainPlanService( final ExplainPlanService explainPlanService) {
        this.explainPlanService = explainPlanService;
    }
    public void setPlanTextHelper( final PlanTextHelper planTextHelper) { this.planTextHelper = planTextHelper; }
    public void setIndexAnalysisDataProvider(IndexAnalysisDataProvider provider) { this.indexAnalysisDataProvider = provider; }

    @Override
    public ModelAndView handleRequest( final HttpServletRequest request,final HttpServletResponse response) throws Exception {

        Integer dbId = getDatabaseId(request, "db_id");
        final String viewId = request.getParameter("repo_id");
        final String day = request.getParameter("day");
        final String time = request.getParameter("time");
        final String startTime = request.getParameter("startTime");
        final String endTime = request.getParameter("endTime");
        // Not final, because the bread crumb value or, for a live download, sqlHash can replace it
        // later.
        String planHash = request.getParameter("planHash");
        final String bcOrder = request.getParameter("bc");
        final String cs = request.getParameter("cs");
        final String action = request.getParameter("action");
        final String planXML = request.getParameter("planXML");
        final String sqlHash = request.getParameter("sqlHash");

        logger.debug("Show the tabPlanText for repo {} database {} planHash {} day is {} time is {} bcOrder{} chart size {} action {}",  viewId, dbId, planHash, day, time, bcOrder, cs, action);

        // first store chart size in the session
        try {
            // A missing or non-numeric cs makes parseInt throw, so the stored chart size stays as
            // it was.
            getUserSession(request).setChartSize(Integer.parseInt(cs));
        }
        catch( Exception e ){
            // Just ignore that
        }

        Map<String, Object> model = getModelMap( request, response );

        if (SecurityUtils.isAuthenticated()) {

            // Checked before the bread crumb lookup, so an Oracle download needs no bc parameter.
            // An empty planText falls through to normal tab handling.
            if ( ORACLE_PLAN_DOWNLOAD_ACTION.equals(action) ) {
                if (!isPost(request)) {
                    return methodNotAllowed(response, model);
                }
                
                String planText = request.getParameter("planText");
                if( StringUtils.hasLength(planText) ){
                	return downloadOraclePlan(request, response, planHash, sqlHash, planText);
                }
            }

            BreadCrumb bc = null;

            // Only the crumb whose id equals the PLAN dimension's int value is used; if no crumb
            // matches, bc stays null.
            if ( bcOrder != null && !bcOrder.isEmpty() ){
                // Decode the parameter
                BreadCrumb[] bcList = BreadCrumbUtility.getBreadCrumbListFromBCOrder( bcOrder );
                // Parse the bread crumb list and grab the one for the plan
                bc =  BreadCrumbUtility.getBreadCrumbById( bcList, String.valueOf(  DataDimension.PLAN.toInt()));
            }

            // Without a plan crumb, only the AJAX call and the two SQL Server downloads can go on,
            // because they carry the plan hash in their own parameters.
            if ( bc == null && !"ajax".equals(action) && !SQL_SERVER_PLAN_XML_DOWNLOAD_ACTION.equals(action) && !SQL_SERVER_LIVE_PLAN_XML_DOWNLOAD_ACTION.equals(action)) {

                String errMsg = getMessage("err.sql.data.no.bc");
                logger.error( errMsg );

                if ( !"ajax".equals(action) ) {
                    model.put("error_title", getMessage("database.error.title"));
                    model.put("error_desc", errMsg);
                    ModelAndView mnv = new ModelAndView("tabChart", "model", model);
                    return mnv;
                }

                model.put("err", errMsg );
                return new ModelAndView(new PlanTextView(), model);
            }

            if ( bc != null ){
                logger.debug("We have a plan filter: {}", bc.getValue());
            }

            try{
                // The lookup runs inside the try, so repository and permission failures become the
                // error views set up in the catch blocks.
                MonitoredDatabase database = getRepository().getDatabaseById(dbId);

                model.put("repo_id", viewId );
                model.put("db_id", dbId );
                
                // this method serves the AJAX call, the MSSQL plan download and tabPlanText;
                // only tabPlanText takes the plan hash from the bread crumb
                if( !"ajax".equals(action) && !SQL_SERVER_PLAN_XML_DOWNLOAD_ACTION.equals(action) && !SQL_SERVER_LIVE_PLAN_XML_DOWNLOAD_ACTION.equals(action) && bc != null ) {
                    planHash = bc.getValue();
                }
                // The model gets the hash after any bread crumb override but before a live
                // download swaps in sqlHash.
                model.put("planHash", planHash );

                ExplainPlan plan = null;

                //Try to get the True Plan from the repository or if TruePlan not found try get historical plan. MS SQL only
                if( (database.getDatabaseType() == DatabaseType.SQLSERVER || database.getDatabaseType() == DatabaseType.AZURESQLDB || database.getDatabaseType() == DatabaseType.AZURESQLMI) && database.supportsPolledPlanCollection() ){

                    // A live plan is built from the posted XML with a null constructor argument,
                    // with no repository read.
                    if( SQL_SERVER_LIVE_PLAN_XML_DOWNLOAD_ACTION.equals(action) ) {
                        planHash = sqlHash; // set up for the download behavior below
                        plan = new SQLServerTruePlan(null);
                        ((SQLServerTruePlan) plan).appendPlanText( planXML );
                    }
                    else {
                        // This can yield null; the SQL Server branch then does nothing, and the
                        // historical plan lookup below runs instead.
                        plan = explainPlanService.getTruePlan(database, planHash);
                    }

                    // The cast holds because both branches above leave either a SQLServerTruePlan
                    // or null in plan.
                    SQLServerTruePlan sqlServerTruePlan = (SQLServerTruePlan) plan;
                    if( sqlServerTruePlan != null ){
                        if( sqlServerTruePlan.getPlanExists() ){
                            String planXMLFromPlanObject = sqlServerTruePlan.getPlanXML();

                            model.put("planXML", planXMLFromPlanObject);
                            // Downloads return here, before the XSLT step, so no HTML and no
                            // advice are built for them.
                            if( SQL_SERVER_PLAN_XML_DOWNLOAD_ACTION.equals(action) || SQL_SERVER_LIVE_PLAN_XML_DOWNLOAD_ACTION.equals(action) ){

                                if (!isPost(request)) {
                                    return methodNotAllowed(response, model);
                                }

                                // For example, planHash 12345 gives the file 12345.sqlplan. The
                                // null return tells Spring that no view is rendered, because the
                                // response body has already been written.
                                downloadFile(planHash + ".sqlplan", planXMLFromPlanObject,response);
                                return null;
                            }

                            // The XML is handed to the transformer as UTF-8 bytes.
                            InputStream resource = new ByteArrayInputStream(planXMLFromPlanObject.getBytes(StandardCharsets.UTF_8));
                            String planHTML;
                            try{
                                planHTML = XMLTransformer.transform(SQl_SERVER_EXPLAIN_PLAN_GRAPH_XSLT, resource);
                            }
                            catch(Exception e){
                                // A failed transform does not end the request; a fixed message
                                // telling the user to download the file takes the graph's place.
                                logger.warn("Unable to transform the plan xml: {}", e, e );
                                planHTML = "<span style='font-size: 1.17em;'>Graphical SQL plan could not be displayed.  <br/>To see the plan, download the file (below) and open it in SQL Server Management Studio.</span>";
                            }

                            String advice = buildPlanAdviceHtml(database, planHash, sqlHash, startTime, endTime);
                            if (advice == null) {
                                advice = "";
                            }

                            model.put("advice", advice);
                            model.put("planHTML", planHTML);
                        }
                        else{
                            StringBuilder planTextMsg = new StringBuilder(512);
                            String msg = null;
                            // The plan was too large to be stored, but its advice is still looked
                            // up so that something useful is shown.
                            if( sqlServerTruePlan.isLargePlan() ){
                                // so we can at least show advice
                                String adviceHtml = buildPlanAdviceHtml(database, planHash, sqlHash, startTime, endTime);
                                if (adviceHtml != null) {
                                    model.put("advice", adviceHtml );
                                }
                                msg = "This plan was too large to store. The character limit is configurable from the Advanced Options by changing the default value of the support option, "
                                        + Parameter.PLANPOLL_SQL_SERVER_PLAN_CHARACTER_LIMIT.getName()
                                        + ".";
                            }
                            else {
                                msg = "SQL Server did not report plan text/XML.";
                            }

                            planTextMsg.append(msg);
                            planTextMsg.append("  You can retrieve the latest version of the plan XML by running:");
                            planTextMsg.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                            planTextMsg.append("<table style='table-layout: fixed; width: 100%'><tbody><tr><td style='word-wrap: break-word; font-size: 12px; font-weight: bold;'>");
                            planTextMsg.append("<i>select query_plan<br>from sys.dm_exec_text_query_plan<br>(");
                            // Builds the query arguments from the handle, start offset and end
                            // offset; a handle AB12 with offsets 0 and 100 gives (0xAB12,0,100).
                            planTextMsg.append(plan !=null ? "0x"+ ((SQLServerTruePlan)plan).getPlanHandle() : "").append(',');
                            planTextMsg.append(plan !=null ? ((SQLServerTruePlan)plan).getStartOffset() : "").append(',');
                            planTextMsg.append(plan !=null ? ((SQLServerTruePlan)plan).getEndOffset() : "");
                            planTextMsg.append(");</i></td></tr></table>");

                            model.put("planHTML", planTextMsg.toString());
                        }
                        // AJAX callers get the plain-text SQL Server view only through POST; every
                        // other caller gets the tabTruePlan page.
                        if( "ajax".equals(action) ){
                            if (isPost(request)) {
                                return new ModelAndView(sqlServerTruePlanView, model);
                            }
                            
                            return methodNotAllowed(response, model);
                        }
                        return new ModelAndView("tabTruePlan", "model", model);
                    }
                }

                // PlanTextView compares the string form of dbType with fixed names to choose its
                // reply prefix.
                if(  database.getDatabaseType() == DatabaseType.POSTGRESQL) {
                    model.put("dbType", DatabaseType.POSTGRESQL );
                }
                else if(database.getDatabaseType() == DatabaseType.MYSQL){
                    model.put("dbType", DatabaseType.MYSQL );
                }

                // Reached whenever no true plan was shown: a non-SQL Server database, no polled
                // plan collection, or getTruePlan found nothing.
                if( plan == null){

                    plan = explainPlanService.getHistoricalPlan(database, planHash);

                    if( plan != null && plan.getPlanExists() ){
                        // We have a plan
                        planTextHelper.addExplainPlanToModel(model, plan, database.getDatabaseVersion() );
                    }
                    else{
                        // With no plan text, a one-row message is shown instead.
                        model.put("planTextMsg", "The plan " + planHash + " does not have any text.");
                        model.put("planRows", "1" );
                    }
                }
            }
            catch( final RepositoryAccessException e ){
                // Repository failures show the exception's own message.
                String errMsg = e.getMessage();
                String errMsg2 = "";
                logger.error( errMsg );
                // Bad repository credentials add a help message to the error text.
                if (e instanceof InvalidRepositoryCredentialsException) {
                    model.put("error_desc", errMsg + " " + getMessage("error.xi.wrong.credentials.help"));
                    errMsg = errMsg + " " + getMessage("error.xi.wrong.credentials.help");
                }
                // Page requests get a title and description; AJAX requests get the err key. The
                // tabChart view is returned in both cases.
                if( !"ajax".equals(action) ) {
                    model.put("error_title", getMessage("main.error.title"));
                    model.put("error_desc", errMsg);
                    model.put("error_desc2", errMsg2);
                }
                else{
                    model.put("err", errMsg + " " + errMsg2);
                }
                ModelAndView mnv = new ModelAndView("tabChart", "model", model);
                return mnv;
            }
            catch (final IgniteSecurityException e) {
                // A permission failure shows a fixed message, not the exception text.
                String errMsg = getMessage("err.permission" );

                logger.error(errMsg);

                if( !"ajax".equals(action) ) {
                    model.put("error_title", getMessage("database.error.title"));
                    model.put("error_desc", errMsg);
                    ModelAndView mnv = new ModelAndView("tabChart", "model", model);
                    return mnv;
                }

                model.put("err", errMsg );
                return new ModelAndView(new PlanTextView(), model);
            }
            catch( final Exception e ){
                // Any other failure reports the exception's string form, plus its cause when one
                // is set.
                String errMsg = getMessage("err.plan.text", new String[]{e.toString()});
                String errMsg2 = "";
                if (e.getCause() != null) {
                    errMsg2 = getMessage("err.caused.by", new String[]{e.getCause().toString()});
                }
                logger.error("{} {}", errMsg, errMsg2 );

                if( !"ajax".equals(action) ) {
                    model.put("error_title", getMessage("database.error.title"));
                    model.put("error_desc", errMsg.trim());
                    model.put("error_desc2", errMsg2.trim());
                    ModelAndView mnv = new ModelAndView("tabChart", "model", model);
                    return mnv;
                }

                model.put("err", errMsg + " " + errMsg2);
                return new ModelAndView(new PlanTextView(), model);
            }

            // A successful page request renders tabPlanText with the model built above.
            if( !"ajax".equals(action) ) {
                return new ModelAndView("tabPlanText", "model", model);
            }

            // AJAX responses must be POSTs; the helper adds the plan HTML that PlanTextView then
            // writes out.
            if (isPost(request)) {
                // Add plan text html for the ajax return
                planTextHelper.addTabPlanTextHtmlToModel(request, response, model);
                return new ModelAndView(new PlanTextView(), model);
            }
            
            return methodNotAllowed(response, model);
        }

        // If the user is not signed in, page requests get the no-user view, and AJAX requests get
        // the body err.
        if( !"ajax".equals(action) ) {
            return getNoUserModelAndView();
        }

        model.put("err", "nouser" );
        return new ModelAndView(new PlanTextView(), model);
    }

    /**
     * Returns advice HTML, or an empty string when there is no advice or the first lookup fails. A
     * failure partway through the loop returns whatever was added before it.
     */
    private String buildPlanAdviceHtml(MonitoredDatabase database, String planHash, String sqlHash, String startTime, String endTime) {
        StringBuilder adviceHtml = new StringBuilder(512);
        try {
            List<PlanAdvice> planAdvice = explainPlanService.getAdvice(database, planHash);
            if (!planAdvice.isEmpty()) {

                ZonedInterval interval = null;
                // The interval is set only when both bounds are present, each given in epoch
                // milliseconds; otherwise it stays null for the recommendation lookup.
                if( StringUtils.isNotEmpty( startTime) && StringUtils.isNotEmpty( endTime)) {
                    ZonedDateTime zdtStartTime = DateTimeUtils.zdtFromMillis( Long.parseLong( startTime ) );
                    ZonedDateTime zdtEndTime = DateTimeUtils.zdtFromMillis( Long.parseLong( endTime ) );

                    // If both instants fall in the same one-day slice, the interval shrinks to the
                    // start instant; otherwise it covers the whole range.
                    if( DateTimeUtils.isInSameTimeSlice( zdtStartTime, zdtEndTime, TimeSliceInterval.ONE_DAY, true )){
                        interval = new ZonedInterval( zdtStartTime, zdtStartTime );
                    }
                    else{
                        interval = new ZonedInterval( zdtStartTime, zdtEndTime );
                    }
                }

                // IDs are converted only for Oracle databases whose ORACLE_DISPLAY_SQL_ID
                // parameter is true.
                boolean convertIds = database.getDatabaseType() == DatabaseType.ORACLE && database.getParameter( Parameter.ORACLE_DISPLAY_SQL_ID ).getBoolean();
                // planHash must parse as a long; if it does not, the exception is caught below and
                // the advice is left empty.
                List<IndexRecommendationPerPlan> irp = indexAnalysisDataProvider.latestRecommendationsByPlanHash(database, Long.parseLong(planHash), interval, convertIds);// if there's any advice, check recommendations
                adviceHtml.append("<h2>Plan Advice</h2>");
                // Each advice entry goes on its own line. It gets an index analysis link when a
                // recommendation matches its table; otherwise its escaped text is used.
                for (PlanAdvice advice : planAdvice) {
                    Optional<IndexRecommendationPerPlan> matchedRec = this.matchRecommendationToAdvice(irp, PlanAdviceParser.getTableFromAdvice(advice,database.getDatabaseType()), sqlHash);
                    adviceHtml.append("<br>");
                    if (matchedRec.isPresent()) {
                        adviceHtml.append(PlanAdviceParser.addUrlToAdvice(advice, database.getDatabaseType(), this.buildAdviceUrl(matchedRec.get())));
                    } else {
                        adviceHtml.append(advice.getEscapedAdviceString());
                    }
                }
            }
        }
        catch (Exception e){
            // swallow exception
            logger.debug("Error occurred retrieving plan advice: {}", e.toString());
        }
        return adviceHtml.toString();
    }

    /**
     * Keeps the recommendations whose database, schema and table names equal those of the advice's
     * table, with an absent database or schema compared as null. Among those it prefers one with
     * the same sqlHash, and otherwise takes the first match.
     */
    private Optional<IndexRecommendationPerPlan> matchRecommendationToAdvice(List<IndexRecommendationPerPlan> list, ObjectName tableFromAdvice, String sqlHash) {
        // use objectname to compare to recommendation
       List<IndexRecommendationPerPlan> irmatches = list.stream().filter(indexRecommendationPerPlan -> StringUtils.equals(indexRecommendationPerPlan.getDatabaseName(), tableFromAdvice.getDatabaseName().orElse(null))
                                                                        && StringUtils.equals(indexRecommendationPerPlan.getSchemaName(), tableFromAdvice.getSchemaName().orElse(null))
                                                                        && (StringUtils.equals(indexRecommendationPerPlan.getTableName(), tableFromAdvice.getTableName()))).collect(Collectors.toList());
       if (irmatches.isEmpty()) {
           return Optional.empty();
       }
       List<IndexRecommendationPerPlan> hmatches = null;
       if (StringUtils.isNotEmpty(sqlHash)) { // we have a sql hash from the plan
           // A non-numeric sqlHash makes parseLong throw inside the filter, and the caller's catch
           // absorbs it.
           hmatches = irmatches.stream().filter(rec -> rec.getSqlHash() == Long.parseLong(sqlHash)).collect(Collectors.toList()); // so compare to the 'right' recommendation
       }
       if (hmatches == null || hmatches.isEmpty()) {
           hmatches = irmatches;
       }
       // The first entry, in the order the provider returned, is used whether or not the hash
       // matched.
       return Optional.of(hmatches.get(0)); // otherwise just pick one
    }

    private String buildAdviceUrl(IndexRecommendationPerPlan irp) {
        // For example, db 7, table id 42, date D and sqlHash 99 give
        // ng/indexAnalysis?db_id=7&tableFqId=42&date=D&sqlHash=99.
        return "ng/indexAnalysis?db_id=" + irp.getDbId() + "&tableFqId=" + irp.getFqTableId() + "&date=" + irp.getDate()  + "&sqlHash=" + irp.getSqlHash() ;
    }


    /**
     * Writes a text file made of a fixed header line, an optional decoded page URL, a blank line
     * and then the plan text, with line endings matched to the user agent.
     */
    private ModelAndView downloadOraclePlan( final HttpServletRequest request, final HttpServletResponse response, final String planHash, final String sqlHash, String planText ) throws Exception {
        String text = planText;
        String newLineSequence = WebUtils.getUserAgentNewLine(request);
        // For an agent that uses LF, CRLF pairs become LF. For one that uses CRLF, LF becomes CRLF
        // only when the text has no CRLF yet, so a\nb becomes a\r\nb, while mixed text is left
        // alone.
        if("\n".equals(newLineSequence)){
            if(text.contains("\r\n")){
                text = text.replace("\r\n", "\n");
            }
        }
        else if("\r\n".equals(newLineSequence)){
            if(!text.contains("\r\n") && text.contains("\n")){
                text = text.replace("\n", "\r\n");
            }
        }

        StringBuilder fileData = new StringBuilder();
        fileData.append( "Generated by Example Plan Tool").append(newLineSequence);
        String pageURL = request.getParameter("pageUrl");
        if( StringUtils.isNotEmpty( pageURL )) {
        	// The page URL arrives URL-encoded and is decoded as UTF-8 before it is written.
        	pageURL = URLDecoder.decode(pageURL, StandardCharsets.UTF_8.name());
            fileData.append( pageURL ).append(newLineSequence);
        }

        fileData.append( newLineSequence);
        fileData.append( text );



        // A missing or unparsable flag reads as false, so planHash names the file.
        boolean isLivePlan = Boolean.parseBoolean( request.getParameter("isLivePlan") );

        // For example, planHash 123 gives the file PlanText-123.txt.
        downloadFile("PlanText-" + (isLivePlan ? sqlHash : planHash) + ".txt", fileData.toString(), response);
        return null;
    }

    /**
     * Sends fileData as a UTF-8 attachment. The encoded name goes in both filename and filename*,
     * with the plus signs that URLEncoder makes for spaces turned into %20. The bytes are copied
     * in 4096-byte chunks, and the try block closes the output stream.
     */
    private void downloadFile(final String fileName, final String fileData, final HttpServletResponse response) throws Exception {
        response.setContentType("application/x-download");
        final String encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8.name()).replace("+", "%20");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + encodedFileName + "\"; filename*=UTF-8''" + encodedFileName );
        response.setHeader( "pragma", "");

        try (OutputStream out = response.getOutputStream(); InputStream in = new ByteArrayInputStream(fileData.getBytes(StandardCharsets.UTF_8))) {
          final byte[] buf = new byte[4096];
          int read;
          while ((read = in.read(buf)) != -1) {
              out.write(buf, 0, read);
          }
          out.flush();
        }
    }


    /**
     * Writes the AJAX reply as plain text with |99 between the fields. The result is err for a
     * user who is not signed in, err|99 plus the message for any other error, and otherwise a
     * prefix chosen by database type followed by |99 and planHTML.
     */
    private final class PlanTextView implements View {

        public String getContentType() {
            return "text/plain";
        }

        @Override
        public void render(
                final Map<String, ?> model,
                final HttpServletRequest request,
                final HttpServletResponse response ) throws Exception {
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            try (PrintWriter out = response.getWriter() ) {
                // The error check comes first, so an error reply takes the place of any plan
                // content in the model.
                final String err = (String) model.get("err");
                if (StringUtils.hasText(err)) {
                    if ("nouser".equals(err)) {
                        out.print("err");
                        return;
                    }
                    out.print("err|99" + err);
                    return;
                }

                final String planHTML = (String) model.get("planHTML");
                // For example, a PostgreSQL dbType with planHTML X prints PostgresExplainPlan|99X.
                if ( model.get("dbType") != null && model.get("dbType").toString().equals("PostgreSQL")) {
                    out.print("PostgresExplainPlan|99" + planHTML);
                } else if ( model.get("dbType") != null && model.get("dbType").toString().equals("MySQL")) {
                    out.print("MySqlExplainPlan|99" + planHTML);
                } else {
                    out.print("ExplainPlan|99" + planHTML);
                }
            }
        }

    }

    /**
     * Writes the SQL Server reply as the SQLServerPlan marker followed by planHash, planXML,
     * planHTML and advice, joined with |99. A missing model value prints as null through string
     * concatenation.
     */
    private final class SQLServerTruePlanView implements View {

        public String getContentType() {
            return "text/plain";
        }

        @Override
        public void render(final Map<String, ?> model, final HttpServletRequest request, final HttpServletResponse response ) throws Exception {
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            try (PrintWriter out = response.getWriter()){
                final String err = (String) model.get("err");
                if (StringUtils.hasText(err)) {
                    if ("nouser".equals(err)) {
                        out.print("err");
                        return;
                    }
                    out.print("err|99" + err);
                    return;
                }

                final String planXML = (String) model.get("planXML");
                final String planHTML = (String) model.get("planHTML");
                String advice = (String) model.get("advice");
                // planHash is read from the request parameter, not from the model.
                out.print("SQLServerPlan|99" + request.getParameter("planHash") + "|99" + planXML + "|99" + planHTML + "|99" + advice);
            }
        }
    }
}
