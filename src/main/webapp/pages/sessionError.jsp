<%@ include file="_top.jspf" %>
<%-- AccessDeniedController: goback (the page the user came from) --%>
<h2><spring:message code="session.error.title"/></h2>
<p><spring:message code="session.error.text"/></p>
<p><a href="<c:url value='/login.iwc'/>"><spring:message code="login.title"/></a>
<c:if test="${not empty goback}"> | <a href="<c:out value='${goback}'/>"><spring:message code="error.back"/></a></c:if></p>
<%@ include file="_bottom.jspf" %>
