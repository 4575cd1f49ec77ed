<%@ include file="../_top.jspf" %>
<%@ include file="../_post.jspf" %>
<%-- VSphereRegistrationController (action 1): user, repo, registeredServers, cyberArkEnabled, returnAddress.
     The form posts action 2 (serverName, serverPort, userName, password or cyberArkQuery); action 100 reads the progress.
     Answers (RegistrationAjaxView): html|99success|99<msg> or err|99<err>[|99error_desc|99<desc>]. --%>
<c:set var="m" value="${model}"/>
<h2><spring:message code="vsphere.reg.title"/></h2>
<p id="registeredServers"><spring:message code="vsphere.reg.registered" arguments="${m.registeredServers}"/></p>
<form id="registrationForm" method="post" action="<c:url value='/vSphereRegistration.iwc'/>">
  <input type="hidden" name="action" value="2">
  <table>
    <tr><td><label for="serverName"><spring:message code="vsphere.reg.server"/></label></td><td><input type="text" id="serverName" name="serverName"></td></tr>
    <tr><td><label for="serverPort"><spring:message code="vsphere.reg.port"/></label></td><td><input type="text" id="serverPort" name="serverPort"></td></tr>
    <c:choose>
      <c:when test="${m.cyberArkEnabled}">
        <tr><td><label for="cyberArkQuery"><spring:message code="vsphere.reg.cyberArkQuery"/></label></td><td><input type="text" id="cyberArkQuery" name="cyberArkQuery"></td></tr>
      </c:when>
      <c:otherwise>
        <tr><td><label for="userName"><spring:message code="vsphere.reg.user"/></label></td><td><input type="text" id="userName" name="userName"></td></tr>
        <tr><td><label for="password"><spring:message code="vsphere.reg.password"/></label></td><td><input type="password" id="password" name="password"></td></tr>
      </c:otherwise>
    </c:choose>
  </table>
  <button type="submit" id="register"><spring:message code="vsphere.reg.register"/></button>
  <a id="cancel" href="<c:url value='/${m.returnAddress}'/>"><spring:message code="vsphere.reg.cancel"/></a>
</form>
<p id="status"></p>
<script>
document.getElementById('registrationForm').addEventListener('submit', function (event) {
  event.preventDefault();
  var status = document.getElementById('status');
  var poll = setInterval(function () {
    fetch('<c:url value="/vSphereRegistration.iwc?action=100"/>', { credentials: 'same-origin' })
      .then(function (r) { return r.text(); })
      .then(function (text) { var parts = text.split('|99'); if (parts[0] === 'html') { status.textContent = parts[2]; } });
  }, 2000);
  postForm(this.action, this).then(function (parts) {
    clearInterval(poll);
    status.textContent = parts[0] === 'html' ? parts[2] : parts[1];
  });
});
</script>
<%@ include file="../_bottom.jspf" %>
