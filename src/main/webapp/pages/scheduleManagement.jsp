<%@ include file="_top.jspf" %>
<%@ include file="_post.jspf" %>
<%-- ReportSchedulerController: model.schedules (Schedule; administrators only), userCanManageSchedules, smtpInfo.
     Edit / new: reportScheduler.iwc?f=vfe[&id=]; delete: POST f=fds id (answers success|99id or err|99message). --%>
<h2><spring:message code="schedule.title"/></h2>
<p id="scheduleMessage"><c:if test="${not model.userCanManageSchedules}"><spring:message code="schedule.no.permission"/></c:if></p>
<p><spring:message code="schedule.smtp"/> <c:out value="${model.smtpInfo}"/></p>
<c:if test="${model.userCanManageSchedules}">
  <table id="schedules" border="1">
    <tr><th><spring:message code="reports.name"/></th><th><spring:message code="schedule.active"/></th><th><spring:message code="schedule.times"/></th>
        <th><spring:message code="schedule.last.run"/></th><th></th></tr>
    <c:forEach var="s" items="${model.schedules}">
      <tr data-id="<c:out value='${s.id}'/>">
        <td><a href="<c:url value='/reportScheduler.iwc'><c:param name='f' value='vfe'/><c:param name='id' value='${s.id}'/></c:url>"><c:out value="${s.name}"/></a></td>
        <td>${s.active}</td><td><c:forEach var="t" items="${s.times}"><c:out value="${t.prettyTime}"/><br></c:forEach></td><td><c:out value="${s.lastRun}"/></td>
        <td><button type="button" class="deleteSchedule" data-id="<c:out value='${s.id}'/>"><spring:message code="reports.delete"/></button></td>
      </tr>
    </c:forEach>
  </table>
  <p><a id="newSchedule" href="<c:url value='/reportScheduler.iwc'><c:param name='f' value='vfe'/></c:url>"><spring:message code="schedule.new"/></a></p>
</c:if>
<p><a href="<c:url value='/reports.iwc'/>"><spring:message code="reports.title"/></a></p>
<script>
document.querySelectorAll('.deleteSchedule').forEach(function (b) {
  b.addEventListener('click', function () {
    postForm('<c:url value="/reportScheduler.iwc"/>', { f: 'fds', id: b.dataset.id }).then(function (parts) {
      if (parts[0] === 'success') { window.location.reload(); } else { document.getElementById('scheduleMessage').textContent = parts[1] || parts[0]; }
    });
  });
});
</script>
<%@ include file="_bottom.jspf" %>
