<%@ include file="_top.jspf" %>
<%-- IWCLinksController: the link needs an administrator; confirmUrl signs in again as one, cancelUrl goes back --%>
<h2><spring:message code="iwc.links.title"/></h2>
<p><spring:message code="iwc.links.admin.required"/></p>
<p><a id="confirmLogin" href="<c:out value='${model.confirmUrl}'/>"><spring:message code="iwc.links.login.admin"/></a> |
   <a id="cancelLogin" href="<c:url value='/${model.cancelUrl}'/>"><spring:message code="user.admin.cancel"/></a></p>
<%@ include file="_bottom.jspf" %>
