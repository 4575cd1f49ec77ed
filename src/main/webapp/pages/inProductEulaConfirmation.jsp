<%@ include file="_top.jspf" %>
<%-- InProductEulaConfirmationController: eulaDocument (sanitized HTML); action=1 answers COMPLETE|99 / ERROR|99<message>|99,
     or redirects to the initial setup when that is still required --%>
<h2><spring:message code="eula.title"/></h2>
<div id="eulaDocument">${eulaDocument}</div>
<p id="eulaMessage"></p>
<form id="eulaForm" method="post" action="<c:url value='/inProductEulaConfirmation.iwc'/>">
  <input type="hidden" name="action" value="1">
  <%@ include file="_csrf.jspf" %>
  <button type="submit" id="eulaAccept"><spring:message code="eula.accept"/></button>
</form>
<script>
document.getElementById('eulaForm').addEventListener('submit', function (e) {
  e.preventDefault();
  var form = e.target;
  fetch(form.action, { method: 'POST', body: new URLSearchParams(new FormData(form)), credentials: 'same-origin' })
    .then(function (r) {
      if (r.redirected) { window.location = r.url; return null; }
      return r.text();
    })
    .then(function (text) {
      if (text === null) { return; }
      var parts = text.split('|99');
      if (parts[0] === 'COMPLETE') {
        window.location = '<c:url value="/repoStartupMsg.iwc"/>';
      } else {
        document.getElementById('eulaMessage').textContent = parts[1] || text;
      }
    });
});
</script>
<%@ include file="_bottom.jspf" %>
