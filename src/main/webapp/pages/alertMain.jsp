<%@ include file="_top.jspf" %>
<%-- AlertMainController (and AlertGroupController after a delete): repo, canViewAlerts, canManageAlerts, tab, db_id.
     Tabs: 1 alerts (alertManagementView.iwc?f=l), 2 alert groups (alertGroupTab.iwc), 3 blackouts (alertBlackoutTab.iwc),
     4 e-mail templates (alertEmailTemplatesTab.iwc); groups, blackouts and templates are for repository administrators. --%>
<c:set var="admin" value="${model.repo.isRepositoryAdministrator}"/>
<c:set var="tab" value="${empty model.tab ? '1' : model.tab}"/>
<c:choose>
  <c:when test="${tab == '2' and admin}"><c:url var="tabUrl" value="/alertGroupTab.iwc"/></c:when>
  <c:when test="${tab == '3' and admin}"><c:url var="tabUrl" value="/alertBlackoutTab.iwc"/></c:when>
  <c:when test="${tab == '4' and admin}"><c:url var="tabUrl" value="/alertEmailTemplatesTab.iwc"/></c:when>
  <c:otherwise><c:set var="tab" value="1"/><c:url var="tabUrl" value="/alertManagementView.iwc?f=l"/></c:otherwise>
</c:choose>
<h2><spring:message code="alerts.title"/></h2>
<ul id="alertTabs">
  <li><a href="<c:url value='/alertMain.iwc?tab=1'/>"<c:if test="${tab == '1'}"> class="selected"</c:if>><spring:message code="alerts.tab.alerts"/></a></li>
  <c:if test="${admin}">
    <li><a href="<c:url value='/alertMain.iwc?tab=2'/>"<c:if test="${tab == '2'}"> class="selected"</c:if>><spring:message code="alerts.tab.groups"/></a></li>
    <li><a href="<c:url value='/alertMain.iwc?tab=3'/>"<c:if test="${tab == '3'}"> class="selected"</c:if>><spring:message code="alerts.tab.blackouts"/></a></li>
    <li><a href="<c:url value='/alertMain.iwc?tab=4'/>"<c:if test="${tab == '4'}"> class="selected"</c:if>><spring:message code="alerts.tab.templates"/></a></li>
  </c:if>
</ul>
<c:if test="${not model.canViewAlerts}"><p><spring:message code="alerts.no.view"/></p></c:if>
<iframe id="alertTab" name="alertTab" src="${tabUrl}" style="width:100%;height:600px;border:0"></iframe>
<%@ include file="_bottom.jspf" %>
