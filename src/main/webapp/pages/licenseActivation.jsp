<%@ include file="_top.jspf" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- LicenseActivationController: pageId 0 (choose online at=1 or offline at=2), 1 (online: contactInfo, cat1Text..vmText; action=1 posts
     <prefix>Product (activation key), <prefix>AmtType (all) or <prefix>Amt, contact*; activateSuccesses/activateErrors), 2 (offline:
     mid<PRODUCT> machine ids; the licence file chooseFile; activateInfo/activateError, the latter HTML). cancelText, waitForUpgrade, upgrading. --%>
<h2><spring:message code="license.activation.title"/></h2>
<c:set var="csrfQuery"><c:if test="${not empty _csrf}">?${_csrf.parameterName}=${_csrf.token}</c:if></c:set>
<c:choose>
  <c:when test="${model.pageId == '1'}">
    <c:forEach var="r" items="${model.activateSuccesses}"><p class="activateSuccess"><c:out value="${r.result}"/></p></c:forEach>
    <c:forEach var="r" items="${model.activateErrors}"><p class="activateError"><c:out value="${r.result}"/><c:if test="${r.tryOffline}"> <spring:message code="license.activation.try.offline"/></c:if></p></c:forEach>
    <form id="onlineForm" method="post" action="<c:url value='/licenseActivation.iwc'/>">
      <input type="hidden" name="at" value="1"><input type="hidden" name="action" value="1">
      <table>
        <c:forEach var="p" items="dpact1/cat1Text,dpact2/cat2Text,dbsh/dbshText,dbshds/dbshdsText,dpaazu/azureText,dpavmw/vmText">
          <c:set var="prefix" value="${fn:substringBefore(p, '/')}"/>
          <tr><td><label for="${prefix}Product"><c:out value="${model[fn:substringAfter(p, '/')]}"/></label></td>
              <td><input type="text" id="${prefix}Product" name="${prefix}Product" size="40" placeholder="<spring:message code='license.activation.key'/>"></td>
              <td><select name="${prefix}AmtType"><option value="all"><spring:message code="license.activation.all"/></option><option value="amount"><spring:message code="license.activation.amount"/></option></select>
                  <input type="text" name="${prefix}Amt" size="4"></td></tr>
        </c:forEach>
        <tr><td><label for="contactName"><spring:message code="license.activation.contact.name"/></label></td><td colspan="2"><input type="text" id="contactName" name="contactName" value="<c:out value='${model.contactInfo.name}'/>"></td></tr>
        <tr><td><label for="contactEmail"><spring:message code="license.activation.contact.email"/></label></td><td colspan="2"><input type="text" id="contactEmail" name="contactEmail" value="<c:out value='${model.contactInfo.emailAddress}'/>"></td></tr>
        <tr><td><label for="contactPhoneNumber"><spring:message code="license.activation.contact.phone"/></label></td><td colspan="2"><input type="text" id="contactPhoneNumber" name="contactPhoneNumber" value="<c:out value='${model.contactInfo.phoneNumber}'/>"></td></tr>
        <tr><td><label for="contactCompany"><spring:message code="license.activation.contact.company"/></label></td><td colspan="2"><input type="text" id="contactCompany" name="contactCompany" value="<c:out value='${model.contactInfo.companyName}'/>"></td></tr>
      </table>
      <%@ include file="_csrf.jspf" %>
      <button type="submit" id="activateOnline"><spring:message code="license.activation.activate"/></button>
    </form>
  </c:when>
  <c:when test="${model.pageId == '2'}">
    <c:if test="${not empty model.activateInfo}"><p class="activateSuccess"><c:out value="${model.activateInfo}"/></p></c:if>
    <c:if test="${not empty model.activateError}"><p class="activateError">${model.activateError}</p></c:if>
    <p><spring:message code="license.activation.offline.text"/> <c:if test="${not empty model.portalUrl}"><a href="<c:out value='${model.portalUrl}'/>"><c:out value="${model.portalUrl}"/></a></c:if></p>
    <table id="machineIds" border="1">
      <c:forEach var="e" items="${model}"><c:if test="${fn:startsWith(e.key, 'mid')}"><tr><td><c:out value="${fn:substringAfter(e.key, 'mid')}"/></td><td><c:out value="${e.value}"/></td></tr></c:if></c:forEach>
    </table>
    <form id="offlineForm" method="post" enctype="multipart/form-data" action="<c:url value='/licenseActivation.iwc'/>${csrfQuery}">
      <input type="hidden" name="at" value="2">
      <label for="chooseFile"><spring:message code="license.activation.file"/></label> <input type="file" id="chooseFile" name="chooseFile">
      <button type="submit" id="activateOffline"><spring:message code="license.activation.activate"/></button>
    </form>
  </c:when>
  <c:otherwise>
    <p><spring:message code="license.activation.choose"/></p>
    <form id="chooseOnline" method="post" action="<c:url value='/licenseActivation.iwc'/>"><input type="hidden" name="at" value="1"><%@ include file="_csrf.jspf" %>
      <button type="submit"><spring:message code="license.activation.online"/></button></form>
    <form id="chooseOffline" method="post" action="<c:url value='/licenseActivation.iwc'/>"><input type="hidden" name="at" value="2"><%@ include file="_csrf.jspf" %>
      <button type="submit"><spring:message code="license.activation.offline"/></button></form>
  </c:otherwise>
</c:choose>
<c:if test="${model.waitForUpgrade}"><p id="waitForUpgrade"><a href="<c:url value='/upgrading.iwc'/>"><spring:message code="upgrading.title"/></a></p></c:if>
<p><a id="licenseCancel" href="<c:url value='/licenseManager.iwc'/>"><c:choose><c:when test="${not empty model.cancelText}"><c:out value="${model.cancelText}"/></c:when><c:otherwise><spring:message code="license.mgmt.title"/></c:otherwise></c:choose></a></p>
<%@ include file="_bottom.jspf" %>
