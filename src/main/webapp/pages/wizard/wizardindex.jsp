<%@ include file="_top.jspf" %>
<h2><spring:message code="wizard.index.title"/></h2>
<ul>
  <li><a href="<c:url value='/idcwizard.idc?_flowId=base-menu-flow'/>"><spring:message code="wizard.index.start"/></a></li>
</ul>
<%@ include file="_bottom.jspf" %>
