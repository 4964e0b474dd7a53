<%@ page contentType="text/html" import="COM.sylelio.stmtservlets.FileBrowserBean" %>
<% FileBrowserBean bean = (FileBrowserBean) session.getAttribute("FileBrowserBean"); %>
<html><head><title>Search</title></head>
<body>
<h1>Search <%= bean.getDrawer() %> / <%= bean.getFolder() %> / <%= bean.getReport() %></h1>
<form method="post" action="SM">
<input type="hidden" name="command" value="Search">
<table>
<% for (int i = 0; i < bean.getMaxItems(); i++) { String szIndex = bean.getItem(i); %>
<tr><td><%= szIndex %><input type="hidden" name="index<%= i + 1 %>" value="<%= szIndex %>"></td>
<td><select name="op<%= i + 1 %>"><option value="=">=</option><option value="SW">starts with</option>
<option value="&gt;">&gt;</option><option value="&lt;">&lt;</option></select></td>
<td><input type="text" name="criteria<%= i + 1 %>"></td></tr>
<% } %>
<tr><td>Text on the page</td><td></td><td><input type="text" name="ks"></td></tr>
<tr><td>Sort by</td><td><select name="sort"><option value="">(none)</option>
<% for (int i = 0; i < bean.getMaxItems(); i++) { %><option><%= bean.getItem(i) %></option><% } %>
</select></td><td><select name="sortdir"><option value="A">ascending</option><option value="D">descending</option></select></td></tr>
<tr><td>Most hits</td><td></td><td><input type="text" name="maxhits" value="100"></td></tr>
</table>
<p>Or search these folders (composite search):
<% java.util.Vector vFolders = bean.getFolderList(); for (int i = 0; vFolders != null && i < vFolders.size(); i++) { %>
<input type="checkbox" name="cs_folders" value="<%= vFolders.elementAt(i) %>"><%= vFolders.elementAt(i) %>
<% } %></p>
<input type="submit" value="Search">
</form>
<form method="post" action="SM">
<input type="hidden" name="command" value="ContentSearch">
Text anywhere in the folder <input type="text" name="s"> <input type="submit" value="Find">
</form>
<p><a href="SM?command=FileBrowser&subcommand=reports">Reports</a></p>
</body></html>
