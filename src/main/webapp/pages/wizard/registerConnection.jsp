<%@ include file="_top.jspf" %>
<h2><spring:message code="wizard.register.connection.title"/> (<c:out value="${registerMonDbData.databaseType}"/>)</h2>
<form:form modelAttribute="registerMonDbData" method="post" action="${flowExecutionUrl}">
  <%@ include file="_errors.jspf" %>
  <table>
    <tr><td><spring:message code="wizard.field.host"/></td><td><form:input path="host"/></td></tr>
    <tr><td><spring:message code="wizard.field.port"/></td><td><form:input path="port"/></td></tr>
    <c:if test="${registerMonDbData.databaseType == 'postgresql' or registerMonDbData.databaseType == 'db2'}">
    <tr><td><spring:message code="wizard.field.databaseName"/></td><td><form:input path="existingDatabaseName"/></td></tr>
    </c:if>
    <tr><td><spring:message code="wizard.field.adminUser"/></td><td><form:input path="adminUser"/></td></tr>
    <tr><td><spring:message code="wizard.field.adminPassword"/></td><td><form:password path="adminPassword"/></td></tr>
    <c:if test="${registerMonDbData.databaseType != 'postgresql'}">
    <tr><td><spring:message code="wizard.field.privileged"/></td><td><form:checkbox path="monitoredDatabaseRegistrationProperties.registerUsingPrivilegedUser"/></td></tr>
    </c:if>
    <tr><td><spring:message code="wizard.field.monitoringUser"/></td><td><form:input path="igniteUser"/></td></tr>
    <tr><td><spring:message code="wizard.field.monitoringPassword"/></td><td><form:password path="ignitePassword"/></td></tr>
  </table>
  <c:if test="${registerMonDbData.databaseType == 'postgresql'}"><input type="hidden" name="monitoredDatabaseRegistrationProperties.registerUsingPrivilegedUser" value="false"/></c:if>
  <%@ include file="_csrf.jspf" %>
  <button type="submit" name="_eventId_back"><spring:message code="wizard.back"/></button>
  <button type="submit" name="_eventId_next"><spring:message code="wizard.next"/></button>
  <button type="submit" name="_eventId_cancel"><spring:message code="wizard.cancel"/></button>
</form:form>
<%@ include file="_bottom.jspf" %>
