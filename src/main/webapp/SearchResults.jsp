<%@ page contentType="text/html" import="COM.sylelio.stmtservlets.SearchResultsBean" %>
<% SearchResultsBean results = (SearchResultsBean) session.getAttribute("results");
   int nFirst = results.getResultsPage() * results.getHitsPerPage(); %>
<html><head><title>Search results</title></head>
<body>
<h1>Search results <%= results.getDrawer() %> / <%= results.getFolder() %></h1>
<p id="count"><%= results.getDXServerTotalHits() %> hits, page <%= results.getResultsPage() + 1 %> of <%= results.getResultsPageCount() %></p>
<form method="post" action="SM">
<input type="hidden" name="page" value="<%= results.getResultsPage() %>">
<table border="1">
<tr><th></th><th>Report</th><% for (int c = 0; c < results.getColumnCount(); c++) { %><th><%= results.getColumnLabel(c) %></th><% } %><th>Pages</th></tr>
<% results.resetCounter(); for (int i = 0; i < results.getHitsReturned(); i++) { results.NextHit(); %>
<tr><td><input type="checkbox" name="batch" value="<%= nFirst + i %>"></td>
<td><a href="SM?command=StatementNav&amp;hit=<%= nFirst + i %>"><%= results.getReportLocator() %></a></td>
<% for (int c = 0; c < results.getColumnCount(); c++) { %><td><%= results.getIndexValue(c) %></td><% } %>
<td><%= results.getTotalPages() %></td></tr>
<% } %>
</table>
<p>Selected statements:
<button type="submit" name="command" value="BatchExport">Export XML</button>
<button type="submit" name="command" value="BatchExportZip">Export ZIP</button>
<button type="submit" name="command" value="BatchExportChunk">Export in parts</button>
<button type="submit" name="command" value="BatchGlobEmail">Email to me</button>
<button type="submit" formaction="BatchXML">Export XML (BatchXML)</button>
<button type="submit" formaction="GHTHandyServlet?command=batchXML">Export XML (GHT)</button>
</p>
</form>
<% java.util.Vector vChunks = (java.util.Vector) session.getAttribute("chunks");
   for (int c = 0; vChunks != null && c < vChunks.size(); c++) { %>
<a class="chunk" href="SM?command=BatchExport&amp;chunk=<%= c %>">Export part <%= c + 1 %></a>
<% } %>
<p>Pages:
<% for (int p = 0; p < results.getResultsPageCount(); p++) { %> <a href="SM?command=ResultsPage&amp;page=<%= p %>"><%= p + 1 %></a><% } %></p>
<p><a href="SM?command=ResultsCSV&amp;headers=1&amp;reports=1">Download as CSV</a> |
<a href="SM?command=FileBrowser&amp;subcommand=ITB">New search</a></p>
</body></html>
