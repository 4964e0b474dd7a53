<%@ page contentType="text/html" %>
<html><head><title>No hits</title></head>
<body>
<h1>No hits</h1>
<p>Nothing in the archive matches your search.</p>
<p><a href="SM?command=FileBrowser&amp;subcommand=ITB">New search</a></p>
</body></html>
