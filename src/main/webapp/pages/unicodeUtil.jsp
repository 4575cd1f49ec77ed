<%@ include file="_top.jspf" %>
<%-- UnicodeUtilController: planText -> convertedPlanText (unicode escapes), unicodeText -> convertedUnicodeText (text) --%>
<h2><spring:message code="unicode.util.title"/></h2>
<form id="unicodeForm" method="post" action="<c:url value='/unicodeUtil.iwc'/>">
  <p><label for="planText"><spring:message code="unicode.util.text"/></label><br><textarea id="planText" name="planText" rows="5" cols="100"><c:out value="${model.planText}"/></textarea></p>
  <c:if test="${not empty model.convertedPlanText}"><pre id="convertedPlanText"><c:out value="${model.convertedPlanText}"/></pre></c:if>
  <p><label for="unicodeText"><spring:message code="unicode.util.unicode"/></label><br><textarea id="unicodeText" name="unicodeText" rows="5" cols="100"><c:out value="${model.unicodeText}"/></textarea></p>
  <c:if test="${not empty model.convertedUnicodeText}"><pre id="convertedUnicodeText"><c:out value="${model.convertedUnicodeText}"/></pre></c:if>
  <%@ include file="_csrf.jspf" %>
  <button type="submit" id="convert"><spring:message code="unicode.util.convert"/></button>
</form>
<%@ include file="_bottom.jspf" %>
