<%@ include file="../_top.jspf" %>
<%@ include file="../_post.jspf" %>
<%-- VSphereConnectionUpdateController (action 1): serverInfo (VSphereServerInfo: id, name, serverType), cyberArkEnabled, returnAddress.
     Action 3 (serverId) answers html|99success|99host|99port|99user|99<use-current> (or the CyberArk request);
     the form posts action 2 (serverId, serverName, serverPort, userName, password or cyberArkQuery); action 100 reads the progress. --%>
<c:set var="m" value="${model}"/>
<h2><spring:message code="vsphere.update.title"/></h2>
<form id="updateForm" method="post" action="<c:url value='/vSphereConnectionUpdate.iwc'/>">
  <input type="hidden" name="action" value="2">
  <table>
    <tr><td><label for="serverId"><spring:message code="vsphere.reg.server"/></label></td><td>
      <select id="serverId" name="serverId">
        <c:forEach var="server" items="${m.serverInfo}">
          <option value="${server.id}"><c:out value="${server.name}"/> (<c:out value="${server.serverType}"/>)</option>
        </c:forEach>
      </select></td></tr>
    <tr><td><label for="serverName"><spring:message code="vsphere.reg.host"/></label></td><td><input type="text" id="serverName" name="serverName"></td></tr>
    <tr><td><label for="serverPort"><spring:message code="vsphere.reg.port"/></label></td><td><input type="text" id="serverPort" name="serverPort"></td></tr>
    <c:choose>
      <c:when test="${m.cyberArkEnabled}">
        <tr><td><label for="cyberArkQuery"><spring:message code="vsphere.reg.cyberArkQuery"/></label></td><td><input type="text" id="cyberArkQuery" name="cyberArkQuery"></td></tr>
      </c:when>
      <c:otherwise>
        <tr><td><label for="userName"><spring:message code="vsphere.reg.user"/></label></td><td><input type="text" id="userName" name="userName"></td></tr>
        <tr><td><label for="password"><spring:message code="vsphere.reg.password"/></label></td><td><input type="password" id="password" name="password"></td></tr>
      </c:otherwise>
    </c:choose>
  </table>
  <button type="submit" id="update"><spring:message code="vsphere.update.submit"/></button>
  <a id="cancel" href="<c:url value='/${m.returnAddress}'/>"><spring:message code="vsphere.reg.cancel"/></a>
</form>
<p id="status"></p>
<script>
var serverSelect = document.getElementById('serverId');
function loadServer() {
  if (!serverSelect.value) { return; }
  fetch('<c:url value="/vSphereConnectionUpdate.iwc?action=3&serverId="/>' + encodeURIComponent(serverSelect.value), { credentials: 'same-origin' })
    .then(function (r) { return r.text(); })
    .then(function (text) {
      var parts = text.split('|99');
      if (parts[0] !== 'html') { document.getElementById('status').textContent = parts[1]; return; }
      document.getElementById('serverName').value = parts[2];
      document.getElementById('serverPort').value = parts[3];
      var query = document.getElementById('cyberArkQuery');
      if (query) { query.value = parts[4]; } else { document.getElementById('userName').value = parts[4]; document.getElementById('password').value = parts[5]; }
    });
}
serverSelect.addEventListener('change', loadServer);
loadServer();
document.getElementById('updateForm').addEventListener('submit', function (event) {
  event.preventDefault();
  var status = document.getElementById('status');
  postForm(this.action, this).then(function (parts) { status.textContent = parts[0] === 'html' ? parts[2] : parts[1]; });
});
</script>
<%@ include file="../_bottom.jspf" %>
