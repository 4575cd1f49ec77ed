<%@ include file="../_top.jspf" %>
<%@ include file="../_post.jspf" %>
<%-- VSphereUnregisterController (action 1): user, repo, serverInfo (VSphereServerInfo: id, name, serverType, monitoredHosts, monitoredVMs), returnAddress.
     Unregistering posts action 2 (serverId) and answers html|99success|99<msg> or err|99<err>; action 100 reads the progress. --%>
<c:set var="m" value="${model}"/>
<h2><spring:message code="vsphere.unreg.title"/></h2>
<form id="unregisterForm" method="post" action="<c:url value='/vSphereUnregister.iwc'/>">
  <input type="hidden" name="action" value="2">
  <table id="servers" border="1">
    <tr><th></th><th><spring:message code="vsphere.reg.server"/></th><th><spring:message code="vsphere.unreg.type"/></th>
        <th><spring:message code="vsphere.unreg.hosts"/></th><th><spring:message code="vsphere.unreg.vms"/></th></tr>
    <c:forEach var="server" items="${m.serverInfo}">
      <tr><td><input type="radio" name="serverId" value="${server.id}"></td><td><c:out value="${server.name}"/></td><td><c:out value="${server.serverType}"/></td>
          <td>${server.monitoredHosts}</td><td>${server.monitoredVMs}</td></tr>
    </c:forEach>
  </table>
  <button type="submit" id="unregister"><spring:message code="vsphere.unreg.submit"/></button>
  <a id="cancel" href="<c:url value='/${m.returnAddress}'/>"><spring:message code="vsphere.reg.cancel"/></a>
</form>
<p id="status"></p>
<script>
document.getElementById('unregisterForm').addEventListener('submit', function (event) {
  event.preventDefault();
  var status = document.getElementById('status');
  postForm(this.action, this).then(function (parts) {
    status.textContent = parts[0] === 'html' ? parts[2] : parts[1];
    if (parts[0] === 'html') { window.location.reload(); }
  });
});
</script>
<%@ include file="../_bottom.jspf" %>
