<%@ include file="../_top.jspf" %>
<%@ include file="../_post.jspf" %>
<%-- LinkToVmController: database, db_id, vms (id, name, dnsName, connectionName, hostName, clusterName, ipAddresses),
     filterType/filterValue (action 3 lists the VMs whose NAME, DOMAIN_NAME or IP matches), repo_vm_auto_link.
     Linking posts action 8 (db_id, vm_id, vm_name), automatic linking action 4 (db_id); both answer html|99done or err|99<msg>. --%>
<c:set var="m" value="${model}"/>
<h2><spring:message code="vsphere.link.title" arguments="${m.database.name}"/></h2>
<form id="filterForm" method="get" action="<c:url value='/linkToVm.iwc'/>">
  <input type="hidden" name="db_id" value="${m.db_id}">
  <input type="hidden" name="action" value="3">
  <select name="filterType">
    <c:forEach var="type" items="NAME,DOMAIN_NAME,IP">
      <option value="${type}" <c:if test="${type == m.filterType}">selected</c:if>>${type}</option>
    </c:forEach>
  </select>
  <input type="text" name="filterValue" value="<c:out value='${m.filterValue}'/>">
  <button type="submit"><spring:message code="vsphere.link.filter"/></button>
</form>
<table id="vms" border="1">
  <tr><th><spring:message code="vsphere.link.vm"/></th><th><spring:message code="vsphere.link.dns"/></th><th><spring:message code="vsphere.link.ip"/></th>
      <th><spring:message code="vsphere.link.host"/></th><th><spring:message code="vsphere.link.cluster"/></th><th><spring:message code="vsphere.reg.server"/></th><th></th></tr>
  <c:forEach var="vm" items="${m.vms}">
    <tr><td><c:out value="${vm.name}"/></td><td><c:out value="${vm.dnsName}"/></td>
        <td><c:forEach var="ip" items="${vm.ipAddresses}"><c:out value="${ip}"/> </c:forEach></td>
        <td><c:out value="${vm.hostName}"/></td><td><c:out value="${vm.clusterName}"/></td><td><c:out value="${vm.connectionName}"/></td>
        <td><button type="button" class="link" data-vm-id="${vm.id}" data-vm-name="<c:out value='${vm.name}'/>"><spring:message code="vsphere.link.link"/></button></td></tr>
  </c:forEach>
</table>
<button type="button" id="autoLink"><spring:message code="vsphere.link.auto"/></button>
<p id="status"></p>
<script>
function answer(done) {
  return function (parts) { document.getElementById('status').textContent = parts[0] === 'html' ? done : parts[1]; };
}
document.querySelectorAll('button.link').forEach(function (button) {
  button.addEventListener('click', function () {
    postForm('<c:url value="/linkToVm.iwc"/>', { action: '8', db_id: '${m.db_id}', vm_id: button.dataset.vmId, vm_name: button.dataset.vmName }).then(answer('<spring:message code="vsphere.link.linked" javaScriptEscape="true"/>'));
  });
});
document.getElementById('autoLink').addEventListener('click', function () {
  postForm('<c:url value="/linkToVm.iwc"/>', { action: '4', db_id: '${m.db_id}' }).then(answer('<spring:message code="vsphere.link.auto.on" javaScriptEscape="true"/>'));
});
</script>
<%@ include file="../_bottom.jspf" %>
