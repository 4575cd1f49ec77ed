<%@ include file="_top.jspf" %>
<h2><spring:message code="wizard.upgrading.title"/></h2>
<p><spring:message code="wizard.upgrading.text"/></p>
<p><a href="${flowExecutionUrl}&_eventId=refresh"><spring:message code="wizard.refresh"/></a>
   <a href="${flowExecutionUrl}&_eventId=return"><spring:message code="wizard.return"/></a></p>
<%@ include file="_bottom.jspf" %>
