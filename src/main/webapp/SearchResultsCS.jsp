<%@ page contentType="text/html" import="COM.psiaustin.dxrweb.*" %>
<% int nCount = ((Integer) session.getAttribute("CS Count")).intValue(); %>
<html><head><title>Search results</title></head>
<body>
<h1>Search results in <%= nCount %> folders</h1>
<% for (int c = 0; c < nCount; c++) {
     SearchRequestData req = (SearchRequestData) session.getAttribute("CS Request " + c);
     SearchResultsData res = (SearchResultsData) session.getAttribute("CS Results " + c); %>
<h2><%= req.m_szDrawer %> / <%= req.m_szFolder %></h2>
<% if (res == null) { %><p>No hits (<%= session.getAttribute("CS Error " + c) %>)</p><% } else { %>
<table border="1">
<tr><th>Report</th><% for (Object label : res.m_VColumnLabels) { %><th><%= label %></th><% } %></tr>
<% for (int i = 0; i < res.m_hits.size(); i++) { SearchHit hit = (SearchHit) res.m_hits.elementAt(i); %>
<tr><td><a href="SM?command=StatementNav&amp;cs=<%= c %>&amp;hit=<%= i %>"><%= new String(hit.m_szReportLocator) %></a></td>
<% for (Object value : hit.m_VIndexInfo) { %><td><%= value %></td><% } %></tr>
<% } %>
</table>
<% } } %>
<p><a href="SM?command=ResultsCSV&amp;cs=1&amp;df=1&amp;headers=1">Download as CSV</a></p>
</body></html>
