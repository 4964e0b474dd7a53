<%@ page contentType="text/html" %>
<html><head><title>Email sent</title></head>
<body>
<h1>Email sent</h1>
<p>The selected statements were sent to <%= session.getAttribute("email") %>.</p>
<p><a href="SM?command=ResultsPage&amp;page=0">Back to the results</a></p>
</body></html>
