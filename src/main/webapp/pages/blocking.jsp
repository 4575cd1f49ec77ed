<%@ include file="_top.jspf" %>
<%-- BlockingController: the blocking page of a database for a series dimension (series); err when the database has no
     blocking (DB2). The charts come from the blocking REST calls (…/sql-hashes/{h}/root-blocker/data, …/waiter/data). --%>
<%@ include file="_tabMessages.jspf" %>
<h2 id="blocking"><spring:message code="blocking.title" text="Blocking"/></h2>
<c:if test="${not empty m.series}"><p id="series"><c:out value="${m.series}"/></p></c:if>
<%@ include file="_bottom.jspf" %>
