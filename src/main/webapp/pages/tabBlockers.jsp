<%@ include file="_top.jspf" %>
<%-- TabBlockersController: the blocking sessions of the database (displayableLockingSessions) for day/time. --%>
<%@ include file="_tabMessages.jspf" %>
<table id="blockers">
  <c:forEach var="session" items="${m.displayableLockingSessions}">
    <tr><td><c:out value="${session}"/></td></tr>
  </c:forEach>
</table>
<c:if test="${m.dataTruncated}"><p><spring:message code="blocking.truncated" text="Only part of the blocking data is shown."/></p></c:if>
<%@ include file="_bottom.jspf" %>
