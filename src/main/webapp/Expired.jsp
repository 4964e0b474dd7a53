<%@ page contentType="text/html" %>
<html><head><title>Session expired</title></head>
<body>
<h1>Session expired</h1>
<p>Your session has expired or you are not logged on.</p>
</body></html>
