<%@ include file="_top.jspf" %>
<%-- AnalysisSummaryController: the query analyses (analysisSummaries) of a database (database) over one day
     (formattedDay), each with its problems: alarm level, item (a statement's SQL hash) and summary. --%>
<c:set var="m" value="${model}"/>
<h2 id="database"><c:out value="${m.database.name}"/></h2>
<h3 id="day"><c:out value="${m.formattedDay}"/></h3>
<table id="problems" border="1">
  <c:forEach var="summary" items="${m.analysisSummaries}">
    <tr><th colspan="3"><c:out value="${summary.formattedAnalysisTime}"/></th></tr>
    <c:forEach var="problem" items="${summary.problemSummaries}">
      <tr><td><c:out value="${problem.alarmLevel}"/></td><td><c:out value="${problem.item}"/></td><td><c:out value="${problem.displaySummary}"/></td></tr>
    </c:forEach>
  </c:forEach>
</table>
<%@ include file="_bottom.jspf" %>
