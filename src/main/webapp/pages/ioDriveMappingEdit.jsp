<%@ include file="_top.jspf" %>
<%-- IODriveMappingController (action 1 or 2): the form of a new or an existing (editing, driveId) drive of a database
     (databaseId): driveName, drivePath; saved by POST action=3. --%>
<c:set var="m" value="${model}"/>
<form id="driveForm">
  <input type="hidden" name="action" value="3">
  <input type="hidden" name="databaseId" value="<c:out value='${m.databaseId}'/>">
  <c:if test="${m.editing}"><input type="hidden" name="driveId" value="<c:out value='${m.driveId}'/>"></c:if>
  <p><label><spring:message code="storage.io.drive" text="Drive"/> <input name="driveName" value="${m.driveName}"></label></p>
  <p><label><spring:message code="storage.io.path" text="Path"/> <input name="drivePath" value="${m.drivePath}"></label></p>
</form>
<%@ include file="_bottom.jspf" %>
