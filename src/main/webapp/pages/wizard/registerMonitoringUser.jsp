<%@ include file="_top.jspf" %>
<h2><spring:message code="wizard.register.user.title"/></h2>
<form:form modelAttribute="registerMonDbData" method="post" action="${flowExecutionUrl}">
  <%@ include file="_errors.jspf" %>
  <c:forEach var="warning" items="${registerMonDbData.warnings}"><p><c:out value="${warning}"/></p></c:forEach>
  <table>
    <tr><td><spring:message code="wizard.field.monitoringUser"/></td><td><form:input path="igniteUser"/></td></tr>
    <c:if test="${not registerMonDbData.useRepoPasswordAsIgnitePasswordHidden}">
    <tr><td><spring:message code="wizard.field.useRepoPassword"/></td><td><form:checkbox path="useRepoPasswordAsIgnitePassword"/></td></tr>
    </c:if>
    <tr><td><spring:message code="wizard.field.monitoringPassword"/></td><td><form:password path="ignitePassword"/></td></tr>
    <tr><td><spring:message code="wizard.field.confirmPassword"/></td><td><form:password path="confirmIgnitePassword"/></td></tr>
    <tr><td><spring:message code="wizard.field.newUser"/></td><td><form:checkbox path="newIgniteUser"/></td></tr>
  </table>
  <%@ include file="_csrf.jspf" %>
  <button type="submit" name="_eventId_back"><spring:message code="wizard.back"/></button>
  <button type="submit" name="_eventId_next"><spring:message code="wizard.next"/></button>
  <button type="submit" name="_eventId_cancel"><spring:message code="wizard.cancel"/></button>
</form:form>
<%@ include file="_bottom.jspf" %>
