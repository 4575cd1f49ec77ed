<%@ include file="_top.jspf" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ include file="_post.jspf" %>
<%-- AlertController f=cap (templateId) / f=eap (alertId): template, alert, alertId, alertName, alertComment, alertEnabled, alertFrequency,
     alertIntervalType, isSchedulable, minimumFrequency, frequencyMultiple, dbmulti, availableDatabases (DatabaseIdNameMapping),
     databasesValidForAlert, selectedDatabaseIds (comma lists), dbsFromGroups, allowEdits, databaseHtml, parameterHtml, levelHtml
     (the controller's markup: parameters by name, levels and contacts by id), emailTemplates, defaultTemplateName, assignedTemplate,
     ruleId, ruleName, ruleExpression, ruleSelectedDatabaseIds, ruleHasSyntacticErrors, ruleHasSemanticErrors, systemParamDelta,
     returnTo, sqlSecurityDisabled, sqlSecurityMessage, smtpInfo.
     Save: POST f=asai ("asai|99id" or "err|99..."); test: POST f=ata (deltaTime; "success|99msg|99rows" or "err|99...");
     e-mail preview: POST f=pet to emailTemplatePreviewTab.iwc (database, severity, <level>Contact/<level>ContactId). --%>
<c:set var="m" value="${model}"/>
<c:set var="editable" value="${m.allowEdits}"/>
<h2><c:choose><c:when test="${empty m.alertId}"><spring:message code="alerts.edit.new"/></c:when><c:otherwise><spring:message code="alerts.edit.title"/></c:otherwise></c:choose>
  - <c:out value="${m.template.name}"/></h2>
<c:if test="${not empty m.sqlSecurityDisabled}"><p id="sqlSecurityMessage"><c:out value="${m.sqlSecurityMessage}"/></p></c:if>
<p><c:out value="${m.template.description}"/></p>
<p id="alertMessage"></p>
<form id="alertForm">
  <input type="hidden" name="templateId" value="<c:out value='${m.template.templateId}'/>">
  <c:if test="${not empty m.alertId}"><input type="hidden" name="alertId" value="<c:out value='${m.alertId}'/>"></c:if>
  <input type="hidden" name="isSchedulable" value="${m.isSchedulable}">
  <table>
    <tr><td><label for="alertName"><spring:message code="alerts.name"/></label></td>
        <td><input type="text" id="alertName" name="alertName" size="50" value="<c:out value='${m.alertName}'/>" <c:if test="${not editable}">disabled</c:if>></td></tr>
    <tr><td><label for="alertActive"><spring:message code="alerts.active"/></label></td>
        <td><input type="checkbox" id="alertActive" <c:if test="${m.alertEnabled == 'true'}">checked</c:if> <c:if test="${not editable}">disabled</c:if>></td></tr>
    <c:if test="${m.isSchedulable}">
      <tr><td><label for="alertFrequency"><spring:message code="alerts.frequency"/></label></td>
          <td><input type="number" id="alertFrequency" min="1" value="<c:out value='${m.alertFrequency}'/>" <c:if test="${not editable}">disabled</c:if>>
              <select id="alertIntervalType" <c:if test="${not editable}">disabled</c:if>>
                <c:forEach var="unit" items="minutes,hours,days"><option value="${unit}" <c:if test="${m.alertIntervalType == unit}">selected</c:if>><spring:message code="alerts.interval.${unit}"/></option></c:forEach>
              </select>
              <c:if test="${not empty m.frequencyMultiple}"><small><spring:message code="alerts.frequency.multiple" arguments="${m.frequencyMultiple}"/></small></c:if></td></tr>
    </c:if>
    <tr><td><label for="alertDescription"><spring:message code="alerts.description"/></label></td>
        <td><textarea id="alertDescription" name="alertDescription" rows="3" cols="50" <c:if test="${not editable}">disabled</c:if>><c:out value="${m.alertComment}"/></textarea></td></tr>
  </table>

  <h3><spring:message code="alerts.databases"/></h3>
  ${m.databaseHtml}
  <p><label><input type="radio" name="assignment" value="databases" <c:if test="${empty m.ruleId}">checked</c:if> <c:if test="${not editable}">disabled</c:if>> <spring:message code="alerts.assign.databases"/></label>
     <label><input type="radio" name="assignment" value="rule" <c:if test="${not empty m.ruleId}">checked</c:if> <c:if test="${not editable or not m.repo.isRepositoryAdministrator}">disabled</c:if>> <spring:message code="alerts.assign.rule"/></label></p>
  <select id="database" <c:if test="${m.dbmulti == 'true'}">multiple size="8"</c:if> <c:if test="${not editable}">disabled</c:if>>
    <c:if test="${m.dbmulti != 'true'}"><option value=""><spring:message code="alerts.database.select"/></option></c:if>
    <c:forEach var="db" items="${m.availableDatabases}">
      <c:set var="key" value=",${db.databaseId},"/>
      <option value="${db.databaseId}" <c:if test="${fn:contains(','.concat(m.selectedDatabaseIds).concat(','), key)}">selected</c:if>
              <c:if test="${not fn:contains(','.concat(m.databasesValidForAlert).concat(','), key)}">disabled</c:if>><c:out value="${db.databaseName}"/></option>
    </c:forEach>
  </select>
  <p><label for="ruleId"><spring:message code="alerts.rule"/></label>
     <input type="number" id="ruleId" value="<c:out value='${m.ruleId}'/>" <c:if test="${not editable}">disabled</c:if>>
     <c:if test="${not empty m.ruleId}"><span id="ruleName"><c:out value="${m.ruleName}"/></span>: <code><c:out value="${m.ruleExpression}"/></code>
       <c:if test="${m.ruleHasSyntacticErrors or m.ruleHasSemanticErrors}"><spring:message code="alerts.rule.errors"/></c:if></c:if></p>

  <c:if test="${not empty m.parameterHtml}"><h3><spring:message code="alerts.parameters"/></h3>${m.parameterHtml}</c:if>

  <h3><spring:message code="alerts.levels"/></h3>
  <div id="levels">${m.levelHtml}</div>

  <p><label for="emailTemplate"><spring:message code="alerts.email.template"/></label>
     <select id="emailTemplate" name="emailTemplate" <c:if test="${not editable}">disabled</c:if>>
       <option value="default"><spring:message code="alerts.email.template.default" arguments="${m.defaultTemplateName}" htmlEscape="true"/></option>
       <c:forEach var="t" items="${m.emailTemplates}"><option value="${t.id}" <c:if test="${m.assignedTemplate == t.id}">selected</c:if>><c:out value="${t.name}"/></option></c:forEach>
     </select></p>
  <%@ include file="_csrf.jspf" %>
  <c:if test="${editable}"><button type="submit" id="saveAlert"><spring:message code="alerts.save"/></button></c:if>
  <button type="button" id="testAlert"><spring:message code="alerts.test"/></button>
  <c:if test="${not empty m.systemParamDelta}"><label for="deltaTime"><spring:message code="alerts.test.delta"/></label>
    <input type="number" id="deltaTime" value="<c:out value='${m.systemParamDelta}'/>"></c:if>
  <a href="<c:url value='${empty m.returnTo ? "/alertManagementView.iwc?f=l" : m.returnTo}'/>"><spring:message code="alerts.back"/></a>
</form>
<p id="sqlAuthPrompt" hidden><label for="sqlAuth"><spring:message code="alerts.sql.password"/></label> <input type="password" id="sqlAuth" autocomplete="off"></p>

<h3><spring:message code="alerts.preview"/></h3>
<p><label for="previewSeverity"><spring:message code="alerts.preview.severity"/></label>
   <select id="previewSeverity"><c:forEach var="s" items="HIGH,MEDIUM,LOW,INFO,NORMAL,BROKEN"><option>${s}</option></c:forEach></select>
   <button type="button" id="previewEmail"><spring:message code="alerts.preview.button"/></button></p>
<table id="testResults" border="1"></table>

<script>
var form = document.getElementById('alertForm'), message = document.getElementById('alertMessage');
// helpers the controller's markup calls
function limitChars(field, max) { if (field.value.length > max) { field.value = field.value.substring(0, max); } }
function booleanClass() { var s = document.getElementById('alertStatus'); document.getElementById('booleanClass').className = s.value; }
function onSelectionChange(name) {
  if (name !== 'METRIC_CATEGORY_LIST') { return; }
  var category = document.getElementById(name).value, metric = document.getElementById('METRIC'), all = document.getElementById('allMetrics');
  metric.length = 1;
  Array.prototype.forEach.call(all.options, function (o) { if (category === '_ALL_CATEGORIES' || o.title === category) { metric.add(new Option(o.text, o.value)); } });
}
function createContact() { window.open('<c:url value="/contactManagement.iwc?f=l"/>'); }
function createGroup() { createContact(); }
function showGroupDBs(alertName, groupName, dbs) { alert(groupName + ':\n' + dbs.split('!99').join('\n')); }
function showToolTip(text) { return true; }
function nd() { return true; }

// the alert as the controller reads it: named fields, level fields by id, databases or rule
function alertFields(f) {
  var body = new URLSearchParams();
  Array.prototype.forEach.call(form.elements, function (e) {
    if (e.name && e.type !== 'radio' && e.type !== 'checkbox' && e.type !== 'submit' && e.type !== 'button') { body.append(e.name, e.value); }
  });
  body.set('f', f);
  body.set('alertActive', document.getElementById('alertActive').checked ? 'true' : 'false');
  var freq = document.getElementById('alertFrequency');
  if (freq) {
    var unit = document.getElementById('alertIntervalType').value;
    body.set('alertInterval', String(freq.value * (unit === 'days' ? 1440 : unit === 'hours' ? 60 : 1)));
  }
  document.querySelectorAll('#levels input[id], #levels select[id]').forEach(function (e) {
    var name = e.id.replace(/^([A-Z]+)Contact$/, function (all, level) { return level.toLowerCase() + 'Contact'; });
    body.set(name, e.value);
  });
  var trigger = document.getElementById('notificationTrigger');
  if (trigger) { body.set('notificationTrigger', trigger.value); }
  if (document.querySelector('input[name=assignment]:checked').value === 'rule') {
    body.set('ruleId', document.getElementById('ruleId').value);
  } else {
    var dbs = Array.prototype.filter.call(document.getElementById('database').options, function (o) { return o.selected && o.value; });
    if (dbs.length === 0) { body.append('database', ''); }
    dbs.forEach(function (o) { body.append('database', o.value); });
  }
  var sqlAuth = document.getElementById('sqlAuth');
  if (sqlAuth.value) { body.set('sqlAuth', sqlAuth.value); }
  return body;
}
function sqlAuthAnswer(parts) {
  if (parts[0] === 'sqlAuthReq' || parts[0] === 'sqlAuthFail' || parts[0] === 'sqlAuthMsg') {
    document.getElementById('sqlAuthPrompt').hidden = false;
    message.innerHTML = parts.slice(1).join(' ');
    return true;
  }
  return false;
}
form.addEventListener('submit', function (e) {
  e.preventDefault();
  postForm('<c:url value="/alertManagementView.iwc"/>', alertFields('asai')).then(function (parts) {
    if (sqlAuthAnswer(parts)) { return; }
    if (parts[0] === 'asai') { window.location = '<c:url value="/alertManagementView.iwc?f=eap&alertId="/>' + parts[1]; }
    else { message.innerHTML = parts[1] || parts[0]; }
  });
});
document.getElementById('testAlert').addEventListener('click', function () {
  var body = alertFields('ata'), delta = document.getElementById('deltaTime');
  if (delta) { body.set('deltaTime', delta.value); }
  message.textContent = '';
  postForm('<c:url value="/alertManagementView.iwc"/>', body).then(function (parts) {
    if (sqlAuthAnswer(parts)) { return; }
    var table = document.getElementById('testResults');
    table.innerHTML = '';
    if (parts[0] !== 'success') { message.innerHTML = parts[1] || parts[0]; return; }
    message.innerHTML = parts[1];
    parts.slice(2).forEach(function (row) {
      var cells = row.split('!99'), tr = table.insertRow();
      cells.slice(1).forEach(function (c) { tr.insertCell().innerHTML = c; });
    });
  });
});
document.getElementById('previewEmail').addEventListener('click', function () {
  var body = alertFields('pet'), severity = document.getElementById('previewSeverity').value;
  var db = document.getElementById('database'), chosen = Array.prototype.find.call(db.options, function (o) { return o.selected && o.value; });
  if (!chosen) { message.textContent = '<spring:message code="alerts.preview.database" javaScriptEscape="true"/>'; return; }
  body.delete('database');
  body.set('database', chosen.value);
  body.set('databaseName', chosen.text);
  body.set('severity', severity);
  body.set('alertName', document.getElementById('alertName').value);
  var template = document.getElementById('emailTemplate');
  body.set('emailTemplateName', template.options[template.selectedIndex].text);
  var contact = document.getElementById(severity + 'Contact') || document.getElementById('booleanContact');
  if (contact && contact.value !== '-1') {
    body.set(severity.toLowerCase() + 'Contact', contact.options[contact.selectedIndex].text);
    body.set(severity.toLowerCase() + 'ContactId', contact.value);
  }
  var preview = document.createElement('form');
  preview.method = 'post';
  preview.target = '_blank';
  preview.action = '<c:url value="/emailTemplatePreviewTab.iwc"/>';
  body.forEach(function (value, name) {
    var input = document.createElement('input');
    input.type = 'hidden'; input.name = name; input.value = value;
    preview.appendChild(input);
  });
  document.body.appendChild(preview);
  preview.submit();
  preview.remove();
});
</script>
<%@ include file="_bottom.jspf" %>
