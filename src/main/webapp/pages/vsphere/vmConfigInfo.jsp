<%@ include file="../_top.jspf" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- VMConfigInfoController: database, vm_id, tabList (Virtual Machine, Host, Cluster, then the fragments Host VMs, Cluster VMs,
     VM Storage, Host Storage) and configList (a map of category to parameters for each of the first tabs), host_id, cluster_id.
     The fragments answer GET action 1 (host_id), 2 (cluster_id), 3 (vm_id) and 4 (host_id) with html|99<table> or err|99<msg>.
     Without access to the VM: vmName, vmNotFoundError, serverDescription, credentialsInfo. --%>
<c:set var="m" value="${model}"/>
<h2><spring:message code="vsphere.config.title" arguments="${m.database.name}"/></h2>
<c:if test="${not empty m.vmNotFoundError}">
  <p id="vmNotFound"><c:out value="${m.vmName}"/>: <c:out value="${m.vmNotFoundError}"/> (<c:out value="${m.serverDescription}"/>, <c:out value="${m.credentialsInfo}"/>)</p>
</c:if>
<c:forEach var="config" items="${m.configList}" varStatus="s">
  <h3><c:out value="${m.tabList[s.index]}"/></h3>
  <table class="config" border="1">
    <c:forEach var="category" items="${config}">
      <tr><th colspan="2"><c:out value="${category.key.title}"/></th></tr>
      <c:forEach var="parameter" items="${category.value}">
        <tr><td><c:out value="${parameter.name}"/></td><td><c:out value="${parameter.value}"/></td></tr>
      </c:forEach>
    </c:forEach>
  </table>
</c:forEach>
<c:url var="fragmentUrl" value="/ajxVmDescDialog.iwc"><c:param name="db_id" value="${m.db_id}"/><c:param name="vm_id" value="${m.vm_id}"/>
  <c:param name="host_id" value="${m.host_id}"/><c:param name="cluster_id" value="${m.cluster_id}"/></c:url>
<c:forEach var="fragment" items="${m.tabList}" begin="${fn:length(m.configList)}">
  <h3><c:out value="${fragment}"/></h3>
  <div class="fragment" data-action="${fragment == 'Host VMs' ? 1 : fragment == 'Cluster VMs' ? 2 : fragment == 'VM Storage' ? 3 : 4}"></div>
</c:forEach>
<script>
document.querySelectorAll('div.fragment').forEach(function (div) {
  fetch('${fragmentUrl}&action=' + div.dataset.action, { credentials: 'same-origin' })
    .then(function (r) { return r.text(); })
    .then(function (text) { var parts = text.split('|99'); div.innerHTML = parts.slice(1).join('|99'); });
});
</script>
<%@ include file="../_bottom.jspf" %>
