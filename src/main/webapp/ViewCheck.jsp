<%@ page contentType="text/html" %>
<% String szIbuf = java.net.URLEncoder.encode(request.getParameter("ibuf"), "UTF-8"); %>
<html><head><title>Check</title></head>
<body>
<h1>Check</h1>
<p><img alt="front" src="SM?command=StatementNav&amp;subcommand=showgif&amp;ibuf=<%= szIbuf %>1"></p>
<p><img alt="back" src="SM?command=StatementNav&amp;subcommand=showgif&amp;ibuf=<%= szIbuf %>2"></p>
</body></html>
