<%@ include file="_top.jspf" %>
<%-- IDCStateErrorController: the state's error, and the page to try again (page, link) --%>
<c:if test="${not empty repoName}"><p><spring:message code="login.repository"/> <c:out value="${repoName}"/></p></c:if>
<%@ include file="_errorBody.jspf" %>
<c:if test="${not empty page}">
  <p><a id="tryAgain" href="${page}"><c:choose><c:when test="${not empty link}">${link}</c:when><c:otherwise><spring:message code="idc.state.error.retry"/></c:otherwise></c:choose></a></p>
</c:if>
<%@ include file="_bottom.jspf" %>
