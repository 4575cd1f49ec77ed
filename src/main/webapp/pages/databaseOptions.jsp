<%@ include file="_top.jspf" %>
<%@ include file="_post.jspf" %>
<%-- DatabaseOptionsController (f=lo or none): isAdmin, repoOptions, databases, databaseId/databaseOptions/waitEvents, vsphereServers,
     vsphereServerId/vsphereOptions (OptionParameter), showHidden, noDefault. f=uo (POST id, optionType database|vsphere, optionName,
     optionValue, revert) and f=uwe (POST databaseId, exclude...) answer "success" or "err|99<message>"; id -1 is the repository. --%>
<h2><spring:message code="db.options.title"/></h2>
<p id="optionsMessage"></p>
<form id="optionsFilter" method="get" action="<c:url value='/databaseOptions.iwc'/>">
  <label><input type="checkbox" name="showHidden" value="true" <c:if test="${model.showHidden == 'true'}">checked</c:if>> <spring:message code="db.options.show.hidden"/></label>
  <label><input type="checkbox" name="noDefault" value="true" <c:if test="${model.noDefault == 'true'}">checked</c:if>> <spring:message code="db.options.changed.only"/></label>
  <c:if test="${not empty model.databases}">
    <label for="databaseId"><spring:message code="user.admin.database"/></label>
    <select id="databaseId" name="databaseId"><option value=""></option>
      <c:forEach var="db" items="${model.databases}"><option value="${db.id}" <c:if test="${db.id == model.databaseId}">selected</c:if>><c:out value="${db.name}"/></option></c:forEach></select>
  </c:if>
  <c:if test="${not empty model.vsphereServers}">
    <label for="vsphereServerId"><spring:message code="db.options.vsphere"/></label>
    <select id="vsphereServerId" name="vsphereServerId"><c:forEach var="vs" items="${model.vsphereServers}"><option value="${vs.id}" <c:if test="${vs.id == model.vsphereServerId}">selected</c:if>><c:out value="${vs.name}"/></option></c:forEach></select>
  </c:if>
  <button type="submit"><spring:message code="log.show"/></button>
</form>
<c:if test="${model.isAdmin == 'true'}">
  <h3><spring:message code="db.options.repository"/></h3>
  <c:set var="options" value="${model.repoOptions}"/><c:set var="optionId" value="-1"/><c:set var="optionType" value="database"/><c:set var="tableId" value="repoOptions"/>
  <%@ include file="_options.jspf" %>
</c:if>
<c:if test="${not empty model.databaseOptions}">
  <h3><spring:message code="db.options.database"/></h3>
  <c:set var="options" value="${model.databaseOptions}"/><c:set var="optionId" value="${model.databaseId}"/><c:set var="optionType" value="database"/><c:set var="tableId" value="databaseOptions"/>
  <%@ include file="_options.jspf" %>
  <h3><spring:message code="db.options.wait.events"/></h3>
  <form id="waitEventsForm">
    <input type="hidden" name="databaseId" value="${model.databaseId}">
    <c:forEach var="we" items="${model.waitEvents}"><label><input type="checkbox" name="exclude" value="<c:out value='${we.id}'/>" <c:if test="${not we.enabled}">checked</c:if>> <c:out value="${we.name}"/></label><br></c:forEach>
    <%@ include file="_csrf.jspf" %>
    <button type="submit"><spring:message code="db.options.wait.events.exclude"/></button>
  </form>
</c:if>
<c:if test="${not empty model.vsphereOptions}">
  <h3><spring:message code="db.options.vsphere"/></h3>
  <c:set var="options" value="${model.vsphereOptions}"/><c:set var="optionId" value="${model.vsphereServerId}"/><c:set var="optionType" value="vsphere"/><c:set var="tableId" value="vsphereOptions"/>
  <%@ include file="_options.jspf" %>
</c:if>
<script>
var message = document.getElementById('optionsMessage');
function saved(parts) { if (parts[0] === 'success') { document.getElementById('optionsFilter').submit(); } else { message.textContent = parts[1] || parts[0]; } }
document.querySelectorAll('.saveOption, .revertOption').forEach(function (b) {
  b.addEventListener('click', function () {
    var row = b.closest('tr'), fields = { id: row.dataset.id, optionType: row.dataset.type, optionName: row.dataset.name,
        optionValue: row.querySelector('.optionValue').value };
    if (b.classList.contains('revertOption')) { fields.revert = '1'; }
    postForm('<c:url value="/databaseOptions.iwc?f=uo"/>', fields).then(saved);
  });
});
var waitEvents = document.getElementById('waitEventsForm');
if (waitEvents) {
  waitEvents.addEventListener('submit', function (e) { e.preventDefault(); postForm('<c:url value="/databaseOptions.iwc?f=uwe"/>', e.target).then(saved); });
}
</script>
<%@ include file="_bottom.jspf" %>
