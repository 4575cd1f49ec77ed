<%@ include file="_top.jspf" %>
<h2><spring:message code="wizard.menu.title"/></h2>
<ul>
<c:choose>
  <c:when test="${not baseMenuData.repositoryCreated}">
    <li><a id="create" href="${flowExecutionUrl}&_eventId=create"><spring:message code="wizard.menu.create"/></a></li>
  </c:when>
  <c:otherwise>
    <li><a id="register" href="${flowExecutionUrl}&_eventId=select&actionId=1"><spring:message code="wizard.menu.register"/></a></li>
    <li><a id="unregister" href="${flowExecutionUrl}&_eventId=select&actionId=2"><spring:message code="wizard.menu.unregister"/></a></li>
    <li><a id="repoint" href="${flowExecutionUrl}&_eventId=select&actionId=3"><spring:message code="wizard.menu.repoint"/></a></li>
  </c:otherwise>
</c:choose>
</ul>
<%@ include file="_bottom.jspf" %>
