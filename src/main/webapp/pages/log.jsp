<%@ include file="_top.jspf" %>
<%@ include file="_post.jspf" %>
<%-- LogController: logs (RepositoryLogItem), logTypes, dbAppsLogsList, startTimes/endTimes (hour lists) and the filter echoed back:
     type, max_recs, start_date, end_date (MM/dd/yyyy), start_time, end_time (hour 0-23), inc_phrase, ex_phrase, db_app, filterString.
     Details: ajxLogDetail.iwc (POST log_id, logTime); purge: ajxPurgeLog.iwc (POST date). --%>
<h2><spring:message code="log.title"/></h2>
<p id="logMessage"></p>
<form id="logFilter" method="get" action="<c:url value='/log.iwc'/>">
  <table>
    <tr><td><label for="type"><spring:message code="log.level"/></label></td>
        <td><select id="type" name="type"><c:forEach var="t" items="${model.logTypes}"><option value="${t.id}" <c:if test="${model.type == t.id}">selected</c:if>><c:out value="${t.filterName}"/></option></c:forEach></select></td></tr>
    <tr><td><label for="db_app"><spring:message code="log.context"/></label></td>
        <td><select id="db_app" name="db_app"><option value=""><spring:message code="log.context.all"/></option><option value="-1"><spring:message code="log.context.none"/></option>
              <c:forEach var="n" items="${model.dbAppsLogsList}"><option <c:if test="${model.db_app[0] == n}">selected</c:if>><c:out value="${n}"/></option></c:forEach></select></td></tr>
    <tr><td><label for="start_date"><spring:message code="log.from"/></label></td>
        <td><input type="text" id="start_date" name="start_date" size="10" placeholder="MM/dd/yyyy" value="<c:out value='${model.start_date}'/>">
            <select name="start_time"><c:forEach var="h" items="${model.startTimes}" varStatus="s"><option value="${s.index}" <c:if test="${model.start_time == s.index}">selected</c:if>>${h}</option></c:forEach></select></td></tr>
    <tr><td><label for="end_date"><spring:message code="log.to"/></label></td>
        <td><input type="text" id="end_date" name="end_date" size="10" placeholder="MM/dd/yyyy" value="<c:out value='${model.end_date}'/>">
            <select name="end_time"><c:forEach var="h" items="${model.endTimes}" varStatus="s"><option value="${s.index}" <c:if test="${(empty model.end_time and s.last) or model.end_time == s.index}">selected</c:if>>${h}</option></c:forEach></select></td></tr>
    <tr><td><label for="inc_phrase"><spring:message code="log.include"/></label></td><td><input type="text" id="inc_phrase" name="inc_phrase" value="<c:out value='${model.inc_phrase}'/>"></td></tr>
    <tr><td><label for="ex_phrase"><spring:message code="log.exclude"/></label></td><td><input type="text" id="ex_phrase" name="ex_phrase" value="<c:out value='${model.ex_phrase}'/>"></td></tr>
    <tr><td><label for="max_recs"><spring:message code="log.max"/></label></td><td><input type="text" id="max_recs" name="max_recs" size="6" value="<c:out value='${model.max_recs}'/>"></td></tr>
  </table>
  <button type="submit" id="showLog"><spring:message code="log.show"/></button>
</form>
<table id="logs" border="1">
  <tr><th><spring:message code="log.time"/></th><th><spring:message code="log.level"/></th><th><spring:message code="log.context"/></th><th><spring:message code="log.message"/></th></tr>
  <c:forEach var="item" items="${model.logs}">
    <tr><td><a href="#" class="logDetail" data-id="<c:out value='${item.id}'/>" data-time="<c:out value='${item.formattedLogTime}'/>"><c:out value="${item.formattedLogTime}"/></a></td>
        <td><c:out value="${item.priority}"/></td><td><c:out value="${item.databaseOrApplicationServerName}"/></td><td><c:out value="${item.formattedMessage}"/></td></tr>
  </c:forEach>
</table>
<pre id="logDetailText"></pre>
<form id="purgeForm">
  <label for="purgeDate"><spring:message code="log.purge"/></label> <input type="text" id="purgeDate" name="date" size="10" placeholder="MM/dd/yyyy">
  <%@ include file="_csrf.jspf" %>
  <button type="submit" id="purgeLog"><spring:message code="log.purge.button"/></button>
</form>
<script>
var message = document.getElementById('logMessage');
document.querySelectorAll('.logDetail').forEach(function (a) {
  a.addEventListener('click', function (e) {
    e.preventDefault();
    postForm('<c:url value="/ajxLogDetail.iwc"/>', { log_id: a.dataset.id, logTime: a.dataset.time }).then(function (parts) {
      document.getElementById('logDetailText').textContent = parts[0] === 'html' ? parts.slice(1).join('\n') : (parts[1] || parts[0]);
    });
  });
});
document.getElementById('purgeForm').addEventListener('submit', function (e) {
  e.preventDefault();
  postForm('<c:url value="/ajxPurgeLog.iwc"/>', e.target).then(function (parts) {
    if (parts[0] === 'html') { document.getElementById('logFilter').submit(); } else { message.textContent = parts[1] || parts[0]; }
  });
});
</script>
<%@ include file="_bottom.jspf" %>
