<%@ include file="../_top.jspf" %>
<%@ include file="../_post.jspf" %>
<%-- CentralManageController: repositories (RemoteRepository: id, displayName, protocol, server, port, notes, enabled,
     isCentralHost; this server is added when the list is empty), centralEnabled (this server is the central host), error.
     POST updateServer.cen action=save or test (id, displayName, ssl, server, port, notes, enabled) or enable/disable (id):
     JSON result (success/failed), error, useSsl. POST deleteServer.cen id: the manage page again, or JSON result=failure, reason. --%>
<h2><spring:message code="central.manage.title"/></h2>
<c:if test="${not empty model.error}"><p id="centralError" class="error"><c:out value="${model.error}"/></p></c:if>
<p id="centralEnabled"><c:choose>
  <c:when test="${model.centralEnabled}"><spring:message code="central.manage.host"/> <a href="<c:url value='/central.cen'/>"><spring:message code="central.title"/></a></c:when>
  <c:otherwise><spring:message code="central.manage.not.host"/></c:otherwise>
</c:choose></p>
<p id="manageMessage"></p>
<table id="repositories" border="1">
  <tr><th><spring:message code="central.manage.name"/></th><th><spring:message code="central.manage.server"/></th><th><spring:message code="central.manage.port"/></th>
      <th><spring:message code="central.manage.ssl"/></th><th><spring:message code="central.manage.notes"/></th><th><spring:message code="central.manage.enabled"/></th><th></th></tr>
  <c:forEach var="r" items="${model.repositories}">
    <tr data-id="${r.id}" data-name="<c:out value='${r.displayName}'/>" data-server="<c:out value='${r.server}'/>" data-port="${r.port}" data-ssl="${r.https}"
        data-notes="<c:out value='${r.notes}'/>" data-enabled="${r.enabled}">
      <td><c:out value="${r.displayName}"/><c:if test="${r.isCentralHost}"> (<spring:message code="central.manage.local"/>)</c:if></td>
      <td><c:out value="${r.server}"/></td><td>${r.port}</td><td>${r.https}</td><td><c:out value="${r.notes}"/></td>
      <td><button type="button" data-action="${r.enabled ? 'disable' : 'enable'}"><spring:message code="${r.enabled ? 'central.manage.disable' : 'central.manage.enable'}"/></button></td>
      <td><button type="button" data-action="edit"><spring:message code="central.manage.edit"/></button>
          <c:if test="${not r.isCentralHost}"><button type="button" data-action="delete"><spring:message code="central.manage.delete"/></button></c:if></td>
    </tr>
  </c:forEach>
</table>
<h3><spring:message code="central.manage.server.title"/></h3>
<form id="serverForm">
  <input type="hidden" id="id" name="id" value="">
  <table>
    <tr><td><label for="displayName"><spring:message code="central.manage.name"/></label></td><td><input type="text" id="displayName" name="displayName" maxlength="30"></td></tr>
    <tr><td><label for="server"><spring:message code="central.manage.server"/></label></td><td><input type="text" id="server" name="server"></td></tr>
    <tr><td><label for="port"><spring:message code="central.manage.port"/></label></td><td><input type="text" id="port" name="port" size="6"></td></tr>
    <tr><td><label for="ssl"><spring:message code="central.manage.ssl"/></label></td><td><input type="checkbox" id="ssl" name="ssl" value="true"></td></tr>
    <tr><td><label for="notes"><spring:message code="central.manage.notes"/></label></td><td><textarea id="notes" name="notes" rows="3" cols="40" maxlength="1000"></textarea></td></tr>
    <tr><td><label for="enabled"><spring:message code="central.manage.enabled"/></label></td><td><input type="checkbox" id="enabled" checked></td></tr>
  </table>
  <%@ include file="../_csrf.jspf" %>
  <button type="button" data-action="test"><spring:message code="central.manage.test"/></button>
  <button type="button" data-action="save"><spring:message code="central.manage.save"/></button>
</form>
<script>
var form = document.getElementById('serverForm'), message = document.getElementById('manageMessage');
var updateUrl = '<c:url value="/updateServer.cen"/>', deleteUrl = '<c:url value="/deleteServer.cen"/>';
function post(url, body) {
  var token = document.querySelector('meta[name="_csrf"]');
  if (token && !body.has('_csrf')) { body.append('_csrf', token.content); }
  return fetch(url, { method: 'POST', body: body, credentials: 'same-origin' });
}
function update(body) {
  return post(updateUrl, body).then(function (r) { return r.json(); }).then(function (json) {
    if (json.result === 'success') { message.textContent = '<spring:message code="central.manage.success" javaScriptEscape="true"/>'; }
    else { message.textContent = '<spring:message code="central.manage.failed" javaScriptEscape="true"/> ' + (json.error || ''); }
    if (json.useSsl) { document.getElementById('ssl').checked = json.useSsl === 'true'; }
    return json;
  });
}
form.querySelectorAll('button[data-action]').forEach(function (b) {
  b.addEventListener('click', function () {
    var body = new URLSearchParams(new FormData(form));
    body.set('action', b.dataset.action);
    body.set('enabled', document.getElementById('enabled').checked ? 'true' : 'false');
    update(body).then(function (json) { if (b.dataset.action === 'save' && json.result === 'success') { window.location.reload(); } });
  });
});
document.querySelectorAll('#repositories button[data-action]').forEach(function (b) {
  var row = b.closest('tr');
  b.addEventListener('click', function () {
    if (b.dataset.action === 'edit') {
      document.getElementById('id').value = row.dataset.id;
      document.getElementById('displayName').value = row.dataset.name;
      document.getElementById('server').value = row.dataset.server;
      document.getElementById('port').value = row.dataset.port;
      document.getElementById('ssl').checked = row.dataset.ssl === 'true';
      document.getElementById('notes').value = row.dataset.notes;
      document.getElementById('enabled').checked = row.dataset.enabled === 'true';
    } else if (b.dataset.action === 'delete') {
      if (confirm('<spring:message code="central.manage.delete.confirm" javaScriptEscape="true"/>')) {
        post(deleteUrl, new URLSearchParams({ id: row.dataset.id })).then(function (r) {
          if ((r.headers.get('Content-Type') || '').indexOf('json') >= 0) { r.json().then(function (json) { message.textContent = json.reason; }); }
          else { window.location.reload(); }
        });
      }
    } else {
      update(new URLSearchParams({ action: b.dataset.action, id: row.dataset.id })).then(function (json) { if (json.result === 'success') { window.location.reload(); } });
    }
  });
});
</script>
<%@ include file="../_bottom.jspf" %>
