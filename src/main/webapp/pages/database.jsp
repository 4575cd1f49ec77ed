<%@ include file="_top.jspf" %>
<%-- DatabaseController: the wait-time page of one monitored database (db) or group (dbGroup): bread crumbs, the
     monitored days, and the tabs (tabCharts) whose content (dataSrc: tabChart.iwc, tabSQLData.iwc, ...) loads in
     the frame; the active tab first. --%>
<h2 id="database"><c:out value="${not empty model.db ? model.db.name : model.dbGroup.name}"/></h2>
<p id="breadCrumbs">
  <c:forEach var="crumb" items="${model.breadCrumbs}" varStatus="s"><c:if test="${not s.first}"> &gt; </c:if><c:out value="${crumb.displayName}"/></c:forEach>
</p>
<c:if test="${not model.enoughDataExists}"><p class="warning"><spring:message code="database.not.enough.data" text="Not enough data has been collected yet."/></p></c:if>
<ul id="tabs">
  <c:forEach var="tab" items="${model.tabCharts}">
    <li<c:if test="${tab.active}"> class="selected"</c:if>><a href="<c:url value='/${tab.dataSrc}'/>" target="tabContent"><c:out value="${tab.label}"/></a></li>
    <c:if test="${tab.active}"><c:set var="activeSrc" value="${tab.dataSrc}"/></c:if>
  </c:forEach>
</ul>
<c:if test="${not empty activeSrc}"><iframe id="tabContent" name="tabContent" src="<c:url value='/${activeSrc}'/>" style="width:100%;height:600px;border:0"></iframe></c:if>
<%@ include file="_bottom.jspf" %>
