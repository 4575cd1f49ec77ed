<%@ include file="_top.jspf" %>
<%-- StorageIOCurrentController: the current I/O of a database by drive (drives: IOCurrentDrive with files: IOCurrentFile)
     as of maxDate; a file's detail is POST action=file fileId time (ioCurrentFile). --%>
<%@ include file="_tabMessages.jspf" %>
<p id="maxDate"><c:out value="${m.maxDate}"/></p>
<table id="ioCurrent" border="1">
  <tr><th><spring:message code="storage.io.drive" text="Drive"/></th><th><spring:message code="storage.io.file" text="File"/></th>
      <th><spring:message code="storage.io.read.latency" text="Read latency (ms)"/></th><th><spring:message code="storage.io.write.latency" text="Write latency (ms)"/></th>
      <th><spring:message code="storage.io.read.throughput" text="Read throughput"/></th><th><spring:message code="storage.io.write.throughput" text="Write throughput"/></th></tr>
  <c:forEach var="drive" items="${m.drives}">
    <c:forEach var="file" items="${drive.files}">
      <tr><td><c:out value="${drive.driveName}"/></td><td><c:out value="${file.fileId}"/></td><td><c:out value="${file.readLatency}"/></td><td><c:out value="${file.writeLatency}"/></td>
          <td><c:out value="${file.readThroughputFormatted}"/></td><td><c:out value="${file.writeThroughputFormatted}"/></td></tr>
    </c:forEach>
  </c:forEach>
</table>
<%@ include file="_bottom.jspf" %>
