<%@ include file="_top.jspf" %>
<%-- RealTimeController: the live view of a database (database, db_id): its sessions (action 2), blocking (4), locking (6)
     and transactions (13) load from realTime.iwc into the frame; with no database (db_id) only the title. --%>
<c:set var="m" value="${model}"/>
<h2 id="database"><c:out value="${m.database.name}"/></h2>
<c:if test="${not empty m.db_id}">
  <c:url var="tabUrl" value="/realTime.iwc"><c:param name="db_id" value="${m.db_id}"/></c:url>
  <ul id="tabs">
    <li><a href="${tabUrl}&amp;action=2" target="realTimeContent"><spring:message code="real.time.sessions" text="Sessions"/></a></li>
    <li><a href="${tabUrl}&amp;action=4" target="realTimeContent"><spring:message code="real.time.blocking" text="Blocking"/></a></li>
    <li><a href="${tabUrl}&amp;action=6" target="realTimeContent"><spring:message code="real.time.locking" text="Locking"/></a></li>
    <li><a href="${tabUrl}&amp;action=13" target="realTimeContent"><spring:message code="real.time.transactions" text="Transactions"/></a></li>
  </ul>
  <iframe id="realTimeContent" name="realTimeContent" src="${tabUrl}&amp;action=2" style="width:100%;height:600px;border:0"></iframe>
</c:if>
<%@ include file="_bottom.jspf" %>
