<%@ include file="_top.jspf" %>
<%@ include file="_post.jspf" %>
<%-- UserAdministrationController action=2 (edit: repoUser) and action=3 (add: addType 0 user, 1 directory group, 2 SAML group):
     userDbPrivileges (UserDatabasePrivilege), isLdapEnabled, ldapDomainName, isAd, isSamlEnabled, maxGroupSearchCount.
     Save posts action=5 (userId, userName, ep, role, permissions "dbId,view,reports,monitoring,viewAlerts,manageAlerts!99...",
     disName/groupKey/isSamlGroup for groups); password change posts action=6 (userId, userName, ep); group search action=7. --%>
<c:set var="editing" value="${model.action == '2'}"/>
<c:set var="u" value="${model.repoUser}"/>
<c:set var="isGroup" value="${editing ? u.type != 'C' : model.addType == '1' || model.addType == '2'}"/>
<c:set var="isSaml" value="${editing ? u.type == 'S' : model.addType == '2'}"/>
<h2><c:choose><c:when test="${editing}"><spring:message code="user.admin.edit.title"/></c:when><c:otherwise><spring:message code="user.admin.add.title"/></c:otherwise></c:choose></h2>
<p id="userMessage"></p>
<form id="userForm">
  <input type="hidden" name="action" value="5">
  <c:if test="${editing}"><input type="hidden" name="userId" value="<c:out value='${u.id}'/>"></c:if>
  <table>
    <c:choose>
      <c:when test="${isGroup}">
        <c:if test="${isSaml}"><input type="hidden" name="isSamlGroup" value="1"></c:if>
        <tr><td><label for="disName"><spring:message code="user.admin.group.name"/></label></td>
            <td><input type="text" id="disName" name="disName" value="<c:out value='${u.name}'/>">
                <input type="hidden" name="userName" id="groupUserName" value="<c:out value='${u.name}'/>"></td></tr>
        <tr><td><label for="groupKey"><spring:message code="user.admin.group.key"/></label></td>
            <td><input type="text" id="groupKey" name="groupKey" value="<c:out value='${u.groupKey}'/>"></td></tr>
        <c:if test="${not isSaml}">
          <tr><td><label for="groupSearch"><spring:message code="user.admin.group.search"/></label></td>
              <td><input type="text" id="groupSearch"><c:if test="${not empty model.ldapDomainName}"> <c:out value="@${model.ldapDomainName}"/></c:if>
                  <button type="button" id="groupSearchButton"><spring:message code="user.admin.group.search.button"/></button>
                  <select id="groupResults"></select></td></tr>
        </c:if>
      </c:when>
      <c:otherwise>
        <tr><td><label for="userName"><spring:message code="user.admin.name"/></label></td>
            <td><input type="text" id="userName" name="userName" value="<c:out value='${u.name}'/>" autocomplete="off"></td></tr>
        <c:if test="${not editing}">
          <tr><td><label for="ep"><spring:message code="login.password"/></label></td>
              <td><input type="password" id="ep" name="ep" autocomplete="new-password"></td></tr>
        </c:if>
      </c:otherwise>
    </c:choose>
    <tr><td><label for="role"><spring:message code="user.admin.role"/></label></td>
        <td><select id="role" name="role">
              <c:forEach var="r" items="0,1,2,3">
                <option value="${r}" <c:if test="${empty u ? r == '1' : u.role.id == r}">selected</c:if>><spring:message code="user.admin.role.${r}"/></option>
              </c:forEach>
            </select></td></tr>
  </table>
  <h3><spring:message code="user.admin.privileges"/></h3>
  <table id="privileges" border="1">
    <tr><th><spring:message code="user.admin.database"/></th><th><spring:message code="user.admin.priv.view"/></th><th><spring:message code="user.admin.priv.reports"/></th>
        <th><spring:message code="user.admin.priv.monitoring"/></th><th><spring:message code="user.admin.priv.viewAlerts"/></th><th><spring:message code="user.admin.priv.manageAlerts"/></th></tr>
    <c:forEach var="p" items="${model.userDbPrivileges}">
      <tr data-db="${p.databaseId}">
        <td><c:out value="${p.databaseName}"/> (<c:out value="${p.databaseType}"/>)</td>
        <td><input type="checkbox" <c:if test="${p.viewData}">checked</c:if>></td>
        <td><input type="checkbox" <c:if test="${p.manageReports}">checked</c:if>></td>
        <td><input type="checkbox" <c:if test="${p.manageMonitoring}">checked</c:if>></td>
        <td><input type="checkbox" <c:if test="${p.viewAlerts}">checked</c:if>></td>
        <td><input type="checkbox" <c:if test="${p.manageAlerts}">checked</c:if>></td>
      </tr>
    </c:forEach>
  </table>
  <input type="hidden" name="permissions" id="permissions">
  <%@ include file="_csrf.jspf" %>
  <button type="submit" id="saveUser"><spring:message code="user.admin.save"/></button>
  <a href="<c:url value='/userAdministration.iwc?action=1'/>"><spring:message code="user.admin.cancel"/></a>
