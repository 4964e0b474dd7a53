<%@ page contentType="text/html" import="COM.sylelio.stmtservlets.MainMenuBean" %>
<% MainMenuBean menu = (MainMenuBean) session.getAttribute("mainmenu"); menu.getCommands(); %>
<html><head><title>Main menu</title></head>
<body>
<h1>Main menu</h1>
<ul>
<% for (int i = 0; i < menu.getCommandMax(); i++) { String szCommand = menu.getNextCommand(); %>
<li><a href="SM?command=<%= menu.encode(szCommand) %>"><%= szCommand %></a></li>
<% } %>
</ul>
</body></html>
