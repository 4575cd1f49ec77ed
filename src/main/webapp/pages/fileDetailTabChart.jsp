<%@ include file="_top.jspf" %>
<%-- StorageIOFileTabChartController: the I/O chart of a data file (selectedFile) among the top files (fileList): the
     chart image from the chart cache (chartResult) with its image map and title lines (chartTitleList). --%>
<%@ include file="_tabMessages.jspf" %>
<c:forEach var="line" items="${m.chartTitleList}"><p class="title"><c:out value="${line}"/></p></c:forEach>
<c:set var="chart" value="${m.chartResult}"/>
<c:if test="${not empty chart}">
  <img id="chart" src="<c:url value='/chart.iwc'><c:param name='chart_id' value='${chart.id}'/></c:url>"
       width="${chart.imageWidth}" height="${chart.imageHeight}" usemap="#${chart.imageMapName}" alt="">
  ${chart.imageMap}
</c:if>
<ul id="files"><c:forEach var="file" items="${m.fileList}"><li><c:out value="${file}"/></li></c:forEach></ul>
<%@ include file="_bottom.jspf" %>
