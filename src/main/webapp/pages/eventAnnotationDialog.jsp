<%@ include file="_top.jspf" %>
<%@ include file="_post.jspf" %>
<%-- CustomEventController: add (action=1) or edit (action=2) a custom event of a database (annoDbId): annoId, annoTitle,
     annoTime (MM/dd/yyyy HH:mm:ss), annoDescription, annoCreated, annoType, annoUrl, serverTime. Saves by POST action=3. --%>
<c:set var="m" value="${model}"/>
<h2><spring:message code="event.annotations.title" text="Annotations"/></h2>
<p><spring:message code="event.annotations.server.time" text="Server time"/> <c:out value="${m.serverTime}"/></p>
<p id="eventMessage"></p>
<form id="eventForm">
  <input type="hidden" name="action" value="3">
  <input type="hidden" name="annoDbId" value="<c:out value='${m.annoDbId}'/>">
  <c:if test="${not empty m.annoId}"><input type="hidden" name="annoId" value="<c:out value='${m.annoId}'/>"></c:if>
  <input type="hidden" name="annoType" value="<c:out value='${m.annoType}'/>">
  <p><label><spring:message code="event.annotations.event" text="Event"/> <input name="annoTitle" value="<c:out value='${m.annoTitle}'/>"></label></p>
  <p><label><spring:message code="event.annotations.time" text="Time"/> (MM/dd/yyyy HH:mm:ss) <input name="annoTime" value="<c:out value='${m.annoTime}'/>"></label></p>
  <p><label><spring:message code="event.annotations.description" text="Description"/> <textarea name="annoDescription"><c:out value="${m.annoDescription}"/></textarea></label></p>
  <p><label><spring:message code="event.annotations.created" text="Created by"/> <input name="annoCreated" value="<c:out value='${m.annoCreated}'/>"></label></p>
  <p><label>URL <input name="annoUrl" value="<c:out value='${m.annoUrl}'/>"></label></p>
  <button type="submit"><spring:message code="event.annotations.save" text="Save"/></button>
</form>
<script>
document.getElementById('eventForm').addEventListener('submit', function (e) {
  e.preventDefault();
  postForm('<c:url value="/eventAnnotations.iwc"/>', e.target).then(function (parts) {
    if (parts[0] === 'success') { window.location = '<c:url value="/eventAnnotations.iwc"/>?dbId=<c:out value="${m.annoDbId}"/>'; } else { document.getElementById('eventMessage').textContent = parts[1]; }
  });
});
</script>
<%@ include file="_bottom.jspf" %>
