<%@ include file="_top.jspf" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ include file="_post.jspf" %>
<%-- ReportAdvancedController (and ReportDisplayController on a bad setting): model.repo, db (new report) or rptId (saved one), reportType,
     tsList, granularityList, resolutionList, metricList (metric reports), availableDataDateRanges, startTimes / endTimes / weekDaysList,
     the report's settings under their parameter names (rptName, rptTitle, rptDesc, ts, granularity, topN, ...), err.
     Run: reportDisplay.iwc (same parameters); save: saveReport.iwc (POST; answers the report id or err|99message). --%>
<h2><spring:message code="reports.advanced.title"/></h2>
<p id="reportMessage"><c:out value="${model.err}"/></p>
<c:forEach var="range" items="${model.availableDataDateRanges}"><p class="dataRange"><c:out value="${range}"/></p></c:forEach>

<form id="reportForm" method="get" action="<c:url value='/reportDisplay.iwc'/>">
  <input type="hidden" name="rptId" value="<c:out value='${model.rptId}'/>">
  <c:if test="${not empty model.db}"><input type="hidden" name="db_id" value="<c:out value='${model.db.id}'/>"></c:if>
  <input type="hidden" name="type" value="<c:out value='${model.type}'/>">
  <input type="hidden" name="sql" value="<c:out value='${model.sql}'/>">
  <input type="hidden" name="plan" value="<c:out value='${model.plan}'/>">
  <input type="hidden" name="wait" value="<c:out value='${model.wait}'/>">
  <input type="hidden" name="ud" value="<c:out value='${model.ud}'/>">
  <input type="hidden" name="racWaits" value="<c:out value='${model.racWaits}'/>">
  <p><c:out value="${model.db.name}"/> <c:out value="${model.reportType.description}"/> <c:out value="${model.waitName}"/></p>
  <label for="rptName"><spring:message code="reports.name"/></label> <input type="text" id="rptName" name="rptName" value="<c:out value='${model.rptName}'/>"><br>
  <label for="rptTitle"><spring:message code="reports.custom.title"/></label> <input type="text" id="rptTitle" name="rptTitle" value="<c:out value='${model.rptTitle}'/>"><br>
  <label for="rptDesc"><spring:message code="reports.description"/></label> <input type="text" id="rptDesc" name="rptDesc" value="<c:out value='${model.rptDesc}'/>"><br>
  <c:if test="${not empty model.metricList}">
    <label for="metricHash"><spring:message code="reports.metric"/></label>
    <select id="metricHash" name="metricHash">
      <c:forEach var="m" items="${model.metricList}">
        <option value="<c:out value='${m.hash}'/>" <c:if test="${model.metricHash == m.hash}">selected</c:if>><c:out value="${m.displayName}"/></option>
      </c:forEach>
    </select><br>
    <label for="resolution"><spring:message code="reports.resolution"/></label>
    <select id="resolution" name="resolution">
      <c:forEach var="r" items="${model.resolutionList}"><option value="${r}" <c:if test="${model.resolution == r}">selected</c:if>><c:out value="${r}"/></option></c:forEach>
    </select><br>
  </c:if>
  <label for="topN"><spring:message code="reports.top.n"/></label> <input type="text" id="topN" name="topN" value="<c:out value='${model.topN}'/>"><br>
  <label for="ts"><spring:message code="reports.time.span"/></label>
  <select id="ts" name="ts">
    <c:forEach var="d" items="${model.tsList}"><option value="${d.id}" <c:if test="${model.ts == d.id}">selected</c:if>><c:out value="${d.description}"/></option></c:forEach>
  </select>
  <label for="granularity"><spring:message code="reports.granularity"/></label>
  <select id="granularity" name="granularity">
    <c:forEach var="g" items="${model.granularityList}"><option value="${g.id}" <c:if test="${model.granularity == g.id}">selected</c:if>><c:out value="${g.description}"/></option></c:forEach>
  </select><br>
  <label for="startDate"><spring:message code="reports.start.date"/></label> <input type="text" id="startDate" name="startDate" value="<c:out value='${model.startDate}'/>">
  <label for="endDate"><spring:message code="reports.end.date"/></label> <input type="text" id="endDate" name="endDate" value="<c:out value='${model.endDate}'/>"><br>
  <label for="startHour"><spring:message code="reports.start.hour"/></label>
  <select id="startHour" name="startHour"><c:forEach var="t" items="${model.startTimes}" varStatus="h"><option value="${h.index}" <c:if test="${model.startHour == h.index}">selected</c:if>><c:out value="${t}"/></option></c:forEach></select>
  <label for="endHour"><spring:message code="reports.end.hour"/></label>
  <select id="endHour" name="endHour"><c:forEach var="t" items="${model.endTimes}" varStatus="h"><option value="${h.index}" <c:if test="${model.endHour == h.index or (empty model.endHour and h.last)}">selected</c:if>><c:out value="${t}"/></option></c:forEach></select>
  <spring:message code="reports.week.days"/>
  <c:forEach var="w" items="${model.weekDaysList}" varStatus="d">
    <label><input type="checkbox" class="weekDay" value="${d.count}" <c:if test="${fn:contains(model.weekDays, d.count)}">checked</c:if>> <c:out value="${w}"/></label>
  </c:forEach>
  <input type="hidden" id="weekDays" name="weekDays" value="<c:out value='${model.weekDays}'/>"><br>
  <label for="lastN"><spring:message code="reports.last.n"/></label> <input type="text" id="lastN" name="lastN" value="<c:out value='${model.lastN}'/>">
  <label for="daysEnding"><spring:message code="reports.days.ending"/></label> <input type="text" id="daysEnding" name="daysEnding" value="<c:out value='${model.daysEnding}'/>"><br>
  <input type="hidden" name="specificDate" value="<c:out value='${model.specificDate}'/>">
  <input type="hidden" name="specificMonth" value="<c:out value='${model.specificMonth}'/>">
  <input type="hidden" name="specificYear" value="<c:out value='${model.specificYear}'/>">
  <input type="hidden" name="specificQuarter" value="<c:out value='${model.specificQuarter}'/>">
  <button type="submit" id="runReport"><spring:message code="reports.run"/></button>
  <button type="button" id="saveReport"><spring:message code="reports.save"/></button>
</form>
<p><a href="<c:url value='/reports.iwc'/>"><spring:message code="reports.title"/></a></p>

<script>
// weekDays: the checked days (1 = Sunday) joined by "!99", as the report reads them
function collectWeekDays() {
  document.getElementById('weekDays').value = Array.from(document.querySelectorAll('.weekDay:checked')).map(function (c) { return c.value; }).join('!99');
}
document.getElementById('reportForm').addEventListener('submit', collectWeekDays);
document.getElementById('saveReport').addEventListener('click', function () {
  collectWeekDays();
  postForm('<c:url value="/saveReport.iwc"/>', document.getElementById('reportForm')).then(function (parts) {
    var message = document.getElementById('reportMessage');
    if (parts[0].indexOf('err') === 0) { message.textContent = parts[1] || parts[0]; return; }
    document.querySelector('input[name="rptId"]').value = parts[0];
    message.textContent = '';
  });
});
</script>
<%@ include file="_bottom.jspf" %>
