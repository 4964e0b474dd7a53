<%@ page contentType="text/html" import="java.util.Vector,COM.sylelio.stmtservlets.GenericBean" %>
<% GenericBean bean = (GenericBean) session.getAttribute("DBDeleteConfirmBean");
   Vector vColumns = bean.getVector(0), vRows = bean.getVector(1);
   String szKeyColumn = (String) session.getAttribute("DBADMIN_KEYCOLUMN");
   if (szKeyColumn == null) szKeyColumn = (String) session.getAttribute("LGDB_USERNAME_FIELD");
   int nKey = 0;
   for (int i = 0; i < vColumns.size(); i++) if (((String) vColumns.elementAt(i)).equalsIgnoreCase(szKeyColumn == null ? "USERNAME" : szKeyColumn)) nKey = i; %>
<html><head><title>Delete user</title></head>
<body>
<h1>Delete this user?</h1>
<% for (int r = 0; r < vRows.size(); r++) { Vector vRow = (Vector) vRows.elementAt(r); %>
<table border="1">
<% for (int i = 0; i < vColumns.size(); i++) { %><tr><th><%= vColumns.elementAt(i) %></th><td><%= vRow.elementAt(i) %></td></tr><% } %>
</table>
<p><a href="SM?command=DBDel&amp;keyval=<%= java.net.URLEncoder.encode((String) vRow.elementAt(nKey), "UTF-8") %>">Delete</a></p>
<% } %>
<p><a href="DBQuery.jsp">Cancel</a></p>
</body></html>
