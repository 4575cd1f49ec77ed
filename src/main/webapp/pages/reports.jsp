<%@ include file="_top.jspf" %>
<%@ include file="_post.jspf" %>
<%-- ReportsController: model.repo, db_id and reportTypes (TrendChart) of the chosen database, filterDbId, reports (SavedReport;
     absent when none), reportGroups (ReportGroup; absent when none), schedules (Schedule), showSchedules / userCanManageSchedules.
     New report: reportAdvanced.iwc (db_id, type); the types of a database also come from reportTypes.iwc (POST db_id).
     Delete: deleteReport.iwc (POST rptId). Groups: reportGroups.iwc (POST f=urg id, name, description, report=id!position; f=drg id). --%>
<h2><spring:message code="reports.title"/></h2>
<p id="reportsMessage"></p>

<h3><spring:message code="reports.new"/></h3>
<form id="newReport" method="get" action="<c:url value='/reportAdvanced.iwc'/>">
  <label for="db_id"><spring:message code="reports.database"/></label>
  <select id="db_id" name="db_id">
    <option value=""></option>
    <c:forEach var="d" items="${model.repo.databases}">
      <option value="${d.id}" <c:if test="${model.db_id == d.id}">selected</c:if>><c:out value="${d.name}"/></option>
    </c:forEach>
  </select>
  <label for="type"><spring:message code="reports.type"/></label>
  <select id="type" name="type">
    <c:forEach var="t" items="${model.reportTypes}">
      <option value="${t.id}" <c:if test="${model.type == t.id}">selected</c:if>><c:out value="${t.description}"/></option>
    </c:forEach>
  </select>
  <button type="submit" id="createReport"><spring:message code="reports.create"/></button>
</form>

<h3><spring:message code="reports.saved"/></h3>
<form id="filter" method="get" action="<c:url value='/reports.iwc'/>">
  <label for="filterDbId"><spring:message code="reports.filter"/></label>
  <select id="filterDbId" name="filterDbId" onchange="this.form.submit()">
    <option value=""><spring:message code="reports.filter.all"/></option>
    <c:forEach var="d" items="${model.repo.databases}">
      <option value="${d.id}" <c:if test="${model.filterDbId == d.id}">selected</c:if>><c:out value="${d.name}"/></option>
    </c:forEach>
  </select>
</form>
<table id="reports" border="1">
  <tr><th></th><th><spring:message code="reports.name"/></th><th><spring:message code="reports.database"/></th><th><spring:message code="reports.type"/></th>
      <th><spring:message code="reports.description"/></th><th></th></tr>
  <c:forEach var="r" items="${model.reports}">
    <tr data-id="<c:out value='${r.reportId}'/>">
      <td><input type="checkbox" class="groupMember" value="<c:out value='${r.reportId}'/>"></td>
      <td><a href="<c:url value='/reportDisplay.iwc'><c:param name='rptId' value='${r.reportId}'/></c:url>"><c:out value="${r.reportName}"/></a></td>
      <td><c:out value="${r.databaseName}"/></td><td><c:out value="${r.chartType.description}"/></td><td><c:out value="${r.reportDescription}"/></td>
      <td><c:if test="${r.userCanManageReport}">
            <a href="<c:url value='/reportAdvanced.iwc'><c:param name='rptId' value='${r.reportId}'/></c:url>"><spring:message code="reports.edit"/></a>
            <button type="button" class="deleteReport" data-id="<c:out value='${r.reportId}'/>"><spring:message code="reports.delete"/></button>
          </c:if></td>
    </tr>
  </c:forEach>
</table>
<c:if test="${empty model.reports}"><p id="noReports"><spring:message code="reports.none"/></p></c:if>

<h3><spring:message code="reports.groups"/></h3>
<table id="reportGroups" border="1">
  <tr><th><spring:message code="reports.name"/></th><th><spring:message code="reports.description"/></th><th><spring:message code="reports.group.count"/></th><th></th></tr>
  <c:forEach var="g" items="${model.reportGroups}">
    <tr data-id="<c:out value='${g.id}'/>">
      <td><a href="<c:url value='/reportGroupDisplay.iwc'><c:param name='id' value='${g.id}'/></c:url>"><c:out value="${g.name}"/></a></td>
      <td><c:out value="${g.description}"/></td><td>${g.numberOfReports}</td>
      <td><button type="button" class="editGroup" data-id="<c:out value='${g.id}'/>" data-name="<c:out value='${g.name}'/>" data-description="<c:out value='${g.description}'/>"
                  data-reports="<c:forEach var='gr' items='${g.reports}' varStatus='s'><c:if test='${not s.first}'>,</c:if><c:out value='${gr.reportId}'/></c:forEach>"><spring:message code="reports.edit"/></button>
          <button type="button" class="deleteGroup" data-id="<c:out value='${g.id}'/>"><spring:message code="reports.delete"/></button></td>
    </tr>
  </c:forEach>
