<%@ include file="_top.jspf" %>
<%-- LogViewerController: defaultLogLocations (log files of the logs folder), logLevels, logResults (LogResult), logResultMsg,
     reg_error_desc(2) and the filter echoed back; action=1 (POST) reads serverLogLoc with logLevelId, startTime/endTime
     (MM/dd/yyyy HH:mm), logFilter, excludedSearchValue (comma-separated), verboseDetail. Messages come HTML-escaped (with <br/>). --%>
<h2><spring:message code="log.viewer.title"/></h2>
<c:if test="${not empty model.reg_error_desc}"><p id="logViewerMessage"><c:out value="${model.reg_error_desc}"/> <c:out value="${model.reg_error_desc2}"/></p></c:if>
<form id="logViewerForm" method="post" action="<c:url value='/logViewer.iwc'/>">
  <input type="hidden" name="action" value="1">
  <table>
    <tr><td><label for="serverLogLoc"><spring:message code="log.viewer.file"/></label></td>
        <td><select id="serverLogLoc" name="serverLogLoc"><c:forEach var="f" items="${model.defaultLogLocations}"><option <c:if test="${f == model.serverLogLoc}">selected</c:if>><c:out value="${f}"/></option></c:forEach></select></td></tr>
    <tr><td><label for="logLevelId"><spring:message code="log.level"/></label></td>
        <td><select id="logLevelId" name="logLevelId"><c:forEach var="l" items="${model.logLevels}"><option value="${l.id}" <c:if test="${model.logLevelId == l.id}">selected</c:if>><c:out value="${l.name}"/></option></c:forEach></select></td></tr>
    <tr><td><label for="startTime"><spring:message code="log.from"/></label></td><td><input type="text" id="startTime" name="startTime" placeholder="MM/dd/yyyy HH:mm" value="<c:out value='${model.startTime}'/>"></td></tr>
    <tr><td><label for="endTime"><spring:message code="log.to"/></label></td><td><input type="text" id="endTime" name="endTime" placeholder="MM/dd/yyyy HH:mm" value="<c:out value='${model.endTime}'/>"></td></tr>
    <tr><td><label for="logFilter"><spring:message code="log.include"/></label></td><td><input type="text" id="logFilter" name="logFilter" value="<c:out value='${model.logFilter}'/>"></td></tr>
    <tr><td><label for="excludedSearchValue"><spring:message code="log.exclude"/></label></td><td><input type="text" id="excludedSearchValue" name="excludedSearchValue" value="<c:out value='${model.excludedSearchValue}'/>"></td></tr>
    <tr><td><label for="verboseDetail"><spring:message code="log.viewer.verbose"/></label></td><td><input type="checkbox" id="verboseDetail" name="verboseDetail" value="1" <c:if test="${not empty model.verboseDetail}">checked</c:if>></td></tr>
  </table>
  <%@ include file="_csrf.jspf" %>
  <button type="submit" id="viewLog"><spring:message code="log.show"/></button>
</form>
<c:if test="${not empty model.logResultMsg}"><p id="logResultMsg"><c:out value="${model.logResultMsg}"/></p></c:if>
<table id="logResults" border="1">
  <tr><th><spring:message code="log.time"/></th><th><spring:message code="log.level"/></th><th><spring:message code="log.viewer.thread"/></th><th><spring:message code="log.viewer.class"/></th><th><spring:message code="log.message"/></th></tr>
  <c:forEach var="r" items="${model.logResults}">
    <tr><td><c:out value="${r.logTime}"/></td><td><c:out value="${r.level.name}"/></td><td><c:out value="${r.threadName}"/></td><td><c:out value="${r.className}"/></td>
        <td>${r.message}</td></tr>
  </c:forEach>
</table>
<%@ include file="_bottom.jspf" %>
