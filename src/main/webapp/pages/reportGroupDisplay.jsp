<%@ include file="_top.jspf" %>
<%-- ReportGroupDisplayController: model.reportGroup (ReportGroup, its reports in order), smtpInfo. Each chart is drawn by
     reportGroupDisplay.iwc?ajx=1&rptId=...&cs=... (ReportGroupDisplayView: the chart's img tag, or err|99). --%>
<h2><c:out value="${model.reportGroup.name}"/></h2>
<p><c:out value="${model.reportGroup.description}"/></p>
<c:forEach var="r" items="${model.reportGroup.reports}">
  <div class="groupReport" data-id="<c:out value='${r.reportId}'/>">
    <h3><a href="<c:url value='/reportDisplay.iwc'><c:param name='rptId' value='${r.reportId}'/></c:url>"><c:out value="${r.reportName}"/></a></h3>
    <div class="groupChart"></div>
  </div>
</c:forEach>
<p><a href="<c:url value='/reports.iwc'/>"><spring:message code="reports.title"/></a></p>
<script>
document.querySelectorAll('.groupReport').forEach(function (d) {
  fetch('<c:url value="/reportGroupDisplay.iwc"/>?ajx=1&cs=0&rptId=' + encodeURIComponent(d.dataset.id), { credentials: 'same-origin' })
    .then(function (r) { return r.text(); })
    .then(function (text) { d.querySelector('.groupChart').innerHTML = text.indexOf('err|99') === 0 ? text.substring(6) : text; });
});
</script>
<%@ include file="_bottom.jspf" %>
