<%-- Stand-in page of the web application stand-in (see WEB-INF/web.xml): it shows that the
     launcher serves the WAR and compiles its JSP pages. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Sync</title></head>
<body>
<h1>Sync</h1>
<p>Served by <%= application.getServerInfo() %> at context path "<%= request.getContextPath() %>",
app directory <%= application.getInitParameter("AppDirectory") %>.</p>
</body>
</html>
