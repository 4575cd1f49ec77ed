<%@ include file="_top.jspf" %>
<%-- IWCTestController (ajxTest.iwc): answers without a signed-in user; shows that the UI servlet and its views work --%>
<h2 id="iwcTest"><spring:message code="iwc.test.title"/></h2>
<p><spring:message code="iwc.test.text"/></p>
<%@ include file="_bottom.jspf" %>
