<%@ include file="_top.jspf" %>
<%-- PlanTextController: the plan page of a database (db) for planHash / sqlHash in startTime..endTime; the plan
     itself loads from tabPlanText.iwc. --%>
<h2 id="database"><c:out value="${model.db.name}"/></h2>
<c:url var="planUrl" value="/tabPlanText.iwc">
  <c:param name="db_id" value="${model.db.id}"/>
  <c:if test="${not empty model.planHash}"><c:param name="planHash" value="${model.planHash}"/></c:if>
  <c:if test="${not empty model.sqlHash}"><c:param name="sqlHash" value="${model.sqlHash}"/></c:if>
  <c:if test="${not empty model.startTime}"><c:param name="startTime" value="${model.startTime}"/><c:param name="endTime" value="${model.endTime}"/></c:if>
</c:url>
<iframe id="planContent" src="${planUrl}" style="width:100%;height:600px;border:0"></iframe>
<%@ include file="_bottom.jspf" %>
