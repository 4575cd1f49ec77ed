<%@ include file="_top.jspf" %>
<h2><spring:message code="wizard.repoint.status.title"/></h2>
<c:set var="actions" value="${repointMonDbData.wizardActions}"/>
<%@ include file="_actions.jspf" %>
<c:choose>
  <c:when test="${repointMonDbData.complete or repointMonDbData.failed}"><p><a href="${flowExecutionUrl}&_eventId=finish"><spring:message code="wizard.finish"/></a></p></c:when>
  <c:otherwise><p><a href="${flowExecutionUrl}&_eventId=refresh"><spring:message code="wizard.refresh"/></a></p></c:otherwise>
</c:choose>
<%@ include file="_bottom.jspf" %>
