<%@ include file="_top.jspf" %>
<%@ include file="_errorBody.jspf" %>
<p><a href="<c:url value='/main.iwc'/>"><spring:message code="error.back"/></a></p>
<%@ include file="_bottom.jspf" %>
