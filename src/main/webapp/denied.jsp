<%@ page contentType="text/html" %>
<html><head><title>Access denied</title></head>
<body>
<h1>Access denied</h1>
<% if (request.getParameter("count") != null && !request.getParameter("count").equals("null")) { %>
<p>Failed attempts: <%= request.getParameter("count") %></p>
<% } %>
<p><a href="index.jsp">Log on</a></p>
</body></html>
