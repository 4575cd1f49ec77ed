<%@ include file="_top.jspf" %>
<%-- StorageIOController: the storage I/O page of one database (db) or group (dbGroup), like the database page: bread
     crumbs and the tabs (tabCharts) whose content (dataSrc: tabChartIo.iwc) loads in the frame; err or the
     ioStatsNotSupported… flags when the database's I/O is not collected. --%>
<%@ include file="_tabMessages.jspf" %>
<h2 id="database"><c:out value="${not empty m.db ? m.db.name : m.dbGroup.name}"/></h2>
<p id="breadCrumbs">
  <c:forEach var="crumb" items="${m.breadCrumbs}" varStatus="s"><c:if test="${not s.first}"> &gt; </c:if><c:out value="${crumb.displayName}"/></c:forEach>
</p>
<c:if test="${not empty m.ioStatsNotSupportedOracle or not empty m.ioStatsNotSupportedSQL or not empty m.ioStatsNotSupportedOther}">
  <p class="warning"><spring:message code="storage.io.not.supported" text="Storage I/O is not collected for this database instance."/></p>
</c:if>
<ul id="tabs">
  <c:forEach var="tab" items="${m.tabCharts}">
    <li<c:if test="${tab.active}"> class="selected"</c:if>><a href="<c:url value='/${tab.dataSrc}'/>" target="tabContent"><c:out value="${tab.label}"/></a></li>
    <c:if test="${tab.active}"><c:set var="activeSrc" value="${tab.dataSrc}"/></c:if>
  </c:forEach>
</ul>
<c:if test="${not empty activeSrc}"><iframe id="tabContent" name="tabContent" src="<c:url value='/${activeSrc}'/>" style="width:100%;height:600px;border:0"></iframe></c:if>
<%@ include file="_bottom.jspf" %>
