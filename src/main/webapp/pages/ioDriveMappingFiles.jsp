<%@ include file="_top.jspf" %>
<%-- IODriveMappingController (action 5): the data files on a drive (driveFiles: file names). --%>
<c:set var="m" value="${model}"/>
<ul id="driveFiles"><c:forEach var="file" items="${m.driveFiles}"><li><c:out value="${file}"/></li></c:forEach></ul>
<%@ include file="_bottom.jspf" %>
