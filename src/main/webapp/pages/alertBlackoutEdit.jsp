<%@ include file="_top.jspf" %>
<%@ include file="_post.jspf" %>
<%-- AlertBlackoutController action=1 (new) / 2 (edit): editing, editScheduleId, editAlertType, editAlertId + editAlertName,
     editDatabaseId + editDatabaseName or editAlertGroupId + editGroupName; type A: availableDBs / selectedDBs of the alert,
     type D: availableAlerts / selectedAlerts, type G: alertGroups; alertSchedules (the target's other blackouts), allObjects,
     stopDay/stopHour/stopMinutes (alerts stop) and startDay/startHour/startMinutes (alerts start again); day 0 = Sunday.
     Save: POST ajxAlertBlackoutTab.iwc action=3 (alertType, alertId|databaseId|alertGroupId) or 4 (editScheduleId, editAlertType,
     editAlertId|editDatabaseId|editAlertGroupId), the six times and selectedIds (comma list; -1 = all); "success|99..." / "err|99...". --%>
<c:set var="m" value="${model}"/>
<c:set var="type" value="${m.editAlertType['char']}"/>
<h2><c:choose><c:when test="${m.editing}"><spring:message code="alert.blackout.edit"/></c:when><c:otherwise><spring:message code="alert.blackout.new"/></c:otherwise></c:choose>:
  <c:out value="${m.editAlertType.display}"/>
  <c:choose><c:when test="${type == 'A'}">${m.editAlertName}</c:when><c:when test="${type == 'D'}"><c:out value="${m.editDatabaseName}"/></c:when><c:otherwise>${m.editGroupName}</c:otherwise></c:choose></h2>
<p id="blackoutMessage"></p>
<form id="blackoutForm">
  <input type="hidden" name="action" value="${m.editing ? '4' : '3'}">
  <c:if test="${m.editing}"><input type="hidden" name="editScheduleId" value="<c:out value='${m.editScheduleId}'/>"></c:if>
  <input type="hidden" name="${m.editing ? 'editAlertType' : 'alertType'}" value="${type}">
  <c:choose>
    <c:when test="${type == 'A'}"><input type="hidden" name="${m.editing ? 'editAlertId' : 'alertId'}" value="<c:out value='${m.editAlertId}'/>"></c:when>
    <c:when test="${type == 'D'}"><input type="hidden" name="${m.editing ? 'editDatabaseId' : 'databaseId'}" value="<c:out value='${m.editDatabaseId}'/>"></c:when>
    <c:otherwise><input type="hidden" name="${m.editing ? 'editAlertGroupId' : 'alertGroupId'}" value="<c:out value='${m.editAlertGroupId}'/>"></c:otherwise>
  </c:choose>
  <table>
    <c:forEach var="when" items="stop,start">
      <c:set var="day" value="${m[when.concat('Day')]}"/><c:set var="hour" value="${m[when.concat('Hour')]}"/><c:set var="minute" value="${m[when.concat('Minutes')]}"/>
      <tr><td><spring:message code="alert.blackout.${when}"/></td>
          <td><select name="${when}Day"><c:forEach var="d" begin="0" end="6"><option value="${d}" <c:if test="${day == d}">selected</c:if>><spring:message code="alert.blackout.day.${d}"/></option></c:forEach></select>
              <select name="${when}Hour"><c:forEach var="h" begin="0" end="23"><option value="${h}" <c:if test="${hour == h}">selected</c:if>>${h}</option></c:forEach></select> :
              <select name="${when}Minute"><c:forEach var="n" begin="0" end="55" step="5"><option value="${n}" <c:if test="${minute == n}">selected</c:if>>${n}</option></c:forEach></select></td></tr>
    </c:forEach>
  </table>
  <c:if test="${type != 'G'}">
    <p><label><input type="checkbox" id="allObjects" <c:if test="${m.allObjects or (empty m.selectedDBs and empty m.selectedAlerts)}">checked</c:if>>
       <spring:message code="alert.blackout.all.${type}"/></label></p>
    <table>
      <tr><th><spring:message code="alert.blackout.available"/></th><th><spring:message code="alert.blackout.selected"/></th></tr>
      <tr><td><select id="available" multiple size="8">
                <c:forEach var="d" items="${m.availableDBs}"><option value="${d.id}"><c:out value="${d.name}"/></option></c:forEach>
                <c:forEach var="a" items="${m.availableAlerts}"><option value="<c:out value='${a.id}'/>"><c:out value="${a.name}"/></option></c:forEach></select></td>
          <td><select id="selected" multiple size="8">
                <c:forEach var="d" items="${m.selectedDBs}"><option value="${d.id}"><c:out value="${d.name}"/></option></c:forEach>
                <c:forEach var="a" items="${m.selectedAlerts}"><option value="<c:out value='${a.id}'/>"><c:out value="${a.name}"/></option></c:forEach></select></td></tr>
    </table>
    <p><spring:message code="alert.group.move"/></p>
  </c:if>
  <%@ include file="_csrf.jspf" %>
  <button type="submit" id="saveBlackout"><spring:message code="alert.blackout.save"/></button>
  <a href="<c:url value='/alertBlackoutTab.iwc'/>"><spring:message code="alerts.back"/></a>
</form>
<c:if test="${not empty m.alertSchedules}">
  <h3><spring:message code="alert.blackout.others"/></h3>
  <ul id="otherSchedules"><c:forEach var="s" items="${m.alertSchedules}"><li><c:out value="${s.stopString}"/> - <c:out value="${s.startString}"/></li></c:forEach></ul>
</c:if>
<script>
var message = document.getElementById('blackoutMessage');
['available', 'selected'].forEach(function (id, i, ids) {
  var list = document.getElementById(id);
  if (list) { list.addEventListener('dblclick', function (e) { if (e.target.tagName === 'OPTION') { document.getElementById(ids[1 - i]).appendChild(e.target); } }); }
});
document.getElementById('blackoutForm').addEventListener('submit', function (e) {
  e.preventDefault();
  var body = new URLSearchParams(new FormData(e.target)), all = document.getElementById('allObjects');
  // all databases of the alert (all alerts of the database) is the id -1
  if (all) {
    body.set('selectedIds', all.checked ? '-1' : Array.prototype.map.call(document.getElementById('selected').options, function (o) { return o.value; }).join(','));
  }
  postForm('<c:url value="/ajxAlertBlackoutTab.iwc"/>', body).then(function (parts) {
    if (parts[0] === 'success') { window.location = '<c:url value="/alertBlackoutTab.iwc"/>'; } else { message.textContent = parts[1] || parts[0]; }
  });
});
</script>
<%@ include file="_bottom.jspf" %>
