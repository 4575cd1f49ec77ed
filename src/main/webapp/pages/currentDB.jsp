<%@ include file="_top.jspf" %>
<%-- CurrentDashBoardController: the current view of one database (db): alarm levels of sessions, blocking and
     resources, and the time of the last published data; the resource charts load through ajxResources.iwc. --%>
<h2 id="database"><c:out value="${model.db.name}"/></h2>
<table id="current">
  <tr><td><spring:message code="currentdb.sessions" text="Sessions"/></td><td><c:out value="${model.sessionCount}"/></td><td><c:out value="${model.sessionAlarmLevel}"/></td></tr>
  <tr><td><spring:message code="currentdb.blocked.sessions" text="Blocked sessions"/></td><td><c:out value="${model.blockedSessionCount}"/></td><td><c:out value="${model.blockedSessionAlarmLevel}"/></td></tr>
  <tr><td><spring:message code="currentdb.resources" text="Resources"/></td><td></td><td><c:out value="${model.resourceAlarmLevel}"/></td></tr>
</table>
<c:if test="${not empty model.lastPublishedTime}"><p id="lastPublished"><c:out value="${model.lastPublishedTime}"/></p></c:if>
<%@ include file="_bottom.jspf" %>
