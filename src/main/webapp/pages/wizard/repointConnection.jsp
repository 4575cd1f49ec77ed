<%@ include file="_top.jspf" %>
<h2><spring:message code="wizard.repoint.connection.title"/> (<c:out value="${repointMonDbData.dbName}"/>)</h2>
<form:form modelAttribute="repointMonDbData" method="post" action="${flowExecutionUrl}">
  <%@ include file="_errors.jspf" %>
  <table>
    <tr><td><spring:message code="wizard.field.host"/></td><td><form:input path="host"/></td></tr>
    <tr><td><spring:message code="wizard.field.port"/></td><td><form:input path="port"/></td></tr>
    <c:if test="${not empty repointMonDbData.existingDatabaseName}">
    <tr><td><spring:message code="wizard.field.databaseName"/></td><td><form:input path="existingDatabaseName"/></td></tr>
    </c:if>
    <tr><td><spring:message code="wizard.field.monitoringUser"/></td><td><form:input path="igniteUser"/></td></tr>
    <tr><td><spring:message code="wizard.field.monitoringPassword"/></td><td><form:password path="ignitePassword"/></td></tr>
  </table>
  <%@ include file="_csrf.jspf" %>
  <button type="submit" name="_eventId_back"><spring:message code="wizard.back"/></button>
  <button type="submit" name="_eventId_next"><spring:message code="wizard.next"/></button>
  <button type="submit" name="_eventId_cancel"><spring:message code="wizard.cancel"/></button>
</form:form>
<%@ include file="_bottom.jspf" %>
