<%@ page contentType="text/html" import="java.util.*,COM.sylelio.stmtservlets.*,COM.psiaustin.dxrweb.Annotation" %>
<% StatementNavBean stmt = (StatementNavBean) session.getAttribute("stmtbean");
   int nOutput = stmt.getOutputType();
   int nHit = stmt.getHit();
   int nPage = stmt.getHitPage() + 1;
   String szCS = stmt.getCSNum() < 0 ? "" : "&amp;cs=" + stmt.getCSNum();
   String szHit = "SM?command=StatementNav" + szCS + "&amp;hit=" + nHit;
   String szImage = nOutput == 1 ? "showgif" : nOutput == 11 ? "showjpg" : "showpng"; %>
<%! static String escape(String sz) { return sz == null ? "" : sz.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); } %>
<html><head><title>Statement</title>
<% if (nOutput == 6) { %><style><%= stmt.getDHTMLStyles() %></style><% } %>
</head>
<body>
<h1><%= stmt.getDrawer() %> / <%= stmt.getFolder() %> / <%= stmt.getReportLocator() %></h1>
<p id="where">Hit <%= nHit + 1 %> of <%= stmt.getHitCount() %>, page <%= nPage %> of <%= stmt.getTotalPages() %> (report page <%= stmt.getDXRPage() %>)</p>
<p>
<a href="<%= szHit %>&amp;hitpage=<%= nPage - 1 %>">Previous page</a> |
<a href="<%= szHit %>&amp;hitpage=<%= nPage + 1 %>">Next page</a> |
<a href="SM?command=StatementNav<%= szCS %>&amp;hit=<%= nHit - 1 %>">Previous hit</a> |
<a href="SM?command=StatementNav<%= szCS %>&amp;hit=<%= nHit + 1 %>">Next hit</a> |
<a href="<%= szCS.isEmpty() ? "SM?command=ResultsPage&amp;page=0" : "SM?command=Call&amp;calljsp=SearchResultsCS" %>">Results</a>
</p>
<form method="get" action="SM">
<input type="hidden" name="command" value="StatementNav"><input type="hidden" name="hit" value="<%= nHit %>">
<input type="hidden" name="hitpage" value="<%= nPage %>">
<% if (stmt.getCSNum() >= 0) { %><input type="hidden" name="cs" value="<%= stmt.getCSNum() %>"><% } %>
<select name="output">
<option value="9">Text</option><option value="7">HTML</option><option value="6">DHTML</option>
<option value="13">PNG</option><option value="1">GIF</option><option value="11">JPG</option>
<option value="8">XML (styled)</option><option value="10">XML</option><option value="14">GLOB</option>
<option value="4">PDF</option><option value="12">TIFF</option><option value="18">CSV</option>
<option value="1001">Zipped text</option><option value="5">DXR</option>
</select> <input type="submit" value="Show">
</form>
<div id="page">
<% if (nOutput == 1 || nOutput == 11 || nOutput == 13) { %>
<img src="SM?command=StatementNav&amp;subcommand=<%= szImage %>&amp;ibuf=<%= stmt.encode(stmt.getImageBufferLabel()) %>">
<% } else if (nOutput == 6) { %><%= stmt.getDHTMLData() %>
<% } else if (nOutput == 7 || nOutput == 16 || (nOutput == 8 && stmt.getXSLName() != null)) { %><%= stmt.getDataBuffer() %>
<% } else { %><pre><%= escape(stmt.getDataBuffer()) %></pre><% } %>
</div>
<% if (session.getAttribute("ANNOTATIONS") != null) { %>
<h2>Annotations</h2>
<% Vector vAnnotations = stmt.getAnnotations(); for (int i = 0; vAnnotations != null && i < vAnnotations.size(); i++) { Annotation a = (Annotation) vAnnotations.elementAt(i); %>
<p class="annotation"><b><%= escape(a.szTitle) %></b> (<%= escape(a.szAuthor) %>, <%= a.date %>): <%= escape(a.szBody) %></p>
<% } %>
<form method="post" action="SM">
<input type="hidden" name="command" value="AddAnnotation"><input type="hidden" name="hit" value="<%= nHit %>">
<input type="hidden" name="hitpage" value="<%= nPage %>">
Title <input type="text" name="title"> Note <input type="text" name="body"> <input type="submit" value="Add annotation">
</form>
<% } %>
<% if (session.getAttribute("STICKY_NOTES") != null) { %>
<h2>Sticky notes</h2>
<% Vector vNotes = stmt.getStickyNotes(); for (int i = 0; vNotes != null && i < vNotes.size(); i++) { StickyNote note = (StickyNote) vNotes.elementAt(i); %>
<p class="sticky"><b><%= escape(note.m_szKeyword) %></b> (<%= escape(note.m_szAuthor) %>, <%= note.m_szTimeStamp %>): <%= note.m_szBody %></p>
<% } %>
<form method="post" action="SM">
<input type="hidden" name="command" value="AddSticky"><input type="hidden" name="hit" value="<%= nHit %>">
<input type="hidden" name="hitpage" value="<%= nPage %>">
Keyword <input type="text" name="keyword"> Note <input type="text" name="body"> <input type="submit" value="Add sticky note">
</form>
<% } %>
<% if (String.valueOf(stmt.getReportLocator()).endsWith("STM") && session.getAttribute("ATLANTAIP_CHECKS_URL") != null) { %>
<form method="get" action="SM">
<input type="hidden" name="command" value="GetCheck"><input type="hidden" name="hit" value="<%= nHit %>">
Check number <input type="text" name="checkno"> <input type="submit" value="View check">
</form>
<% } %>
</body></html>
