<%@ include file="_top.jspf" %>
<%-- TabChartController: the time asked for is outside what this licence may show. --%>
<%@ include file="_tabMessages.jspf" %>
<%@ include file="_bottom.jspf" %>
