<%@ include file="../_top.jspf" %>
<%-- NovaController: the common entry of the pages under /ng/; the map "model" (pageTitle, user, db_id and the common
     page model). The single-page UI that draws these pages is not part of these sources. --%>
<c:set var="m" value="${model}"/>
<h2 id="pageTitle"><c:out value="${m.pageTitle}"/></h2>
<p id="user"><spring:message code="nova.user"/> <c:out value="${m.user}"/></p>
<c:if test="${not empty m.db_id}"><p id="dbId"><spring:message code="nova.database"/> <c:out value="${m.db_id}"/></p></c:if>
<p><spring:message code="nova.not.in.sources"/></p>
<%@ include file="../_bottom.jspf" %>
