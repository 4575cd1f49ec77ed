<%@ include file="_top.jspf" %>
<%-- AlertBlackoutController action=7 (filterBy alert: alerts) / action=8 (filterBy database: databases): the choices of the list filter. --%>
<select id="filterList">
  <c:choose>
    <c:when test="${model.filterBy == 'alert'}"><c:forEach var="a" items="${model.alerts}"><option value="<c:out value='${a.id}'/>"><c:out value="${a.name}"/></option></c:forEach></c:when>
    <c:otherwise><c:forEach var="d" items="${model.databases}"><option value="${d.id}"><c:out value="${d.name}"/></option></c:forEach></c:otherwise>
  </c:choose>
</select>
<%@ include file="_bottom.jspf" %>
