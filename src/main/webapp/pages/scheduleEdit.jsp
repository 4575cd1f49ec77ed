<%@ include file="_top.jspf" %>
<%@ include file="_post.jspf" %>
<%-- ReportSchedulerController f=vfe: model.schedule (Schedule; new when no id), timeValues / timeDisplays (type!day!hh!mm!AM|PM and its
     text), selectedReportNames / selectedReportValues (R!id or G!id), availableReports (SavedReport), availableReportGroups,
     selectedContacts / availableContacts, selectedContactGroups / availableContactGroups, smtpInfo.
     Save: POST f=fss id name active include embed subject emailText time... report=type!id!order... contact=id...;
     test mail: POST f=fste testemail and the same fields. Both answer success|99... or err|99message. --%>
<h2><spring:message code="schedule.edit.title"/></h2>
<p id="scheduleMessage"></p>
<form id="scheduleForm">
  <input type="hidden" name="id" value="<c:out value='${model.schedule.id}'/>">
  <label for="name"><spring:message code="reports.name"/></label> <input type="text" id="name" name="name" value="<c:out value='${model.schedule.name}'/>">
  <label><input type="checkbox" id="active" <c:if test="${empty model.schedule.id or model.schedule.active}">checked</c:if>> <spring:message code="schedule.active"/></label><br>
  <label for="subject"><spring:message code="schedule.subject"/></label> <input type="text" id="subject" name="subject" value="<c:out value='${model.schedule.subject}'/>"><br>
  <label for="emailText"><spring:message code="schedule.text"/></label> <textarea id="emailText" name="emailText"><c:out value="${model.schedule.text}"/></textarea><br>
  <label><input type="radio" name="embed" value="embed" <c:if test="${model.schedule.method != 'A'}">checked</c:if>> <spring:message code="schedule.embed"/></label>
  <label><input type="radio" name="embed" value="attach" <c:if test="${model.schedule.method == 'A'}">checked</c:if>> <spring:message code="schedule.attach"/></label>
  <label><input type="checkbox" id="include" <c:if test="${empty model.schedule.id or model.schedule.includeSqlText}">checked</c:if>> <spring:message code="schedule.include.sql"/></label>

  <h3><spring:message code="schedule.times"/></h3>
  <select id="times" multiple size="5">
    <c:forEach var="v" items="${model.timeValues}" varStatus="s"><option value="<c:out value='${v}'/>"><c:out value="${model.timeDisplays[s.index]}"/></option></c:forEach>
  </select>
  <select id="timeType"><option value="W"><spring:message code="schedule.weekly"/></option><option value="M"><spring:message code="schedule.monthly"/></option></select>
  <input type="text" id="timeDay" size="3" value="2" title="1-7 (Sunday-Saturday) or 1-31, 100 = last day of month">
  <input type="text" id="timeHour" size="2" value="8"> : <input type="text" id="timeMinute" size="2" value="00">
  <select id="timeSuffix"><option>AM</option><option>PM</option></select>
  <button type="button" id="addTime"><spring:message code="schedule.add"/></button> <button type="button" id="removeTime"><spring:message code="reports.delete"/></button>

  <h3><spring:message code="reports.saved"/></h3>
  <select id="reports" multiple size="5">
    <c:forEach var="v" items="${model.selectedReportValues}" varStatus="s"><option value="<c:out value='${v}'/>" selected><c:out value="${model.selectedReportNames[s.index]}"/></option></c:forEach>
    <c:forEach var="r" items="${model.availableReports}"><option value="R!<c:out value='${r.reportId}'/>"><c:out value="${r.reportName}"/></option></c:forEach>
    <c:forEach var="g" items="${model.availableReportGroups}"><option value="G!<c:out value='${g.id}'/>">(GROUP) <c:out value="${g.name}"/></option></c:forEach>
  </select>

  <h3><spring:message code="schedule.contacts"/></h3>
  <select id="contacts" multiple size="5">
    <c:forEach var="c" items="${model.selectedContacts}"><option value="<c:out value='${c.id}'/>" selected><c:out value="${c.name}"/></option></c:forEach>
    <c:forEach var="c" items="${model.selectedContactGroups}"><option value="<c:out value='${c.id}'/>" selected>(GROUP) <c:out value="${c.name}"/></option></c:forEach>
    <c:forEach var="c" items="${model.availableContacts}"><option value="<c:out value='${c.id}'/>"><c:out value="${c.name}"/></option></c:forEach>
    <c:forEach var="c" items="${model.availableContactGroups}"><option value="<c:out value='${c.id}'/>">(GROUP) <c:out value="${c.name}"/></option></c:forEach>
  </select>
  <p><spring:message code="schedule.smtp"/> <c:out value="${model.smtpInfo}"/></p>
  <button type="submit" id="saveSchedule"><spring:message code="schedule.save"/></button>
  <input type="text" id="testemail" name="testemail"> <button type="button" id="testSchedule"><spring:message code="schedule.test.email"/></button>
</form>
<p><a href="<c:url value='/reportScheduler.iwc'/>"><spring:message code="schedule.title"/></a></p>
<script>
var form = document.getElementById('scheduleForm');
// the scheduler compares h:mm:AM|PM (hour without, minutes with a leading zero)
function minutes(v) { v = String(v).trim(); return v.length < 2 ? '0' + v : v; }
document.getElementById('addTime').addEventListener('click', function () {
  var value = [document.getElementById('timeType').value, document.getElementById('timeDay').value.trim(), String(parseInt(document.getElementById('timeHour').value, 10)),
               minutes(document.getElementById('timeMinute').value), document.getElementById('timeSuffix').value].join('!');
  var option = document.createElement('option');
  option.value = value; option.textContent = value;
  document.getElementById('times').appendChild(option);
});
document.getElementById('removeTime').addEventListener('click', function () {
  Array.from(document.getElementById('times').selectedOptions).forEach(function (o) { o.remove(); });
});
function fields(f) {
  var body = new URLSearchParams(new FormData(form));
  body.append('f', f);
  body.append('active', document.getElementById('active').checked ? '1' : '0');
  body.append('include', document.getElementById('include').checked ? '1' : '0');
  Array.from(document.getElementById('times').options).forEach(function (o) { body.append('time', o.value); });
  Array.from(document.getElementById('reports').selectedOptions).forEach(function (o, i) { body.append('report', o.value + '!' + i); });
  Array.from(document.getElementById('contacts').selectedOptions).forEach(function (o) { body.append('contact', o.value); });
  return body;
}
function answered(parts) {
  if (parts[0] === 'success') { return true; }
  document.getElementById('scheduleMessage').textContent = parts[1] || parts[0];
  return false;
}
form.addEventListener('submit', function (e) {
  e.preventDefault();
  postForm('<c:url value="/reportScheduler.iwc"/>', fields('fss')).then(function (parts) {
    if (answered(parts)) { window.location = '<c:url value="/reportScheduler.iwc"/>'; }
  });
});
document.getElementById('testSchedule').addEventListener('click', function () {
  postForm('<c:url value="/reportScheduler.iwc"/>', fields('fste')).then(function (parts) {
    if (answered(parts)) { document.getElementById('scheduleMessage').textContent = parts[1]; }
  });
});
</script>
<%@ include file="_bottom.jspf" %>
