<%@ include file="_top.jspf" %>
<%-- IODriveMappingController: the drives of a database's data files (drives: DataFileDrive, hasTableData); by POST
     databaseId: action 1 add (ioDriveMappingEdit), 2 edit driveId, 3 save driveId driveName drivePath, 4 delete,
     5 the files on a drive (ioDriveMappingFiles); saves and deletes answer "success|99" or "err|99<message>". --%>
<c:set var="m" value="${model}"/>
<table id="drives" border="1">
  <tr><th><spring:message code="storage.io.drive" text="Drive"/></th><th><spring:message code="storage.io.path" text="Path"/></th></tr>
  <c:forEach var="drive" items="${m.drives}">
    <tr data-id="${drive.driveId}"><td><c:out value="${drive.driveName}"/></td><td><c:out value="${drive.drivePath}"/></td></tr>
  </c:forEach>
</table>
<%@ include file="_bottom.jspf" %>
