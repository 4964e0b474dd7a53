<%@ page contentType="text/html" import="COM.sylelio.stmtservlets.FileBrowserBean" %>
<% FileBrowserBean bean = (FileBrowserBean) session.getAttribute("FileBrowserBean"); %>
<html><head><title>Drawers</title></head>
<body>
<h1>Drawers</h1>
<ul>
<% for (int i = 0; i < bean.getMaxItems(); i++) { %>
<li><a href="SM?command=FileBrowser&subcommand=folders&drawer=<%= bean.encode(bean.getItem(i)) %>"><%= bean.getItem(i) %></a></li>
<% } %>
</ul>
</body></html>
