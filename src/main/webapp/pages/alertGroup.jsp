<%@ include file="_top.jspf" %>
<%@ include file="_post.jspf" %>
<%-- AlertGroupController action=3 (add) / action=2 (edit: alertGroup, selectedAlerts, selectedDBs): availableAlerts (Alert),
     availableDBs (MonitoredDatabase), dbTypes and dbTypeList (DatabaseType), dbType.
     Save: POST action=5 id, name, desc, dbType, alertIds, dbIds (comma lists; "html|99name" or "err|99...").
     Type change: action=6 dbType, alertIds, dbIds ("html|99dbType|99id!99name;99...|99id!99name;99..." or "err|99..."). --%>
<c:set var="g" value="${model.alertGroup}"/>
<h2><c:choose><c:when test="${model.action == '2'}"><spring:message code="alert.group.edit"/></c:when><c:otherwise><spring:message code="alert.group.add"/></c:otherwise></c:choose></h2>
<p id="groupMessage"></p>
<form id="groupForm">
  <input type="hidden" name="action" value="5">
  <c:if test="${not empty g}"><input type="hidden" name="id" value="<c:out value='${g.id}'/>"></c:if>
  <table>
    <tr><td><label for="name"><spring:message code="alert.group.name"/></label></td><td><input type="text" id="name" name="name" size="40" value="<c:out value='${g.name}'/>"></td></tr>
    <tr><td><label for="desc"><spring:message code="alert.group.description"/></label></td><td><input type="text" id="desc" name="desc" size="60" value="<c:out value='${g.description}'/>"></td></tr>
    <tr><td><label for="dbType"><spring:message code="alert.group.type"/></label></td>
        <td><select id="dbType" name="dbType">
              <option value=""><spring:message code="alert.group.type.all"/></option>
              <c:forEach var="t" items="${model.dbTypeList}"><option value="<c:out value='${t.string}'/>" <c:if test="${model.dbType == t.string}">selected</c:if>><c:out value="${t.displayName}"/></option></c:forEach>
            </select></td></tr>
  </table>
  <table>
    <tr><th><spring:message code="alert.group.alerts.available"/></th><th><spring:message code="alert.group.alerts.selected"/></th></tr>
    <tr><td><select id="availableAlerts" multiple size="10"><c:forEach var="a" items="${model.availableAlerts}"><option value="<c:out value='${a.id}'/>"><c:out value="${a.name}"/></option></c:forEach></select></td>
        <td><select id="selectedAlerts" multiple size="10"><c:forEach var="a" items="${model.selectedAlerts}"><option value="<c:out value='${a.id}'/>"><c:out value="${a.name}"/></option></c:forEach></select></td></tr>
    <tr><th><spring:message code="alert.group.dbs.available"/></th><th><spring:message code="alert.group.dbs.selected"/></th></tr>
    <tr><td><select id="availableDBs" multiple size="10"><c:forEach var="d" items="${model.availableDBs}"><option value="${d.id}"><c:out value="${d.name}"/></option></c:forEach></select></td>
        <td><select id="selectedDBs" multiple size="10"><c:forEach var="d" items="${model.selectedDBs}"><option value="${d.id}"><c:out value="${d.name}"/></option></c:forEach></select></td></tr>
  </table>
  <p><spring:message code="alert.group.move"/></p>
  <%@ include file="_csrf.jspf" %>
  <button type="submit" id="saveGroup"><spring:message code="alert.group.save"/></button>
  <a href="<c:url value='/alertGroupTab.iwc'/>"><spring:message code="alerts.back"/></a>
</form>
<script>
var message = document.getElementById('groupMessage');
// a double click moves an entry between the available and the selected list
[['availableAlerts', 'selectedAlerts'], ['availableDBs', 'selectedDBs']].forEach(function (pair) {
  pair.forEach(function (id, i) {
    document.getElementById(id).addEventListener('dblclick', function (e) {
      if (e.target.tagName === 'OPTION') { document.getElementById(pair[1 - i]).appendChild(e.target); }
    });
  });
});
function ids(id) { return Array.prototype.map.call(document.getElementById(id).options, function (o) { return o.value; }).join(','); }
function fill(id, list) {
  var select = document.getElementById(id);
  select.length = 0;
  if (list) { list.split(';99').forEach(function (entry) { var f = entry.split('!99'); select.add(new Option(f[1], f[0])); }); }
}
document.getElementById('dbType').addEventListener('change', function (e) {
  postForm('<c:url value="/alertGroup.iwc"/>', { action: '6', dbType: e.target.value, alertIds: ids('selectedAlerts'), dbIds: ids('selectedDBs') }).then(function (parts) {
    if (parts[0] !== 'html') { message.textContent = parts[1] || parts[0]; return; }
    fill('availableAlerts', parts[2]);
    fill('availableDBs', parts[3]);
  });
});
document.getElementById('groupForm').addEventListener('submit', function (e) {
  e.preventDefault();
  var body = new URLSearchParams(new FormData(e.target));
  body.set('alertIds', ids('selectedAlerts'));
  body.set('dbIds', ids('selectedDBs'));
  postForm('<c:url value="/alertGroup.iwc"/>', body).then(function (parts) {
    if (parts[0] === 'html') { window.location = '<c:url value="/alertGroupTab.iwc"/>'; } else { message.textContent = parts[1] || parts[0]; }
  });
});
</script>
<%@ include file="_bottom.jspf" %>
