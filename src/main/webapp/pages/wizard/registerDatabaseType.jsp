<%@ include file="_top.jspf" %>
<h2><spring:message code="wizard.register.title"/></h2>
<form:form modelAttribute="registerMonDbData" method="post" action="${flowExecutionUrl}">
  <%@ include file="_errors.jspf" %>
  <p><spring:message code="wizard.field.databaseType"/>
    <form:select path="databaseUniqueId">
      <c:forEach var="type" items="${registerMonDbData.wizardDatabaseTypes}">
        <form:option value="${type.databaseUniqueId}"><c:out value="${type.displayName}"/></form:option>
      </c:forEach>
    </form:select></p>
  <%@ include file="_csrf.jspf" %>
  <button type="submit" name="_eventId_next"><spring:message code="wizard.next"/></button>
  <button type="submit" name="_eventId_cancel"><spring:message code="wizard.cancel"/></button>
</form:form>
<%@ include file="_bottom.jspf" %>
