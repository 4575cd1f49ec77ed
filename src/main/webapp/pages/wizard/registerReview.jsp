<%@ include file="_top.jspf" %>
<h2><spring:message code="wizard.register.review.title"/></h2>
<form:form modelAttribute="registerMonDbData" method="post" action="${flowExecutionUrl}">
  <%@ include file="_errors.jspf" %>
  <table>
    <tr><td><spring:message code="wizard.field.databaseType"/></td><td><c:out value="${registerMonDbData.databaseType}"/></td></tr>
    <tr><td><spring:message code="wizard.field.host"/></td><td><c:out value="${registerMonDbData.host}"/>:<c:out value="${registerMonDbData.port}"/></td></tr>
    <tr><td><spring:message code="wizard.field.monitoringUser"/></td><td><c:out value="${registerMonDbData.igniteUser}"/></td></tr>
    <tr><td><spring:message code="wizard.field.displayName"/></td><td><form:input path="displayName"/></td></tr>
  </table>
  <%@ include file="_csrf.jspf" %>
  <button type="submit" name="_eventId_back"><spring:message code="wizard.back"/></button>
  <button type="submit" name="_eventId_register"><spring:message code="wizard.register.button"/></button>
  <button type="submit" name="_eventId_cancel"><spring:message code="wizard.cancel"/></button>
</form:form>
<%@ include file="_bottom.jspf" %>
