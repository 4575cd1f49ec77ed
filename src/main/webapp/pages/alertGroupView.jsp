<%@ include file="_top.jspf" %>
<%-- AlertGroupController (list): alertGroups (AlertGroup), hasAlerts, hasAlertGroups, canManageAlerts.
     Edit: alertGroup.iwc?action=2&alertGroupId=..; add: action=3; delete: POST action=4 alertGroupId (answers the alerts page). --%>
<h2><spring:message code="alert.group.title"/></h2>
<c:if test="${not model.hasAlerts}"><p id="noAlerts"><spring:message code="alert.group.no.alerts"/></p></c:if>
<c:if test="${model.hasAlerts}"><p><a id="addGroup" href="<c:url value='/alertGroup.iwc?action=3'/>"><spring:message code="alert.group.add"/></a></p></c:if>
<c:choose>
  <c:when test="${model.hasAlertGroups}">
    <table id="alertGroups" border="1">
      <tr><th><spring:message code="alert.group.name"/></th><th><spring:message code="alert.group.type"/></th><th><spring:message code="alert.group.description"/></th><th></th></tr>
      <c:forEach var="g" items="${model.alertGroups}">
        <tr><td><a href="<c:url value='/alertGroup.iwc'><c:param name='action' value='2'/><c:param name='alertGroupId' value='${g.id}'/></c:url>"><c:out value="${g.name}"/></a></td>
            <td><c:out value="${g.displayDbType}"/></td><td><c:out value="${g.description}"/></td>
            <td><form method="post" action="<c:url value='/alertGroupTab.iwc'/>" target="_top" onsubmit="return confirm('<spring:message code="alert.group.delete.confirm" javaScriptEscape="true"/>')">
                  <input type="hidden" name="action" value="4"><input type="hidden" name="alertGroupId" value="<c:out value='${g.id}'/>">
                  <%@ include file="_csrf.jspf" %><button type="submit"><spring:message code="alert.group.delete"/></button></form></td></tr>
      </c:forEach>
    </table>
  </c:when>
  <c:otherwise><p id="noGroups"><spring:message code="alert.group.none"/></p></c:otherwise>
</c:choose>
<%@ include file="_bottom.jspf" %>
