<%@ include file="_top.jspf" %>
<%-- InitialSetupController: tzList, passwordRequired, timezoneRequired; action=1 answers COMPLETE|99, ERROR|99<message>|99 or ALREADY_FINISHED|99 --%>
<h2><spring:message code="initial.setup.title"/></h2>
<p id="setupMessage"></p>
<form id="setupForm" method="post" action="<c:url value='/initialSetup.iwc'/>">
  <input type="hidden" name="action" value="1">
  <table>
    <c:if test="${passwordRequired}">
      <tr><td><label for="password"><spring:message code="initial.setup.password"/></label></td>
          <td><input type="password" id="password" name="password" autocomplete="new-password"></td></tr>
      <tr><td><label for="passwordConfirm"><spring:message code="initial.setup.password.confirm"/></label></td>
          <td><input type="password" id="passwordConfirm" autocomplete="new-password"></td></tr>
    </c:if>
    <c:if test="${timezoneRequired}">
      <tr><td><label for="tz"><spring:message code="initial.setup.timezone"/></label></td>
          <td><select id="tz" name="tz">
                <c:forEach var="zone" items="${tzList}"><option value="<c:out value='${zone}'/>"><c:out value="${zone}"/></option></c:forEach>
              </select></td></tr>
    </c:if>
  </table>
  <%@ include file="_csrf.jspf" %>
  <button type="submit" id="setupButton"><spring:message code="initial.setup.button"/></button>
</form>
<script>
document.getElementById('setupForm').addEventListener('submit', function (e) {
  e.preventDefault();
  var form = e.target, message = document.getElementById('setupMessage');
  var password = document.getElementById('password'), confirm = document.getElementById('passwordConfirm');
  if (password && password.value !== confirm.value) {
    message.textContent = '<spring:message code="initial.setup.password.mismatch" javaScriptEscape="true"/>';
    return;
  }
  fetch(form.action, { method: 'POST', body: new URLSearchParams(new FormData(form)), credentials: 'same-origin' })
    .then(function (r) { return r.text(); })
    .then(function (text) {
      var parts = text.split('|99');
      if (parts[0] === 'COMPLETE' || parts[0] === 'ALREADY_FINISHED') {
        window.location = '<c:url value="/repoStartupMsg.iwc"/>';
      } else {
        message.textContent = parts[1] || text;
      }
    });
});
</script>
<%@ include file="_bottom.jspf" %>
