<%@ include file="_top.jspf" %>
<%@ include file="_post.jspf" %>
<%-- HealthMetricsConfigureController: one metric (metricsProps, defaultMetricsProps) of an entity (entityType, entityName)
     of a database (db_id): enabled state and the critical and warning thresholds (…Enabled, …OneValue, …TwoValue, …Dir:
     0 and below, 1 and above, 2 to), the defaults (default…). Save: POST action=1 (then back to redirectURL), restore
     defaults: action=2, save as default: action=3 (answers "html|99done" or "err|99<message>"). --%>
<c:set var="m" value="${model}"/>
<h2 id="metric"><c:out value="${m.metricsProps.displayName}"/></h2>
<p><c:out value="${m.entityType}"/>: <c:out value="${m.entityName}"/></p>
<p><c:out value="${m.metricsProps.description}"/></p>
<p id="metricMessage"></p>
<form id="metricForm" method="post" action="<c:url value='/healthMetricsConfigure.iwc'/>">
  <%@ include file="_csrf.jspf" %>
  <input type="hidden" name="db_id" value="<c:out value='${m.db_id}'/>">
  <input type="hidden" name="entityId" value="<c:out value='${m.metricsProps.entityId}'/>">
  <input type="hidden" name="metricHash" value="<c:out value='${m.metricHash}'/>">
  <input type="hidden" name="redirectURL" value="<c:out value='${m.redirectURL}'/>">
  <p><label><input type="checkbox" name="enabled" value="1" <c:if test="${m.metricsProps.enabled}">checked</c:if>> <spring:message code="metric.enabled" text="Enabled"/></label></p>
  <p><label><input type="checkbox" name="criticalEnabled" value="1" <c:if test="${m.criticalEnabled}">checked</c:if>> <spring:message code="metric.threshold.critical" text="Critical"/></label>
    <input name="criticalOneValue" value="<c:out value='${m.criticalOneValue}'/>" size="8">
    <select name="criticalDir">
      <option value="0" <c:if test="${m.criticalDir == '0'}">selected</c:if>><spring:message code="metric.threshold.below" text="and below"/></option>
      <option value="1" <c:if test="${m.criticalDir == '1'}">selected</c:if>><spring:message code="metric.threshold.above" text="and above"/></option>
      <option value="2" <c:if test="${m.criticalDir == '2'}">selected</c:if>><spring:message code="metric.threshold.to" text="to"/></option>
    </select>
    <input name="criticalTwoValue" value="<c:out value='${m.criticalTwoValue}'/>" size="8"></p>
  <p><label><input type="checkbox" name="warningEnabled" value="1" <c:if test="${m.warningEnabled}">checked</c:if>> <spring:message code="metric.threshold.warning" text="Warning"/></label>
    <input name="warningOneValue" value="<c:out value='${m.warningOneValue}'/>" size="8">
    <select name="warningDir">
      <option value="0" <c:if test="${m.warningDir == '0'}">selected</c:if>><spring:message code="metric.threshold.below" text="and below"/></option>
      <option value="1" <c:if test="${m.warningDir == '1'}">selected</c:if>><spring:message code="metric.threshold.above" text="and above"/></option>
      <option value="2" <c:if test="${m.warningDir == '2'}">selected</c:if>><spring:message code="metric.threshold.to" text="to"/></option>
    </select>
    <input name="warningTwoValue" value="<c:out value='${m.warningTwoValue}'/>" size="8"></p>
  <button type="submit" name="action" value="1"><spring:message code="metric.save" text="Save"/></button>
  <button type="submit" name="action" value="2"><spring:message code="metric.restore.defaults" text="Restore defaults"/></button>
  <button type="button" id="saveAsDefault"><spring:message code="metric.save.as.default" text="Save as default"/></button>
</form>
<script>
document.getElementById('saveAsDefault').addEventListener('click', function () {
  var body = new FormData(document.getElementById('metricForm'));
  body.set('action', '3');
  postForm('<c:url value="/healthMetricsConfigure.iwc"/>', Object.fromEntries(body)).then(function (parts) {
    document.getElementById('metricMessage').textContent = parts[0] === 'err' ? parts[1] : '<spring:message code="metric.saved" text="Saved." javaScriptEscape="true"/>';
  });
});
</script>
<%@ include file="_bottom.jspf" %>
