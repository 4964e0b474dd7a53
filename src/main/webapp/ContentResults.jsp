<%@ page contentType="text/html" import="COM.sylelio.stmtservlets.SearchResultsBean" %>
<% SearchResultsBean results = (SearchResultsBean) session.getAttribute("results");
   int nFirst = results.getResultsPage() * results.getHitsPerPage(); %>
<html><head><title>Content search results</title></head>
<body>
<h1>Content search results <%= results.getDrawer() %> / <%= results.getFolder() %></h1>
<p id="count"><%= results.getDXServerTotalHits() %> pages found, page <%= results.getResultsPage() + 1 %> of <%= results.getResultsPageCount() %></p>
<% results.resetCounter(); for (int i = 0; i < results.getHitsReturned(); i++) { results.NextHit(); %>
<h2><a href="SM?command=StatementNav&amp;hit=<%= nFirst + i %>"><%= results.getReportLocator() %> page <%= results.getDXRPage() %></a></h2>
<pre><% for (Object line : results.getIndexInfo()) { %><%= line %>
<% } %></pre>
<% } %>
<p>Pages:
<% for (int p = 0; p < results.getResultsPageCount(); p++) { %> <a href="SM?command=ResultsPage&amp;page=<%= p %>"><%= p + 1 %></a><% } %></p>
<p><a href="SM?command=FileBrowser&amp;subcommand=ITB">New search</a></p>
</body></html>
