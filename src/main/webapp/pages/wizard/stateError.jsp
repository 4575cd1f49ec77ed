<%@ include file="_top.jspf" %>
<h2><spring:message code="wizard.state.title"/></h2>
<p><spring:message code="wizard.state.text"/></p>
<p><a href="${flowExecutionUrl}&_eventId=refresh"><spring:message code="wizard.refresh"/></a></p>
<%@ include file="_bottom.jspf" %>
