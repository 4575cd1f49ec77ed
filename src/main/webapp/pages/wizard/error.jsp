<%@ include file="_top.jspf" %>
<h2><spring:message code="wizard.error.title"/></h2>
<p><c:out value="${exception.message}"/></p>
<p><a href="<c:url value='/idcwizard.idc?_flowId=base-menu-flow'/>"><spring:message code="wizard.index.start"/></a></p>
<%@ include file="_bottom.jspf" %>
