<%@ include file="_top.jspf" %>
<%-- UpgradingController: action=99 answers complete|99 or waiting|99<status>|99 --%>
<h2><spring:message code="upgrading.title"/></h2>
<p id="upgradeStatus"><spring:message code="upgrading.text"/></p>
<script>
(function poll() {
  fetch('<c:url value="/upgrading.iwc?action=99"/>', { credentials: 'same-origin' })
    .then(function (r) { return r.text(); })
    .then(function (text) {
      var parts = text.split('|99');
      if (parts[0] === 'complete') { window.location = '<c:url value="/main.iwc"/>'; }
      else { document.getElementById('upgradeStatus').textContent = '<spring:message code="upgrading.text" javaScriptEscape="true"/>' + (parts[1] || ''); setTimeout(poll, 5000); }
    });
})();
</script>
<%@ include file="_bottom.jspf" %>
