<%@ include file="_top.jspf" %>
<h2><spring:message code="wizard.repoint.title"/></h2>
<form:form modelAttribute="repointMonDbData" method="post" action="${flowExecutionUrl}">
  <%@ include file="_errors.jspf" %>
  <p><spring:message code="wizard.field.database"/>
    <form:select path="monitoredDatabaseId">
      <c:forEach var="db" items="${databases}">
        <form:option value="${db.id}"><c:out value="${db.name}"/></form:option>
      </c:forEach>
    </form:select></p>
  <%@ include file="_csrf.jspf" %>
  <button type="submit" name="_eventId_next"><spring:message code="wizard.next"/></button>
  <button type="submit" name="_eventId_cancel"><spring:message code="wizard.cancel"/></button>
</form:form>
<%@ include file="_bottom.jspf" %>
