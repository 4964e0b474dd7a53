<%@ page contentType="text/html" %>
<html><head><title>Password hint</title></head>
<body>
<h1>Password hint</h1>
<p id="hint"><%= session.getAttribute("pw_hint") %></p>
<p><a href="index.jsp">Log on</a></p>
</body></html>
