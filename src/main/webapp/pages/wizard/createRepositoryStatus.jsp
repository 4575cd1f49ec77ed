<%@ include file="_top.jspf" %>
<h2><spring:message code="wizard.create.status.title"/></h2>
<%@ include file="_actions.jspf" %>
<c:choose>
  <c:when test="${completed}"><p><a href="${flowExecutionUrl}&_eventId=finish"><spring:message code="wizard.finish"/></a></p></c:when>
  <c:otherwise><p><a href="${flowExecutionUrl}&_eventId=refresh"><spring:message code="wizard.refresh"/></a></p></c:otherwise>
</c:choose>
<%@ include file="_bottom.jspf" %>
