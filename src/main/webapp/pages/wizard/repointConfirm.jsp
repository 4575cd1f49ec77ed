<%@ include file="_top.jspf" %>
<h2><spring:message code="wizard.repoint.confirm.title"/></h2>
<form method="post" action="${flowExecutionUrl}">
  <c:forEach var="warning" items="${repointMonDbData.warnings}"><p><c:out value="${warning}"/></p></c:forEach>
  <table>
    <tr><td><spring:message code="wizard.field.database"/></td><td><c:out value="${repointMonDbData.dbName}"/></td></tr>
    <tr><td><spring:message code="wizard.field.host"/></td><td><c:out value="${repointMonDbData.host}"/>:<c:out value="${repointMonDbData.port}"/></td></tr>
    <tr><td><spring:message code="wizard.field.monitoringUser"/></td><td><c:out value="${repointMonDbData.igniteUser}"/></td></tr>
  </table>
  <%@ include file="_csrf.jspf" %>
  <button type="submit" name="_eventId_back"><spring:message code="wizard.back"/></button>
  <button type="submit" name="_eventId_repoint"><spring:message code="wizard.repoint.button"/></button>
  <button type="submit" name="_eventId_cancel"><spring:message code="wizard.cancel"/></button>
</form>
<%@ include file="_bottom.jspf" %>
