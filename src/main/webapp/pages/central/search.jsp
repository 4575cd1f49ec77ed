<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- CentralController POST action=search (a fragment of central/central): searchTerm, searchResults (RemoteResultsSearch),
     detailCount (when the results were cut), error. --%>
<h3><spring:message code="central.search.results"/> <span id="searchTerm"><c:out value="${model.searchTerm}"/></span></h3>
<c:if test="${not empty model.error}"><p id="centralError" class="error"><c:out value="${model.error}"/></p></c:if>
<c:if test="${empty model.searchResults}"><p id="noResults"><spring:message code="central.search.none"/></p></c:if>
<%@ include file="_databases.jspf" %>
