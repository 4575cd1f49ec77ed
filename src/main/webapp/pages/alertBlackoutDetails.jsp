<%@ include file="_top.jspf" %>
<%-- AlertBlackoutController action=6: scheduleStop, scheduleStart, editAlertType, editAlertName / editDatabaseName / editGroupName,
     selectedDBs (type A), selectedAlerts (types D and G), selectedDBs of the group (type G). --%>
<c:set var="m" value="${model}"/>
<h2><spring:message code="alert.blackout.details"/>: <c:out value="${m.editAlertType.display}"/>
  <c:choose><c:when test="${m.editAlertType == 'ALERT'}">${m.editAlertName}</c:when><c:when test="${m.editAlertType == 'DATABASE'}"><c:out value="${m.editDatabaseName}"/></c:when><c:otherwise>${m.editGroupName}</c:otherwise></c:choose></h2>
<table>
  <tr><td><spring:message code="alert.blackout.stop"/></td><td id="scheduleStop"><c:out value="${m.scheduleStop}"/></td></tr>
  <tr><td><spring:message code="alert.blackout.start"/></td><td id="scheduleStart"><c:out value="${m.scheduleStart}"/></td></tr>
</table>
<c:if test="${not empty m.selectedAlerts}">
  <h3><spring:message code="alert.group.alerts.selected"/></h3>
  <ul><c:forEach var="a" items="${m.selectedAlerts}"><li><c:out value="${a.name}"/></li></c:forEach></ul>
</c:if>
<c:if test="${not empty m.selectedDBs}">
  <h3><spring:message code="alert.group.dbs.selected"/></h3>
  <ul><c:forEach var="d" items="${m.selectedDBs}"><li><c:out value="${d.name}"/></li></c:forEach></ul>
</c:if>
<p><a href="<c:url value='/alertBlackoutTab.iwc'/>"><spring:message code="alerts.back"/></a></p>
<%@ include file="_bottom.jspf" %>
