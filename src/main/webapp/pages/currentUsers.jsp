<%@ include file="_top.jspf" %>
<%-- CurrentUsersController: activeUsers (ActiveUserDetail: userDetails, sessionInfo, activeSessions, remoteHost, remoteAddress, lastRequestFormatted) --%>
<h2><spring:message code="current.users.title"/></h2>
<table id="currentUsers" border="1">
  <tr><th><spring:message code="user.admin.name"/></th><th><spring:message code="current.users.sessions"/></th><th><spring:message code="current.users.host"/></th>
      <th><spring:message code="current.users.address"/></th><th><spring:message code="current.users.last.request"/></th><th><spring:message code="current.users.expired"/></th></tr>
  <c:forEach var="a" items="${activeUsers}">
    <tr><td><c:out value="${a.userDetails.username}"/></td><td>${a.activeSessions}</td><td><c:out value="${a.remoteHost}"/></td>
        <td><c:out value="${a.remoteAddress}"/></td><td><c:out value="${a.lastRequestFormatted}"/></td><td>${a.sessionInfo.expired}</td></tr>
  </c:forEach>
</table>
<p><a href="<c:url value='/userAdministration.iwc?action=1'/>"><spring:message code="user.admin.title"/></a></p>
<%@ include file="_bottom.jspf" %>
