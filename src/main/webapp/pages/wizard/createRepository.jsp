<%@ include file="_top.jspf" %>
<h2><spring:message code="wizard.create.title"/></h2>
<form:form modelAttribute="createRepositoryData" method="post" action="${flowExecutionUrl}">
  <%@ include file="_errors.jspf" %>
  <table>
    <tr><td><spring:message code="wizard.field.databaseType"/></td>
        <td><form:select path="databaseType">
              <form:option value="MySQL">MySQL</form:option>
              <form:option value="SQL Server">SQL Server</form:option>
              <form:option value="Azure SQL Database">Azure SQL Database</form:option>
              <form:option value="Oracle">Oracle</form:option>
            </form:select></td></tr>
    <tr><td><spring:message code="wizard.field.host"/></td><td><form:input path="host"/></td></tr>
    <tr><td><spring:message code="wizard.field.port"/></td><td><form:input path="port"/></td></tr>
    <tr><td><spring:message code="wizard.field.adminUser"/></td><td><form:input path="adminUser"/></td></tr>
    <tr><td><spring:message code="wizard.field.adminPassword"/></td><td><form:password path="adminPassword"/></td></tr>
    <tr><td><spring:message code="wizard.field.repositoryDatabase"/></td><td><form:input path="newDatabaseName"/></td></tr>
    <tr><td><spring:message code="wizard.field.repositoryUser"/></td><td><form:input path="igniteUser"/></td></tr>
    <tr><td><spring:message code="wizard.field.repositoryPassword"/></td><td><form:password path="ignitePassword"/></td></tr>
  </table>
  <%@ include file="_csrf.jspf" %>
  <button type="submit" name="_eventId_create"><spring:message code="wizard.create.button"/></button>
  <button type="submit" name="_eventId_cancel"><spring:message code="wizard.cancel"/></button>
</form:form>
<%@ include file="_bottom.jspf" %>
