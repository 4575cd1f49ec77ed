<%@ include file="_top.jspf" %>
<%@ include file="_post.jspf" %>
<%-- ContactManagementController f=l: contacts (Contact[], no SNMP), snmpContacts (SNMPContact[]), groups (ContactGroup[]),
     canManageContacts, smtpInfo. POST calls (answers of ContactManagementView): f=cc name, email, active, group* ("cc|99id");
     f=cg name, description, contact* ("cg|99id"); f=st name, email (test e-mail: "success", "warn|99..." or "err|99...");
     f=sc / f=sg / f=gsc id, f=gc, f=gg (lists). --%>
<c:set var="m" value="${model}"/>
<h2><spring:message code="contact.title"/></h2>
<p id="smtpInfo"><spring:message code="alerts.smtp"/> <c:out value="${m.smtpInfo}"/></p>
<p id="contactMessage"></p>
<c:choose>
  <c:when test="${not m.canManageContacts}"><p><spring:message code="contact.no.permission"/></p></c:when>
  <c:otherwise>
    <h3><spring:message code="contact.contacts"/></h3>
    <table id="contacts" border="1">
      <tr><th><spring:message code="contact.name"/></th><th><spring:message code="contact.email"/></th><th><spring:message code="contact.active"/></th><th><spring:message code="contact.groups"/></th><th></th></tr>
      <c:forEach var="c" items="${m.contacts}">
        <tr><td><c:out value="${c.name}"/></td><td><c:out value="${c.email}"/></td><td><spring:message code="alerts.active.${c.active}"/></td>
            <td><c:forEach var="g" items="${c.groups}" varStatus="s"><c:out value="${g.name}"/><c:if test="${not s.last}">, </c:if></c:forEach></td>
            <td><button type="button" class="testEmail" data-name="<c:out value='${c.name}'/>" data-email="<c:out value='${c.email}'/>"><spring:message code="contact.test"/></button></td></tr>
      </c:forEach>
    </table>
    <c:if test="${not empty m.snmpContacts}">
      <h3><spring:message code="contact.snmp"/></h3>
      <table id="snmpContacts" border="1">
        <tr><th><spring:message code="contact.name"/></th><th><spring:message code="contact.snmp.host"/></th><th><spring:message code="contact.active"/></th></tr>
        <c:forEach var="c" items="${m.snmpContacts}">
          <tr><td><c:out value="${c.name}"/></td><td><c:out value="${c.host}"/>:<c:out value="${c.port}"/></td><td><spring:message code="alerts.active.${c.active}"/></td></tr>
        </c:forEach>
      </table>
    </c:if>
    <h3><spring:message code="contact.groups"/></h3>
    <table id="contactGroups" border="1">
      <tr><th><spring:message code="contact.name"/></th><th><spring:message code="contact.description"/></th><th><spring:message code="contact.members"/></th></tr>
      <c:forEach var="g" items="${m.groups}">
        <tr><td><c:out value="${g.name}"/></td><td><c:out value="${g.description}"/></td>
            <td><c:forEach var="c" items="${g.contacts}" varStatus="s"><c:out value="${c.name}"/><c:if test="${not s.last}">, </c:if></c:forEach></td></tr>
      </c:forEach>
    </table>

    <h3><spring:message code="contact.new"/></h3>
    <form id="contactForm" class="contactCall">
      <input type="hidden" name="f" value="cc">
      <table>
        <tr><td><label for="contactName"><spring:message code="contact.name"/></label></td><td><input type="text" id="contactName" name="name"></td></tr>
        <tr><td><label for="contactEmail"><spring:message code="contact.email"/></label></td><td><input type="text" id="contactEmail" name="email" size="40"></td></tr>
        <tr><td><label for="contactActive"><spring:message code="contact.active"/></label></td><td><input type="checkbox" id="contactActive" name="active" value="true" checked></td></tr>
        <tr><td><label for="contactGroup"><spring:message code="contact.groups"/></label></td>
            <td><select id="contactGroup" name="group" multiple><c:forEach var="g" items="${m.groups}"><option value="<c:out value='${g.id}'/>"><c:out value="${g.name}"/></option></c:forEach></select></td></tr>
      </table>
      <%@ include file="_csrf.jspf" %>
      <button type="submit" id="createContact"><spring:message code="contact.create"/></button>
    </form>

    <h3><spring:message code="contact.group.new"/></h3>
    <form id="groupForm" class="contactCall">
      <input type="hidden" name="f" value="cg">
      <table>
        <tr><td><label for="groupName"><spring:message code="contact.name"/></label></td><td><input type="text" id="groupName" name="name"></td></tr>
        <tr><td><label for="groupDescription"><spring:message code="contact.description"/></label></td><td><input type="text" id="groupDescription" name="description" size="40"></td></tr>
        <tr><td><label for="groupContacts"><spring:message code="contact.members"/></label></td>
            <td><select id="groupContacts" name="contact" multiple>
                  <c:forEach var="c" items="${m.contacts}"><option value="<c:out value='${c.id}'/>"><c:out value="${c.name}"/></option></c:forEach>
                  <c:forEach var="c" items="${m.snmpContacts}"><option value="<c:out value='${c.id}'/>">(SNMP) <c:out value="${c.name}"/></option></c:forEach></select></td></tr>
      </table>
      <%@ include file="_csrf.jspf" %>
      <button type="submit" id="createGroup"><spring:message code="contact.create"/></button>
    </form>
  </c:otherwise>
</c:choose>
<script>
var message = document.getElementById('contactMessage'), url = '<c:url value="/contactManagement.iwc"/>';
document.querySelectorAll('form.contactCall').forEach(function (form) {
  form.addEventListener('submit', function (e) {
    e.preventDefault();
    var body = new URLSearchParams(new FormData(form));
    if (form.active && !form.active.checked) { body.set('active', 'false'); }
    postForm(url, body).then(function (parts) {
      if (parts[0] === 'err') { message.innerHTML = parts[1]; } else { window.location = url + '?f=l'; }
    });
  });
});
document.querySelectorAll('.testEmail').forEach(function (b) {
  b.addEventListener('click', function () {
    postForm(url, { f: 'st', name: b.dataset.name, email: b.dataset.email }).then(function (parts) {
      message.innerHTML = parts[0] === 'success' ? '<spring:message code="contact.test.sent" javaScriptEscape="true"/>' : parts[1];
    });
  });
});
</script>
<%@ include file="_bottom.jspf" %>