</table>
<form id="groupForm">
  <input type="hidden" name="f" value="urg">
  <input type="hidden" name="id" id="groupId">
  <label for="groupName"><spring:message code="reports.group.name"/></label> <input type="text" id="groupName" name="name">
  <label for="groupDescription"><spring:message code="reports.description"/></label> <input type="text" id="groupDescription" name="description">
  <button type="submit" id="saveGroup"><spring:message code="reports.group.save"/></button>
  <span><spring:message code="reports.group.help"/></span>
</form>

<c:if test="${model.showSchedules == 'true'}">
  <h3><spring:message code="reports.schedules"/></h3>
  <table id="schedules" border="1">
    <tr><th><spring:message code="reports.name"/></th><th><spring:message code="schedule.active"/></th><th><spring:message code="schedule.times"/></th><th><spring:message code="schedule.last.run"/></th></tr>
    <c:forEach var="s" items="${model.schedules}">
      <tr><td><a href="<c:url value='/reportScheduler.iwc'><c:param name='f' value='vfe'/><c:param name='id' value='${s.id}'/></c:url>"><c:out value="${s.name}"/></a></td>
          <td>${s.active}</td><td><c:forEach var="t" items="${s.times}"><c:out value="${t.prettyTime}"/><br></c:forEach></td><td><c:out value="${s.lastRun}"/></td></tr>
    </c:forEach>
  </table>
  <p><a href="<c:url value='/reportScheduler.iwc'/>"><spring:message code="schedule.title"/></a></p>
</c:if>

<script>
var message = document.getElementById('reportsMessage');
function failed(parts) { message.textContent = parts[0].indexOf('err') === 0 ? (parts[1] || parts[0]) : ''; return parts[0].indexOf('err') === 0; }
document.getElementById('db_id').addEventListener('change', function () {
  var types = document.getElementById('type');
  types.innerHTML = '';
  if (!this.value) { return; }
  postForm('<c:url value="/reportTypes.iwc"/>', { db_id: this.value }).then(function (parts) {
    if (failed(parts)) { return; }
    parts.slice(1).forEach(function (entry) {
      if (entry === 'none') { return; }
      var dash = entry.indexOf('-', 1), option = document.createElement('option');
      option.value = entry.substring(0, dash); option.textContent = entry.substring(dash + 1);
      types.appendChild(option);
    });
  });
});
document.querySelectorAll('.deleteReport').forEach(function (b) {
  b.addEventListener('click', function () {
    postForm('<c:url value="/deleteReport.iwc"/>', { rptId: b.dataset.id }).then(function (parts) {
      if (!failed(parts)) { window.location.reload(); }
    });
  });
});
document.querySelectorAll('.deleteGroup').forEach(function (b) {
  b.addEventListener('click', function () {
    postForm('<c:url value="/reportGroups.iwc"/>', { f: 'drg', id: b.dataset.id }).then(function (parts) {
      if (!failed(parts)) { window.location.reload(); }
    });
  });
});
document.querySelectorAll('.editGroup').forEach(function (b) {
  b.addEventListener('click', function () {
    var members = b.dataset.reports.split(',');
    document.getElementById('groupId').value = b.dataset.id;
    document.getElementById('groupName').value = b.dataset.name;
    document.getElementById('groupDescription').value = b.dataset.description;
    document.querySelectorAll('.groupMember').forEach(function (c) { c.checked = members.indexOf(c.value) >= 0; });
  });
});
document.getElementById('groupForm').addEventListener('submit', function (e) {
  e.preventDefault();
  var body = new URLSearchParams(new FormData(e.target));
  document.querySelectorAll('.groupMember:checked').forEach(function (c, i) { body.append('report', c.value + '!' + i); });
  postForm('<c:url value="/reportGroups.iwc"/>', body).then(function (parts) {
    if (!failed(parts)) { window.location.reload(); }
  });
});
</script>
<%@ include file="_bottom.jspf" %>
