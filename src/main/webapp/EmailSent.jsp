<%@ page contentType="text/html" %>
<html><head><title>Email sent</title></head>
<body>
<h1>Email sent</h1>
<p>A new password was sent to your email address.</p>
<p><a href="index.jsp">Log on</a></p>
</body></html>
