<%@ include file="_top.jspf" %>
<%@ include file="_post.jspf" %>
<%-- MailServerController (no action): mailServerProps (MailServerProperties; a stored password shows as <use-current>),
     serverTypeId (1 default, 2 embedded, 3 user-defined), additionalProperties (key=value lines), cyberArkEnabled.
     POST action=1 (test, recipient) or 2 (save): serverType, host, port, domain, user, password, cyberArkQuery, from, replyTo,
     secureSMTP (true/false), addlProps ("key|value||key|value"); answers "success|99...", "failure|99..." or "err|99...". --%>
<c:set var="p" value="${model.mailServerProps}"/>
<h2><spring:message code="mail.server.title"/></h2>
<p id="mailMessage"></p>
<form id="mailForm">
  <p><c:forEach var="t" items="1,2,3">
       <label><input type="radio" name="serverType" value="${t}" <c:if test="${model.serverTypeId == t}">checked</c:if>> <spring:message code="mail.server.type.${t}"/></label><br>
     </c:forEach></p>
  <table>
    <tr><td><label for="host"><spring:message code="mail.server.host"/></label></td><td><input type="text" id="host" name="host" value="<c:out value='${p.host}'/>"></td></tr>
    <tr><td><label for="port"><spring:message code="mail.server.port"/></label></td><td><input type="text" id="port" name="port" size="6" value="<c:out value='${p.port}'/>"></td></tr>
    <tr><td><label for="domain"><spring:message code="mail.server.domain"/></label></td><td><input type="text" id="domain" name="domain" value="<c:out value='${p.domain}'/>"></td></tr>
    <tr><td><label for="secureSMTP"><spring:message code="mail.server.secure"/></label></td><td><input type="checkbox" id="secureSMTP" <c:if test="${p.secureSMTP}">checked</c:if>></td></tr>
    <c:choose>
      <c:when test="${model.cyberArkEnabled}">
        <tr><td><label for="cyberArkQuery"><spring:message code="mail.server.cyberark"/></label></td><td><input type="text" id="cyberArkQuery" name="cyberArkQuery" size="50" value="<c:out value='${p.cyberArkQuery}'/>"></td></tr>
      </c:when>
    </c:choose>
    <tr><td><label for="user"><spring:message code="mail.server.user"/></label></td><td><input type="text" id="user" name="user" value="<c:out value='${p.user}'/>" autocomplete="off"></td></tr>
    <tr><td><label for="password"><spring:message code="mail.server.password"/></label></td><td><input type="password" id="password" name="password" value="<c:out value='${p.password}'/>" autocomplete="new-password"></td></tr>
    <tr><td><label for="from"><spring:message code="mail.server.from"/></label></td><td><input type="text" id="from" name="from" size="40" value="<c:out value='${p.from}'/>"></td></tr>
    <tr><td><label for="replyTo"><spring:message code="mail.server.replyTo"/></label></td><td><input type="text" id="replyTo" name="replyTo" size="40" value="<c:out value='${p.replyTo}'/>"></td></tr>
    <tr><td><label for="addlProps"><spring:message code="mail.server.additional"/></label></td><td><textarea id="addlProps" rows="4" cols="50"><c:out value="${model.additionalProperties}"/></textarea></td></tr>
    <tr><td><label for="recipient"><spring:message code="mail.server.recipient"/></label></td><td><input type="text" id="recipient" name="recipient" size="40"></td></tr>
  </table>
  <%@ include file="_csrf.jspf" %>
  <button type="button" id="testMail" data-action="1"><spring:message code="mail.server.test"/></button>
  <button type="button" id="saveMail" data-action="2"><spring:message code="mail.server.save"/></button>
</form>
<script>
var form = document.getElementById('mailForm'), message = document.getElementById('mailMessage');
form.querySelectorAll('button[data-action]').forEach(function (b) {
  b.addEventListener('click', function () {
    var body = new URLSearchParams(new FormData(form));
    body.set('action', b.dataset.action);
    body.set('secureSMTP', document.getElementById('secureSMTP').checked ? 'true' : 'false');
    body.set('addlProps', document.getElementById('addlProps').value.split('\n').filter(function (l) { return l.indexOf('=') > 0; })
      .map(function (l) { var i = l.indexOf('='); return l.substring(0, i).trim() + '|' + l.substring(i + 1).trim(); }).join('||'));
    postForm('<c:url value="/mailServer.iwc"/>', body).then(function (parts) {
      if (parts[0] === 'err') { message.textContent = parts[1]; return; }
      message.innerHTML = parts[0] === 'success' && !parts[1] ? '<spring:message code="mail.server.saved" javaScriptEscape="true"/>' : parts[1];
    });
  });
});
</script>
<%@ include file="_bottom.jspf" %>
