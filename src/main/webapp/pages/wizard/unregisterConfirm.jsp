<%@ include file="_top.jspf" %>
<h2><spring:message code="wizard.unregister.confirm.title"/></h2>
<form method="post" action="${flowExecutionUrl}">
  <p><spring:message code="wizard.unregister.confirm.text" arguments="${unregisterMonDbData.monitoredDatabaseId}"/></p>
  <%@ include file="_csrf.jspf" %>
  <button type="submit" name="_eventId_back"><spring:message code="wizard.back"/></button>
  <button type="submit" name="_eventId_unregister"><spring:message code="wizard.unregister.button"/></button>
  <button type="submit" name="_eventId_cancel"><spring:message code="wizard.cancel"/></button>
</form>
<%@ include file="_bottom.jspf" %>
