/*
 * Manages sticky notes attached to a report page and stored in the STICKY_NOTES table reached
 * through the LGDB connection. getStickyNotes reads every note for one drawer, folder, report and
 * page through the ResultSet constructor. addSticky takes a posted form and resolves the target
 * page from search results kept in the session. It then escapes the note body, builds a note,
 * inserts it with addToDB, and redraws the page through StatementNav.
 */
package COM.sylelio.stmtservlets;

import COM.psiaustin.dxrweb.SearchHit;
import COM.psiaustin.dxrweb.SearchRequestData;
import COM.psiaustin.dxrweb.SearchResultsData;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class StickyNote 
{
	public String m_szDrawer;
	public String m_szFolder;
	public String m_szReport;
	public long m_lPage;
	public String m_szKeyword;
	public String m_szBody;
	public String m_szAuthor;
	public String m_szTimeStamp;

	/**
	 * SimpleDateFormat is not thread-safe, so addSticky formats with a clone instead of sharing
	 * this instance.
	 */
	final static SimpleDateFormat SDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	public StickyNote()
	{
	}

	/**
	 * Reads columns by name; a missing column or SQL error propagates to the caller.
	 */
	public StickyNote(ResultSet rs)
		throws Exception
	{
		m_szDrawer = rs.getString("drawer");
		m_szFolder = rs.getString("folder");
		m_szReport = rs.getString("report");
		m_lPage = rs.getLong("page");
		m_szKeyword = rs.getString("keyword");
		m_szBody = rs.getString("body");
		m_szAuthor = rs.getString("author");
		m_szTimeStamp = rs.getString("date_and_time");
	}
	
	/**
	 * Returns an empty vector when no rows match, and null when no connection is obtained or any
	 * exception occurs.
	 */
	public final static Vector getStickyNotes(HttpServletRequest request, HttpServletResponse response, String szDrawer, String szFolder,
											  String szReport, long lPage)
	{
		try 
		{
			request.getSession(false);
	
			DBConnection dbc = SessionManager.dbManager.getDBConnection(request, response, "LGDB", true);
			if (dbc == null)
			{
				System.out.println("getStickyNotes() ERROR - DBManager.openDB() returned -1");
				return null;
			}

			Vector vNotes = new Vector();

			String szQuery = "SELECT * FROM STICKY_NOTES WHERE drawer=? AND folder=? AND report=? AND page=?";

			PreparedStatement pstmt = dbc.prepareStatement(szQuery);
			pstmt.setString(1, szDrawer);
			pstmt.setString(2, szFolder);
			pstmt.setString(3, szReport);
			// The page is bound as decimal text, the same way addToDB stores it.
			pstmt.setString(4, Long.toString(lPage));
			
			ResultSet rs = dbc.executeQueryPrepared();

			while (rs.next())
				vNotes.addElement(new StickyNote(rs));

			dbc.cleanup();

			return vNotes;
		}
		catch (Exception e)
		{
			System.out.println("getStickyNotes() ERROR - "+e);
			return null;
		}
	}
	
	public static final boolean addSticky(HttpServletRequest request, HttpServletResponse response)
	{
		HttpSession session = request.getSession(false);
	
		// A missing srkey becomes "", so the plain attribute names are used; srkey=3 would read
		// "SearchResultsData3".
		String szURLKey = request.getParameter("srkey");
		if (szURLKey == null)
			szURLKey = "";
		SearchRequestData srchRequest =
			(SearchRequestData) session.getAttribute("SearchRequestData"+szURLKey);
		SearchResultsData srchResults =
			(SearchResultsData) session.getAttribute("SearchResultsData"+szURLKey);
	
		if (srchResults == null)
		{
			System.out.println("addSticky() ERROR - Getting SearchResultsData"+szURLKey+" from session");
			new ErrorDisplay(request, response, -4401);
			return false;
		}
	
		// A missing or non-numeric hit leaves -1, which fails the range check; valid hits run from
		// 0 to m_iHitsReturned-1.
		int nHit = -1;
		try {
			nHit = Integer.parseInt(request.getParameter("hit"));
		} catch (Exception e) {}
		if (nHit < 0 || nHit >= srchResults.m_iHitsReturned)
		{
			System.out.println("addSticky() ERROR - Parameter hit missing or out of range");
			new ErrorDisplay(request, response, -4402);
			return false;
		}
	
		SearchHit hit = (SearchHit) srchResults.m_hits.elementAt(nHit);

		// hitpage is 1-based within the hit and must lie in 1..m_lTotalPages.
		int nHitPage = -1;
		try {
			nHitPage = Integer.parseInt(request.getParameter("hitpage"));
		} catch (Exception e) {}
		if (nHitPage < 1 || nHitPage > hit.m_lTotalPages)
		{
			System.out.println("addSticky() ERROR - Parameter hitpage missing or out of range");
			new ErrorDisplay(request, response, -4403);
			return false;
		}

		// Converts the page within the hit to an absolute DXR page; for example DXR page 40,
		// current page 3 and hitpage 5 give 40-3+5=42.
		long lPage = hit.m_lDXRPage-hit.m_lCurrentPage+nHitPage;
		String szKeyword = request.getParameter("keyword");
		String szBody = request.getParameter("body");
		if (szKeyword == null || szBody == null)
		{
			System.out.println("addSticky() ERROR - Required parameter missing (keyword or body)");
			new ErrorDisplay(request, response, -4404);
			return false;
		}
		// Only the keyword is trimmed; the body keeps its leading and trailing whitespace.
		szKeyword = szKeyword.trim();
		
		// the body is plain text, so markup characters are written as entities
		szBody = htmlEscape(szBody);
		
		// need to make it so it handles returns, so to do that we replace
		// all the line break chars with <BR> tag so when it redisplays it's correct
		szBody = MiscFunctions.stringReplace(szBody,"\r","<BR>");
		// Runs after escaping, so the inserted <BR> tags are not escaped. Each CR becomes <BR> and
		// each LF is dropped, so "a\r\nb" gives "a<BR>b" while a lone "\n" leaves no break.
		szBody = MiscFunctions.stringReplace(szBody,"\n","");
	
		StickyNote note = new StickyNote();
		note.m_szDrawer = srchRequest.m_szDrawer;
		note.m_szFolder = srchRequest.m_szFolder;
		note.m_szReport = new String(hit.m_szReportLocator);
		note.m_lPage = lPage;
		note.m_szKeyword = szKeyword;
		note.m_szBody = szBody;
		note.m_szAuthor = (String)session.getAttribute("UserName");
		note.m_szTimeStamp = ((SimpleDateFormat)SDF.clone()).format(new Date());

		// addToDB has already passed the error to ErrorDisplay when it returns false.
		if (!note.addToDB(request, response))
			return false;
	
		// The note is already stored at this point, so a false from readParams returns false even
		// though the insert succeeded.
		StatementNav statementNav = new StatementNav();
		if (!statementNav.readParams(request, response))
			return false;
		statementNav.doNav(request, response);
		return true;
	}

	/**
	 * Replaces the five markup characters with entities; for example a<b & "c" becomes a&lt;b
	 * &amp; &quot;c&quot;. A null argument throws NullPointerException.
	 */
	static String htmlEscape(String szText)
	{
		StringBuffer sb = new StringBuffer(szText.length());
		for (int i = 0; i < szText.length(); i++)
		{
			char c = szText.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Sends the error page and returns false on failure. The page is bound as a string and the
	 * body as a character stream.
	 */
	final boolean addToDB(HttpServletRequest request, HttpServletResponse response) {
		System.out.println("StickyNote.addToDB() - Executing update..");
		
		try {
			// Uses the same LGDB connection name and flag as getStickyNotes.
			DBConnection dbc = SessionManager.dbManager.getDBConnection(request, response, "LGDB", true);
			if (dbc == null)
			{
				System.out.println("StickyNote.addToDB() ERROR - DBManager.openDB() returned -1");
				new ErrorDisplay(request, response, -110);
				return false;
			}

			String szInsert = "INSERT INTO STICKY_NOTES "+
				"(drawer, folder, report, page, keyword, body, author, date_and_time) "+
				"VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

			PreparedStatement pstmt = dbc.prepareStatement(szInsert);
			pstmt.setString(1, m_szDrawer);
			pstmt.setString(2, m_szFolder);
			pstmt.setString(3, m_szReport);
			pstmt.setString(4, Long.toString(m_lPage));
			pstmt.setString(5, m_szKeyword);
			// The body is passed as a character stream whose length is its char count, which
			// matters for long note text.
			pstmt.setCharacterStream(6, new StringReader(m_szBody), m_szBody.length());
			
			pstmt.setString(7, m_szAuthor);
			pstmt.setString(8, m_szTimeStamp);
			dbc.executeUpdatePrepared();

			dbc.cleanup();
			
			return true;
		} 
		catch (Exception e) 
		{
			System.out.println("StickyNote.addToDB() ERROR - "+e);
			new ErrorDisplay(request, response, -4459);
			return false;
		}
	}
}
