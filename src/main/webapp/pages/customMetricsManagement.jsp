<%@ include file="_top.jspf" %>
<%@ include file="_post.jspf" %>
<%-- CustomMetricsController: the user-defined metrics (metricsPropsList: CustomMetricProperties, metricsPropsExist "1" or
     "0"); adminUser "1" may create (action=create type: 0 SQL query, 1 wait time) and edit (action=edit metricId) them in
     customMetricsConfigure, and delete them: POST action=delete metricId, answers "success" or "err|99<message>". --%>
<c:set var="m" value="${model}"/>
<h2><spring:message code="custom.metrics.title" text="Custom Metrics"/></h2>
<p id="metricMessage"></p>
<c:if test="${m.metricsPropsExist == '0'}"><p id="noMetrics"><spring:message code="custom.metrics.none" text="No custom metrics are defined."/></p></c:if>
<c:if test="${m.metricsPropsExist == '1'}">
  <table id="metrics" border="1">
    <tr><th><spring:message code="custom.metrics.name" text="Name"/></th><th><spring:message code="custom.metrics.category" text="Category"/></th>
        <th><spring:message code="custom.metrics.database.type" text="Database type"/></th><th><spring:message code="custom.metrics.versions" text="Versions"/></th>
        <th><spring:message code="custom.metrics.enabled" text="Enabled"/></th><th></th></tr>
    <c:forEach var="p" items="${m.metricsPropsList}">
      <tr><td><c:out value="${p.displayName}"/></td><td><c:out value="${p.category}"/></td><td><c:out value="${p.databaseTypeString}"/></td>
          <td><c:out value="${p.versionSupportString}"/></td><td><c:out value="${p.enabledString}"/></td>
          <td><c:if test="${m.adminUser == '1'}"><a href="<c:url value='/customMetrics.iwc'><c:param name='action' value='edit'/><c:param name='metricId' value='${p.id}'/></c:url>"><spring:message code="custom.metrics.edit" text="Edit"/></a>
            <button type="button" class="deleteMetric" data-id="<c:out value='${p.id}'/>"><spring:message code="custom.metrics.delete" text="Delete"/></button></c:if></td></tr>
    </c:forEach>
  </table>
</c:if>
<c:if test="${m.adminUser == '1'}">
  <p><a href="<c:url value='/customMetrics.iwc?action=create&type=0'/>"><spring:message code="custom.metrics.create.sql" text="New SQL metric"/></a>
     <a href="<c:url value='/customMetrics.iwc?action=create&type=1'/>"><spring:message code="custom.metrics.create.wait" text="New wait time metric"/></a></p>
  <script>
  document.querySelectorAll('.deleteMetric').forEach(function (b) {
    b.addEventListener('click', function () {
      postForm('<c:url value="/customMetrics.iwc"/>', { action: 'delete', metricId: b.dataset.id }).then(function (parts) {
        if (parts[0] === 'success') { location.reload(); } else { document.getElementById('metricMessage').textContent = parts[1]; }
      });
    });
  });
  </script>
</c:if>
<%@ include file="_bottom.jspf" %>
