<%@ include file="_top.jspf" %>
<%-- TabSQLDataController: the SQL statement of the tab (sqlHash, sqlName, sqlText) and its statistics. --%>
<%@ include file="_tabMessages.jspf" %>
<h3 id="sqlName"><c:out value="${empty m.sqlName ? m.sqlHash : m.sqlName}"/></h3>
<pre id="sqlText"><c:out value="${m.sqlText}"/></pre>
<c:if test="${m.isTruncated}"><p><spring:message code="sql.text.truncated" text="The SQL text is truncated."/></p></c:if>
<%@ include file="_bottom.jspf" %>
