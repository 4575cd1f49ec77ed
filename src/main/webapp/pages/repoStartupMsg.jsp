<%@ include file="_top.jspf" %>
<%-- RepoStartupMsgController: idcState; action=99 answers complete, error or waiting --%>
<h2><spring:message code="repo.startup.title"/></h2>
<p id="idcState"><c:out value="${idcState.description}"/></p>
<p><a href="<c:url value='/main.iwc'/>"><spring:message code="repo.startup.continue"/></a></p>
<script>
(function poll() {
  fetch('<c:url value="/repoStartupMsg.iwc?action=99"/>', { credentials: 'same-origin' })
    .then(function (r) { return r.text(); })
    .then(function (text) {
      var state = text.split('|99')[0];
      if (state === 'complete' || state === 'error') { window.location = '<c:url value="/main.iwc"/>'; }
      else { setTimeout(poll, 5000); }
    });
})();
</script>
<%@ include file="_bottom.jspf" %>
