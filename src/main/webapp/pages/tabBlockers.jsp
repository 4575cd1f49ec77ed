<%@ include file="_top.jspf" %>
<%-- TabBlockersController: the blocking sessions of the database (displayableLockingSessions) for day/time. --%>
<%@ include file="_tabMessages.jspf" %>
<table id="blockers">
  <c:forEach var="session" items="${m.displayableLockingSessions}">
    <tr><td>${session.indentForDisplay}<c:out value="${session.sessionId}"/></td><td><c:out value="${session.userNameForDisplay}"/></td>
      <td><c:out value="${session.programNameForDisplay}"/></td><td><c:out value="${session.machineNameForDisplay}"/></td>
      <td><c:out value="${session.waitNameForDisplay}"/></td><td><c:out value="${session.waitTimeForDisplay}"/></td>
      <td><c:out value="${session.waitTimeCausedForDisplay}"/></td><td><c:out value="${session.SQLTextForDisplay}"/></td></tr>
  </c:forEach>
</table>
<c:if test="${m.dataTruncated}"><p><spring:message code="blocking.truncated" text="Only part of the blocking data is shown."/></p></c:if>
<%@ include file="_bottom.jspf" %>
