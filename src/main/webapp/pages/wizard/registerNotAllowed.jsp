<%@ include file="_top.jspf" %>
<h2><spring:message code="wizard.register.title"/></h2>
<p><spring:message code="wizard.register.notAllowed" arguments="${registerMonDbData.registeredInstanceCount}"/></p>
<p><a href="${flowExecutionUrl}&_eventId=cancel"><spring:message code="wizard.return"/></a></p>
<%@ include file="_bottom.jspf" %>
