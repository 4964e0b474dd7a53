<%@ page contentType="text/html" import="java.util.Vector,COM.sylelio.stmtservlets.GenericBean" %>
<% GenericBean bean = (GenericBean) session.getAttribute("DBQueryResultsBean");
   Vector vColumns = bean.getVector(0), vRows = bean.getVector(1);
   String szKeyColumn = (String) session.getAttribute("DBADMIN_KEYCOLUMN");
   if (szKeyColumn == null) szKeyColumn = (String) session.getAttribute("LGDB_USERNAME_FIELD");
   int nKey = 0;
   for (int i = 0; i < vColumns.size(); i++) if (((String) vColumns.elementAt(i)).equalsIgnoreCase(szKeyColumn == null ? "USERNAME" : szKeyColumn)) nKey = i; %>
<html><head><title>Users found</title></head>
<body>
<h1>Users found: <%= vRows.size() %></h1>
<% for (int r = 0; r < vRows.size(); r++) { Vector vRow = (Vector) vRows.elementAt(r);
     String szKey = java.net.URLEncoder.encode((String) vRow.elementAt(nKey), "UTF-8"); %>
<form method="post" action="SM" class="user">
<input type="hidden" name="command" value="DBUpdate">
<input type="hidden" name="keyval" value="<%= vRow.elementAt(nKey) %>">
<% for (int i = 0; i < vColumns.size(); i++) { %>
<%= vColumns.elementAt(i) %> <input type="text" name="val<%= i %>" value="<%= vRow.elementAt(i) %>">
<% } %>
<input type="submit" value="Save">
<a href="SM?command=DBDelConfirm&amp;keyval=<%= szKey %>">Delete</a>
<a href="SM?command=DBResetPassword&amp;user=<%= szKey %>">New password</a>
<a href="SM?command=DBPWUnlock&amp;keyval=<%= szKey %>">Unlock</a>
</form>
<% } %>
<p><a href="DBQuery.jsp">Find or add users</a></p>
</body></html>
