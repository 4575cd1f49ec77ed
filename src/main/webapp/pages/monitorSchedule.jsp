<%@ include file="_top.jspf" %>
<%@ include file="_post.jspf" %>
<%-- MonitorScheduleController: currentTime, blackoutType, jspUrl, databases (MonitoredDatabase the user can manage), databaseId,
     schedules (MonitorBlackoutSchedule: scheduleId, stopString, startString). Add: POST f=as databaseId stopDay/stopHour/stopMinute
     startDay/startHour/startMinute (day 0 = Sunday); delete: POST f=ds databaseId scheduleId; errors answer "err|99<message>". --%>
<c:set var="m" value="${model}"/>
<h2><spring:message code="monitor.schedule.title"/></h2>
<p><spring:message code="monitor.schedule.current.time"/> <c:out value="${m.currentTime}"/></p>
<p id="scheduleMessage"></p>
<form id="databaseForm" method="get" action="<c:url value='/${m.jspUrl}'/>">
  <label for="databaseId"><spring:message code="monitor.schedule.database"/></label>
  <select id="databaseId" name="databaseId" onchange="this.form.submit()">
    <option value="-1"></option>
    <c:forEach var="db" items="${m.databases}"><option value="${db.id}" <c:if test="${m.databaseId == db.id}">selected</c:if>><c:out value="${db.name}"/></option></c:forEach>
  </select>
  <noscript><button type="submit"><spring:message code="monitor.schedule.show"/></button></noscript>
</form>
<c:if test="${not empty m.databaseId}">
  <table id="schedules" border="1">
    <tr><th><spring:message code="monitor.schedule.stop"/></th><th><spring:message code="monitor.schedule.start"/></th><th></th></tr>
    <c:forEach var="s" items="${m.schedules}">
      <tr><td><c:out value="${s.stopString}"/></td><td><c:out value="${s.startString}"/></td>
          <td><button type="button" class="deleteSchedule" data-id="${s.scheduleId}"><spring:message code="monitor.schedule.delete"/></button></td></tr>
    </c:forEach>
  </table>
  <form id="addForm">
    <input type="hidden" name="f" value="as">
    <input type="hidden" name="databaseId" value="<c:out value='${m.databaseId}'/>">
    <c:forEach var="part" items="stop,start">
      <spring:message code="monitor.schedule.${part}"/>
      <select name="${part}Day"><c:forEach var="d" begin="0" end="6"><option value="${d}"><spring:message code="monitor.schedule.day.${d}"/></option></c:forEach></select>
      <select name="${part}Hour"><c:forEach var="h" begin="0" end="23"><option value="${h}">${h}</option></c:forEach></select>
      <select name="${part}Minute"><c:forEach var="mi" begin="0" end="55" step="5"><option value="${mi}">${mi}</option></c:forEach></select>
    </c:forEach>
    <button type="submit" id="addSchedule"><spring:message code="monitor.schedule.add"/></button>
  </form>
  <script>
  var scheduleUrl = '<c:url value="/${m.jspUrl}"/>';
  function scheduleAnswer(parts) {
    if (parts[0] === 'err') { document.getElementById('scheduleMessage').textContent = parts[1]; } else { document.getElementById('databaseForm').submit(); }
  }
  document.getElementById('addForm').addEventListener('submit', function (e) { e.preventDefault(); postForm(scheduleUrl, e.target).then(scheduleAnswer); });
  document.querySelectorAll('.deleteSchedule').forEach(function (b) {
    b.addEventListener('click', function () {
      postForm(scheduleUrl, { f: 'ds', databaseId: '<c:out value="${m.databaseId}"/>', scheduleId: b.dataset.id }).then(scheduleAnswer);
    });
  });
  </script>
</c:if>
<%@ include file="_bottom.jspf" %>
