<%@ include file="_top.jspf" %>
<%-- RealTimeController: one live tab: the column names (cols) and rows of name/value pairs of sessions, lockingData or
     transactionData, or the blocking rows (blockingData, each with realTimeNameValuePairs); lastRealTimeQuery. --%>
<%@ include file="_tabMessages.jspf" %>
<c:choose>
  <c:when test="${not empty m.sessions}"><c:set var="rows" value="${m.sessions}"/></c:when>
  <c:when test="${not empty m.lockingData}"><c:set var="rows" value="${m.lockingData}"/></c:when>
  <c:when test="${not empty m.transactionData}"><c:set var="rows" value="${m.transactionData}"/></c:when>
</c:choose>
<table id="realTime" border="1">
  <tr><c:forEach var="col" items="${m.cols}"><th><c:out value="${col}"/></th></c:forEach></tr>
  <c:forEach var="row" items="${rows}">
    <tr><c:forEach var="pair" items="${row}"><td><c:out value="${pair.value}"/></td></c:forEach></tr>
  </c:forEach>
  <c:forEach var="blocking" items="${m.blockingData}">
    <tr><c:forEach var="pair" items="${blocking.realTimeNameValuePairs}"><td><c:out value="${pair.value}"/></td></c:forEach></tr>
  </c:forEach>
</table>
<c:if test="${not empty m.maxLockingRecordsMsg}"><p><c:out value="${m.maxLockingRecordsMsg}"/></p></c:if>
<p id="lastQuery"><c:out value="${m.lastRealTimeQuery}"/></p>
<%@ include file="_bottom.jspf" %>
