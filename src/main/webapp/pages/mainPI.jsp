<%@ include file="_top.jspf" %>
<%-- MainController: the monitored databases of the repository by group (displayDatabaseGroups), each linked to its
     wait-time page (database.iwc?db_id=), with its state and current wait time (databaseMeterGroup); error_title /
     error_desc when the repository cannot be read.
     mainVI (virtualization mode) shows the same list. --%>
<c:choose>
  <c:when test="${not empty model.error_title}">
    <h2><c:out value="${model.error_title}"/></h2>
    <p id="error_desc"><c:out value="${model.error_desc}"/></p>
    <c:if test="${not empty model.error_desc2}"><p id="error_desc2"><c:out value="${model.error_desc2}"/></p></c:if>
  </c:when>
  <c:otherwise>
    <h2 id="repository"><c:out value="${model.repo.name}"/></h2>
    <c:if test="${not empty model.system_status_message}"><p class="warning"><c:out value="${model.system_status_message}"/></p></c:if>
    <table id="databases">
      <tr><th><spring:message code="main.database" text="Database"/></th><th><spring:message code="main.type" text="Type"/></th><th><spring:message code="main.status" text="Status"/></th><th><spring:message code="main.wait.time" text="Wait time"/></th></tr>
      <c:forEach var="group" items="${model.displayDatabaseGroups}">
        <tr class="group"><td colspan="4"><c:out value="${group.name}"/></td></tr>
        <c:forEach var="db" items="${group.databases}">
          <tr>
            <td><a href="<c:url value='/database.iwc'><c:param name='db_id' value='${db.id}'/></c:url>"><c:out value="${db.name}"/></a></td>
            <td><c:out value="${db.databaseType}"/></td>
            <td><c:out value="${db.monitorStatus}"/></td>
            <td class="waitTime"><c:out value="${db.databaseMeterGroup.formattedWaitTime}"/></td>
          </tr>
        </c:forEach>
      </c:forEach>
    </table>
    <c:if test="${empty model.displayDatabaseGroups}"><p id="noDatabases"><spring:message code="main.no.databases" text="No database instance is monitored yet."/></p></c:if>
  </c:otherwise>
</c:choose>
<%@ include file="_bottom.jspf" %>
