<%@ page contentType="text/html" import="COM.sylelio.stmtservlets.FileBrowserBean" %>
<% FileBrowserBean bean = (FileBrowserBean) session.getAttribute("FileBrowserBean"); %>
<html><head><title>Folders</title></head>
<body>
<h1>Folders of <%= bean.getDrawer() %></h1>
<ul>
<% for (int i = 0; i < bean.getMaxItems(); i++) { %>
<li><a href="SM?command=FileBrowser&subcommand=reports&folder=<%= bean.encode(bean.getItem(i)) %>"><%= bean.getItem(i) %></a></li>
<% } %>
</ul>
<p><a href="SM?command=FileBrowser&subcommand=drawers">Drawers</a></p>
</body></html>
