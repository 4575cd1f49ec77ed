<%@ include file="_top.jspf" %>
<h2><spring:message code="wizard.unregister.objects.title"/></h2>
<form:form modelAttribute="unregisterMonDbData" method="post" action="${flowExecutionUrl}">
  <%@ include file="_errors.jspf" %>
  <table>
    <c:if test="${unregisterMonDbData.databaseType != 'PostgreSQL'}">
    <tr><td><spring:message code="wizard.field.removeObjects"/></td><td><form:checkbox path="removeDatabaseObjects"/></td></tr>
    <tr><td><spring:message code="wizard.field.removeUser"/></td><td><form:checkbox path="removeIgniteUser"/></td></tr>
    </c:if>
    <tr><td><spring:message code="wizard.field.adminUser"/></td><td><form:input path="adminUser"/></td></tr>
    <tr><td><spring:message code="wizard.field.adminPassword"/></td><td><form:password path="adminPassword"/></td></tr>
  </table>
  <c:if test="${unregisterMonDbData.databaseType == 'PostgreSQL'}"><input type="hidden" name="removeDatabaseObjects" value="false"/><input type="hidden" name="removeIgniteUser" value="false"/></c:if>
  <%@ include file="_csrf.jspf" %>
  <button type="submit" name="_eventId_back"><spring:message code="wizard.back"/></button>
  <button type="submit" name="_eventId_next"><spring:message code="wizard.next"/></button>
  <button type="submit" name="_eventId_cancel"><spring:message code="wizard.cancel"/></button>
</form:form>
<%@ include file="_bottom.jspf" %>
