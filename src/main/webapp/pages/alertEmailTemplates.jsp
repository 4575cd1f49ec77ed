<%@ include file="_top.jspf" %>
<%@ include file="_post.jspf" %>
<%-- AlertEmailTemplatesController: emailTemplates (AlertEmailTemplate -> names of the alerts that use it), defaultTemplateName, demoMode.
     Edit: action=1&alertEmailTemplateId=.. (the template editor); delete: POST action=3, default: POST action=4 (JSON result/reason). --%>
<h2><spring:message code="email.template.title"/></h2>
<p><spring:message code="email.template.default"/> <span id="defaultTemplate"><c:out value="${defaultTemplateName}"/></span></p>
<p id="templateMessage"></p>
<table id="emailTemplates" border="1">
  <tr><th><spring:message code="email.template.name"/></th><th><spring:message code="email.template.description"/></th><th><spring:message code="email.template.format"/></th>
      <th><spring:message code="email.template.subject"/></th><th><spring:message code="email.template.alerts"/></th><th></th></tr>
  <c:forEach var="entry" items="${emailTemplates}">
    <c:set var="t" value="${entry.key}"/>
    <tr data-id="${t.id}">
      <td><a href="<c:url value='/alertEmailTemplatesTab.iwc?action=1&alertEmailTemplateId=${t.id}'/>" target="_top"><c:out value="${t.name}"/></a></td>
      <td><c:out value="${t.description}"/></td><td><c:out value="${t.emailTextFormat}"/></td><td><c:out value="${t.subject}"/></td>
      <td><c:forEach var="n" items="${entry.value}" varStatus="s"><c:out value="${n}"/><c:if test="${not s.last}">, </c:if></c:forEach></td>
      <td><c:if test="${empty demoMode}">
            <c:if test="${t.name != defaultTemplateName}"><button type="button" class="setDefault"><spring:message code="email.template.set.default"/></button></c:if>
            <button type="button" class="deleteTemplate"><spring:message code="email.template.delete"/></button></c:if></td>
    </tr>
  </c:forEach>
</table>
<c:if test="${empty emailTemplates}"><p id="noTemplates"><spring:message code="email.template.none"/></p></c:if>
<script>
function templateAction(button, action) {
  var row = button.closest('tr'), token = document.querySelector('meta[name="_csrf"]');
  var body = new URLSearchParams({ action: action, alertEmailTemplateId: row.dataset.id });
  if (token) { body.append('_csrf', token.content); }
  fetch('<c:url value="/alertEmailTemplatesTab.iwc"/>', { method: 'POST', body: body, credentials: 'same-origin' })
    .then(function (r) { return r.json(); })
    .then(function (a) { if (a.result === 'success') { window.location.reload(); } else { document.getElementById('templateMessage').textContent = a.reason; } });
}
document.querySelectorAll('.setDefault').forEach(function (b) { b.addEventListener('click', function () { templateAction(b, '4'); }); });
document.querySelectorAll('.deleteTemplate').forEach(function (b) { b.addEventListener('click', function () { templateAction(b, '3'); }); });
</script>
<%@ include file="_bottom.jspf" %>
