<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- TabPlanTextController (and PlanTextHelper, which renders it into planHTML for the script calls and the explain
     dialog): the execution plan's text (planText) with its notes and the counts of predicates and plan rows. --%>
<div id="plan">
  <c:if test="${not empty model.planHash}"><h3><spring:message code="plan.hash" text="Plan"/> <c:out value="${model.planHash}"/></h3></c:if>
  <c:if test="${not empty model.planTextMsg}"><p><c:out value="${model.planTextMsg}"/></p></c:if>
  <c:if test="${not empty model.err}"><p class="error"><c:out value="${model.err}"/></p></c:if>
  <c:forEach var="note" items="${model.planNotes}"><p class="note"><c:out value="${note}"/></p></c:forEach>
  <pre id="planText"><c:out value="${model.planText}"/></pre>
  <c:if test="${not empty model.predicateCount}"><p><spring:message code="plan.predicates" text="Predicates:"/> <c:out value="${model.predicateCount}"/></p></c:if>
</div>
