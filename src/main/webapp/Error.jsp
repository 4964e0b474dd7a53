<%@ page contentType="text/html" import="COM.sylelio.stmtservlets.ErrorBean" %>
<% ErrorBean error = (ErrorBean) session.getAttribute("error"); %>
<html><head><title>Error</title></head>
<body>
<h1>Error</h1>
<% if (error != null) { %>
<p>Error code: <span id="code"><%= error.getErrorCode() %></span></p>
<% if (error.getCurrentErrorText() != null) { %><p><%= error.getCurrentErrorText() %></p><% } %>
<% } %>
<p><a href="SM?command=FileBrowser">Drawers</a></p>
</body></html>
