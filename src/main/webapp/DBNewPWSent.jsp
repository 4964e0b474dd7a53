<%@ page contentType="text/html" %>
<html><head><title>New password sent</title></head>
<body>
<h1>New password sent</h1>
<p>A new password for <%= request.getParameter("user") %> was sent to <%= request.getParameter("email") %>
(reference <%= request.getParameter("ref") %>).</p>
<p><a href="DBQuery.jsp">Find or add users</a></p>
</body></html>
