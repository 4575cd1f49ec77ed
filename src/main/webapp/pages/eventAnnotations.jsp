<%@ include file="_top.jspf" %>
<%@ include file="_post.jspf" %>
<%-- CustomEventController: the custom events (chart annotations) of a database. databases (MonitoredDatabase the user
     may view), selectedDbId, events (CustomEvent), manageEvents, accessDenied, noViewableData. Add: action=1 annoDbId
     (the dialog); save: POST action=3 annoDbId annoTitle annoTime (MM/dd/yyyy HH:mm:ss) or annoTimeMs, annoDescription,
     annoId to change one; delete: POST action=4 annoId; both answer "success" or "err|99<message>". --%>
<c:set var="m" value="${model}"/>
<h2><spring:message code="event.annotations.title" text="Annotations"/></h2>
<p id="eventMessage"></p>
<form id="databaseForm" method="get" action="<c:url value='/eventAnnotations.iwc'/>">
  <select id="dbId" name="dbId" onchange="this.form.submit()">
    <option value=""></option>
    <c:forEach var="db" items="${m.databases}"><option value="${db.id}" <c:if test="${m.selectedDbId == db.id}">selected</c:if>><c:out value="${db.name}"/></option></c:forEach>
  </select>
  <noscript><button type="submit"><spring:message code="event.annotations.show" text="Show"/></button></noscript>
</form>
<c:if test="${m.accessDenied}"><p id="err"><spring:message code="err.permission"/></p></c:if>
<c:if test="${not empty m.selectedDbId}">
  <table id="events" border="1">
    <tr><th><spring:message code="event.annotations.time" text="Time"/></th><th><spring:message code="event.annotations.event" text="Event"/></th>
        <th><spring:message code="event.annotations.description" text="Description"/></th><th><spring:message code="event.annotations.created" text="Created by"/></th><th></th></tr>
    <c:forEach var="e" items="${m.events}">
      <tr><td><c:out value="${e.formattedEventTime}"/></td><td><c:out value="${e.eventTitle}"/></td><td><c:out value="${e.description}"/></td><td><c:out value="${e.createdBy}"/></td>
          <td><c:if test="${m.manageEvents}"><button type="button" class="deleteEvent" data-id="${e.entityId}"><spring:message code="event.annotations.delete" text="Delete"/></button></c:if></td></tr>
    </c:forEach>
  </table>
  <c:if test="${m.manageEvents}">
    <p><a href="<c:url value='/eventAnnotations.iwc'><c:param name='action' value='1'/><c:param name='annoDbId' value='${m.selectedDbId}'/></c:url>"><spring:message code="event.annotations.add" text="Add an annotation"/></a></p>
    <script>
    document.querySelectorAll('.deleteEvent').forEach(function (b) {
      b.addEventListener('click', function () {
        postForm('<c:url value="/eventAnnotations.iwc"/>', { action: '4', annoId: b.dataset.id }).then(function (parts) {
          if (parts[0] === 'success') { document.getElementById('databaseForm').submit(); } else { document.getElementById('eventMessage').textContent = parts[1]; }
        });
      });
    });
    </script>
  </c:if>
</c:if>
<%@ include file="_bottom.jspf" %>
