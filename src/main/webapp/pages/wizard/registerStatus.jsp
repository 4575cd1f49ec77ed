<%@ include file="_top.jspf" %>
<h2><spring:message code="wizard.register.status.title"/></h2>
<c:set var="actions" value="${registerMonDbData.wizardActions}"/>
<%@ include file="_actions.jspf" %>
<c:choose>
  <c:when test="${registerMonDbData.complete}"><p><a href="${flowExecutionUrl}&_eventId=finish"><spring:message code="wizard.finish"/></a></p></c:when>
  <c:when test="${registerMonDbData.failed}"><p><a href="${flowExecutionUrl}&_eventId=retry"><spring:message code="wizard.retry"/></a>
      <a href="${flowExecutionUrl}&_eventId=finish"><spring:message code="wizard.return"/></a></p></c:when>
  <c:otherwise><p><a href="${flowExecutionUrl}&_eventId=refresh"><spring:message code="wizard.refresh"/></a>
      <a href="${flowExecutionUrl}&_eventId=cancelRegistration"><spring:message code="wizard.cancel"/></a></p></c:otherwise>
</c:choose>
<%@ include file="_bottom.jspf" %>
