<%@ include file="_top.jspf" %>
<%-- ComparePlansController: the historical plans (historicalExplainPlans) of a statement (sqlProps, sqlHash) of a database
     (dbName), plans A and B (compareAPlanIndex, compareBPlanIndex) each shown by tabPlanText.iwc. --%>
<c:set var="m" value="${model}"/>
<h2 id="database"><c:out value="${m.dbName}"/></h2>
<h3 id="sqlName"><c:out value="${empty m.sqlProps.name ? m.sqlHash : m.sqlProps.name}"/></h3>
<pre id="sqlText"><c:out value="${m.sqlProps.SQLText.formattedText}"/></pre>
<table id="plans" border="1">
  <tr><th><spring:message code="compare.plans.plan" text="Plan"/></th><th><spring:message code="compare.plans.from" text="From"/></th><th><spring:message code="compare.plans.to" text="To"/></th></tr>
  <c:forEach var="plan" items="${m.historicalExplainPlans}">
    <tr><td><c:out value="${plan.planHash}"/></td><td><c:out value="${plan.formattedStartDate}"/></td><td><c:out value="${plan.formattedEndDate}"/></td></tr>
  </c:forEach>
</table>
<c:forEach var="index" items="${m.compareAPlanIndex},${m.compareBPlanIndex}">
  <c:set var="plan" value="${m.historicalExplainPlans[index]}"/>
  <iframe class="plan" src="<c:url value='/tabPlanText.iwc'><c:param name='db_id' value='${m.db.id}'/><c:param name='sqlHash' value='${m.sqlHash}'/><c:param name='planHash' value='${plan.planHash}'/><c:param name='startTime' value='${plan.startTime}'/><c:param name='endTime' value='${plan.endTime}'/></c:url>" style="width:49%;height:500px;border:0"></iframe>
</c:forEach>
<%@ include file="_bottom.jspf" %>
