<%@ include file="_top.jspf" %>
<%-- IOMainController: the I/O settings of the databases whose storage I/O is collected (databases: MonitoredDatabase
     the user manages), each with links to its collection blackouts (jspUrl: ioSchedule.iwc) and latency thresholds
     (ajxIoThresholds.iwc) by databaseId. --%>
<c:set var="m" value="${model}"/>
<h2><spring:message code="storage.io.settings" text="Storage I/O settings"/></h2>
<c:choose>
  <c:when test="${empty m.databases}"><p id="noDatabases"><spring:message code="storage.io.no.databases" text="No monitored database instance has storage I/O collected."/></p></c:when>
  <c:otherwise>
    <table id="databases" border="1">
      <c:forEach var="db" items="${m.databases}">
        <tr><td><c:out value="${db.name}"/></td>
            <td><a href="<c:url value='/${m.jspUrl}'><c:param name='databaseId' value='${db.id}'/></c:url>"><spring:message code="storage.io.blackouts" text="Blackouts"/></a></td>
            <td><a href="<c:url value='/ajxIoThresholds.iwc'><c:param name='databaseId' value='${db.id}'/></c:url>"><spring:message code="storage.io.thresholds" text="Latency thresholds"/></a></td></tr>
      </c:forEach>
    </table>
  </c:otherwise>
</c:choose>
<%@ include file="_bottom.jspf" %>
