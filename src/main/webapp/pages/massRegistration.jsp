<%@ include file="_top.jspf" %>
<%@ include file="_post.jspf" %>
<%-- MassRegistrationController: action, state (MassRegistrationState), error, massRegFileName, sslIsConfigured, sslPort, thisRequestUsesSsl,
     resultList (MassRegDb: order, databaseType, databaseName, registrationState, registrationMessage), after the pre-registration check
     showScalabilityMsg, dbCount, regDbCount, totalDbCount, dtuLimitResult; after registration databasesRegistered; reg_error_desc(2), error_desc(2).
     Actions: 3 checks the server's file, 10 (POST, mass_reg_file) an uploaded file, 4 registers, 8/9 cancel, 7 resets, 6 (POST) done, 11 template. --%>
<c:set var="m" value="${model}"/>
<h2><spring:message code="mass.reg.title"/></h2>
<c:if test="${not empty m.error_desc}"><p id="error_desc"><c:out value="${m.error_desc}"/> <c:out value="${m.error_desc2}"/></p></c:if>
<c:if test="${not empty m.reg_error_desc}"><p id="reg_error_desc"><c:out value="${m.reg_error_desc}"/> <c:out value="${m.reg_error_desc2}"/></p></c:if>
<c:if test="${not empty m.error}"><p id="error"><c:out value="${m.error}"/></p></c:if>
<c:if test="${m.sslIsConfigured and not m.thisRequestUsesSsl}"><p id="sslNotice"><spring:message code="mass.reg.ssl" arguments="${m.sslPort}"/></p></c:if>
<p><spring:message code="mass.reg.state"/> <span id="state"><c:out value="${m.state}"/></span></p>
<p><a id="template" href="<c:url value='/massRegistration.reg?action=11'/>"><spring:message code="mass.reg.template"/></a></p>
<form id="uploadForm" method="post" enctype="multipart/form-data" action="<c:url value='/massRegistration.reg'><c:param name='action' value='10'/><c:if test='${not empty _csrf}'><c:param name='${_csrf.parameterName}' value='${_csrf.token}'/></c:if></c:url>">
  <label for="mass_reg_file"><spring:message code="mass.reg.file"/></label> <input type="file" id="mass_reg_file" name="mass_reg_file" accept=".csv">
  <button type="submit" id="checkUploaded"><spring:message code="mass.reg.check"/></button>
</form>
<form id="serverFileForm" method="get" action="<c:url value='/massRegistration.reg'/>">
  <input type="hidden" name="action" value="3">
  <button type="submit" id="checkServerFile"><spring:message code="mass.reg.check.server.file" arguments="${m.massRegFileName}"/></button>
</form>
<c:if test="${not empty m.dbCount}">
  <p id="counts"><spring:message code="mass.reg.counts" arguments="${m.dbCount},${m.regDbCount},${m.totalDbCount}"/></p>
  <c:if test="${m.showScalabilityMsg}"><p id="scalability"><spring:message code="mass.reg.scalability"/></p></c:if>
  <c:if test="${m.dtuLimitResult.dtuLimitReached}"><p id="dtuLimit"><spring:message code="mass.reg.dtuLimitReached" arguments="${m.dtuLimitResult.currentDtuLimit},${m.dtuLimitResult.consumedDtu},${m.dtuLimitResult.projectedDtu}"/></p></c:if>
</c:if>
<c:if test="${not empty m.databasesRegistered}"><p id="registered"><spring:message code="mass.reg.registered" arguments="${m.databasesRegistered},${m.regDbCount}"/></p></c:if>
<table id="resultList" border="1">
  <tr><th>#</th><th><spring:message code="mass.reg.type"/></th><th><spring:message code="mass.reg.database"/></th><th><spring:message code="mass.reg.result"/></th><th><spring:message code="mass.reg.message"/></th></tr>
  <c:forEach var="db" items="${m.resultList}">
    <tr><td>${db.order}</td><td><c:out value="${db.databaseType}"/></td><td><c:out value="${db.databaseName.orElse('')}"/></td>
        <td class="regState"><c:out value="${db.registrationState}"/></td><td><c:out value="${db.registrationMessage}"/></td></tr>
  </c:forEach>
</table>
<form id="actionForm" method="get" action="<c:url value='/massRegistration.reg'/>">
  <c:if test="${m.state == 'PRE_REGISTRATION_FINISHED'}"><button type="submit" name="action" value="4" id="register"><spring:message code="mass.reg.register"/></button></c:if>
  <c:if test="${m.state == 'PRE_REGISTRATION_STARTED'}"><button type="submit" name="action" value="8" id="cancelCheck"><spring:message code="mass.reg.cancel"/></button></c:if>
  <c:if test="${m.state == 'REGISTRATION_STARTED' or m.state == 'REGISTRATION_LOW_MEMORY' or m.state == 'REGISTRATION_SLOW_SQL_STATS'}"><button type="submit" name="action" value="9" id="cancelRegistration"><spring:message code="mass.reg.cancel"/></button></c:if>
  <button type="submit" name="action" value="" id="refresh"><spring:message code="mass.reg.refresh"/></button>
  <button type="submit" name="action" value="7" id="reset"><spring:message code="mass.reg.reset"/></button>
</form>
<c:if test="${m.state == 'REGISTRATION_FINISHED' or m.state == 'REGISTRATION_CANCELLED_FINISHED'}">
  <button type="button" id="done"><spring:message code="mass.reg.done"/></button>
  <script>
  document.getElementById('done').addEventListener('click', function () {
    postForm('<c:url value="/massRegistration.reg"/>', { action: '6' }).then(function () { window.location = '<c:url value="/main.iwc"/>'; });
  });
  </script>
</c:if>
<%@ include file="_bottom.jspf" %>
