<%-- MainController in virtualization mode: the same list of monitored databases as mainPI. --%>
<%@ include file="mainPI.jsp" %>
