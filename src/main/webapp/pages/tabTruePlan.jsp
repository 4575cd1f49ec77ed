<%@ include file="_top.jspf" %>
<%-- TabPlanTextController: the plan as the database stored it (planXML). --%>
<%@ include file="_tabMessages.jspf" %>
<pre id="planXML"><c:out value="${m.planXML}"/></pre>
<%@ include file="_bottom.jspf" %>
