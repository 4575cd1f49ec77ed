<%@ include file="_top.jspf" %>
<%@ include file="_post.jspf" %>
<%-- LicenseManagerController: licenses / evaluations (LicenseInfoUI: licenseInfo, licenses (LicenseDpaUI), unitsLicensed, unitsUsed,
     licenseUnitDisplay), offlineDeactivationHistory, buyUrl, portalUrl, err; while upgrading: upgrading, version, altFlow1..4, builddate.
     Actions (POST key): deactivate, delete, offline_deactivate answer "success|99", "error|99" or "offline|99" and a message;
     sync answers "success|99" or "error|99"; download_receipt (deactivation_receipt, key) sends the receipt; 99 approves the upgrade. --%>
<h2><spring:message code="license.mgmt.title"/></h2>
<p id="licenseMessage"><c:out value="${model.err}"/></p>
<c:if test="${model.upgrading}">
  <div id="licenseUpgrade">
    <p><spring:message code="license.mgmt.upgrade" arguments="${model.version}"/></p>
    <c:choose>
      <c:when test="${model.altFlow4}"><p><spring:message code="license.mgmt.upgrade.ready"/></p>
        <button type="button" id="approveUpgrade"><spring:message code="license.mgmt.upgrade.approve"/></button></c:when>
      <c:when test="${model.altFlow3}"><p><spring:message code="license.mgmt.upgrade.maintenance.expired"/> <c:out value="${model.builddate}"/></p></c:when>
      <c:otherwise><p><spring:message code="license.mgmt.upgrade.license.required"/></p></c:otherwise>
    </c:choose>
  </div>
</c:if>
<p><a id="activateLicense" href="<c:url value='/licenseActivation.iwc'/>"><spring:message code="license.activation.title"/></a>
  <c:if test="${not empty model.buyUrl}"> | <a href="<c:out value='${model.buyUrl}'/>"><spring:message code="license.mgmt.buy"/></a></c:if>
  <c:if test="${not empty model.portalUrl}"> | <a href="<c:out value='${model.portalUrl}'/>"><spring:message code="license.mgmt.portal"/></a></c:if>
  | <button type="button" id="syncLicenses"><spring:message code="license.mgmt.sync"/></button></p>
<c:choose>
  <c:when test="${empty model.licenses}"><p id="noLicenses"><spring:message code="license.mgmt.none"/></p></c:when>
  <c:otherwise>
    <table id="licenses" border="1">
      <tr><th><spring:message code="license.mgmt.product"/></th><th><spring:message code="license.mgmt.licensed"/></th><th><spring:message code="license.mgmt.used"/></th>
          <th><spring:message code="license.mgmt.key"/></th><th><spring:message code="license.mgmt.expires"/></th><th><spring:message code="license.mgmt.maintenance"/></th><th></th></tr>
      <c:forEach var="info" items="${model.licenses}">
        <c:forEach var="key" items="${info.licenses}">
          <tr><td><c:out value="${info.licenseInfo.licenseProduct.displayName}"/></td><td>${info.unitsLicensed} <c:out value="${info.licenseUnitDisplay}"/></td><td>${info.unitsUsed}</td>
              <td><c:out value="${key.displayName}"/><c:if test="${key.licenseDpa.evaluation}"> (<spring:message code="license.mgmt.evaluation"/>)</c:if></td>
              <td><c:out value="${key.licenseDpa.licenseExpirationDate}"/><c:if test="${key.expired}"> <spring:message code="license.mgmt.expired"/></c:if></td>
              <td><c:out value="${key.licenseDpa.maintenanceExpirationDate}"/><c:if test="${key.maintenanceExpired}"> <spring:message code="license.mgmt.expired"/></c:if></td>
              <td><c:if test="${not empty key.showRemoveLabel}"><button type="button" class="removeLicense" data-action="${key.showRemoveLabel}" data-key="<c:out value='${key.licenseDpa.activationKey}'/>"><spring:message code="license.mgmt.${key.showRemoveLabel}"/></button></c:if></td></tr>
        </c:forEach>
      </c:forEach>
    </table>
  </c:otherwise>
</c:choose>
<c:if test="${not empty model.offlineDeactivationHistory}">
  <h3><spring:message code="license.mgmt.offline.history"/></h3>
  <table id="offlineHistory" border="1">
    <c:forEach var="h" items="${model.offlineDeactivationHistory}">
      <tr><td><c:out value="${h.displayEntryDate}"/></td><td><c:out value="${h.licenseProduct.displayName}"/></td><td><c:out value="${h.licenseKey}"/></td>
          <td><form method="post" action="<c:url value='/licenseManager.iwc'/>"><input type="hidden" name="action" value="download_receipt">
              <input type="hidden" name="key" value="<c:out value='${h.licenseKey}'/>"><input type="hidden" name="deactivation_receipt" value="<c:out value='${h.deactivationReceipt}'/>">
              <%@ include file="_csrf.jspf" %><button type="submit"><spring:message code="license.mgmt.receipt"/></button></form></td></tr>
    </c:forEach>
  </table>
</c:if>
<script>
var message = document.getElementById('licenseMessage'), url = '<c:url value="/licenseManager.iwc"/>';
document.querySelectorAll('.removeLicense').forEach(function (b) {
  b.addEventListener('click', function () {
    postForm(url, { action: b.dataset.action, key: b.dataset.key }).then(function (parts) {
      if (parts[0] === 'offline' && confirm(parts[1])) {
        postForm(url, { action: 'offline_deactivate', key: b.dataset.key }).then(function (p) { message.innerHTML = p.slice(1).join('<br>'); });
      } else if (parts[0] === 'success') { window.location.reload(); } else { message.innerHTML = parts[1] || parts[0]; }
    });
  });
});
document.getElementById('syncLicenses').addEventListener('click', function () {
  postForm(url, { action: 'sync' }).then(function (parts) { message.textContent = parts[1] || parts[0]; });
});
var approve = document.getElementById('approveUpgrade');
if (approve) {
  approve.addEventListener('click', function () {
    postForm(url, { action: '99' }).then(function (parts) { if (parts[0] === 'started') { window.location = '<c:url value="/main.iwc"/>'; } else { message.textContent = parts[0]; } });
  });
}
</script>
<%@ include file="_bottom.jspf" %>
