<%@ page contentType="text/html" import="COM.sylelio.stmtservlets.FileBrowserBean" %>
<% FileBrowserBean bean = (FileBrowserBean) session.getAttribute("FileBrowserBean"); %>
<html><head><title>Reports</title></head>
<body>
<h1>Reports of <%= bean.getDrawer() %> / <%= bean.getFolder() %></h1>
<ul>
<% for (int i = 0; i < bean.getMaxItems(); i++) { %>
<li><a href="SM?command=FileBrowser&subcommand=ITB&report=<%= bean.encode(bean.getItem(i)) %>"><%= bean.getItem(i) %></a></li>
<% } %>
</ul>
<p><a href="SM?command=FileBrowser&subcommand=folders">Folders</a></p>
</body></html>
