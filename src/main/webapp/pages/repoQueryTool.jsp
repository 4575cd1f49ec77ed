<%@ include file="_top.jspf" %>
<%-- RepositoryQueryController: databases, quickqueries (name, sql), connected (ConnectedDatabase), maxrows, sqlResults (SQLResult: query,
     resultType 0 rows / 1 update count / 2 message, columnNames, rowData, rowCount, resultMessage, databaseName, queryExecutionTime),
     queries, dbId, auto, all, username, authenticatedSQL, wrongSqlAuthPsw, sqlSecurity*. Queries run on a POST without f
     (database -1 = repository, queries separated by ";"); f=acs clears the history, f=adr downloads it as CSV. --%>
<h2><spring:message code="query.tool.title"/></h2>
<c:if test="${model.authenticatedSQL == false}">
  <p id="sqlSecurity"><c:out value="${model.sqlSecurityTitle}"/> <c:out value="${model.sqlSecurityMessage}"/>
    <c:if test="${model.wrongSqlAuthPsw}"><spring:message code="query.tool.sql.password.wrong"/></c:if> <c:out value="${model.sqlSecurityForgotPassword}"/></p>
</c:if>
<form id="queryForm" method="post" action="<c:url value='/repositoryQuery.iwc'/>">
  <table>
    <tr><td><label for="database"><spring:message code="user.admin.database"/></label></td>
        <td><select id="database" name="database"><option value="-1"><spring:message code="query.tool.repository"/></option>
              <c:forEach var="db" items="${model.databases}"><option value="${db.id}" <c:if test="${db.id == model.dbId}">selected</c:if>><c:out value="${db.name}"/></option></c:forEach></select></td></tr>
    <tr><td><label for="username"><spring:message code="login.user"/></label></td><td><input type="text" id="username" name="username" value="<c:out value='${model.username}'/>" autocomplete="off">
        <label for="password"><spring:message code="login.password"/></label> <input type="password" id="password" name="password" autocomplete="off"> <small><spring:message code="query.tool.monitored.only"/></small></td></tr>
    <c:if test="${model.authenticatedSQL == false}">
      <tr><td><label for="sqlAuth"><spring:message code="query.tool.sql.password"/></label></td><td><input type="password" id="sqlAuth" name="sqlAuth" autocomplete="off"></td></tr>
    </c:if>
    <tr><td><label for="quickQuery"><spring:message code="query.tool.quick"/></label></td>
        <td><select id="quickQuery"><option value=""></option><c:forEach var="q" items="${model.quickqueries}"><option value="<c:out value='${q.sql}'/>"><c:out value="${q.name}"/></option></c:forEach></select></td></tr>
  </table>
  <textarea id="queries" name="queries" rows="8" cols="100"><c:out value="${model.queries}"/></textarea><br>
  <label><input type="checkbox" name="auto" value="1" <c:if test="${not empty model.auto}">checked</c:if>> <spring:message code="query.tool.no.autocommit"/></label>
  <label><input type="checkbox" name="all" value="true" <c:if test="${not empty model.all}">checked</c:if>> <spring:message code="query.tool.all.results"/></label>
  <input type="hidden" name="sub" value="1">
  <%@ include file="_csrf.jspf" %>
  <button type="submit" id="runQuery"><spring:message code="query.tool.run"/></button>
  <spring:message code="query.tool.max.rows" arguments="${model.maxrows}"/>
</form>
<p><a href="<c:url value='/repositoryQuery.iwc?f=adr'/>"><spring:message code="query.tool.download"/></a> |
  <a href="<c:url value='/repositoryQuery.iwc?f=acs'/>"><spring:message code="query.tool.clear"/></a></p>
<div id="sqlResults">
  <c:forEach var="r" items="${model.sqlResults}">
    <c:if test="${not empty r}">
      <h4><c:out value="${r.databaseName}"/>: <code><c:out value="${r.query}"/></code> (${r.queryExecutionTime} ms)</h4>
      <c:choose>
        <c:when test="${r.resultType == 0}">
          <table class="sqlResult" border="1">
            <tr><c:forEach var="col" items="${r.columnNames}"><th><c:out value="${col}"/></th></c:forEach></tr>
            <c:forEach var="row" items="${r.rowData}"><tr><c:forEach var="v" items="${row.columnData}"><td><c:out value="${v}"/></td></c:forEach></tr></c:forEach>
          </table>
        </c:when>
        <c:when test="${r.resultType == 1}"><p class="sqlUpdate"><spring:message code="query.tool.updated" arguments="${r.rowCount}"/></p></c:when>
        <c:otherwise><p class="sqlMessage"><c:out value="${r.resultMessage}"/></p></c:otherwise>
      </c:choose>
    </c:if>
  </c:forEach>
</div>
<script>
document.getElementById('quickQuery').addEventListener('change', function (e) { if (e.target.value) { document.getElementById('queries').value = e.target.value; } });
</script>
<%@ include file="_bottom.jspf" %>
