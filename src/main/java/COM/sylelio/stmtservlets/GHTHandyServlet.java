/*
 * Builds a batch export of the search hits a logged-on user selected, either as XML handed to a
 * PDF step or as a text export packed into a one-entry ZIP download. doGet checks the session, and
 * the command parameter then picks one of the two export methods; doPost takes the same path. Both
 * methods run the same sequence: read the search request and results from session attributes, turn
 * the chosen hit positions into an original-index list and an MF string grouped by drawer and
 * folder, and optionally build a verify security list. They then call a DXRWEB object configured
 * from the session, stream the result, and record timings in the text log and LogDB. The session
 * must already hold the search objects, plus the chunk and multipage attributes whenever the
 * matching parameters or flags are present.
 */
package COM.sylelio.stmtservlets;

import COM.psiaustin.dxrweb.DXRWEB;
import COM.psiaustin.dxrweb.SearchHit;
import COM.psiaustin.dxrweb.SearchRequestData;
import COM.psiaustin.dxrweb.SearchResultsData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Holds no state of its own; everything each request needs comes from its session attributes and
 * request parameters.
 */
public class GHTHandyServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * getSession(false) avoids creating a session, so a missing or unverified session shows the
	 * Expired page and nothing is exported. A command of batchXML selects the XML export; any
	 * other value goes to the ZIP export.
	 */
	protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		// as SM does for its commands
		HttpSession session = request.getSession( false );
		if (session == null || session.getAttribute( "logon_verified" ) == null) {
			System.out.println( "GHTHandyServlet > doGet() - no logged-on session, assuming it expired" );
			MiscFunctions.callJSP( request, response, "Expired" );
			return;
		}
		if (request.getParameter("command").equals("batchXML")) 
			batchExportXML(request, response);
		else batchExportSrchResultsZip(request, response);
	}
		
	/**
	 * POST requests are handled exactly like GET, including the session check.
	 */
	protected void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		doGet(request, response);
	}

	/*************************************************************************************************/
	/****  batchExportXML *******************************************************************/
	/*************************************************************************************************/
	final boolean batchExportXML( HttpServletRequest request, HttpServletResponse response )
	{
		// Returns true only after the PDF step and the logging both finish. On each false return,
		// either nothing was written or an ErrorDisplay was already produced for the numbered
		// error.
		System.out.println( "batchExportXML()" );
		HttpSession session = request.getSession( false );
		int nNumHits = 0;
		// batch_numhits is stored as a String; if it is missing or not a number, the swallowed
		// exception leaves nNumHits at 0.
		try { nNumHits = Integer.parseInt( (String)session.getAttribute("batch_numhits") ); } catch(Exception e) {}

		// The srkey suffix selects which stored search to use; with no srkey the plain attribute
		// names SearchRequestData and SearchResultsData are read.
		String szURLKey = request.getParameter( "srkey" ); if (szURLKey == null) szURLKey = "";
		SearchRequestData srchRequest = (SearchRequestData)session.getAttribute("SearchRequestData" + szURLKey );
		SearchResultsData srchResults = (SearchResultsData)session.getAttribute("SearchResultsData" + szURLKey );
	
		String szCSnum = request.getParameter( "cs" );
		// A cs parameter replaces the request, the results and the hit count with the CS-prefixed
		// attributes. Here the count is stored as an Integer and unboxed, unlike the String read
		// above.
		if (szCSnum != null) {
			srchRequest = (SearchRequestData)session.getAttribute("CS Request " + szCSnum );
			srchResults = (SearchResultsData)session.getAttribute("CS Results " + szCSnum );
			nNumHits = ((Integer)session.getAttribute("CS Batch Numhits " + szCSnum ));			 
		}

		// Only the presence of hide matters; its value is ignored. The flag is passed through as
		// the last argument of the export call.
		boolean bShowHideArea = request.getParameter( "hide" ) != null;

		String szLog = "BATCH_XML";
		int nPagesReturned = 0;
		String szReportList = ""; // report list for logging

		String szLogIndexes = (String)session.getAttribute( "LOG_INDEXES_ON_EXPORT" );
		// szLogIndexValues stays null when index logging is off, so the final log line gets
		// nothing appended. When logging is on, it starts as "" and each hit adds ",value" pieces.
		String szLogIndexValues = null; if (szLogIndexes != null) szLogIndexValues = "";

		String szBatchList = null;
		
		// Presence of BATCH_EXPORT_MF switches the server call to batchExportMFXML with the MF
		// string instead of searchExportXML with the index list.
		boolean bNewMFCall = session.getAttribute( "BATCH_EXPORT_MF" ) != null;
		
		String szMF = "";
		String szLastMFDrawer = "";
		String szLastMFFolder = "";
		String szLastMFReport = "";
		
		Vector<String> vBatchList = new Vector();
		Vector vChunks = (Vector)session.getAttribute( "chunks" );
		String szChunkIndex = request.getParameter( "chunk" );
		String[] szaBatchList;
		// With a chunk index, the list comes from the stored comma-separated chunk string, and
		// each token keeps only the text before its first colon. For example, "12:x,5" gives the
		// hit positions "12" and "5".
		if (szChunkIndex != null) {
			int nChunkIndex = Integer.parseInt( szChunkIndex );
			StringTokenizer tokenizer = new StringTokenizer((String)vChunks.elementAt(nChunkIndex), ",");
	    	while (tokenizer.hasMoreTokens()) {
	    		String szBatchHit = tokenizer.nextToken();
	    		int nColonIndex = szBatchHit.indexOf(":");
	    		if (nColonIndex != -1) {
	    			szBatchHit = szBatchHit.substring(0, nColonIndex);
	            }
	    		vBatchList.addElement( szBatchHit );
	    	}
	    	int nArraySize = vBatchList.size();
	    	szaBatchList = new String[nArraySize];
	    	for (int i=0;i<vBatchList.size();i++)
	    		szaBatchList[i] = (String)vBatchList.elementAt(i);
		} else {
		    // Without a chunk, the batch request values give the hit positions within the current
		    // results.
		    szaBatchList = request.getParameterValues( "batch" );
		    
		    if (szaBatchList != null){
		        Vector vBatchListFromPage = new Vector<String>(Arrays.asList(szaBatchList));
                System.out.println("vBatchListFromPage " + vBatchListFromPage.toString());
		    }
            
            // In multipage mode, the current page's checked hits are saved first, and the
            // accumulated array in BATCH_MULTIPAGESAVE then replaces the page list. The page
            // parameter must be numeric here.
            if ((session.getAttribute("BATCH_MULTIPAGE") != null) && (session.getAttribute("BATCH_MULTIPAGESAVE") != null)){
                MiscFunctions.saveBatchHits(request, response, Integer.parseInt(request.getParameter("page")), request.getParameterValues("batch"), (SearchResultsBean)session.getAttribute("results") );
                szaBatchList = (String[]) session.getAttribute("BATCH_MULTIPAGESAVE");
                Vector vBatchListFromSession = new Vector<String>(Arrays.asList(szaBatchList));
                System.out.println("vBatchListFromSession " + vBatchListFromSession.toString());
            }
		}
		// Reached when neither the chunk, the batch parameter nor the multipage save supplied a
		// list.
		if (szaBatchList == null) {
			System.out.println( "batchExportXML() ERROR - batch parameter is null" );
			return false;
		}

		// default - all may be verified
		boolean[] m_bDisableVS = new boolean[szaBatchList.length];
		// One flag per hit marks whether verify security is skipped for that hit; all start false.
		for (int i=0;i<szaBatchList.length;i++) m_bDisableVS[i] = false;
		String szVerifySecurity = null;

		// get the value used in place of verify security, for NO verification
		String szNoVSFlag = (String)session.getAttribute( "VERIFY_SECURITY_DISABLE_FLAG" );
		// The disable flag may hold several comma-separated substrings; an unset or empty
		// attribute falls back to -NOVS.
		if (szNoVSFlag == null || szNoVSFlag.length() == 0)
			szNoVSFlag = "-NOVS";

		// multiple verify security values are sent, in a comma delited string, along with indercies numbers
		String szVerifyIndex = (String)session.getAttribute( "VERIFY_SECURITY_INDEX" );
		// The verify column is checked once, case-insensitively, before the loop, so later lookups
		// can assume it exists. Setting szVerifySecurity to "" marks that the list is being built.
		if (szVerifyIndex != null) {
			int nVPos = MiscFunctions.stringVectorFindIgnoreCase( srchResults.m_VColumnLabels, szVerifyIndex );
			if (nVPos == -1) {
				System.out.println( "ReadParams() ERROR - VERIFY_SECURITY_INDEX " + szVerifyIndex + " not found in search results" );
				new ErrorDisplay( request, response, -430 );
				return false;
			}
			szVerifySecurity = "";
		}

		// build the list of original indexes and determine number pages returned
		szBatchList = ""; // reuse the variable
		// Each hit position is mapped to the hit's original index. For example, positions "2","0"
		// whose hits have original indexes 17 and 4 give the list "17,4".
		for (int i=0;i<szaBatchList.length;i++) {
			if (i!=0) szBatchList += ",";
			int nWebIndex = Integer.parseInt( szaBatchList[i] );
			// nWebIndex indexes srchResults.m_hits directly, so a position outside the results
			// throws rather than being skipped.
			SearchHit hit = (SearchHit) srchResults.m_hits.elementAt( nWebIndex );
			szBatchList += Integer.toString( hit.m_nOriginalIndex );
			// Total pages of all hits are summed only for the log and LogDB page count.
			nPagesReturned += hit.m_lTotalPages;
			szReportList += "," + new String( hit.m_szReportLocator );

			// different drawer/folder/report could be selected for each hit - if null, use the drawer from search request
			String szDrawer = srchRequest.m_szDrawer;
			String szFolder = srchRequest.m_szFolder;
			if (hit.m_szDrawerLocator != null) szDrawer = new String(hit.m_szDrawerLocator);
			if (hit.m_szFolderLocator != null) szFolder = new String(hit.m_szFolderLocator);
			String szReport = new String(hit.m_szReportLocator);
		
			// Example: hits D/F/R1 page 3, D/F/R1 page 5, D/F/R2 page 7 and E/G/R3 page 1 build
			// "D":"F"-"R1[PN3 5],R2[PN7]";"E":"G"-"R3[PN1, which is closed with ]" after the loop.
			// A repeated report adds a space, a new report in the same drawer and folder adds
			// "],report[PN", and a new drawer or folder closes the group with ]"; and opens a new
			// one.
			if (bNewMFCall) {
				// is this report in the same drawer/folder as the last one from the previous hit? if yes, add to same MF
				if (szDrawer.equals(szLastMFDrawer) && szFolder.equals(szLastMFFolder)) {
					if (!szReport.equals(szLastMFReport)) 
						szMF += "]," + szReport + "[PN";
					else szMF += " ";
				} else {
					// not the same as last drawer/folder - start a new one
					if (szMF.length() > 0) szMF += "]\";";
					szMF += "\"" + szDrawer + "\":\"" + szFolder + "\"-\"" + szReport + "[PN";
				}
				szMF += hit.m_lDXRPage;
				szLastMFDrawer = szDrawer; szLastMFFolder = szFolder; szLastMFReport = szReport;
			}
		
			// get the logging indexes
			if (szLogIndexes != null) {
				// Log index names are matched with case-sensitive indexOf, unlike the verify
				// column lookup; names missing from the column labels add nothing.
				StringTokenizer tokenizer = new StringTokenizer( szLogIndexes, "," );
				while (tokenizer.hasMoreTokens()) {
					String szIndex = tokenizer.nextToken();
					int nVPos = srchResults.m_VColumnLabels.indexOf( szIndex );
					if (nVPos != -1)
						szLogIndexValues += "," + hit.m_VIndexInfo.elementAt(nVPos);
				}
			}

			// if using verify security index, format it
			if (szVerifyIndex != null) {

				// compare with the statements that have verify security disabled
				StringTokenizer tokenizer = new StringTokenizer( szNoVSFlag, "," );
				// If any flag substring appears in the drawer, folder or report, this hit is
				// marked to skip verification, and the first match ends the search.
				while (tokenizer.hasMoreTokens()){
					String szFlag = tokenizer.nextToken();
					if (szDrawer.indexOf( szFlag ) != -1 ||
						szFolder.indexOf( szFlag ) != -1 ||
						szReport.indexOf( szFlag ) != -1) {
							m_bDisableVS[i] = true;
							break;
					}
				}
				
				// separate multiple values with commas
				if (szVerifySecurity.length() > 0) szVerifySecurity += ',';

				// always have something in verify security field, even if that is to say not to check for this hit
				if (m_bDisableVS[i] == false) {
					// The position is looked up again on each hit; the earlier check guarantees it
					// is not -1.
					int nVPos = MiscFunctions.stringVectorFindIgnoreCase( srchResults.m_VColumnLabels, szVerifyIndex );
					String szVS = (String)hit.m_VIndexInfo.elementAt(nVPos);

					// format verify field if necessary
					String szVSFormat = (String)session.getAttribute("VERIFY_SECURITY_FORMAT" );
					if (szVSFormat != null)
						szVS = MiscFunctions.formatString2( szVS, szVSFormat );
					
					// Example: a first hit whose report contains -NOVS and a second hit with value
					// 123 give "##IGNORE","123", so every hit keeps one quoted slot in order.
					szVerifySecurity += '"' + szVS + '"';
				} else
					szVerifySecurity += "\"##IGNORE\"";
			}
		}

		// add a flag for "Check VS against first page only" 
		if (szVerifyIndex != null && session.getAttribute( "VERIFY_SECURITY_FIRST_PAGE_ONLY" ) != null)
			szVerifySecurity = "##FIRST," + szVerifySecurity;

		// Closes the last open group; an empty MF string stays empty.
		if (bNewMFCall && szMF.length() > 0)
			szMF += "]\"";
		
		// The log line starts with the hit count, the request's drawer and folder, then a
		// comma-prefixed report locator for each hit.
		szLog += "," + szaBatchList.length + "," + srchRequest.m_szDrawer + "," + srchRequest.m_szFolder + szReportList;

		// retrieve the XML data from the dxserver_new
		byte[] baReturn = null;
		// A null m_szServerIP means the configuration at DXRJAVA_CFG_PATH could not be read, so
		// the export stops with -113.
		DXRWEB dxrweb = new DXRWEB( (String)session.getAttribute( "DXRJAVA_CFG_PATH" ) );
		if (dxrweb.m_szServerIP == null) {
			System.out.println( "batchExportXML() ERROR - new DXRWEB() failed to read dxrjava.cfg" );
			new ErrorDisplay( request, response, -113 );
			return false;
		}

		// set the identifier to be passed to DXServer, if the feature is implemented
		String szIdentifier = (String)session.getAttribute( "SITE_IDENTIFIER" );
		// The identifier sent to the server is the site identifier followed by a comma and the
		// session's UserName.
		if (szIdentifier != null)
			dxrweb.m_szIdentifier = szIdentifier + "," + (String)session.getAttribute( "UserName" );
		// A sort parameter on the request takes precedence over the session's SORTORDER; with
		// neither, the DXRWEB sort order is left untouched.
		String szSortOrder = request.getParameter("sort");
		if (szSortOrder == null)
		    szSortOrder = (String)session.getAttribute("SORTORDER");                	    		
		if(szSortOrder != null){
            dxrweb.m_szIndexSortOrder = szSortOrder;
            System.out.println("batchExportXML() - szSortOrder = " + szSortOrder);
		}
		
		// set the hit page only if request parameter exists
		boolean bHitPagesOnly = request.getParameter( "hpo" ) != null;
		
		// if we used chunking to break the batch list into smaller pieces, get the original index list for this chunk
		if (szChunkIndex != null) {
			// For a chunked request, the index list built above is replaced by the raw stored
			// chunk string, including any colon parts. In MF mode the MF string is replaced by the
			// mf_chunks entry at the same index, so both lists must be aligned.
			int nChunkIndex = Integer.parseInt( szChunkIndex );
			szBatchList = (String)vChunks.elementAt(nChunkIndex);
			if (bNewMFCall) {
				Vector vMFChunks = (Vector)session.getAttribute( "mf_chunks" );
				szMF = (String)vMFChunks.elementAt(nChunkIndex);
			}
		}
		
		if (szBatchList == null) {
			System.out.println( "batchExportXML() ERROR - batch parameter is null" );
			return false;
		}

		// The start time is taken just before the server call, so the total time also covers the
		// PDF step but not the list building.
		long lStartTime = System.currentTimeMillis();
		try {
			
			if (bNewMFCall) {
				// hpo asks for hit pages only, so the flag passed is its negation; any exception
				// is reported as -450.
				baReturn = dxrweb.batchExportMFXML( szMF, szVerifySecurity, !bHitPagesOnly, bShowHideArea );
							} else {
								baReturn = dxrweb.searchExportXML( srchRequest, nNumHits, szBatchList, szVerifySecurity, !bHitPagesOnly, bShowHideArea );
							}
			
		} catch(Exception e) {
			System.out.println( "batchExportXML() ERROR > " + e );
			new ErrorDisplay( request, response, -450 );
			return false;
		}

		long lDXRRetrieveTime = System.currentTimeMillis() - lStartTime;

		// A nonzero server error code is reported with the server info even though the call
		// returned normally.
		if (dxrweb.m_iServerErrorCode != 0) {
			System.out.println( "batchExportXML() ERROR - server error code " + dxrweb.m_iServerErrorCode );
			new ErrorDisplay( request, response, dxrweb.m_iServerErrorCode, dxrweb.getDXServerInfo() );
			return false;
		}

		// Logged as the download time; this method leaves it at 0, while the ZIP path takes it
		// from doZIP.
		int nDownloadTime = 0;
		try {
			// The browser type is read from the request before doXML2PDF writes the response; a
			// failure in either step is reported as -451.
			StatementNav snav = new StatementNav();
			StatementNav.getBrowserType(request, response);
			snav.doXML2PDF( request, response, baReturn );
		} catch(Exception e) {
			System.out.println( "batchExportXML() ERROR > " + e );
			new ErrorDisplay( request, response, -451 );
			return false;
		}
		
		long lTotalTime = System.currentTimeMillis() - lStartTime;

		// log the rest of these values
		szLog += "," + lDXRRetrieveTime + "," + baReturn.length + "," + nPagesReturned + "," + lTotalTime;
		// Appended without a separator because each collected value already carries its own
		// leading comma.
		if (szLogIndexValues != null)
			szLog += szLogIndexValues;
		MiscFunctions.logPrintln( request, szLog );
		
		// put the values in the log database
		Object[] logValues = new Object[LogDB.COLUMNS.length];
		// The array is sized to all LogDB columns, and only the action, time, page and size slots
		// are filled here.
		logValues[LogDB.ACTION] = "Batch Export"; 
		logValues[LogDB.DXSERVER_TIME] = new Integer( (int)lDXRRetrieveTime );
		logValues[LogDB.DOWNLOAD_TIME] = new Integer( nDownloadTime );
		logValues[LogDB.TOTAL_TIME] = new Integer( (int)lTotalTime );
		logValues[LogDB.PAGE_COUNT] = new Integer( nPagesReturned );
		logValues[LogDB.BUFFER_SIZE] = new Integer( baReturn.length );
		
		LogDB.addEntry( request, logValues );

		return true;
	} // end batchExportXML()

	
	
	
	/*************************************************************************************************/
	/****  batchExportSrchResultsZip *******************************************************************/
	/*************************************************************************************************/
	final boolean batchExportSrchResultsZip( HttpServletRequest request, HttpServletResponse response )
	{
		// Uses the same session lookups and verify security rules as batchExportXML, but always
		// builds and sends the MF string, ignores hide, hpo and index logging, and returns the
		// text export inside a ZIP.
		System.out.println( "batchExportSrhResultsZip()" );
		HttpSession session = request.getSession( false );
		int nNumHits = 0;
		// As in the XML path, a missing or non-numeric batch_numhits leaves the count at 0.
		try { nNumHits = Integer.parseInt( (String)session.getAttribute("batch_numhits") ); } catch(Exception e) {}

		String szURLKey = request.getParameter( "srkey" ); if (szURLKey == null) szURLKey = "";
		SearchRequestData srchRequest = (SearchRequestData)session.getAttribute("SearchRequestData" + szURLKey );
		SearchResultsData srchResults = (SearchResultsData)session.getAttribute("SearchResultsData" + szURLKey );
	
		String szCSnum = request.getParameter( "cs" );
		if (szCSnum != null) {
			srchRequest = (SearchRequestData)session.getAttribute("CS Request " + szCSnum );
			srchResults = (SearchResultsData)session.getAttribute("CS Results " + szCSnum );
			nNumHits = ((Integer)session.getAttribute("CS Batch Numhits " + szCSnum ));			 
		}

		String szLog = "BATCH_SRCH_RESULT_ZIP";
		int nPagesReturned = 0;
		String szReportList = ""; // report list for logging

		String szBatchList = null;
		
		boolean bNewMFCall = session.getAttribute( "BATCH_EXPORT_MF" ) != null;
		
		String szMF = "";
		String szLastMFDrawer = "";
		String szLastMFFolder = "";
		String szLastMFReport = "";
		
		Vector<String> vBatchList = new Vector();
		Vector vChunks = (Vector)session.getAttribute( "chunks" );
		String szChunkIndex = request.getParameter( "chunk" );
		String[] szaBatchList;

		// The batch parameter is always the starting list here; a chunk parameter never splits a
		// chunk string into hit positions in this method.
		szaBatchList = request.getParameterValues( "batch" );
            
		if (szaBatchList != null){
	        Vector vBatchListFromPage = new Vector<String>(Arrays.asList(szaBatchList));
	        System.out.println("vBatchListFromPage " + vBatchListFromPage.toString());
		}		
			
		// In multipage mode, the current page's checked hits are saved and the accumulated
		// BATCH_MULTIPAGESAVE array becomes the list; the page parameter must be numeric.
		if ((session.getAttribute("BATCH_MULTIPAGE") != null) && (session.getAttribute("BATCH_MULTIPAGESAVE") != null)){
			MiscFunctions.saveBatchHits(request, response, Integer.parseInt(request.getParameter("page")), request.getParameterValues("batch"), (SearchResultsBean)session.getAttribute("results") );
			szaBatchList = (String[]) session.getAttribute("BATCH_MULTIPAGESAVE");
		    Vector vBatchListFromSession = new Vector<String>(Arrays.asList(szaBatchList));
		    System.out.println("vBatchListFromSession " + vBatchListFromSession.toString());
		}
		if (szaBatchList == null) {
			System.out.println( "batchExportSrchResultsZip() ERROR - batch parameter is null" );
			return false;
		}

		// default - all may be verified
		boolean[] m_bDisableVS = new boolean[szaBatchList.length];
		for (int i=0;i<szaBatchList.length;i++) m_bDisableVS[i] = false;
		String szVerifySecurity = null;

		// get the value used in place of verify security, for NO verification
		String szNoVSFlag = (String)session.getAttribute( "VERIFY_SECURITY_DISABLE_FLAG" );
		if (szNoVSFlag == null || szNoVSFlag.length() == 0)
			szNoVSFlag = "-NOVS";

		// multiple verify security values are sent, in a comma delited string, along with indercies numbers
		String szVerifyIndex = (String)session.getAttribute( "VERIFY_SECURITY_INDEX" );
		// The verify column must exist in the results, or the export stops with -430 before any
		// hit is read.
		if (szVerifyIndex != null) {
			int nVPos = MiscFunctions.stringVectorFindIgnoreCase( srchResults.m_VColumnLabels, szVerifyIndex );
			if (nVPos == -1) {
				System.out.println( "ReadParams() ERROR - VERIFY_SECURITY_INDEX " + szVerifyIndex + " not found in search results" );
				new ErrorDisplay( request, response, -430 );
				return false;
			}
			szVerifySecurity = "";
		}

		// build the list of original indexes and determine number pages returned
		szBatchList = ""; // reuse the variable
		for (int i=0;i<szaBatchList.length;i++) {
			if (i!=0) szBatchList += ",";
			int nWebIndex = Integer.parseInt( szaBatchList[i] );
			// Each batch value is a position in srchResults.m_hits, and the hit there supplies the
			// original index, page count and locators.
			SearchHit hit = (SearchHit) srchResults.m_hits.elementAt( nWebIndex );
			szBatchList += Integer.toString( hit.m_nOriginalIndex );
			nPagesReturned += hit.m_lTotalPages;
			szReportList += "," + new String( hit.m_szReportLocator );

			// different drawer/folder/report could be selected for each hit - if null, use the drawer from search request
			String szDrawer = srchRequest.m_szDrawer;
			String szFolder = srchRequest.m_szFolder;
			if (hit.m_szDrawerLocator != null) szDrawer = new String(hit.m_szDrawerLocator);
			if (hit.m_szFolderLocator != null) szFolder = new String(hit.m_szFolderLocator);
			String szReport = new String(hit.m_szReportLocator);
		
	        // is this report in the same drawer/folder as the last one from the previous hit? if yes, add to same MF
	        if (szDrawer.equals(szLastMFDrawer) && szFolder.equals(szLastMFFolder)) {
	            if (!szReport.equals(szLastMFReport)) 
	                szMF += "]," + szReport + "[PN";
	            else szMF += " ";
	        } else {
	            // not the same as last drawer/folder - start a new one
	            if (szMF.length() > 0) szMF += "]\";";
	            szMF += "\"" + szDrawer + "\":\"" + szFolder + "\"-\"" + szReport + "[PN";
	        }
	        szMF += hit.m_lDXRPage;
	        szLastMFDrawer = szDrawer; szLastMFFolder = szFolder; szLastMFReport = szReport;			

			// this hit's verify security value, as batchExportXML builds it
			if (szVerifyIndex != null) {
				StringTokenizer tokenizer = new StringTokenizer( szNoVSFlag, "," );
				while (tokenizer.hasMoreTokens()) {
					String szFlag = tokenizer.nextToken();
					if (szDrawer.indexOf( szFlag ) != -1 || szFolder.indexOf( szFlag ) != -1 || szReport.indexOf( szFlag ) != -1) {
						m_bDisableVS[i] = true;
						break;
					}
				}
				if (szVerifySecurity.length() > 0) szVerifySecurity += ',';
				if (m_bDisableVS[i] == false) {
					String szVS = (String)hit.m_VIndexInfo.elementAt( MiscFunctions.stringVectorFindIgnoreCase( srchResults.m_VColumnLabels, szVerifyIndex ) );
					String szVSFormat = (String)session.getAttribute( "VERIFY_SECURITY_FORMAT" );
					if (szVSFormat != null)
						szVS = MiscFunctions.formatString2( szVS, szVSFormat );
					szVerifySecurity += '"' + szVS + '"';
				} else
					szVerifySecurity += "\"##IGNORE\"";
			}
		}

		// add a flag for "Check VS against first page only" 
		if (szVerifyIndex != null && session.getAttribute( "VERIFY_SECURITY_FIRST_PAGE_ONLY" ) != null)
			szVerifySecurity = "##FIRST," + szVerifySecurity;

		// Closes the final drawer and folder group so the server receives a complete MF string.
		if (szMF.length() > 0)
			szMF += "]\"";
		
		System.out.println("batchExportSrchResultsZip() > MF:" + szMF);
		
		szLog += "," + szaBatchList.length + "," + srchRequest.m_szDrawer + "," + srchRequest.m_szFolder + szReportList;

		// retrieve the text data from the dxserver_new
		byte[] baReturn = null;
		DXRWEB dxrweb = new DXRWEB( (String)session.getAttribute( "DXRJAVA_CFG_PATH" ) );
		if (dxrweb.m_szServerIP == null) {
			System.out.println( "batchExportSrchResultsZip() ERROR - new DXRWEB() failed to read dxrjava.cfg" );
			new ErrorDisplay( request, response, -113 );
			return false;
		}

		// set the identifier to be passed to DXServer, if the feature is implemented
		String szIdentifier = (String)session.getAttribute( "SITE_IDENTIFIER" );
		if (szIdentifier != null)
			dxrweb.m_szIdentifier = szIdentifier + "," + (String)session.getAttribute( "UserName" );
		String szSortOrder = request.getParameter("sort");
		if (szSortOrder == null)
		    szSortOrder = (String)session.getAttribute("SORTORDER");                	    		
		if(szSortOrder != null){
            dxrweb.m_szIndexSortOrder = szSortOrder;
            System.out.println("batchExportSrchResultsZip() - szSortOrder = " + szSortOrder);
		}
		
		// With a chunk index and BATCH_EXPORT_MF set, the stored mf_chunks entry replaces the MF
		// string built from the batch list.
		if (szChunkIndex != null) {
			int nChunkIndex = Integer.parseInt( szChunkIndex );
			szBatchList = (String)vChunks.elementAt(nChunkIndex);
			if (bNewMFCall) {
				Vector vMFChunks = (Vector)session.getAttribute( "mf_chunks" );
				szMF = (String)vMFChunks.elementAt(nChunkIndex);
			}
		}
		
		if (szBatchList == null) {
			System.out.println( "batchExportSrchResultsZip() ERROR - batch parameter is null" );
			return false;
		}

		long lStartTime = System.currentTimeMillis();
		try {
			
			// Only the MF string and the verify security list reach the text export; the returned
			// bytes become the single ZIP entry.
			baReturn = dxrweb.batchExportMFTXT( szMF, szVerifySecurity );
			System.out.println("batchExportSrchResultsZip() > Exportacao retornou " + baReturn.length);
	            
			
		} catch(Exception e) {
			System.out.println( "batchExportSrchResultsZip() ERROR > " + e );
			new ErrorDisplay( request, response, -450 );
			return false;
		}
		
		long lDXRRetrieveTime = System.currentTimeMillis() - lStartTime;

		// The server error code is checked separately because the call can return without throwing
		// yet report a failure.
		if (dxrweb.m_iServerErrorCode != 0) {
			System.out.println( "batchExportSrchResultsZip() ERROR - server error code " + dxrweb.m_iServerErrorCode );
			new ErrorDisplay( request, response, dxrweb.m_iServerErrorCode, dxrweb.getDXServerInfo() );
			return false;
		}

		int nDownloadTime = 0;
		System.out.println("batchExportSrchResultsZip() > Inicio zip");		
		// The archive is built fully in memory with one entry named after the request's drawer
		// plus _SrchRes.txt. finish writes the ZIP's closing records before the bytes are taken
		// from baosZIP.
		ByteArrayOutputStream baosZIP = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream( baosZIP );
		zos.setLevel( Deflater.BEST_COMPRESSION );
		try {
			String szTXTName = srchRequest.m_szDrawer + "_SrchRes.txt";
			ZipEntry ze = new ZipEntry( szTXTName );

			System.out.println("batchExportSrchResultsZip() - Zipando statement(s)");
			zos.putNextEntry( ze );
			zos.write( baReturn );
			zos.closeEntry();
			zos.finish();		
			zos.close();
		} catch(Exception e) {
			System.out.println("batchExportSrchResultsZip() ERROR > " + e);
			// ZIP failures show the exception text instead of a numbered error code.
			new ErrorDisplay(request, response, e.toString());
			return false;
		}
		
		try {
			StatementNav snav = new StatementNav();
			StatementNav.getBrowserType(request, response);
			// The download is named batch.zip, and the time doZIP returns is the download time
			// that gets logged.
			snav.m_szFilename = "batch.zip";
			nDownloadTime = snav.doZIP( request, response, baosZIP.toByteArray() );
		} catch(Exception e) {
			System.out.println( "batchExportSrchResultsZip() ERROR > " + e );
			new ErrorDisplay( request, response, -451 );
			return false;
		}
		
		long lTotalTime = System.currentTimeMillis() - lStartTime;

		// log the rest of these values
		szLog += "," + lDXRRetrieveTime + "," + baReturn.length + "," + nPagesReturned + "," + lTotalTime;
		MiscFunctions.logPrintln( request, szLog );
		
		// put the values in the log database
		Object[] logValues = new Object[LogDB.COLUMNS.length];
		logValues[LogDB.ACTION] = "Batch Export"; 
		logValues[LogDB.DXSERVER_TIME] = new Integer( (int)lDXRRetrieveTime );
		logValues[LogDB.DOWNLOAD_TIME] = new Integer( nDownloadTime );
		logValues[LogDB.TOTAL_TIME] = new Integer( (int)lTotalTime );
		logValues[LogDB.PAGE_COUNT] = new Integer( nPagesReturned );
		logValues[LogDB.BUFFER_SIZE] = new Integer( baReturn.length );
		
		// Records the same LogDB action name as the XML path, so the two exports differ only in
		// the text log prefix.
		LogDB.addEntry( request, logValues );

		return true;
	} // end batchExportSrchResultsZip()

}
