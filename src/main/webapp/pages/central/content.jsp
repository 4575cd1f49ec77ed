<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- CentralController action=results / cancel (a fragment of central/central): activeResults and inactiveResults
     (RemoteResultsRepository), pendingCount (servers still answering), earliestTimeStamp, totals (a result without server),
     searchResults (RemoteResultsSearch, at most detailCount when that is set), detailEnabled, dbTypes and the flags
     dbOracle, dbSqlServer, dbAzure, dbSybase, dbDb2, dbMySql, dbAzureSMI, dbPostgreSQL (a search by type), error. --%>
<c:if test="${not empty model.error}"><p id="centralError" class="error"><c:out value="${model.error}"/></p></c:if>
<p id="centralPending" data-pending="${model.pendingCount}"><c:if test="${model.pendingCount > 0}"><spring:message code="central.pending" arguments="${model.pendingCount}"/></c:if></p>
<c:if test="${not empty model.earliestTimeStamp}"><p><spring:message code="central.updated"/> <fmt:formatDate value="${model.earliestTimeStamp}" type="both"/></p></c:if>
<table id="activeResults" border="1">
  <tr><th><spring:message code="central.server"/></th><th><spring:message code="central.databases"/></th><th><spring:message code="central.running"/></th>
      <th><spring:message code="central.wait.time"/></th><th><spring:message code="central.tuning"/></th><th><spring:message code="central.cpu"/></th>
      <th><spring:message code="central.memory"/></th><th><spring:message code="central.disk"/></th><th><spring:message code="central.sessions"/></th>
      <th><spring:message code="central.network"/></th></tr>
  <c:forEach var="r" items="${model.activeResults}">
    <tr data-id="${r.repositoryId}"><td><a href="<c:url value='/jumpToServer.cen?dest=${r.repositoryId}'/>"><c:out value="${r.remoteRepository.displayName}"/></a> (<c:out value="${r.igniteServer}"/>)</td>
        <td>${r.databaseCount}</td><td>${r.runningCount}</td><td>${r.waitTimeCount}</td><td>${r.tuningAdviceCount}</td><td>${r.cpuCount}</td>
        <td>${r.memoryCount}</td><td>${r.diskCount}</td><td>${r.sessionCount}</td><td>${r.netCount}</td></tr>
  </c:forEach>
  <c:if test="${not empty model.totals}"><c:set var="t" value="${model.totals}"/>
    <tr id="totals"><th><spring:message code="central.totals"/></th><td>${t.databaseCount}</td><td>${t.runningCount}</td><td>${t.waitTimeCount}</td>
        <td>${t.tuningAdviceCount}</td><td>${t.cpuCount}</td><td>${t.memoryCount}</td><td>${t.diskCount}</td><td>${t.sessionCount}</td><td>${t.netCount}</td></tr>
  </c:if>
</table>
<c:if test="${not empty model.inactiveResults}">
  <h3><spring:message code="central.inactive"/></h3>
  <table id="inactiveResults" border="1">
    <tr><th><spring:message code="central.server"/></th><th><spring:message code="central.error"/></th></tr>
    <c:forEach var="r" items="${model.inactiveResults}">
      <tr data-id="${r.repositoryId}"><td><c:out value="${r.remoteRepository.displayName}"/> (<c:out value="${r.igniteServer}"/>)</td><td><c:out value="${r.error}"/></td></tr>
    </c:forEach>
  </table>
</c:if>
<c:if test="${not empty model.dbTypes}">
  <p id="dbTypes"><spring:message code="central.search.type"/>
    <c:if test="${model.dbOracle}"><a href="#" data-type="ORACLE">Oracle</a></c:if>
    <c:if test="${model.dbSqlServer}"><a href="#" data-type="SQLSERVER">SQL Server</a></c:if>
    <c:if test="${model.dbAzure}"><a href="#" data-type="AZURESQLDB">Azure SQL Database</a></c:if>
    <c:if test="${model.dbAzureSMI}"><a href="#" data-type="AZURESQLMI">Azure SQL Managed Instance</a></c:if>
    <c:if test="${model.dbSybase}"><a href="#" data-type="SYBASE">Sybase</a></c:if>
    <c:if test="${model.dbDb2}"><a href="#" data-type="DB2">DB2</a></c:if>
    <c:if test="${model.dbMySql}"><a href="#" data-type="MYSQL">MySQL</a></c:if>
    <c:if test="${model.dbPostgreSQL}"><a href="#" data-type="POSTGRESQL">PostgreSQL</a></c:if>
  </p>
  <script>
  document.querySelectorAll('#dbTypes a[data-type]').forEach(function (a) {
    a.addEventListener('click', function (e) { e.preventDefault(); search('', a.dataset.type); });
  });
  </script>
</c:if>
<%@ include file="_databases.jspf" %>
