/*
 * Exports the hits a user selected from a stored search as XML through the DXR server, then
 * converts that XML to PDF for download. A request passes the session logon check, then
 * batchExportXML builds the batch list. That list comes from a saved chunk, from the request's
 * batch parameters, or from a list kept across result pages. Each display index is mapped to its
 * hit's original index, and a multi-file export string and a verify-security string are assembled
 * along the way. The export is then sent to DXRWEB, StatementNav.doXML2PDF turns the result into
 * the response, and the request is logged to the text log and to LogDB. Failures show an
 * ErrorDisplay code and return false.
 */
package COM.sylelio.stmtservlets;

import COM.psiaustin.dxrweb.DXRWEB;
import COM.psiaustin.dxrweb.SearchHit;
import COM.psiaustin.dxrweb.SearchRequestData;
import COM.psiaustin.dxrweb.SearchResultsData;

import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** Servlet that batch exports selected hits as XML and converts them to PDF */
public class BatchXML extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/** @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response) */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // as SM does for its commands
        HttpSession session = request.getSession(false);
        // getSession(false) creates no new session, so a missing session or one without
        // logon_verified is sent to the Expired page before any session attribute is read.
        if (session == null || session.getAttribute("logon_verified") == null)
        {
            System.out.println("BatchXML > doGet() - no logged-on session, assuming it expired");
            MiscFunctions.callJSP(request, response, "Expired");
            return;
        }
        batchExportXML(request, response);
	}

	/** @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response) */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
		// POST is handled exactly like GET.
		doGet(request, response);
	}

    /** Batch export pages to combined PDF file */
    final boolean batchExportXML(HttpServletRequest request, HttpServletResponse response)
    {
        System.out.println("batchExportXML()");
        HttpSession session = request.getSession(false);
        int nNumHits = 0;
        try
        {
            // A missing or non-numeric batch_numhits leaves nNumHits at 0, since any parse
            // exception is swallowed.
            nNumHits = Integer.parseInt((String) session.getAttribute("batch_numhits"));
        }
        catch (Exception e)
        {
        }
        SearchRequestData srchRequest;
        SearchResultsData srchResults;
        
        // getSearch request and results for the current main query or a CS query (cs = search number)
        String szURLKey = request.getParameter("srkey");
        if (szURLKey == null)
            szURLKey = "";
        
        // The srkey value is a suffix on the session keys, so an absent key selects the plain
        // SearchRequestData and SearchResultsData pair.
        srchRequest = (SearchRequestData) session.getAttribute("SearchRequestData" + szURLKey);           // from the main search query
        srchResults = (SearchResultsData) session.getAttribute("SearchResultsData" + szURLKey);         // from the main search query
        String szCSnum = request.getParameter("cs");
        if (szCSnum != null)
        {
            
            // A cs parameter replaces the main search with the stored CS search of that number,
            // including its own hit count.
            srchRequest = (SearchRequestData) session.getAttribute("CS Request " + szCSnum);
            srchResults = (SearchResultsData) session.getAttribute("CS Results " + szCSnum);
            nNumHits = ((Integer) session.getAttribute("CS Batch Numhits " + szCSnum)).intValue();
        } 

        // Only the presence of hide matters, not its value; the flag is passed through to the
        // export call.
        boolean bShowHideArea = request.getParameter("hide") != null;
        String szLog = "BATCH_XML";
        
        int nPagesReturned = 0;
        String szReportList = "";

        // index values to add to the log for each exported hit
        String szLogIndexes = (String)session.getAttribute("LOG_INDEXES_ON_EXPORT");
        // szLogIndexValues stays null unless LOG_INDEXES_ON_EXPORT is configured, and that null
        // check later decides whether index values are appended to the log.
        String szLogIndexValues = null;
        if(szLogIndexes != null)
            szLogIndexValues = "";

        String szBatchList = null;
        // multi-file export call
        boolean bNewMFCall = session.getAttribute("BATCH_EXPORT_MF") != null;
        String szMF = "";
        String szLastMFDrawer = "";
        String szLastMFFolder = "";
        String szLastMFReport = "";

        // see if this is a batch export following a previous batch export and only the chunk is being specified
        String[] szaBatchList;
        Vector vBatchList = new Vector();       
        Vector vChunks = (Vector) session.getAttribute("chunks");
        String szChunkIndex = request.getParameter("chunk");    // zero based index into the chunk list
        if (szChunkIndex != null)
        {
            // determine batch list from the saved chunk
            int nChunkIndex = Integer.parseInt(szChunkIndex);
            // A chunk is a comma list of indexes, and any ":xx" page suffix is stripped. For
            // example, "3:2,5" becomes the batch list 3 and 5.
            StringTokenizer tokenizer = new StringTokenizer((String) vChunks.elementAt(nChunkIndex), ",");
            while (tokenizer.hasMoreTokens())
            {
                String szBatchHit = tokenizer.nextToken();
                int nColonIndex = szBatchHit.indexOf(":");
                if (nColonIndex != -1)          // reports spanning multiple pages can have :xx at end of each page number
                    szBatchHit = szBatchHit.substring(0, nColonIndex);
                vBatchList.addElement(szBatchHit);
            }
            int nArraySize = vBatchList.size();
            szaBatchList = new String[nArraySize];
            for (int i = 0; i < vBatchList.size(); i++)
            {
                szaBatchList[i] = (String) vBatchList.elementAt(i);
            }
        } 
        else
        {
            szaBatchList = request.getParameterValues("batch");
            if (szaBatchList != null)
            {
                Vector vBatchListFromPage = new Vector(Arrays.asList(szaBatchList));
                System.out.println("vBatchListFromPage " + vBatchListFromPage.toString());
            }
            // save list in between multiple pages
            if (session.getAttribute("BATCH_MULTIPAGE") != null &&
                session.getAttribute("BATCH_MULTIPAGESAVE") != null )
            {
                // When multi-page batching is on, MiscFunctions.saveBatchHits records this page's
                // selections first. The list stored in BATCH_MULTIPAGESAVE then replaces the
                // request's list, so hits picked on earlier pages are included.
                MiscFunctions.saveBatchHits(request, response, Integer.parseInt(request.getParameter("page")),
                        request.getParameterValues("batch"),(SearchResultsBean) session.getAttribute("results"));
                szaBatchList = (String[]) session.getAttribute("BATCH_MULTIPAGESAVE");
                Vector vBatchListFromSession = new Vector(Arrays.asList(szaBatchList));
                System.out.println("vBatchListFromSession " + vBatchListFromSession.toString());
            }
        }
        int nBatchCount = szaBatchList == null ? 0 : szaBatchList.length;

        // disable verify security for hits whose drawer, folder, or report contains a no-VS flag
        boolean[] m_bDisableVS = new boolean[nBatchCount];
        for (int i = 0; i < nBatchCount; i++)
        {
            m_bDisableVS[i] = false;
        }        
        String szVerifySecurity = null;
        String szNoVSFlag = (String) session.getAttribute("VERIFY_SECURITY_DISABLE_FLAG");
        // Without a configured flag, "-NOVS" is used; the value may hold several comma-separated
        // flags.
        if (szNoVSFlag == null || szNoVSFlag.length() == 0)
            szNoVSFlag = "-NOVS";                        
        String szVerifyIndex = (String) session.getAttribute("VERIFY_SECURITY_INDEX");
        // Verify security applies only when VERIFY_SECURITY_INDEX is set, and that index must be a
        // column of the results, else error -430 is shown. An empty szVerifySecurity marks the
        // feature as active.
        if (szVerifyIndex != null)          // null if verify security is not configured
        {
            int nVPos = MiscFunctions.stringVectorFindIgnoreCase(srchResults.m_VColumnLabels, szVerifyIndex);
            if (nVPos == -1)
            {
                System.out.println("ReadParams() ERROR - VERIFY_SECURITY_INDEX " + szVerifyIndex + " not found in search results");
                new ErrorDisplay(request, response, -430);
                return false;
            }
            szVerifySecurity = "";
        }
        if (szaBatchList != null)
        {
            szBatchList = "";
        
            // lookup page index from web (display) index
            for (int i = 0; i < szaBatchList.length; i++)
            {
                if (i != 0)
                    szBatchList += ",";
                // Batch values are positions in the displayed hit list, and the server needs
                // original indexes. For example, display indexes 2 and 0 whose hits have original
                // indexes 7 and 3 give "7,3".
                int nWebIndex = Integer.parseInt(szaBatchList[i]);
                SearchHit hit = (SearchHit) srchResults.m_hits.elementAt(nWebIndex);
                szBatchList += Integer.toString(hit.m_nOriginalIndex);
                // Page totals and report locators are gathered only for the log line; each report
                // locator gets a leading comma.
                nPagesReturned += hit.m_lTotalPages;
                szReportList += "," + new String(hit.m_szReportLocator);

                // set drawer and folder (key): the hit's own drawer or folder if it has one, else the search's
                String szDrawer = srchRequest.m_szDrawer;
                String szFolder = srchRequest.m_szFolder;
                if (hit.m_szDrawerLocator != null)
                    szDrawer = new String(hit.m_szDrawerLocator);
                if (hit.m_szFolderLocator != null)
                    szFolder = new String(hit.m_szFolderLocator);                
                
                // build the multi-file export string
                String szReport = new String(hit.m_szReportLocator);
                // Consecutive hits in one drawer and folder share a group. A new report adds
                // "],report[PN", the same report adds a space, and a new drawer or folder closes
                // the group with ]" and a semicolon. Pages 1 and 2 of R followed by page 5 of S,
                // all in drawer D and folder F, give "D":"F"-"R[PN1 2],S[PN5]" once closed at the
                // end.
                if (bNewMFCall)
                {
                    if (szDrawer.equals(szLastMFDrawer) && szFolder.equals(szLastMFFolder))
                    {
                        if( !szReport.equals(szLastMFReport) )
                            szMF += "]," + szReport + "[PN";
                        else
                            szMF += " ";
                    } 
                    else
                    {
                        if (szMF.length() > 0)
                            szMF += "]\";";
                        szMF += "\"" + szDrawer + "\":\"" + szFolder + "\"-\"" + szReport + "[PN";
                    }
                    // no space after page number
                    szMF += hit.m_lDXRPage;
                    szLastMFDrawer = szDrawer;
                    szLastMFFolder = szFolder;
                    szLastMFReport = szReport;
                } 

                // collect requested index values for the log
                if(szLogIndexes != null)
                {
                    // Log index names are matched case-sensitively against the column labels;
                    // unknown names are skipped, and each found value is added with a leading
                    // comma.
                    StringTokenizer tokenizer = new StringTokenizer(szLogIndexes,",");
                    while(tokenizer.hasMoreTokens())
                    {
                        String szIndex = tokenizer.nextToken();
                        int nVPos = srchResults.m_VColumnLabels.indexOf(szIndex);
                        if(nVPos != -1)
                        {
                            szLogIndexValues += "," + hit.m_VIndexInfo.elementAt(nVPos);
                        }
                    }
                }
                        
                // disable VS if the drawer, folder, or report contain a string
                if( szVerifyIndex != null )
                {
                    // A hit is exempt if any flag token occurs anywhere in its drawer, folder or
                    // report name.
                    StringTokenizer tokenizer = new StringTokenizer(szNoVSFlag,",");
                    while(tokenizer.hasMoreTokens())
                    {
                        String szFlag = tokenizer.nextToken();
                        if (szDrawer.indexOf(szFlag) != -1 || szFolder.indexOf(szFlag) != -1 || szReport.indexOf(szFlag) != -1)
                        {
                            m_bDisableVS[i] = true;
                            break;
                        }
                    }
                    // One comma-separated entry is written per hit, in batch order, so positions
                    // line up with the batch list. Each entry is either the quoted verify value or
                    // "##IGNORE".
                    if (szVerifySecurity.length() > 0)
                        szVerifySecurity += ',';
                    if (!m_bDisableVS[i])
                    {
                        // get vs value
                        int nVPos = MiscFunctions.stringVectorFindIgnoreCase(srchResults.m_VColumnLabels, szVerifyIndex);
                        String szVS = (String) hit.m_VIndexInfo.elementAt(nVPos);
                        // apply format
                        String szVSFormat = (String) session.getAttribute("VERIFY_SECURITY_FORMAT");
                        // The optional VERIFY_SECURITY_FORMAT is applied to the raw index value
                        // before quoting.
                        if (szVSFormat != null)
                            szVS = MiscFunctions.formatString2(szVS, szVSFormat);
                        szVerifySecurity += '\"' + szVS + '\"';
                    }
                    else
                        szVerifySecurity += "\"##IGNORE\"";
                }
            }
        }
        
        // add to beginning of verify security string if required
        if( szVerifyIndex != null )
        {
            // "##FIRST" goes ahead of all per-hit entries when VERIFY_SECURITY_FIRST_PAGE_ONLY is
            // set.
            if( session.getAttribute("VERIFY_SECURITY_FIRST_PAGE_ONLY") != null )
                szVerifySecurity = "##FIRST," + szVerifySecurity;
        }
                       
        // Closes the last open group, since the loop closes a group only when the next one starts.
        if(bNewMFCall && szMF.length() > 0)
            szMF += "]\"";
        
        // log
        szLog += "," + nBatchCount + "," + srchRequest.m_szDrawer + "," + srchRequest.m_szFolder + szReportList;

        byte[] baReturn = null;

        // get DXR java object
        DXRWEB dxrweb = new DXRWEB((String) session.getAttribute("DXRJAVA_CFG_PATH"));
        if (dxrweb.m_szServerIP == null)
        {
            System.out.println("batchExportXML() ERROR - new DXRWEB() failed to read dxrjava.cfg");
            new ErrorDisplay(request, response, -113);
            return false;
        }
        // append site identifier string with username if a site id was retrieved from database
        String szIdentifier = (String) session.getAttribute("SITE_IDENTIFIER");
        // The username is appended only when a site identifier is stored in the session.
        if (szIdentifier != null)
            dxrweb.m_szIdentifier = szIdentifier + "," + (String) session.getAttribute("UserName");

        // add sort order
        String szSortOrder = request.getParameter("sort");
        // A sort parameter on the request overrides the search's original SORTORDER; with neither
        // present, DXRWEB's sort order is left unchanged.
        if (szSortOrder == null)                                                    // use original sort order from search
            szSortOrder = (String) session.getAttribute("SORTORDER");
        if (szSortOrder != null)
        {
            dxrweb.m_szIndexSortOrder = szSortOrder;
            System.out.println("batchExportXML() - szSortOrder = " + szSortOrder);
        }

        // pass through "hitpage only" parameter
        boolean bHitPagesOnly = request.getParameter("hpo") != null;

        // export
        // if a chunk param is given, use the saved chunk instead of the parsed batch list
        if (szChunkIndex != null)
        {
            // With a chunk, the saved chunk string itself, with any ":xx" suffixes intact, becomes
            // the batch list sent to the server, replacing the one built above. In multi-file
            // mode, the MF string saved at the same index is used as well.
            int nChunkIndex = Integer.parseInt(szChunkIndex);
            // get the page from the current search
            szBatchList = (String) vChunks.elementAt(nChunkIndex);
            if (bNewMFCall)
            {
                Vector vMFChunks = (Vector) session.getAttribute("mf_chunks");
                szMF = (String) vMFChunks.elementAt(nChunkIndex);
            }
        }
                
        // Null only when neither a chunk nor any batch hits were given; no error page is shown in
        // that case.
        if(szBatchList == null)
        {            
            System.out.println("batchExportXML() ERROR - batch parameter is null");
            return false;
        }
        long lStartTime = System.currentTimeMillis();            
        try
        {
            // The hit-pages-only parameter is inverted here, so every page is exported unless hpo
            // is present.
            if(bNewMFCall)
                baReturn = dxrweb.batchExportMFXML(szMF, szVerifySecurity, !bHitPagesOnly, bShowHideArea);
            else
                baReturn = dxrweb.searchExportXML(srchRequest, nNumHits, szBatchList, szVerifySecurity, !bHitPagesOnly, bShowHideArea);
        }
        catch (Exception e)
        {
            System.out.println("batchExportXML() ERROR > " + e);
            new ErrorDisplay(request, response, -450);
            return false;
        }
        // Measures only the DXR export; the total time below also includes the PDF conversion.
        long lDXRRetrieveTime = System.currentTimeMillis() - lStartTime;
        // error or warning from the server
        if(dxrweb.m_iServerErrorCode != 0)
        {
            System.out.println("batchExportXML() ERROR - server error code " + dxrweb.m_iServerErrorCode);
            new ErrorDisplay(request, response, dxrweb.m_iServerErrorCode, dxrweb.getDXServerInfo());
            return false;
        }
        // create the file for immediate download to client
        int nDownloadTime = 0;
        try
        {
            // The browser type is determined before doXML2PDF writes the converted document to the
            // response.
            StatementNav snav = new StatementNav();
            StatementNav.getBrowserType(request,response);
            snav.doXML2PDF(request, response, baReturn);
        }
        catch (Exception e)
        {
            System.out.println("batchExportXML() ERROR > " + e);
            new ErrorDisplay(request, response, -451);
            return false;
        }
        long lTotalTime = System.currentTimeMillis() - lStartTime;
        // log
        szLog += "," + lDXRRetrieveTime + "," + baReturn.length + "," + nPagesReturned + "," + lTotalTime;
        if(szLogIndexValues != null)
            szLog += szLogIndexValues;
        MiscFunctions.logPrintln(request,szLog);
        // log to database
        Object[] logValues;
        // The log row is sized to LogDB.COLUMNS and filled through its named index constants;
        // slots not set here stay null.
        logValues = new Object[LogDB.COLUMNS.length];
        logValues[LogDB.ACTION] = "Batch Export";// mode
        logValues[LogDB.DXSERVER_TIME] = new Integer((int)lDXRRetrieveTime);     //lDXRTime
        logValues[LogDB.DOWNLOAD_TIME] = new Integer(nDownloadTime);         	//lDownloadTime
        logValues[LogDB.TOTAL_TIME] = new Integer((int)lTotalTime);         	//lTotalTime
        logValues[LogDB.PAGE_COUNT] = new Integer(nPagesReturned); 		//nPages
        logValues[LogDB.BUFFER_SIZE] = new Integer(baReturn.length);  //lBytes
        LogDB.addEntry(request,logValues);

        return true;
    }
}
