<%@ include file="_top.jspf" %>
<%-- ReportDisplayController: model.rptId or the unsaved report's settings, rptTempName, chartTitleList, chartResult (when the chart has
     data; the image comes from chart.iwc?chart_id=), err (why there is no chart), reportStartTime / reportEndTime, allowSave ("1"),
     smtpInfo. The report is e-mailed from email.iwc. --%>
<h2><c:out value="${empty model.rptName ? model.rptTempName : model.rptName}"/></h2>
<c:forEach var="line" items="${model.chartTitleList}"><h3 class="chartTitle"><c:out value="${line}"/></h3></c:forEach>
<p id="reportRange"><c:out value="${model.reportStartTime}"/> - <c:out value="${model.reportEndTime}"/></p>
<c:choose>
  <c:when test="${not empty model.chartResult}">
    ${model.chartResult.imageMap}
    <img id="reportChart" class="chartImage" usemap="#<c:out value='${model.chartResult.imageMapName}'/>"
         src="<c:url value='/chart.iwc'><c:param name='chart_id' value='${model.chartResult.id}'/></c:url>">
  </c:when>
  <c:otherwise><p id="reportMessage"><c:out value="${model.err}"/></p></c:otherwise>
</c:choose>
<p><c:out value="${model.rptDesc}"/></p>
<p>
  <c:if test="${not empty model.rptId}">
    <a href="<c:url value='/reportAdvanced.iwc'><c:param name='rptId' value='${model.rptId}'/></c:url>"><spring:message code="reports.edit"/></a>
  </c:if>
  <a href="<c:url value='/reports.iwc'/>"><spring:message code="reports.title"/></a>
</p>
<%@ include file="_bottom.jspf" %>
