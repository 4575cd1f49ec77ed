<%@ include file="_top.jspf" %>
<%@ include file="_post.jspf" %>
<%-- AlertController f=l: alerts (Alert[], absent when none), waitTemplates, resourceTemplates, dbaTemplates (performance mode),
     alertEmailTemplates (the custom alert templates), canViewAlerts, canManageAlerts, smtpInfo.
     New alert: f=cap&templateId=..; edit: f=eap&alertId=..; delete: POST f=ada alertId (answer "ada|99true" or "err|99..."). --%>
<h2><spring:message code="alerts.management.title"/></h2>
<p id="smtpInfo"><spring:message code="alerts.smtp"/> <c:out value="${model.smtpInfo}"/></p>
<p id="alertMessage"></p>
<c:if test="${model.canManageAlerts and not model.repo.demoMode}">
  <form id="newAlert" method="get" action="<c:url value='/alertManagementView.iwc'/>">
    <input type="hidden" name="f" value="cap">
    <label for="templateId"><spring:message code="alerts.new"/></label>
    <select id="templateId" name="templateId">
      <c:forEach var="group" items="${[model.waitTemplates, model.resourceTemplates, model.dbaTemplates, model.alertEmailTemplates]}" varStatus="s">
        <c:if test="${not empty group}">
          <optgroup label="<spring:message code='alerts.category.${s.index}'/>">
            <c:forEach var="t" items="${group}"><option value="<c:out value='${t.templateId}'/>" title="<c:out value='${t.description}'/>"><c:out value="${t.name}"/></option></c:forEach>
          </optgroup>
        </c:if>
      </c:forEach>
    </select>
    <button type="submit" id="createAlert"><spring:message code="alerts.create"/></button>
  </form>
</c:if>
<table id="alerts" border="1">
  <tr><th><spring:message code="alerts.name"/></th><th><spring:message code="alerts.template"/></th><th><spring:message code="alerts.active"/></th>
      <th><spring:message code="alerts.frequency"/></th><th><spring:message code="alerts.databases"/></th><th></th></tr>
  <c:forEach var="a" items="${model.alerts}">
    <tr data-id="<c:out value='${a.id}'/>">
      <td><a href="<c:url value='/alertManagementView.iwc'><c:param name='f' value='eap'/><c:param name='alertId' value='${a.id}'/></c:url>"><c:out value="${a.name}"/></a></td>
      <td><c:out value="${a.template.name}"/></td>
      <td><spring:message code="alerts.active.${a.enabled}"/></td>
      <td><c:out value="${a.frequency}"/></td>
      <td><c:choose><c:when test="${a.ruleBased}"><spring:message code="alerts.rule.based"/></c:when>
            <c:otherwise><c:forEach var="n" items="${a.viewableDatabaseNames}" varStatus="s"><c:out value="${n}"/><c:if test="${not s.last}">, </c:if></c:forEach></c:otherwise></c:choose></td>
      <td><c:if test="${a.userCanManageAlert and not model.repo.demoMode}"><button type="button" class="deleteAlert"><spring:message code="alerts.delete"/></button></c:if></td>
    </tr>
  </c:forEach>
</table>
<c:if test="${empty model.alerts}"><p id="noAlerts"><spring:message code="alerts.none"/></p></c:if>
<script>
document.querySelectorAll('.deleteAlert').forEach(function (b) {
  b.addEventListener('click', function () {
    var row = b.closest('tr');
    if (!confirm('<spring:message code="alerts.delete.confirm" javaScriptEscape="true"/>')) { return; }
    postForm('<c:url value="/alertManagementView.iwc"/>', { f: 'ada', alertId: row.dataset.id }).then(function (parts) {
      if (parts[0] === 'ada') { row.remove(); } else { document.getElementById('alertMessage').textContent = parts[1] || parts[0]; }
    });
  });
});
</script>
<%@ include file="_bottom.jspf" %>
