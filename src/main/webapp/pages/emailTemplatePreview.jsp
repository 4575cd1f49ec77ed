<%@ include file="_top.jspf" %>
<%-- AlertController f=pet: alertName, databaseName, emailTemplateName, emailTemplateSubject, emailTemplateBody, executionTime,
     contact (the chosen recipient) and email (its addresses, String[]). --%>
<h2><spring:message code="alerts.preview.title"/></h2>
<table>
  <tr><td><spring:message code="alerts.name"/></td><td id="previewAlert"><c:out value="${alertName}"/></td></tr>
  <tr><td><spring:message code="alerts.database"/></td><td><c:out value="${databaseName}"/></td></tr>
  <tr><td><spring:message code="alerts.email.template"/></td><td><c:out value="${emailTemplateName}"/></td></tr>
  <tr><td><spring:message code="alerts.preview.time"/></td><td><c:out value="${executionTime}"/></td></tr>
  <tr><td><spring:message code="alerts.preview.to"/></td>
      <td><c:out value="${contact}"/><c:if test="${not empty email}"> (<c:forEach var="e" items="${email}" varStatus="s"><c:out value="${e}"/><c:if test="${not s.last}">, </c:if></c:forEach>)</c:if></td></tr>
  <tr><td><spring:message code="alerts.preview.subject"/></td><td id="previewSubject"><c:out value="${emailTemplateSubject}"/></td></tr>
</table>
<pre id="previewBody"><c:out value="${emailTemplateBody}"/></pre>
<%@ include file="_bottom.jspf" %>
