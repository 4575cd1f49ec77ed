<%@ include file="_top.jspf" %>
<h2><spring:message code="welcome.title"/></h2>
<p><a href="<c:url value='/main.iwc'/>"><spring:message code="welcome.start"/></a></p>
<%@ include file="_bottom.jspf" %>
