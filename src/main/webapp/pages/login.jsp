<%@ include file="_top.jspf" %>
<%-- LoginController: the model map "model"; LoginFilter: repoName and repoUser on the servlet context --%>
<h2><spring:message code="login.title"/></h2>
<c:if test="${model.showRepo and not empty applicationScope.repoName}">
  <p><spring:message code="login.repository"/> <c:out value="${applicationScope.repoName}"/></p>
</c:if>
<c:if test="${not empty model.errKey}"><p id="loginError" class="errors"><spring:message code="${model.errKey}"/></p></c:if>
<c:if test="${not empty model.customError}"><p id="loginError" class="errors">${model.customError}</p></c:if>
<c:set var="loginUser" value="${model.user}"/>
<c:if test="${empty loginUser and model.fillUserOnFirstLogin}"><c:set var="loginUser" value="${applicationScope.repoUser}"/></c:if>
<c:if test="${empty loginUser and model.fillUser}"><c:set var="loginUser" value="${cookie.userName.value}"/></c:if>
<form id="loginForm" method="post" action="<c:url value='/login.iwc'/>">
  <table>
    <tr><td><label for="user"><spring:message code="login.user"/></label></td>
        <td><input type="text" id="user" name="user" value="<c:out value='${loginUser}'/>" autocomplete="username">
            <c:if test="${model.showDomain and not empty model.domainName}"> <c:out value="@${model.domainName}"/></c:if></td></tr>
    <tr><td><label for="password"><spring:message code="login.password"/></label></td>
        <td><input type="password" id="password" name="password" value="<c:out value='${model.password}'/>" autocomplete="current-password"></td></tr>
  </table>
  <%@ include file="_csrf.jspf" %>
  <button type="submit" id="loginButton"><spring:message code="login.button"/></button>
</form>
<c:if test="${model.isSamlEnabled}">
  <p><a id="samlLogin" href="<c:url value='${model.samlLoginUriSuffix}'/>"><spring:message code="login.saml"/></a></p>
</c:if>
<c:if test="${model.showVersion}"><p><spring:message code="iwc.version"/> <c:out value="${model.igniteVersion}"/></p></c:if>
<%@ include file="_bottom.jspf" %>
