<%@ include file="../_top.jspf" %>
<%@ include file="../_post.jspf" %>
<%-- VMDatabaseChartsController: database (its VM: virtualMachineName, virtualMachineCurrentHostName, vsphereServerName), db_id,
     tabs (label!99id!99action joined by |99), tab, time, days, enoughDataExists. The wait tab (action 2, tab, time) and the
     resource charts of the database, VM and host layers (POST action 3, res_cat 0 summary .. 4 network, time) are fragments. --%>
<c:set var="m" value="${model}"/>
<h2><spring:message code="vsphere.charts.title" arguments="${m.database.name}"/></h2>
<table id="vm">
  <tr><td><spring:message code="vsphere.link.vm"/></td><td id="vmName"><c:out value="${m.database.virtualMachineName}"/></td></tr>
  <tr><td><spring:message code="vsphere.link.host"/></td><td id="hostName"><c:out value="${m.database.virtualMachineCurrentHostName}"/></td></tr>
  <tr><td><spring:message code="vsphere.reg.server"/></td><td id="serverName"><c:out value="${m.database.vsphereServerName}"/></td></tr>
</table>
<p id="tabs"></p>
<div id="waitTab"></div>
<p>
  <c:forEach var="category" items="0,1,2,3,4" varStatus="s">
    <a href="#" class="resCat" data-res-cat="${category}"><spring:message code="vsphere.charts.category.${category}"/></a>
  </c:forEach>
</p>
<div id="resourceCharts"></div>
<script>
var chartsUrl = '<c:url value="/vmDatabaseCharts.iwc"/>';
var time = '<c:out value="${m.time}"/>';
function waitTab(tab) {
  fetch(chartsUrl + '?action=2&cs=0&db_id=${m.db_id}&tab=' + tab + '&time=' + encodeURIComponent(time), { credentials: 'same-origin' })
    .then(function (r) { return r.text(); }).then(function (html) { document.getElementById('waitTab').innerHTML = html; });
}
function resourceCharts(category) {
  postForm(chartsUrl, { action: '3', cs: '0', db_id: '${m.db_id}', res_cat: category, time: time }).then(function (parts) {
    document.getElementById('resourceCharts').innerHTML = parts.slice(1).join('|99');
  });
}
'<c:out value="${m.tabs}"/>'.split('|99').forEach(function (t) {
  var parts = t.split('!99');
  var a = document.createElement('a');
  a.href = '#'; a.textContent = parts[0] + ' ';
  a.addEventListener('click', function (e) { e.preventDefault(); waitTab(parts[1]); });
  document.getElementById('tabs').appendChild(a);
});
document.querySelectorAll('a.resCat').forEach(function (a) {
  a.addEventListener('click', function (e) { e.preventDefault(); resourceCharts(a.dataset.resCat); });
});
waitTab('<c:out value="${empty m.tab ? 0 : m.tab}"/>');
resourceCharts('<c:out value="${empty m.res_cat ? 0 : m.res_cat}"/>');
</script>
<%@ include file="../_bottom.jspf" %>
