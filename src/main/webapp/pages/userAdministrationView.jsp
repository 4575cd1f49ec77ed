<%@ include file="_top.jspf" %>
<%@ include file="_post.jspf" %>
<%-- UserAdministrationController action=1: repoUsers (User), isLdapEnabled, isSamlEnabled, displaySyncGroups, syncBtnText, syncToolTipMsg, toolTipMsg --%>
<h2><spring:message code="user.admin.title"/></h2>
<p id="userMessage"></p>
<p>
  <a id="addUser" href="<c:url value='/userAdministration.iwc?action=3&addType=0'/>"><spring:message code="user.admin.add.user"/></a>
  <c:if test="${model.isLdapEnabled}"> | <a id="addGroup" href="<c:url value='/userAdministration.iwc?action=3&addType=1'/>"><spring:message code="user.admin.add.group"/></a></c:if>
  <c:if test="${model.isSamlEnabled}"> | <a id="addSamlGroup" href="<c:url value='/userAdministration.iwc?action=3&addType=2'/>"><spring:message code="user.admin.add.saml"/></a></c:if>
  | <a href="<c:url value='/currentUsers.iwc'/>"><spring:message code="current.users.title"/></a>
</p>
<c:if test="${model.displaySyncGroups}">
  <p><button type="button" id="syncGroups" title="<c:out value='${model.syncToolTipMsg}'/>"><c:out value="${model.syncBtnText}"/></button></p>
</c:if>
<table id="users" border="1">
  <tr><th><spring:message code="user.admin.name"/></th><th><spring:message code="user.admin.type"/></th><th><spring:message code="user.admin.role"/></th><th></th></tr>
  <c:forEach var="u" items="${model.repoUsers}">
    <tr>
      <td><c:out value="${u.displayName}"/><c:if test="${not u.existsOnServer}"> <spring:message code="user.admin.group.missing"/></c:if></td>
      <td><c:out value="${u.displayType}"/></td>
      <td><c:out value="${u.role.description}"/></td>
      <td><c:if test="${not u.repositoryOwner}">
        <a href="<c:url value='/userAdministration.iwc'><c:param name='action' value='2'/><c:param name='userId' value='${u.id}'/><c:param name='type' value='${u.type}'/></c:url>"><spring:message code="user.admin.edit"/></a>
        <c:choose>
          <c:when test="${u.lastAdminGroupForLdapUser}"><span title="<c:out value='${model.toolTipMsg}'/>"><spring:message code="user.admin.delete"/></span></c:when>
          <c:otherwise><button type="button" class="deleteUser" data-id="<c:out value='${u.id}'/>" data-name="<c:out value='${u.name}'/>" data-type="<c:out value='${u.type}'/>"><spring:message code="user.admin.delete"/></button></c:otherwise>
        </c:choose>
      </c:if></td>
    </tr>
  </c:forEach>
</table>
<script>
var message = document.getElementById('userMessage');
document.querySelectorAll('.deleteUser').forEach(function (b) {
  b.addEventListener('click', function () {
    if (!confirm('<spring:message code="user.admin.delete.confirm" javaScriptEscape="true"/> ' + b.dataset.name)) { return; }
    postForm('<c:url value="/userAdministration.iwc"/>', { action: '4', userId: b.dataset.id, userName: b.dataset.name, type: b.dataset.type })
      .then(function (parts) { if (parts[0] === 'html') { window.location.reload(); } else { message.innerHTML = parts[1] || parts[0]; } });
  });
});
var sync = document.getElementById('syncGroups');
if (sync) {
  sync.addEventListener('click', function () {
    var token = document.querySelector('meta[name="_csrf"]');
    fetch('<c:url value="/userAdministration.iwc"/>', { method: 'POST', credentials: 'same-origin',
        body: new URLSearchParams({ action: '8', _csrf: token ? token.content : '' }) })
      .then(function (r) { return r.json(); }).then(function (json) { message.innerHTML = json.MESSAGE; });
  });
}
</script>
<%@ include file="_bottom.jspf" %>
