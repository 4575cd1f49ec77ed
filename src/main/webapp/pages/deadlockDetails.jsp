<%@ include file="_top.jspf" %>
<%-- DeadlockDetailsController: one deadlock (dlId) of a database (dbId): its time (timeDpa), objects, programs, users,
     victims and survivors (victimCount, victimImpact, survivorCount), its sessions (processWrappers, victims first) and
     locks (resourceWrappers); err holds the controller's message. --%>
<c:set var="m" value="${model}"/>
<c:if test="${not empty m.err}"><p id="err"><c:out value="${m.err}"/></p></c:if>
<c:if test="${empty m.err}">
<h2 id="deadlock"><c:out value="${m.timeDpa}"/></h2>
<p>Sessions: <c:out value="${m.sessionCount}"/>, victims: <c:out value="${m.victimCount}"/> (impact <c:out value="${m.victimImpact}"/>),
  survivors: <c:out value="${m.survivorCount}"/></p>
<p>Objects: <c:out value="${m.objects}"/> Programs: <c:out value="${m.programs}"/> Users: <c:out value="${m.users}"/></p>
<table id="processes" border="1">
  <tr><th>SPID</th><th>User</th><th>Program</th><th>Host</th><th>Waiting on</th><th>Wait time</th><th>Transaction time</th><th>SQL</th></tr>
  <c:forEach var="p" items="${m.processWrappers}">
    <tr><td><c:out value="${p.spid}"/></td><td><c:out value="${p.loginName}"/></td><td><c:out value="${p.clientApp}"/></td>
        <td><c:out value="${p.process.hostName}"/></td><td><c:out value="${p.waitObject}"/></td><td><c:out value="${p.waitTimeFormatted}"/></td>
        <td><c:out value="${p.totalImpactTimeFormatted}"/></td><td><pre><c:out value="${p.sql}"/></pre></td></tr>
  </c:forEach>
</table>
<table id="resources" border="1">
  <tr><th>Lock</th><th>Object</th><th>Database</th><th>Owners</th><th>Waiters</th></tr>
  <c:forEach var="r" items="${m.resourceWrappers}">
    <tr><td><c:out value="${r.lock.lockName}"/></td><td><c:out value="${r.objectName}"/></td><td><c:out value="${r.databaseName}"/></td>
        <td><c:out value="${r.ownerSpids}"/></td><td><c:out value="${r.waiterSpids}"/></td></tr>
  </c:forEach>
</table>
</c:if>
<%@ include file="_bottom.jspf" %>
