<%@ include file="_top.jspf" %>
<%-- StorageIOFileTabController: one data file (fileId) of a database: its wait-time chart (chartResult) and what read and
     wrote it (tabData: sqlList, programList, databaseUserList, machineList). --%>
<%@ include file="_tabMessages.jspf" %>
<c:set var="chart" value="${m.chartResult}"/>
<c:if test="${not empty chart}">
  <img id="chart" src="<c:url value='/chart.iwc'><c:param name='chart_id' value='${chart.id}'/></c:url>"
       width="${chart.imageWidth}" height="${chart.imageHeight}" usemap="#${chart.imageMapName}" alt="">
  ${chart.imageMap}
</c:if>
<ul id="sqls"><c:forEach var="item" items="${m.tabData.sqlList}"><li><c:out value="${item}"/></li></c:forEach></ul>
<ul id="programs"><c:forEach var="item" items="${m.tabData.programList}"><li><c:out value="${item}"/></li></c:forEach></ul>
<ul id="users"><c:forEach var="item" items="${m.tabData.databaseUserList}"><li><c:out value="${item}"/></li></c:forEach></ul>
<ul id="machines"><c:forEach var="item" items="${m.tabData.machineList}"><li><c:out value="${item}"/></li></c:forEach></ul>
<%@ include file="_bottom.jspf" %>
