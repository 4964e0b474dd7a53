<%@ page contentType="text/html" import="COM.sylelio.stmtservlets.*" %>
<% String szTS = request.getParameter("ts");
   StatsBean stats = (StatsBean) session.getAttribute("StatsBean_" + szTS);
   String[] szaRanges = { "a", "d", "w", "m", "y" }, szaRangeNames = { "from - to (days)", "day", "week", "month", "year" }; %>
<html><head><title>Site statistics</title></head>
<body>
<h1><%= stats.m_stat.m_szName %>: <%= stats.m_szDateTitle %></h1>
<% if (stats.m_szaSummaryValues != null) { %>
<table id="summary">
<% for (int i = 0; i + 1 < stats.m_szaSummaryValues.length; i += 2) { %>
<tr><th><%= stats.m_szaSummaryValues[i] %></th><td><%= stats.m_szaSummaryValues[i + 1] %></td></tr>
<% } %>
</table>
<% } %>
<% if (stats.m_szaChartTitles == null) { %><p id="none">No activity in this period.</p><% } else {
     for (int i = 0; i < stats.m_szaChartTitles.length; i++) { %>
<h2><%= stats.m_szaChartTitles[i] %></h2>
<img alt="chart <%= i %>" src="SM?command=StatementNav&amp;subcommand=showpng&amp;ibuf=Stats_PNG_<%= i %>_<%= szTS %>">
<% } } %>
<form method="get" action="SM">
<input type="hidden" name="command" value="Stats">
<select name="stat">
<% for (int i = 0; i < stats.m_vStats.size(); i++) { StatisticInfo info = (StatisticInfo) stats.m_vStats.elementAt(i); %>
<option value="<%= i %>"<%= i == stats.m_nStat ? " selected" : "" %>><%= info.m_szName %></option>
<% } %>
</select>
<select name="range">
<% for (int i = 0; i < szaRanges.length; i++) { %>
<option value="<%= szaRanges[i] %>"<%= szaRanges[i].equals(stats.m_szTimeRangeType) ? " selected" : "" %>><%= szaRangeNames[i] %></option>
<% } %>
</select>
Date <input type="text" name="date" value="<%= stats.m_szDateSelected %>"> (yyyyMMdd, yyyyMM for a month, yyyy for a year)
To <input type="text" name="dateend"> <input type="submit" value="Show">
</form>
</body></html>
