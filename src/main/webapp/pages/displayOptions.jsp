<%@ include file="_top.jspf" %>
<%-- DisplayOptionsController: fontNames, currentFont (font of the charts), scroll, vmEventRequestType / vmRequestTypeEnum (kept in the
     vmEventRequestType cookie); action=1&font=... answers a test chart (PNG) in that font. --%>
<h2><spring:message code="display.options.title"/></h2>
<form id="fontForm" method="get" action="<c:url value='/displayOptions.iwc'/>">
  <label for="font"><spring:message code="display.options.font"/></label>
  <select id="font" name="font"><c:forEach var="f" items="${model.fontNames}"><option <c:if test="${f == model.currentFont}">selected</c:if>><c:out value="${f}"/></option></c:forEach></select>
  <button type="submit"><spring:message code="display.options.preview"/></button>
</form>
<p><img id="testChart" alt="" src="<c:url value='/displayOptions.iwc'><c:param name='action' value='1'/><c:param name='font' value='${model.currentFont}'/></c:url>"></p>
<p><label for="vmEventRequestType"><spring:message code="display.options.vm.events"/></label>
  <select id="vmEventRequestType"><c:forEach var="t" items="${model.vmRequestTypeEnum}"><option value="${t}" <c:if test="${t == model.vmEventRequestType}">selected</c:if>><c:out value="${t.display}"/></option></c:forEach></select></p>
<script>
document.getElementById('vmEventRequestType').addEventListener('change', function (e) {
  document.cookie = 'vmEventRequestType=' + e.target.value + '; path=<c:out value="${pageContext.request.contextPath}"/>; max-age=31536000';
});
</script>
<%@ include file="_bottom.jspf" %>