</form>
<c:if test="${editing and u.type == 'C'}">
  <h3><spring:message code="user.admin.password.change"/></h3>
  <form id="passwordForm">
    <input type="hidden" name="action" value="6">
    <input type="hidden" name="userId" value="<c:out value='${u.id}'/>">
    <input type="hidden" name="userName" value="<c:out value='${u.name}'/>">
    <label for="newPassword"><spring:message code="login.password"/></label> <input type="password" id="newPassword" name="ep" autocomplete="new-password">
    <%@ include file="_csrf.jspf" %>
    <button type="submit" id="changePassword"><spring:message code="user.admin.save"/></button>
  </form>
</c:if>
<script>
var message = document.getElementById('userMessage');
function answer(parts) {
  if (parts[0] === 'html') { window.location = '<c:url value="/userAdministration.iwc?action=1"/>'; }
  else { message.innerHTML = parts[1] || parts[0]; }
}
document.getElementById('userForm').addEventListener('submit', function (e) {
  e.preventDefault();
  var rows = document.querySelectorAll('#privileges tr[data-db]'), entries = [];
  rows.forEach(function (row) {
    var flags = Array.prototype.map.call(row.querySelectorAll('input'), function (c) { return c.checked ? '1' : '0'; });
    entries.push(row.dataset.db + ',' + flags.join(','));
  });
  document.getElementById('permissions').value = entries.join('!99');
  var disName = document.getElementById('disName');
  if (disName) { document.getElementById('groupUserName').value = disName.value; }
  postForm('<c:url value="/userAdministration.iwc"/>', e.target).then(answer);
});
var passwordForm = document.getElementById('passwordForm');
if (passwordForm) {
  passwordForm.addEventListener('submit', function (e) {
    e.preventDefault();
    postForm('<c:url value="/userAdministration.iwc"/>', e.target).then(answer);
  });
}
var searchButton = document.getElementById('groupSearchButton');
if (searchButton) {
  var results = document.getElementById('groupResults');
  searchButton.addEventListener('click', function () {
    postForm('<c:url value="/userAdministration.iwc"/>', { action: '7', search: document.getElementById('groupSearch').value,
        userId: '<c:out value="${u.id}"/>' }).then(function (parts) {
      results.innerHTML = '';
      if (parts[0] !== 'html') { message.innerHTML = parts[1] || parts[0]; return; }
      parts.slice(1).forEach(function (record) {
        if (record === 'none') { return; }
        var f = record.split('!99'), option = document.createElement('option');
        option.textContent = f[0]; option.value = f[2]; option.dataset.dn = f[1];
        results.appendChild(option);
      });
      results.dispatchEvent(new Event('change'));
    });
  });
  results.addEventListener('change', function () {
    var option = results.options[results.selectedIndex];
    if (option) { document.getElementById('disName').value = option.dataset.dn; document.getElementById('groupKey').value = option.value; }
  });
}
</script>
<%@ include file="_bottom.jspf" %>
