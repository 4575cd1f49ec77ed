<%@ include file="_top.jspf" %>
<%-- MySQLNormalizerUtilController: sqlText -> normalizedSqlText, sqlNormalizerErrors (QueryFingerprinterError) --%>
<h2><spring:message code="mysql.normalizer.title"/></h2>
<form id="normalizerForm" method="post" action="<c:url value='/mysqlNormalizerUtil.iwc'/>">
  <p><label for="sqlText"><spring:message code="mysql.normalizer.sql"/></label><br><textarea id="sqlText" name="sqlText" rows="8" cols="100"><c:out value="${model.sqlText}"/></textarea></p>
  <%@ include file="_csrf.jspf" %>
  <button type="submit" id="normalize"><spring:message code="mysql.normalizer.normalize"/></button>
</form>
<c:if test="${not empty model.normalizedSqlText}"><h3><spring:message code="mysql.normalizer.result"/></h3><pre id="normalizedSqlText"><c:out value="${model.normalizedSqlText}"/></pre></c:if>
<c:if test="${not empty model.sqlNormalizerErrors}">
  <h3><spring:message code="mysql.normalizer.errors"/></h3>
  <ul id="sqlNormalizerErrors"><c:forEach var="e" items="${model.sqlNormalizerErrors}"><li><c:out value="${e.cause}"/></li></c:forEach></ul>
</c:if>
<%@ include file="_bottom.jspf" %>
