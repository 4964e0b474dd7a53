/*
 * Runs one full-text search for the session's drawer and folder, all inside the constructor. It
 * builds a SearchRequestData from session attributes and the request parameter "s", sends it
 * through DXRWEB, and then shows an error page, the NoHits page, or hands off to IndexSearch.
 * parseResultsBuffer turns the server's raw reply into hits. The result is stored in the session,
 * with "ContentResults" as the results page, before IndexSearch is created, and the elapsed time
 * and hit counts go to both the text log and LogDB.
 */
package COM.sylelio.stmtservlets;

import COM.psiaustin.dxrweb.DXRWEB;
import COM.psiaustin.dxrweb.SearchHit;
import COM.psiaustin.dxrweb.SearchRequestData;
import COM.psiaustin.dxrweb.SearchResultsData;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ContentSearch
{
	public ContentSearch(HttpServletRequest request, HttpServletResponse response)
	{
		// An existing session is required here, because getSession(false) never creates one.
		HttpSession session = request.getSession(false);
		// The time measured from here covers the config read and the server round trip, but not
		// the parsing of results.
		long lStartTime = System.currentTimeMillis();
    	
		DXRWEB dxrweb = new DXRWEB((String)session.getAttribute("DXRJAVA_CFG_PATH"));
		// A null server address is the only sign checked that the config file could not be read.
		if(dxrweb.m_szServerIP == null)
		{
			System.out.println("ContentSearch() ERROR - new DXRWEB() failed to read dxrjava.cfg");
			new ErrorDisplay(request, response, -113);
			return;
		}

		//set the drawlets identifier
		String szIdentifier = (String)session.getAttribute("SITE_IDENTIFIER");
		// The identifier becomes "site,user", for example "SITE1,user1"; a missing UserName gives
		// "SITE1,null" through string concatenation.
		if(szIdentifier != null) dxrweb.m_szIdentifier = szIdentifier + "," + (String)session.getAttribute("UserName");

		//build search request
		SearchRequestData srchreq = new SearchRequestData();
		srchreq.m_szDrawer 		= (String)session.getAttribute("drawer");
		if(srchreq.m_szDrawer==null)
		{
			System.out.println("ContentSearch() ERROR - session \"drawer\" is null");
			new ErrorDisplay(request, response, -201);
			return;
		}
		srchreq.m_szDrawer = srchreq.m_szDrawer.trim();
		srchreq.m_szFolder 		= (String)session.getAttribute("folder");
		if(srchreq.m_szFolder==null)
		{
			System.out.println("ContentSearch() ERROR - session \"folder\" is null");
			new ErrorDisplay(request, response, -202);
			return;
		}

		srchreq.m_szFolder = srchreq.m_szFolder.trim();
		System.out.println("ContentSearch() - drawer = " + srchreq.m_szDrawer + " folder = " + srchreq.m_szFolder);
		srchreq.m_szMegaIndex 	= request.getParameter("s");
		// Each double quote in the criteria is doubled, so a"b becomes a""b.
		srchreq.m_szMegaIndex = MiscFunctions.stringReplace(srchreq.m_szMegaIndex, "\"", "\"\"");

		try
		{
			// A missing or non-numeric attribute is ignored, so m_iMaxHits keeps whatever default
			// SearchRequestData gives it.
			srchreq.m_iMaxHits = Integer.parseInt((String)session.getAttribute("SRESULTS_MAX_HITS"));
		}
		catch(Exception e)
		{
		}

		// The row is sized to the LogDB column count, and any slot not filled below stays null.
		Object[] logValues = new Object[LogDB.COLUMNS.length];
		logValues[LogDB.ACTION] = "ContentSearch";
		logValues[LogDB.DRAWER] = srchreq.m_szDrawer;
		logValues[LogDB.FOLDER] = srchreq.m_szFolder;
		logValues[LogDB.REPORTS] = srchreq.m_szListReports;
		logValues[LogDB.SEARCH_CRITERIA] = srchreq.m_szMegaIndex;

		byte[] baReturnBuff;
		try
		{
			baReturnBuff = dxrweb.SearchRequestGetBuffer(srchreq);
		}
		catch(Exception e)
		{
			System.out.println("ContentSearch() ERROR during DXRWEB.SearchRequestGetBuffer > " + e);
			new ErrorDisplay(request, response, "ERROR during DXRWEB.SearchRequestGetBuffer > " + e);
			return;
		}

		// Server code 11 means no hits, so it goes to NoHits before the log line and the LogDB
		// entry are written.
		if(dxrweb.m_iServerErrorCode == 11)	//if no hits
		{
			MiscFunctions.callJSP(request, response, "NoHits");
			return;
		}

		if(dxrweb.m_iServerErrorCode != 0)
		{
			new ErrorDisplay(request, response, dxrweb.m_iServerErrorCode, dxrweb.getDXServerInfo());
			return;
		}
		// The log line format is "CONTENTSEARCH,drawer,folder,reports,criteria,ms". When reports
		// is null an empty field keeps the field count, as in "CONTENTSEARCH,D1,F1,,term,120".
		String szLog = "CONTENTSEARCH,"+srchreq.m_szDrawer+","+srchreq.m_szFolder+",";
		if(srchreq.m_szListReports != null)
			szLog += srchreq.m_szListReports+",";
		else
			szLog += ",";
		szLog += srchreq.m_szMegaIndex;
		long lTime = System.currentTimeMillis() - lStartTime;
		MiscFunctions.logPrintln(request, szLog + "," + lTime);

		SearchResultsData srchres = null;
		try
		{
			// Any parse exception is swallowed here and shows up only as a null result, which
			// leads to error -999.
			srchres = parseResultsBuffer(baReturnBuff);
		}
		catch(Exception e)
		{
		}

		if(srchres == null)
		{
			System.out.println("ContentSearch() ERROR during parseResultsBuffer");
			new ErrorDisplay(request, response, -999);
			return;
		}

		logValues[LogDB.DXSERVER_TIME] = new Integer((int)lTime);
		logValues[LogDB.SEARCH_HITS_RETURNED] = new Integer(srchres.m_iHitsReturned);
		logValues[LogDB.SEARCH_HITS_TOTAL] = new Integer(srchres.m_iTotalHits);

		LogDB.addEntry(request, logValues);

		System.out.println("ContentSearch() - hitsReturned = " + srchres.m_iHitsReturned + "  totalHits = " + srchres.m_iTotalHits);

		// This second no-hits check uses the parsed total and runs after the LogDB entry has been
		// added.
		if(srchres.m_iTotalHits == 0)
		{
			MiscFunctions.callJSP(request, response, "NoHits");
			return;
		}

		//store the searchresultsdata in the session and call IndexSearch
		session.setAttribute("SearchResultsData", srchres);
		session.setAttribute("SearchResultsJSP", "ContentResults");

		new IndexSearch(request, response, 0);
	}

	/**
	 * The first line is tab-separated, and the total is read from its second field after dropping
	 * that field's first 8 characters. Each later line not starting with a tab opens a hit: the
	 * locator is the second field minus 7 characters and the page is the third minus 5. A line
	 * starting with a tab adds detail to the current hit. An empty buffer or an empty line throws.
	 */
	SearchResultsData parseResultsBuffer(byte[] baReturnBuff) throws Exception
	{
		SearchResultsData srchres = new SearchResultsData();

		srchres.m_hits = new Vector(50);
		srchres.m_VColumnLabels = new Vector();
		int nHitCount = 0;
		int nLineCount = 0;

		BufferedReader breader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(baReturnBuff)));
		String szLine = breader.readLine();
		StringTokenizer tokenizer = new StringTokenizer(szLine, "\t");
		tokenizer.nextToken();	//ignore first token

		srchres.m_iTotalHits = Integer.parseInt(tokenizer.nextToken().substring(8));

		// This placeholder hit means a tab line that arrives before any hit line is added to a hit
		// that is not in the list, instead of failing on null.
		SearchHit hit = new SearchHit();
		szLine = breader.readLine();
		while(szLine != null)
		{
			//if new hit
			if( szLine.charAt(0) != '\t' )
			{
				tokenizer = new StringTokenizer(szLine, "\t");
				tokenizer.nextToken();	//ignore first token

				hit = new SearchHit();

				hit.m_szReportLocator = tokenizer.nextToken().substring(7).getBytes();
				hit.m_lDXRPage = Integer.parseInt(tokenizer.nextToken().substring(5));

				hit.m_lCurrentPage = 1;
				hit.m_lTotalPages = 1;

				hit.m_VIndexInfo = new Vector();

				srchres.m_hits.addElement(hit);
				nHitCount++;
			}
			else	//continuation of hit (add to VIndexInfo)
			{
				// substring(1) removes only the leading tab, so any further tabs are kept.
				hit.m_VIndexInfo.addElement(szLine.substring(1));
			}

			szLine = breader.readLine();
		}

		// This counts the hit lines actually parsed, which can be smaller than the server's
		// m_iTotalHits.
		srchres.m_iHitsReturned = nHitCount;

		return srchres;
	}
}
