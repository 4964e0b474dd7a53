<%@ page contentType="text/html" import="java.util.Vector,COM.sylelio.stmtservlets.*" %>
<% String szTable = (String) session.getAttribute("LGDB_TABLE");
   Vector vColumns = JSPSupport.dbGetColumns(request, response, "LGDB", szTable == null ? "SECURITY" : szTable);
   // the fields are numbered as DBAdmin numbers the columns: without the replication columns (s_..., Gen_...)
   for (int i = vColumns == null ? -1 : vColumns.size() - 1; i >= 0; i--) if (((String) vColumns.elementAt(i)).startsWith("s_") || ((String) vColumns.elementAt(i)).startsWith("Gen_")) vColumns.removeElementAt(i);
   GenericBean me = (GenericBean) session.getAttribute("UserInfoBean"); %>
<html><head><title>Users</title></head>
<body>
<h1>Users</h1>
<h2>Find users</h2>
<form method="post" action="SM">
<input type="hidden" name="command" value="DBQuery">
<% for (int i = 0; vColumns != null && i < vColumns.size(); i++) { %>
<%= vColumns.elementAt(i) %> <input type="text" name="val<%= i %>"><br>
<% } %>
<input type="submit" value="Find"> (* matches anything)
</form>
<h2>Add a user</h2>
<form method="post" action="SM">
<input type="hidden" name="command" value="DBAdd">
<% for (int i = 0; vColumns != null && i < vColumns.size(); i++) { %>
<%= vColumns.elementAt(i) %> <input type="text" name="val<%= i %>"><br>
<% } %>
<input type="checkbox" name="email" value="1"> Send a welcome email
<input type="submit" value="Add">
</form>
<p><a href="SM?command=GetUserInfo&amp;calljsp=DBQuery">My own record</a></p>
<% if (me != null && me.getVector(1) != null) { %>
<table border="1" id="me">
<% for (int i = 0; i < me.getVector(1).size(); i++) { %><tr><th><%= me.getVector(0).elementAt(i) %></th><td><%= me.getVector(1).elementAt(i) %></td></tr><% } %>
</table>
<% } %>
</body></html>
