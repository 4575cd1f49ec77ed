<%@ include file="_top.jspf" %>
<%@ include file="_post.jspf" %>
<%-- AlertBlackoutController (list): scheduleList (AlertBlackoutSchedule), alertFilter / alertFilterSave (0 all, 1 in blackout now,
     2 not in blackout, 3 by alert (filterAlertId), 4 by database (filterDbId), or a type A/D/G), filterAlertName, filterDatabaseName,
     lastRefresh, mow, detailCutoff; with alertType given: alerts, databases or alertGroups to choose the new blackout's target.
     New: action=1 alertType + alertId / databaseId / alertGroupId; edit: action=2 editScheduleId; details: action=6 viewScheduleId;
     delete: POST action=5 deleteScheduleId. --%>
<c:set var="m" value="${model}"/>
<h2><spring:message code="alert.blackout.title"/></h2>
<form id="filterForm" method="get" action="<c:url value='/alertBlackoutTab.iwc'/>">
  <label for="alertFilter"><spring:message code="alert.blackout.filter"/></label>
  <c:set var="current" value="${empty m.alertFilterSave or m.alertFilter == '0' ? '0' : m.alertFilterSave}"/>
  <select id="alertFilter" name="alertFilter">
    <c:forEach var="f" items="0,1,2,3,4,A,D,G"><option value="${f}" <c:if test="${current == f}">selected</c:if>><spring:message code="alert.blackout.filter.${f}"/></option></c:forEach>
  </select>
  <span id="filterTarget"><c:if test="${not empty m.filterAlertId}"><input type="hidden" name="filterAlertId" value="${m.filterAlertId}"></c:if>
    <c:if test="${not empty m.filterDbId}"><input type="hidden" name="filterDbId" value="${m.filterDbId}"></c:if></span>
  <button type="submit" id="filter"><spring:message code="alert.blackout.filter.button"/></button>
  <spring:message code="alert.blackout.refreshed" arguments="${m.lastRefresh}" htmlEscape="true"/>
</form>
<c:if test="${not empty m.filterAlertName}"><p><spring:message code="alerts.name"/>: ${m.filterAlertName}</p></c:if>
<c:if test="${not empty m.filterDatabaseName}"><p><spring:message code="alerts.database"/>: <c:out value="${m.filterDatabaseName}"/></p></c:if>
<table id="schedules" border="1">
  <tr><th><spring:message code="alert.blackout.type"/></th><th><spring:message code="alert.blackout.target"/></th>
      <th><spring:message code="alert.blackout.stop"/></th><th><spring:message code="alert.blackout.start"/></th><th></th></tr>
  <c:forEach var="s" items="${m.scheduleList}">
    <tr data-id="${s.scheduleId}">
      <td><c:out value="${s.type.display}"/></td>
      <td><c:choose><c:when test="${s.type == 'ALERT'}"><c:out value="${s.alertName}"/></c:when>
                    <c:when test="${s.type == 'DATABASE'}"><c:out value="${s.databaseName}"/></c:when>
                    <c:otherwise><c:out value="${s.alertGroupName}"/></c:otherwise></c:choose></td>
      <td><c:out value="${s.stopString}"/></td><td><c:out value="${s.startString}"/></td>
      <td><a href="<c:url value='/alertBlackoutTab.iwc?action=6&viewScheduleId=${s.scheduleId}'/>"><spring:message code="alert.blackout.details"/></a>
          <a href="<c:url value='/alertBlackoutTab.iwc?action=2&editScheduleId=${s.scheduleId}'/>"><spring:message code="alert.blackout.edit"/></a>
          <form method="post" action="<c:url value='/alertBlackoutTab.iwc'/>" style="display:inline" onsubmit="return confirm('<spring:message code="alert.blackout.delete.confirm" javaScriptEscape="true"/>')">
            <input type="hidden" name="action" value="5"><input type="hidden" name="deleteScheduleId" value="${s.scheduleId}">
            <%@ include file="_csrf.jspf" %><button type="submit"><spring:message code="alert.blackout.delete"/></button></form></td>
    </tr>
  </c:forEach>
</table>
<c:if test="${empty m.scheduleList}"><p id="noSchedules"><spring:message code="alert.blackout.none"/></p></c:if>

<h3><spring:message code="alert.blackout.new"/></h3>
<form id="typeForm" method="get" action="<c:url value='/alertBlackoutTab.iwc'/>">
  <label for="alertType"><spring:message code="alert.blackout.type"/></label>
  <select id="alertType" name="alertType" onchange="this.form.submit()">
    <option value=""></option>
    <c:forEach var="t" items="A,D,G"><option value="${t}" <c:if test="${m.alertType['char'] == t}">selected</c:if>><spring:message code="alert.blackout.filter.${t}"/></option></c:forEach>
  </select>
</form>
<c:if test="${not empty m.alertType}">
  <form id="newForm" method="get" action="<c:url value='/alertBlackoutTab.iwc'/>">
    <input type="hidden" name="action" value="1">
    <input type="hidden" name="alertType" value="${m.alertType['char']}">
    <c:choose>
      <c:when test="${m.alertType == 'ALERT'}">
        <select name="alertId" id="targetId"><option value="-1"><spring:message code="alert.blackout.choose"/></option>
          <c:forEach var="a" items="${m.alerts}"><option value="<c:out value='${a.id}'/>"><c:out value="${a.name}"/></option></c:forEach></select>
      </c:when>
      <c:when test="${m.alertType == 'DATABASE'}">
        <select name="databaseId" id="targetId"><option value="-1"><spring:message code="alert.blackout.choose"/></option>
          <c:forEach var="d" items="${m.databases}"><option value="${d.id}"><c:out value="${d.name}"/></option></c:forEach></select>
      </c:when>
      <c:otherwise>
        <select name="alertGroupId" id="targetId"><option value="-1"><spring:message code="alert.blackout.choose"/></option>
          <c:forEach var="g" items="${m.alertGroups}"><option value="<c:out value='${g.id}'/>"><c:out value="${g.name}"/></option></c:forEach></select>
      </c:otherwise>
    </c:choose>
    <button type="submit" id="newBlackout"><spring:message code="alert.blackout.next"/></button>
  </form>
</c:if>
<script>
// filter by alert or database: the choices come from action=7 (alerts) or 8 (databases)
document.getElementById('alertFilter').addEventListener('change', function (e) {
  var target = document.getElementById('filterTarget'), by = e.target.value;
  target.innerHTML = '';
  if (by !== '3' && by !== '4') { return; }
  fetch('<c:url value="/alertBlackoutTab.iwc"/>?action=' + (by === '3' ? '7' : '8'), { credentials: 'same-origin' })
    .then(function (r) { return r.text(); })
    .then(function (html) {
      var list = new DOMParser().parseFromString(html, 'text/html').getElementById('filterList');
      if (list) { list.name = by === '3' ? 'filterAlertId' : 'filterDbId'; target.appendChild(document.importNode(list, true)); }
    });
});
</script>
<%@ include file="_bottom.jspf" %>
