<%@ include file="../_top.jspf" %>
<%@ include file="../_post.jspf" %>
<%-- CentralController (no action): igniteUser, adminUser, username (a central user) or user (a signed-in user).
     The summaries load into #centralContent from central.cen?action=results&pollId=&updateCache=&retryCount= (central/content,
     or JSON status=error, page=... when no server answers); action=cancel&pollId= stops a poll.
     POST action=refreshInterval (refreshVal) saves the refresh interval (JSON); POST search.cen action=search (term, dbType)
     answers central/search or JSON error. --%>
<h2><spring:message code="central.title"/></h2>
<p><c:if test="${model.adminUser}"><a id="manageLink" href="<c:url value='/centralManage.cen'/>"><spring:message code="central.manage.title"/></a> | </c:if>
   <c:out value="${not empty model.username ? model.username : model.user}"/> <a href="<c:url value='/logout.cen'/>"><spring:message code="central.logout"/></a></p>
<form id="searchForm">
  <label for="term"><spring:message code="central.search.term"/></label> <input type="text" id="term" name="term" size="30">
  <input type="hidden" name="dbType" value="">
  <%@ include file="../_csrf.jspf" %>
  <button type="submit"><spring:message code="central.search"/></button>
</form>
<p><label for="refreshVal"><spring:message code="central.refresh.interval"/></label>
   <select id="refreshVal"><c:forEach var="m" items="0,1,5,10,30,60"><option value="${m}">${m}</option></c:forEach></select>
   <button type="button" id="refreshNow"><spring:message code="central.refresh"/></button>
   <button type="button" id="cancelPoll"><spring:message code="central.cancel"/></button></p>
<div id="centralContent"></div>
<div id="searchContent"></div>
<script>
var centralUrl = '<c:url value="/central.cen"/>', searchUrl = '<c:url value="/search.cen"/>';
var content = document.getElementById('centralContent'), searchContent = document.getElementById('searchContent');
var pollId = 0, timer = null;
function answer(r, target) {
  return r.text().then(function (text) {
    if ((r.headers.get('Content-Type') || '').indexOf('json') >= 0) {
      var json = JSON.parse(text);
      if (json.nouser || json.page) { window.location = json.page || '<c:url value="/login.iwc"/>'; }
      else if (json.error) { target.textContent = json.error; }
      return null;
    }
    target.innerHTML = text;
    return target;
  });
}
function loadResults(updateCache, retryCount) {
  var id = pollId;
  fetch(centralUrl + '?action=results&pollId=' + id + '&updateCache=' + updateCache + '&retryCount=' + retryCount, { credentials: 'same-origin' })
    .then(function (r) { return answer(r, content); })
    .then(function (target) {
      var pending = target && target.querySelector('[data-pending]');
      if (id === pollId && pending && pending.dataset.pending !== '0') {
        setTimeout(function () { loadResults(false, retryCount + 1); }, 2000);
      }
    });
}
function refresh(updateCache) {
  pollId++;
  loadResults(updateCache, 0);
}
function schedule() {
  if (timer) { clearInterval(timer); timer = null; }
  var minutes = parseInt(document.getElementById('refreshVal').value, 10);
  if (minutes > 0) { timer = setInterval(function () { refresh(true); }, minutes * 60000); }
}
function search(term, dbType) {
  var form = document.getElementById('searchForm'), body = new URLSearchParams(new FormData(form));
  body.set('action', 'search');
  body.set('term', term);
  body.set('dbType', dbType || '');
  fetch(searchUrl, { method: 'POST', body: body, credentials: 'same-origin' }).then(function (r) { return answer(r, searchContent); });
}
document.getElementById('searchForm').addEventListener('submit', function (e) {
  e.preventDefault();
  search(encodeURIComponent(document.getElementById('term').value), '');
});
document.getElementById('refreshVal').addEventListener('change', function () {
  postForm(centralUrl, { action: 'refreshInterval', refreshVal: this.value });
  schedule();
});
document.getElementById('refreshNow').addEventListener('click', function () { refresh(true); });
document.getElementById('cancelPoll').addEventListener('click', function () {
  fetch(centralUrl + '?action=cancel&pollId=' + pollId, { credentials: 'same-origin' }).then(function (r) { return answer(r, content); });
  pollId++;
});
refresh(false);
</script>
<%@ include file="../_bottom.jspf" %>
