<%@ include file="_top.jspf" %>
<%@ include file="_post.jspf" %>
<%-- SecurityConfigurationController: isAdmin, isFreewareOnly, cryptoConfig (IgniteCryptographicConfiguration), installedProviders,
     algorithmsForProvider, disablePassphraseEntryRequirement, sslIsConfigured, sslPort, thisRequestUsesSsl.
     Actions (POST, JSON answers type/message): testProvider, update (encryptionType, passphrase, newpassphrase, providerName, algorithmName), algorithms (provider). --%>
<h2><spring:message code="security.config.title"/></h2>
<p id="securityMessage"><c:out value="${model.err}"/></p>
<h3><spring:message code="security.config.ssl"/></h3>
<p id="ssl"><c:choose>
  <c:when test="${model.sslIsConfigured}"><spring:message code="security.config.ssl.on" arguments="${model.sslPort}"/></c:when>
  <c:otherwise><spring:message code="security.config.ssl.off"/></c:otherwise>
</c:choose>
<c:if test="${model.thisRequestUsesSsl}"> <spring:message code="security.config.ssl.this"/></c:if></p>
<c:set var="crypto" value="${model.cryptoConfig}"/>
<c:if test="${not empty crypto}">
  <h3><spring:message code="security.config.encryption"/></h3>
  <form id="encryptionForm">
    <input type="hidden" name="action" value="update">
    <table>
      <c:forEach var="option" items="${crypto.typeOptions}">
        <tr><td><input type="radio" name="encryptionType" id="type_${option.id}" value="${option.id}" <c:if test="${option.currentType}">checked</c:if>></td>
            <td><label for="type_${option.id}"><c:out value="${option.displayName}"/></label><br><small><c:out value="${option.description}"/></small></td></tr>
      </c:forEach>
    </table>
    <p><label for="providerName"><spring:message code="security.config.provider"/></label>
       <select id="providerName" name="providerName">
         <c:forEach var="p" items="${model.installedProviders}"><option <c:if test="${p == crypto.customProviderName}">selected</c:if>><c:out value="${p}"/></option></c:forEach>
       </select>
       <label for="algorithmName"><spring:message code="security.config.algorithm"/></label>
       <select id="algorithmName" name="algorithmName">
         <c:forEach var="a" items="${model.algorithmsForProvider}"><option <c:if test="${a == crypto.customAlgorithmName}">selected</c:if>><c:out value="${a}"/></option></c:forEach>
       </select>
       <button type="button" id="testProvider"><spring:message code="security.config.test"/></button></p>
    <c:if test="${crypto.passphraseAgeKnown}"><p><spring:message code="security.config.passphrase.age" arguments="${crypto.passphraseAgeInDays}"/></p></c:if>
    <table>
      <c:if test="${crypto.requireCurrentPassphrase}">
        <tr><td><label for="passphrase"><spring:message code="security.config.passphrase.current"/></label></td><td><input type="password" id="passphrase" name="passphrase" autocomplete="off"></td></tr>
      </c:if>
      <tr><td><label for="newpassphrase"><spring:message code="security.config.passphrase.new"/></label></td><td><input type="password" id="newpassphrase" name="newpassphrase" autocomplete="off"></td></tr>
    </table>
    <%@ include file="_csrf.jspf" %>
    <button type="submit" id="updateEncryption"><spring:message code="security.config.update"/></button>
  </form>
</c:if>
<script>
var message = document.getElementById('securityMessage');
function json(url, fields) {
  var token = document.querySelector('meta[name="_csrf"]'), body = new URLSearchParams(fields);
  if (token && !body.has('_csrf')) { body.append('_csrf', token.content); }
  return fetch(url, { method: 'POST', body: body, credentials: 'same-origin' }).then(function (r) { return r.json(); });
}
var form = document.getElementById('encryptionForm');
if (form) {
  var url = '<c:url value="/securityConfiguration.iwc"/>';
  form.addEventListener('submit', function (e) {
    e.preventDefault();
    json(url, new FormData(form)).then(function (a) { message.textContent = a.message || ''; if (a.reload) { window.location.reload(); } });
  });
  document.getElementById('testProvider').addEventListener('click', function () {
    json(url, { action: 'testProvider', providerName: form.providerName.value, algorithmName: form.algorithmName.value,
        newpassphrase: form.newpassphrase.value }).then(function (a) { message.textContent = a.message || ''; });
  });
  form.providerName.addEventListener('change', function () {
    json(url, { action: 'algorithms', provider: form.providerName.value }).then(function (a) {
      form.algorithmName.innerHTML = '';
      (a.algorithms || []).forEach(function (name) { var o = document.createElement('option'); o.textContent = name; form.algorithmName.appendChild(o); });
    });
  });
}
</script>
<%@ include file="_bottom.jspf" %>
