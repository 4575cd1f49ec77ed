<%@ include file="_top.jspf" %>
<%-- StorageIOCurrentController (action=file): one file's current I/O (fileDetail: IOCurrentDetail) and its latency
     history (readDataPoints, writeDataPoints: {times, values}, comma-joined). --%>
<%@ include file="_tabMessages.jspf" %>
<c:set var="file" value="${m.fileDetail}"/>
<h3 id="file"><c:out value="${file.fileName}"/></h3>
<table id="ioFile" border="1">
  <tr><td><spring:message code="storage.io.read.latency" text="Read latency (ms)"/></td><td><c:out value="${file.readLatency}"/></td></tr>
  <tr><td><spring:message code="storage.io.write.latency" text="Write latency (ms)"/></td><td><c:out value="${file.writeLatency}"/></td></tr>
  <tr><td><spring:message code="storage.io.read.throughput" text="Read throughput"/></td><td><c:out value="${file.readThroughputFormatted}"/></td></tr>
</table>
<p id="readLatencies"><c:out value="${m.readDataPoints[0]}"/>: <c:out value="${m.readDataPoints[1]}"/></p>
<p id="writeLatencies"><c:out value="${m.writeDataPoints[0]}"/>: <c:out value="${m.writeDataPoints[1]}"/></p>
<%@ include file="_bottom.jspf" %>
