<%@ include file="_top.jspf" %>
<%@ include file="_post.jspf" %>
<%-- CustomMetricsController, action=create (type) or edit (metricId): customMetric (CustomMetric, CustomWaitTimeMetric),
     metricCategories, databaseTypes, metricQueryTypes (CustomMetricQueryType), sqlSecurityDisabled and sqlSecurityMessage (or
     sqlSecurityStatus when a SQL password is asked: sqlAuth). POSTs of the form's fields to customMetrics.iwc:
     action=databaseList (databaseType, minimumVersion, maximumVersion) answers "databaseList|99<id>!99<name>..." or
     "message|99<title>|99<text>"; action=test (metricQueryTypeId, queryInterval of the delta types, dbIds) answers
     "testResults|99<database>!99value!99<value>!99<N, W or C>..." or "...!99error!99<message>"; action=save answers
     "success"; an error answers "err|99<message>". --%>
<c:set var="m" value="${model}"/>
<c:set var="cm" value="${m.customMetric}"/>
<h2><c:out value="${empty cm.name ? 'New custom metric' : cm.displayName}"/></h2>
<c:if test="${m.sqlSecurityDisabled == '1'}"><p id="sqlSecurityMessage"><c:out value="${m.sqlSecurityMessage}"/></p></c:if>
<p id="metricMessage"></p>
<form id="metricForm">
  <input type="hidden" name="type" value="${cm.type.id}">
  <input type="hidden" name="metricName" value="<c:out value='${cm.name}'/>">
  <input type="hidden" name="queryId" value="${cm.internalQueryId}">
  <c:if test="${not empty m.sqlSecurityStatus}"><p><c:out value="${m.sqlSecurityMessage} ${m.sqlSecurityForgotPassword}"/> <input type="password" name="sqlAuth"></p></c:if>
  <p><label>Display name <input name="displayName" value="<c:out value='${cm.displayName}'/>"></label>
     <label>Category <input name="category" list="categories" value="<c:out value='${cm.category}'/>"></label></p>
  <datalist id="categories"><c:forEach var="c" items="${m.metricCategories}"><option value="<c:out value='${c}'/>"></c:forEach></datalist>
  <p><label>Description <input name="description" size="60" value="<c:out value='${cm.description}'/>"></label></p>
  <p><label>Database type <select name="databaseType"><c:forEach var="t" items="${m.databaseTypes}"><option <c:if test="${cm.databaseType == t}">selected</c:if>><c:out value="${t}"/></option></c:forEach></select></label>
     <label>Minimum version <input name="minVersion" value="<c:out value='${cm.minimumVersion}'/>"></label>
     <label>Maximum version <input name="maxVersion" value="<c:out value='${cm.maximumVersion}'/>"></label></p>
  <c:choose>
    <c:when test="${cm.type == 'WAIT_TIME'}">
      <p><label>Wait name <input name="waitName" value="<c:out value='${cm.waitEventName}'/>"></label></p>
      <input type="hidden" name="queryTypeId" value="${cm.queryType.id}">
      <p>Run on <c:out value="${cm.queryTarget == 'REPOSITORY' ? 'Repository' : 'Monitored database'}"/>, frequency ${cm.queryFrequency} s, timeout ${cm.queryTimeout} s (fixed)<input type="hidden" name="queryTargetId" value="${cm.queryTarget.id}"><input type="hidden" name="queryFrequency" value="${cm.queryFrequency}"><input type="hidden" name="queryTimeout" value="${cm.queryTimeout}"></p>
    </c:when>
    <c:otherwise>
      <p><label>SQL<br><textarea name="sql" rows="6" cols="80"><c:out value="${cm.sql}"/></textarea></label></p>
      <p><label>Query type <select name="queryTypeId"><c:forEach var="q" items="${m.metricQueryTypes}"><option value="${q.id}" title="<c:out value='${q.description}'/>" <c:if test="${cm.queryType == q}">selected</c:if>><c:out value="${q.displayName}"/></option></c:forEach></select></label>
         <label>Test interval (s, delta types) <input name="queryInterval" size="4" value="10"></label></p>
  <p><c:choose><c:when test="${empty cm.name}"><label>Run on <select name="queryTargetId"><option value="0">Monitored database</option><option value="1" <c:if test="${cm.queryTarget == 'REPOSITORY'}">selected</c:if>>Repository</option></select></label></c:when>
     <c:otherwise>Run on <c:out value="${cm.queryTarget == 'REPOSITORY' ? 'Repository' : 'Monitored database'}"/> (fixed)<input type="hidden" name="queryTargetId" value="${cm.queryTarget.id}"></c:otherwise></c:choose>
     <label>Frequency (s) <input name="queryFrequency" size="4" value="${cm.queryFrequency}"></label>
     <label>Timeout (s) <input name="queryTimeout" size="4" value="${cm.queryTimeout}"></label></p>
    </c:otherwise>
  </c:choose>
  <p><label>Units <input name="units" value="<c:out value='${cm.units}'/>"></label>
     <label><input type="checkbox" name="percent" value="true" <c:if test="${cm.percent}">checked</c:if>> Percent</label>
     <label><input type="checkbox" name="enabled" value="true" <c:if test="${cm.enabled}">checked</c:if>> Enabled</label></p>
  <p>Warning <input name="warnMin" size="6" value="${cm.warningThreshold.minValue}"> to <input name="warnMax" size="6" value="${cm.warningThreshold.maxValue}">
     Critical <input name="critMin" size="6" value="${cm.criticalThreshold.minValue}"> to <input name="critMax" size="6" value="${cm.criticalThreshold.maxValue}"></p>
  <p><button type="button" id="listDatabases">Databases to test on</button> <select name="dbIds" multiple></select>
     <button type="button" id="testMetric">Test</button></p>
  <pre id="testResults"></pre>
  <p><button type="button" id="saveMetric">Save</button></p>
</form>
<script>
var form = document.getElementById('metricForm');
// posts the form's fields with the action; done(parts) when the answer starts with the expected word, else its message
function send(action, expected, done) {
  var f = Object.fromEntries(new FormData(form));
  f.action = action;
  f.metricQueryTypeId = f.queryTypeId;
  f.minimumVersion = f.minVersion;
  f.maximumVersion = f.maxVersion;
  f.dbIds = Array.from(form.dbIds.selectedOptions).map(function (o) { return o.value; }).join(',');
  postForm('<c:url value="/customMetrics.iwc"/>', f).then(function (parts) {
    if (parts[0] === expected) { done(parts); } else { document.getElementById('metricMessage').textContent = parts.slice(1).join(': '); }
  });
}
document.getElementById('listDatabases').addEventListener('click', function () {
  send('databaseList', 'databaseList', function (parts) {
    form.dbIds.innerHTML = '';
    for (var items = parts[1].split('!99'), i = 0; i + 1 < items.length; i += 2) { form.dbIds.add(new Option(items[i + 1], items[i])); }
  });
});
document.getElementById('testMetric').addEventListener('click', function () {
  send('test', 'testResults', function (parts) { document.getElementById('testResults').textContent = parts[1].split('!99').join(' '); });
});
document.getElementById('saveMetric').addEventListener('click', function () {
  send('save', 'success', function () { location.href = '<c:url value="/customMetrics.iwc"/>'; });
});
</script>
<%@ include file="_bottom.jspf" %>
