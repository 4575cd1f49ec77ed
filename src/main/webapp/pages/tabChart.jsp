<%@ include file="_top.jspf" %>
<%-- A tab of the database page (TabChartController and the other tab controllers when they show a chart): the chart
     image from the chart cache (chart.iwc?chart_id=) with its image map, or the tab's message. --%>
<%@ include file="_tabMessages.jspf" %>
<c:set var="chart" value="${m.chartResult}"/>
<c:if test="${not empty chart}">
  <c:if test="${not empty chart.chartDescription}"><p><c:out value="${chart.chartDescription}"/></p></c:if>
  <img id="chart" src="<c:url value='/chart.iwc'><c:param name='chart_id' value='${chart.id}'/></c:url>"
       width="${chart.imageWidth}" height="${chart.imageHeight}" usemap="#${chart.imageMapName}" alt="">
  ${chart.imageMap}
</c:if>
<c:if test="${not empty m.planHTML}">${m.planHTML}</c:if>
<c:if test="${empty chart and empty m.planHTML and empty m.err and empty m.error_desc}"><p id="noData"><spring:message code="chart.no.data" text="No data for this period."/></p></c:if>
<%@ include file="_bottom.jspf" %>
