<%@ include file="_top.jspf" %>
<%-- DeadlockController: the deadlock chart of a database (chartResult, from the chart cache) and its deadlocks (the
     first listLimit); err holds the controller's message, which it writes as HTML (the enable-collection link). --%>
<c:if test="${not empty model.err}"><p id="err">${model.err}</p></c:if>
<c:set var="chart" value="${model.chartResult}"/>
<c:if test="${not empty chart}">
  <img id="chart" src="<c:url value='/chart.iwc'><c:param name='chart_id' value='${chart.id}'/></c:url>"
       width="${chart.imageWidth}" height="${chart.imageHeight}" usemap="#${chart.imageMapName}" alt="">
  ${chart.imageMap}
</c:if>
<ul id="deadlocks">
  <c:forEach var="deadlock" items="${model.deadlocks}"><li><c:out value="${deadlock}"/></li></c:forEach>
</ul>
<%@ include file="_bottom.jspf" %>
