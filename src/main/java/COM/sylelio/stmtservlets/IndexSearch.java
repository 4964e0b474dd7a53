/*
 * Runs statement index searches for a web session: it turns request parameters and session
 * settings into a SearchRequestData, sends it through searchCore to DXRWEB, filters and reshapes
 * the returned hits, and delivers them as a results JSP, an XML reply or a CSV download. The
 * two-argument constructor drives a new search: buildSearchRequestData calls buildCriteria, which
 * may call appendDBDropDownParams and getAlternateKeywordsDB and ends in appendCriteriaExtras.
 * searchCore then runs the search and applies whichever filters session attributes switch on.
 * State moves mainly through HttpSession attributes, so the order in which methods write and read
 * keys such as drawer, folder, criteria, resultspagecount and SearchResultsData matters. The
 * instance fields carry paging and output settings from request building to the results bean,
 * while the static super index table is shared by every instance and filled by
 * loadSuperIndexDBHash.
 */
package COM.sylelio.stmtservlets;

import COM.psiaustin.dxrweb.DXRWEB;
import COM.psiaustin.dxrweb.SearchHit;
import COM.psiaustin.dxrweb.SearchRequestData;
import COM.psiaustin.dxrweb.SearchResultsData;

import java.beans.Beans;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.ColdJNI;

/**
 * Both constructors run a whole request flow and write the response, so creating an instance is
 * how a search or a results page is served; the instance fields carry settings from the helper
 * methods to the SearchResultsBean filled at the end.
 */
public class IndexSearch
{
    /**
     * Sentinel column numbers that correctionFilterRunDate stores in place of a real index column
     * when a RUN_DATE_CORRECTION parameter is REPORT or PAGE; getHitColumn checks them before
     * reading m_VIndexInfo, so a real column at one of these positions could not be read through
     * that path.
     */
    static final int REPORT_COLUMN = 99999;
    static final int PAGE_COLUMN = 88888;

    /**
     * Hits per results page and the DXServer batch size. buildSearchRequestData replaces it from
     * the request, the session or SRESULTS_MAX_HITS; the constructor divides by it to get the page
     * count, so it has to stay above zero.
     */
    int m_nMaxHits = 100;		// Maximum hits returned from DXServer
    /**
     * Zero-based results page; buildSearchRequestData reads it from srpage or srpage1 and clamps
     * it into the range of the last known page count.
     */
    int m_nResultsPage = 0;		// Zero = first page
    /**
     * Output type number passed to the results bean and to StatementNav; checkOutputTypeParams
     * sets it from the request or the session.
     */
    int m_nOutput = 1;
    /**
     * Resolution passed to the results bean; checkOutputTypeParams raises values below 5 to 5.
     */
    int m_nResolution = 100;
    
    /**
     * Maps the upper-cased key DRAWER|FOLDER to a SUPER_INDEX parameter string. Being static it is
     * shared by every session; loadSuperIndexDBHash fills it and searchCore reads it when
     * SUPER_INDEX_DB is set.
     */
    static Hashtable m_hashSuperIndexDB = new Hashtable();

    /***********************************************************************************
    //      loadSuperIndexDBHash
    */
    public static final synchronized boolean loadSuperIndexDBHash(HttpServletRequest request, HttpServletResponse response)
    {
    	// Rebuilds the shared super index table from the SUPER_INDEX table of the LGDB connection
    	// and returns true on success. Returns false when no connection is returned or when any
    	// step throws; in the second case the table may already have been cleared or partly
    	// refilled. The method is static and synchronized, so two reloads cannot interleave.
    	try
    	{
    		request.getSession(false);
            //-----  Open database session
            DBConnection dbc = SessionManager.dbManager.getDBConnection(request, response, "LGDB", true);
            // Returning here happens before the clear below, so a missing connection leaves the
            // previous table contents in place.
            if (dbc == null)
            {
                System.out.println("loadSuperDBHash() ERROR - DBManager.openDB() returned -1");
                return false;
            }

            //-----  Erase old values
            m_hashSuperIndexDB.clear();
            int nCount = 0;

            //-----  Query database
            String szQuery = "SELECT * FROM SUPER_INDEX";
            // The table is cleared before this query runs, so a query that throws leaves the table
            // empty until the next successful reload.
            ResultSet rs = dbc.executeQuery(szQuery);
            while (rs.next())
            {
            	String szDrawer = rs.getString("drawer");
            	String szFolder = rs.getString("folder");
            	String szParams = rs.getString("params");
            	// Builds the key the same way searchCore does, e.g. drawer Loans and folder
            	// Monthly give LOANS|MONTHLY. A second row with the same key replaces the params
            	// of the first.
            	String szKey = szDrawer + "|" + szFolder;
            	szKey = szKey.toUpperCase();
            	System.out.println("loadSuperDBHash() - key = " + szKey);
            	m_hashSuperIndexDB.put(szKey, szParams);
            	nCount++;
            }

            //-----  Finish up
            dbc.cleanup();
            System.out.println("loadSuperDBHash() - Read " + nCount + " super index records");
            return true;
    	}
    	catch (Exception e)
    	{
    		System.out.println("loadSuperDBHash() ERROR - " + e);
    		return false;
    	}
    } // loadSuperIndexDBHash

    /***********************************************************************************
    //      Constructor
    */
    public IndexSearch(HttpServletRequest request, HttpServletResponse response)
    {
        // Flow: check the access cookie, read output settings, build or reuse the search request,
        // apply keyword options, then either run a composite search over several folders or run
        // one search and route its results to an XML reply, StatementNav, the paged constructor or
        // the SearchResults JSP. Exceptions not handled inside end in error code -206.
        SearchResultsData searchResults = null;
        try
        {
        	// A session must already exist; with getSession(false) a missing session gives null
        	// and the first attribute read throws into the outer catch.
        	HttpSession session = request.getSession(false);
        	
            // When checkPHLCookie returns false it has already written an error page, so nothing
            // more is sent.
            if (!checkPHLCookie(request, response))
                return;
            
            // Runs before the bean is filled because it sets m_nOutput and m_nResolution, which
            // the bean and StatementNav read later.
            checkOutputTypeParams(request);
            
            //----- System IDU support
            String szURLKey = request.getParameter("srkey");
            // The srkey value is a suffix that keeps several result sets apart in one session,
            // e.g. srkey=2 reads SearchRequestData2 while no srkey reads SearchRequestData.
            if (szURLKey == null)
                szURLKey = "";
            
            //----- Build search request
            SearchRequestData searchRequest = null;
            // With last, the request saved earlier under SearchRequestData plus the srkey suffix
            // is reused instead of rebuilt. In this class that attribute is written by searchCore
            // when SEARCH_HIT_NAV is set and by getWholeReport, so one of those must have run
            // earlier in the session. A ks parameter, even empty, clears the stored keyword
            // search.
            if (request.getParameter("last") != null)
            {
                //----- Use stuff from previous search
                searchRequest = (SearchRequestData) session.getAttribute("SearchRequestData" + szURLKey);
                System.out.println("IndexSearch() - using previously submitted SearchRequestData");
                System.out.println("IndexSearch() - criteria = " + searchRequest.m_szSearchCriteria);
                //----- If needed, clear search criteria
                if (request.getParameter("ks") != null)
                    searchRequest.m_szKeywordSearch = null;
            }
            else
            {
                //----- Makes the search request
                searchRequest = buildSearchRequestData(request, response);
                // buildSearchRequestData has normally shown its own error page before returning
                // null, so this path only logs and returns.
                if (searchRequest == null)
                {
                    System.out.println("IndexSearch() ERROR - buildSearchRequestData returned null");
                    return;
                }
            }
            
            //----- Process keyword search
            String szKSParam = request.getParameter("ks");
            // An empty ks counts as absent, so it neither sets a keyword search nor stores one;
            // combined with last it still clears the reused keyword search above.
            if (szKSParam != null && szKSParam.length() == 0)
            	szKSParam = null;
            // doQuotesProper wraps the typed text in double quotes, so a keyword phrase reaches
            // the search as one quoted value.
            if (szKSParam != null)
		        searchRequest.m_szKeywordSearch = doQuotesProper(szKSParam);
            // Stores the raw ks text for the update-search page; with a null value setAttribute
            // acts like removeAttribute under the servlet API.
            session.setAttribute("last_keywordsearch", szKSParam);	// For Update Search JSP use
            // These flags only switch on; ks_apind sets both the whole-statement flag and its
            // multi-hit variant.
            if (request.getParameter("ks_ap") != null)
            	searchRequest.m_bKeywordSearchWholeStatement = true;
            if (request.getParameter("ks_ep") != null)
            	searchRequest.m_bKeywordSearchEntirePage = true;
            if (request.getParameter("ks_apind") != null)
            {
                searchRequest.m_bKeywordSearchWholeStatement = true;
                searchRequest.m_bKeywordSearchWholeStatementMultiHit = true;
            }

            //----- Look for composite search
            String[] szaCSFolders = request.getParameterValues("cs_folders");
            // When a lookup key is configured, folders arrive as positions into a session Vector
            // rather than as names, so the raw cs_folders values are discarded.
            String szCSFoldersLookup = (String) session.getAttribute("SESSION_LOOKUP_CS_FOLDERS");
            // Failures inside the try are swallowed: a missing sl_cs_folders leaves szaCSFolders
            // null and the code falls through to a normal search, while a bad position part way
            // through leaves null entries for the remaining folders.
            if (szCSFoldersLookup != null)
            {
                //----- retrieve Session lookup values and store in szaSL_CS_Folders array
                szaCSFolders = null;
                try
                {
                    String[] szaSL_CS_Folders = request.getParameterValues("sl_cs_folders");
                    Vector vSessionCSFolders = (Vector) session.getAttribute(szCSFoldersLookup);
                    szaCSFolders = new String[szaSL_CS_Folders.length];
                    for (int sl = 0; sl < szaSL_CS_Folders.length; sl++)
                    {
                        // Example: sl_cs_folders=2 with the lookup Vector [A, B, C] selects folder
                        // C.
                        int nIndex = Integer.parseInt(szaSL_CS_Folders[sl]);
                        szaCSFolders[sl] = (String) vSessionCSFolders.elementAt(nIndex);
                    }
                }
                catch (Exception ee)
                {
                }
            }
            // On a repeated search the folder list saved at the end of the last composite search
            // wins over both sources above; when none was saved the value becomes null and a
            // normal search runs.
            if (request.getParameter("last") != null)
            {
                //----- Using last search request data
                szaCSFolders = (String[]) session.getAttribute("last_CS_Folders");
            }
            // Composite search reuses one request object and only changes m_szFolder, so every
            // folder is searched with the same criteria; results for folder c are kept under
            // session keys ending in c.
            if (szaCSFolders != null)
            {
                //----- Composite Search - loop through each drawer/folder combo
                for (int c = 0; c < szaCSFolders.length; c++)
                {
                    System.out.println("IndexSearch() ----------- Searching CS Folder " + c + ": " + szaCSFolders[c]);
                    searchRequest.m_szFolder = szaCSFolders[c];
                    // A clone is stored before the search because searchCore may replace
                    // m_szFolder on failover and writes sort settings into the request;
                    // downloadResultsCSV reads these clones for the drawer and folder headings.
                    session.setAttribute("CS Request " + c, searchRequest.clone());
                    ReturnObject roSearchResults = searchCore(request, response, searchRequest);
                    // An error for one folder does not stop the loop; the error code is stored and
                    // older results for the same index are removed, so readers see either CS Error
                    // c or CS Results c.
                    if (roSearchResults.getStatus() == ReturnObject.RETURN_ERROR)
                    {
                        //----- Error
                        session.setAttribute("CS Error " + c, new Integer(roSearchResults.getErrorCode()));
                        session.removeAttribute("CS Results " + c);
                    }
                    else
                    {
                        //----- Success
                        searchResults = (SearchResultsData) roSearchResults.getObject();
                        session.setAttribute("CS Results " + c, searchResults);
                        session.removeAttribute("CS Error " + c);
                        session.setAttribute("CS Batch Numhits " + c, new Integer(searchResults.m_iTotalHits));
                        // m_object2 holds the DXServer IP only when searchCore ran with
                        // SEARCH_HIT_NAV set.
                        session.setAttribute("CS DXServer IP " + c, roSearchResults.m_object2);
                    }
                }
                // CS Count tells readers how many indexed keys to read; keys left from an earlier
                // composite search with more folders stay in the session but fall outside the
                // count.
                session.setAttribute("CS Count", new Integer(szaCSFolders.length));
                session.setAttribute("last_CS_Folders", szaCSFolders);
                // Composite results go straight to the SearchResultsCS page and skip the paging
                // and bean setup below.
                MiscFunctions.callJSP(request, response, "SearchResultsCS");
                return;
            }
            
            //----- Normal search
            ReturnObject roSearchResults = searchCore(request, response, searchRequest);
            // Error 11 is the code searchCore logs as NO HITS; it leads to a no-hits page or error
            // XML rather than the generic error display.
            if (roSearchResults.getStatus() == ReturnObject.RETURN_ERROR)
            {
                if (roSearchResults.getErrorCode() == 11)
                {
                    if (session.getAttribute("AG_CONNECT_XML_SEARCH") != null)
                        AGConnectReturnErrorXML(request, response, 11);
                    else
                        MiscFunctions.callJSP(request, response, "NoHits");
                    return;
                }
                // Other search errors are shown by ErrorDisplay with the code searchCore returned.
                new ErrorDisplay(request, response, roSearchResults.getErrorCode());
                return;
            }
            searchResults = (SearchResultsData) roSearchResults.getObject();
            
            //----- AG Connect XML special
            if (session.getAttribute("AG_CONNECT_XML_SEARCH") != null)
            {
                try
                {
                    AGConnectReturnXML(request, response, searchResults);
                }
                catch (Exception e)
                {
                    AGConnectReturnErrorXML(request, response, -3099);
                }
                return;
            }

            //----- Bypass Search Results JSP
            if (session.getAttribute("BYPASS_SEARCH_RESULTS") != null)
            {
                // With BYPASS_SEARCH_RESULTS the results list is skipped and StatementNav opens
                // hit 0 of the stored results; readParams returning false ends the request.
                StatementNav statementNav = new StatementNav();
                statementNav.m_nHit = 0;
                statementNav.m_nOutput = m_nOutput;
                if (!statementNav.readParams(request, response))
                    return;
                statementNav.doNav(request, response);
                return;
            }
            
            //-----  Finalize
            session.setAttribute("batch_numhits", Integer.toString(searchResults.m_iTotalHits));
            // Ceiling division with a minimum of one page: 250 hits at 100 per page give (249 /
            // 100) + 1 = 3, and 0 hits give (-1 / 100) + 1 = 1 because integer division truncates
            // toward zero.
            int nResultsPageCount = ((searchResults.m_iTotalHits - 1) / m_nMaxHits) + 1;
            // Stored as an Integer because buildSearchRequestData casts it back to Integer when
            // clamping the page number of the next request.
            session.setAttribute("resultspagecount", new Integer(nResultsPageCount));
            // The paged constructor reads this name to choose which JSP to call.
            session.setAttribute("SearchResultsJSP", "SearchResults");

            //-----  DTS results
            if (session.getAttribute("SRESULTS_HITS_PER_PAGE") != null)
            {
                // With SRESULTS_HITS_PER_PAGE set the paged constructor shows page 0; it reads the
                // results back from SearchResultsData plus the srkey suffix, so without
                // SEARCH_HIT_NAV or a whole-report search it shows a not-found error.
                new IndexSearch(request, response, 0);
                return;
            }
            
            //----- Set up Site IDU bean
            SearchResultsBean resultsBean = null;                
            try
            {
                // Beans.instantiate loads the bean class by name through this class's loader; a
                // failure is reported with code -205.
                resultsBean = (SearchResultsBean) Beans.instantiate(getClass().getClassLoader(), "COM.sylelio.stmtservlets.SearchResultsBean");
            }
            catch (Exception e)
            {
                System.out.println("IndexSearch() ERROR - Instantiating SearchResultsBean > " + e);
                new ErrorDisplay(request, response, -205);
                return;
            }
            // Both the page results and the full results are the same object here, unlike the
            // paged constructor, which passes a slice and the full list.
            resultsBean.setResults(searchResults);
            resultsBean.setResultsAll(searchResults);
            resultsBean.setCriteria(searchRequest.m_szSearchCriteria);
            resultsBean.setDrawer(searchRequest.m_szDrawer);
            resultsBean.setFolder(searchRequest.m_szFolder);
            // Report and URL come from session values written elsewhere in the application and may
            // be null.
            resultsBean.setReport((String) session.getAttribute("report"));
            resultsBean.setURL((String) session.getAttribute("URL"));
            resultsBean.setResultsPage(m_nResultsPage);
            resultsBean.setResultsPageCount(nResultsPageCount);
            resultsBean.setOutputType(m_nOutput);
            resultsBean.setResolution(m_nResolution);
            resultsBean.setMaxHits(m_nMaxHits);
            resultsBean.setDXServerTotalHits(searchResults.m_iTotalHits);
            if (session.getAttribute("ENCRYPT_URL_PARAMETERS") != null)
                resultsBean.setKeys((String) session.getAttribute("CRYPTKEY"), (String) session.getAttribute("CRYPT_INIT_VECTOR"));
            // The bean is published as results for the standard JSP and also as results_ plus the
            // srkey value, so custom pages can tell several result sets apart.
            AppServerSpecific.setBeanForJSP(request, response, "results", resultsBean);	// Routine JSP
            if (szURLKey != null && szURLKey.length() > 0)
                AppServerSpecific.setBeanForJSP(request, response, "results_"	+ szURLKey, resultsBean);	// For Custom JSP's
            
            //-----  Call results JSP page
            try 
            {
                // The srkey value is passed on to the JSP so its links keep the same suffix; a
                // failure while calling the JSP is only logged.
                String szCallJSPParams = null;
                if (szURLKey != null && szURLKey.length() > 0)
                    szCallJSPParams = "srkey=" + szURLKey;
                MiscFunctions.callJSP(request, response, "SearchResults", szCallJSPParams);
            }
            catch (Exception e)
            {
                System.out.println("IndexSearch() ERROR - displaying SearchResults.jsp > " + e );
            }
        }
        catch (Exception e)
        {
            // Any exception not handled above, including a missing session or missing stored
            // request on the last path, ends with error code -206.
            System.out.println("IndexSearch() ERROR > " + e);
            new ErrorDisplay(request, response, -206);
        }
    }
    
    /***********************************************************************************
    //      buildSearchRequestData
    */
    final SearchRequestData buildSearchRequestData(HttpServletRequest request, HttpServletResponse response)
    {
    	// Builds the SearchRequestData for a new search, or returns null when a step fails; the
    	// failing step has normally written an error page already. Order matters:
    	// FileBrowser.getPassedDrawerFolderReport must first put drawer and folder into the
    	// session, paging fields must be settled before the start hit is computed, and
    	// buildCriteria must run before the item and report lists. It also changes m_nMaxHits and
    	// m_nResultsPage, which the constructor later uses.
    	HttpSession session = request.getSession(false); // get session handle
        try 
        {
            //-----  Initialize search request data information
            SearchRequestData searchRequest = new SearchRequestData ();

            //-----  Build search request data from passed parameters
            if (!FileBrowser.getPassedDrawerFolderReport(request, response))
                return null;
            //-----  Get drawer and folder names from session
            searchRequest.m_szDrawer = (String) session.getAttribute("drawer");
            // Drawer and folder are trimmed only after the null checks, since trimming null would
            // throw.
            if (searchRequest.m_szDrawer == null)
            {
                System.out.println("buildSearchRequestData() ERROR - session drawer is null");
                new ErrorDisplay(request, response, -201);
                return null;
            }
            searchRequest.m_szDrawer = searchRequest.m_szDrawer.trim();
            searchRequest.m_szFolder = (String) session.getAttribute("folder");
            if (searchRequest.m_szFolder == null)
            {
                System.out.println("buildSearchRequestData() ERROR - session folder is null");
                new ErrorDisplay(request, response, -202);
                return null;
            }
            searchRequest.m_szFolder = searchRequest.m_szFolder.trim();
            // With FOLDER_SELECTION the folder is left out of this log line; searchCore uses the
            // same flag to decide between the item list and the report list in its log entry.
            if (session.getAttribute("FOLDER_SELECTION") != null)
            {
                System.out.println("buildSearchRequestData() - drawer = " + searchRequest.m_szDrawer);
            }
            else
            {
                System.out.println("buildSearchRequestData() - drawer = " + searchRequest.m_szDrawer + " folder = " + searchRequest.m_szFolder);
            }
            
            //-----  Get maxhits
            try
            {
            	// Precedence: the maxhits parameter, else the session maxhits value, else 100; a
            	// parseable SRESULTS_MAX_HITS then overrides all of them. Example: maxhits=25 in
            	// the request with SRESULTS_MAX_HITS set to 50 gives 50.
            	m_nMaxHits = Integer.parseInt(request.getParameter("maxhits"));
            }
            catch (Exception ioe)
            {
            	try
            	{
            		m_nMaxHits = Integer.parseInt((String) session.getAttribute("maxhits"));
            	}
            	catch (Exception ex)
            	{
            		m_nMaxHits = 100;
            	}
            }
            //-----  DTS results
            try 
            {
                m_nMaxHits = Integer.parseInt((String) session.getAttribute("SRESULTS_MAX_HITS"));
            }
            catch (Exception e)
            {
            }
            // Saving the value lets a later request without maxhits, such as a paging link, keep
            // the same page size.
            session.setAttribute("maxhits", Integer.toString(m_nMaxHits));	// set maxhits in session

            //-----  Get results page
            String szResultsPage = request.getParameter("srpage");
            // srpage is zero-based and is parsed outside a local try, so a non-numeric value
            // throws into the outer catch and ends with -212, unlike a bad srpage1, which is
            // ignored.
            if (szResultsPage != null)
            {
            	m_nResultsPage = Integer.parseInt(szResultsPage);
            }
            else
            {
            	//-----  Look for srpage1 (results hit navigation link which is 1-based for the user's viewing pleasure)
            	szResultsPage = request.getParameter("srpage1");
            	try
            	{
            		// srpage1 is one-based, so srpage1=3 gives page 2; when it is missing or not a
            		// number the parse throws and the page stays at its current value, 0 for a new
            		// instance.
            		m_nResultsPage = Integer.parseInt(szResultsPage) - 1;
            	}
            	catch (Exception e)
            	{
                }
            }
            // Clamps below at zero, e.g. srpage1=0 gives -1 and becomes 0.
            if (m_nResultsPage < 0)
                m_nResultsPage = 0;
            // The upper clamp uses the page count stored by the previous search: with 3 pages
            // stored, srpage=7 becomes page 2.
            Integer NResultsPageCount = (Integer) session.getAttribute("resultspagecount");
            if (NResultsPageCount != null)		// Not set when we aren't doing a search (e.g., direct to doc)
            {
                if (m_nResultsPage >= NResultsPageCount.intValue())
                    m_nResultsPage = NResultsPageCount.intValue() - 1;
            }
            
            //-----  Set start hit
            searchRequest.m_iStartHit = (m_nResultsPage * m_nMaxHits) + 1;
            // The start hit set just above is one-based: page 2 with 100 hits per page starts at
            // hit 201.
            searchRequest.m_iMaxHits = m_nMaxHits;
            
            //-----  Build search criteria
            ReturnObject rsCriteria = buildCriteria(request, response);		// Note - also Adds essential values to session
            // A failed buildCriteria has already shown its error page, so this returns null
            // without another message.
            if (rsCriteria.m_nStatus != ReturnObject.RETURN_OK)
                return null;
            // An empty or null criteria string is refused with -204, so a search never goes out
            // without criteria from this path.
            searchRequest.m_szSearchCriteria = rsCriteria.getString();
            if (searchRequest.m_szSearchCriteria == null || searchRequest.m_szSearchCriteria.length() == 0)
            {
                System.out.println("buildSearchRequestData() ERROR - Criteria is null or empty");
                new ErrorDisplay(request, response, -204);
                return null;
            }
            // The raw criteria are saved because buildCriteria reads them back on paging requests
            // instead of rebuilding them from form fields.
            session.setAttribute("criteria", searchRequest.m_szSearchCriteria);	// Needed by results JSP thread
            System.out.println("buildSearchRequestData() - criteria = " + searchRequest.m_szSearchCriteria);
            // From a normal criteria build this holds the assembled KW keyword search, which is an
            // empty string when no KW fields were sent, and it replaces m_szKeywordSearch; the
            // constructor can still override it from ks.
            if (rsCriteria.m_object2 != null)
                searchRequest.m_szKeywordSearch = (String) rsCriteria.m_object2;
        
            //----- Build report that contains the items (statements) we want to search
            if (session.getAttribute("FOLDER_SELECTION") != null)
            {
                // Without allitems the selected items are joined with commas, e.g. combinedlist
                // values A and B give A,B.
                String szAll = request.getParameter("allitems");
                if (szAll == null)
                {
                    String szCombinedList = null;
                    String[] szaCombinedList = request.getParameterValues("combinedlist");
                    if (szaCombinedList != null)
                    {
                        szCombinedList = "";
                        for (int i = 0; i < szaCombinedList.length; i++)
                        {
                            if (i != 0)
                                szCombinedList += ",";
                            szCombinedList += szaCombinedList[i];
                        }
                    }                           
                    searchRequest.m_szCombinedList = szCombinedList;
                    // With no selection in this request, a paging request reuses the items saved
                    // earlier, while a new search leaves the list null. szResultsPage holds srpage
                    // or, when srpage is missing, srpage1, so both paging forms count here.
                    if (searchRequest.m_szCombinedList != null)
                        session.setAttribute("items_selected", searchRequest.m_szCombinedList);	// Saved for statement list JSP thread
                    else
                    {
                        if (szResultsPage != null)		// Do not reset szCombinedList if a new search is being done
                            searchRequest.m_szCombinedList = (String) session.getAttribute("items_selected");	// Use previously saved items
                    }
                    System.out.println("buildSearchRequestData() - combinedlist = " + searchRequest.m_szCombinedList);
                }
            }
            
            //----- Build report that contains the lists of reports we want to search
            if (session.getAttribute("REPORT_SELECTION") != null)
            {
                // Same selection rules as the item list above, applied to reports under
                // REPORT_SELECTION.
                String szAll = request.getParameter("allreports");
                if (szAll == null)
                {
                    String szListReports = null;
                    String[] szaListReports = request.getParameterValues("listreports");
                    if (szaListReports != null)
                    {
                        szListReports = "";
                        for (int i = 0; i < szaListReports.length; i++)
                        {
                            if (i != 0)
                                szListReports += ",";
                            szListReports += szaListReports[i];
                        }
                    }
                               
                    //----- Handle Report From/To filter
                    String szReportStart = request.getParameter("rpt_from");
                    String szReportEnd = request.getParameter("rpt_to");
                    // A from/to pair replaces any listreports selection with the names in the
                    // session Vector all_reports that fall in the inclusive string range: from B
                    // to D over [A, B, C, D, E] gives B,C,D, while D1 would sort above D and be
                    // left out. An empty match gives an empty string, which is still stored as the
                    // selection.
                    if (szReportStart != null && szReportEnd != null)
                    {
                        szListReports = "";
                        Vector vReports = (Vector) session.getAttribute("all_reports");
                        for (int r = 0; r < vReports.size(); r++)
                        {
                            String szReport = (String) vReports.elementAt(r);
                            if (szReport.compareTo(szReportStart) >= 0 && szReport.compareTo(szReportEnd) <= 0)
                            {
                                if (szListReports.length() != 0)
                                	szListReports += ",";
                                szListReports += szReport;
                            }
                        }
                    }

                    //----- Finish up
                    searchRequest.m_szListReports = szListReports;
                    if (searchRequest.m_szListReports != null)
                        session.setAttribute("reports_selected", searchRequest.m_szListReports);	// Saved for statement list JSP thread
                    else
                    {
                        if (szResultsPage != null)		// Do not reset szListReports if a new search is being done
                            searchRequest.m_szListReports = (String) session.getAttribute("reports_selected");	// Use previously saved items
                    }
                    System.out.println("buildSearchRequestData() - listreports = " + searchRequest.m_szListReports);
                }
                // multiplereports=yes clears the list after it has been saved to the session, so
                // the saved selection stays while this search runs without a report list.
                String szMultipleReports = request.getParameter("multiplereports");
                if (szMultipleReports != null && szMultipleReports.equalsIgnoreCase("yes"))
                    searchRequest.m_szListReports = null;
            }

            //----- Report filter lists
            String szReportFilterStart = request.getParameter("rf_start");
            String szReportFilterEnd = request.getParameter("rf_end");
            // The two bounds are put in ascending string order before building the filter:
            // rf_start=M and rf_end=C give "C"-"M~" with each bound in double quotes.
            if (szReportFilterStart != null && szReportFilterEnd != null)
            {
                String szTempLow, szTempHigh;
                if (szReportFilterStart.compareTo(szReportFilterEnd) <= 0)
                {
                    szTempLow = szReportFilterStart;
                    szTempHigh = szReportFilterEnd;
                }
                else
                {
                    szTempLow = szReportFilterEnd;
                    szTempHigh = szReportFilterStart;
                }
                searchRequest.m_szReportFilter = "\"" + szTempLow + "\"-\"" + szTempHigh + "~\"";
            }

            //----- Omit cookie report
            String szCookieReport = (String) session.getAttribute("COOKIE_REPORT Value");
            // A session cookie report replaces any report list built above.
            if (szCookieReport != null)
                searchRequest.m_szListReports = szCookieReport;

            //----- Advanced highlighting
            if (session.getAttribute("ADVANCED_HIGHLIGHT") != null)
                searchRequest.m_bAdvancedHighlight = true;
            
            //----- Statement line only
            if (session.getAttribute("SRESULTS_LINE_ONLY") != null || request.getParameter("rl") != null)
                searchRequest.m_bLineOnly = true;
            
            return searchRequest;
        } 
        catch (Exception e) 
        {
            // Any exception while building the request is reported with -212 and the caller gets
            // null.
            System.out.println("buildSearchRequestData() ERROR > " + e);
            new ErrorDisplay(request, response, -212);
            return null;
        }
    } // buildSearchRequestData

    /***********************************************************************************
    //      buildCriteria
    */
    final ReturnObject buildCriteria(HttpServletRequest request, HttpServletResponse response)
    {
        // Builds the criteria string, comma-separated INDEX=VALUE terms, and the keyword search
        // string, returned as the ReturnObject string and m_object2. It starts from the security
        // criteria, may clear or replace them, adds drop-down picks, walks the numbered fields
        // index1/criteria1/op1, index2 and so on, then appends session-driven extras. With
        // DIRECT_TO_RESULTS and no index1 parameter it returns right after the cookie step. On
        // failure it shows an error page itself and returns ReturnObject.newErrorHandled().
        try 
        {
        	HttpSession session = request.getSession(false); // get session handle
        	
            //-----  Start criteria with transcluded security index setting
            String szSecurity = (String) session.getAttribute("rep_login");
            // With DYNAMIC_SECURITY_INDEX set, the security term becomes that index name joined to
            // the session Security Value, e.g. ACCT and 123 give ACCT=123.
            String szDynamicSecurityIndex = (String) session.getAttribute("DYNAMIC_SECURITY_INDEX");
            if (szDynamicSecurityIndex != null)
            {
                String szCookieSecurity = (String) session.getAttribute("Security Value");
                szSecurity = szDynamicSecurityIndex + "=" + szCookieSecurity;
            }

            //-----  Resolve session lookup tables (Security Lookup)
            String szIndexLookup = (String) session.getAttribute("SESSION_LOOKUP_SECURITY_INDEX");
            String szValueLookup = (String) session.getAttribute("SESSION_LOOKUP_SECURITY_VALUE");
            // Both lookup keys name session Vectors, and sl_sindex and sl_svalue are positions
            // into them. The security term is first set to a lookup-error value, so any failure
            // inside the try leaves that value in place rather than the earlier rep_login term.
            if (szIndexLookup != null && szValueLookup != null)
            {
                //----- Get indexes from session
                szSecurity = "SECURITY=LOOKUP_ERROR";
                try
                {
                    Vector vSessionIndexes = (Vector) session.getAttribute(szIndexLookup);
                    int nIndex = Integer.parseInt(request.getParameter("sl_sindex"));
                    String szIndex = (String) vSessionIndexes.elementAt(nIndex);
                    
                    //----- Get values from session
                    Vector vSessionValues = (Vector) session.getAttribute(szValueLookup);
                    String szValueIndex = request.getParameter("sl_svalue");
                    int nValueIndex = Integer.parseInt(szValueIndex);
                    String szValue = (String) vSessionValues.elementAt(nValueIndex);
                    
                    //----- Finish up
                    if (szValue.indexOf(',') != -1)
                    {
                        //-----  There are multiple values
                        szSecurity = "";
                    	// A value containing commas expands into one term per part: index REP with
                    	// value A,B gives REP=A,REP=B.
                    	StringTokenizer tokenizer = new StringTokenizer(szValue, ",");
                        while (tokenizer.hasMoreTokens())
                        {
                            if (szSecurity.length() > 0)
                                szSecurity += ',';
                            szSecurity += szIndex + "=" + tokenizer.nextToken();
                        }
                    }
                    else
                        szSecurity = szIndex + "=" + szValue;
                    
                    //----- This value is remembered by the application for later use
                    session.setAttribute("sl_svalue", szValueIndex);
                }
                catch (Exception ee)
                {
                }
            }
            System.out.println("buildCriteria() - Security = " + szSecurity);
            // szSecurity is kept apart from szCriteria because later steps test user field names
            // against it even after szCriteria has been cleared or replaced.
            String szCriteria = szSecurity;

            //----- Remove security if needed
            String szFlags = (String) session.getAttribute("SECURITY_INDEX_DISABLE_FLAG");
            // The flag list holds substrings; if any one occurs in the session drawer or folder
            // name the criteria start empty. Example: flags TEST,DEMO and folder DEMOFOLDER clear
            // the criteria. szSecurity is kept, so the secure-index test still applies to form
            // fields.
            if (szFlags != null)
            {
                String szDrawer = (String) session.getAttribute("drawer");
                String szFolder = (String) session.getAttribute("folder");
                
                //----- Check flags
                boolean bDisableSecurity = false;
                StringTokenizer tokenizer = new StringTokenizer(szFlags, ",");
                while (tokenizer.hasMoreTokens())
                {
                    String szFlag = tokenizer.nextToken();
                    if (szDrawer.indexOf(szFlag) != -1 || szFolder.indexOf(szFlag) != -1)
                    {
                        bDisableSecurity = true;
                        break;
                    }
                }
                
                //----- Finish up
                if (bDisableSecurity)
                    szCriteria = "";
            }
            
            //-----  Cookie search
            if (session.getAttribute("COOKIE_SEARCH_SELECTION") != null)
            {
                // cookieval all restores the security term; otherwise cookieval is a position in
                // the session Vector cookie_options, and that option string becomes the whole
                // criteria. A missing cookieval or bad position throws and ends with -211.
                try
                {
                    //----- Get cookie_options from session
                    Vector vCookieOptions = (Vector) session.getAttribute("cookie_options");
                    //----- Get cookie criteria that user selected
                    String szCookieVal = request.getParameter("cookieval");
                    //----- Use cookie criteria as our search criteria
                    if (szCookieVal.equalsIgnoreCase("all"))
                        szCriteria = szSecurity;
                    else
                    {
                        szCriteria = (String) vCookieOptions.elementAt(Integer.parseInt(szCookieVal));
                    }
                }
                catch (Exception e)
                {
                    //-----  FAILED! abort
                    System.out.println("buildCriteria() ERROR - COOKIE_SEARCH_SELECTION processing failed > " + e);
                    new ErrorDisplay(request, response, -211);
                    return ReturnObject.newErrorHandled();
                }
            }
            
            //----- Direct to Results
            if (session.getAttribute("DIRECT_TO_RESULTS") != null && request.getParameter("index1") == null)
                return appendCriteriaExtras(request, szCriteria);
            
            //----- Build search criteria based on dropdownlist value from form
            if (session.getAttribute("DBDROPDOWNLIST") != null)
            {
                //----- Append selection from User
                szCriteria = appendDBDropDownParams(request, response, szCriteria);
            }
            // appendDBDropDownParams returns null after writing its own error page, so this only
            // passes the failure on.
            if (szCriteria == null)
                return ReturnObject.newErrorHandled();
            //----- Treat the dropdown index as a secure index
            String szDDIndex = (String) session.getAttribute("DROPDOWNINDEX");
            // The drop-down index is added to szSecurity with a placeholder value, leaving
            // szCriteria unchanged, so form fields naming that index are rejected by the
            // secure-index test. Example: REP=1 with DROPDOWNINDEX ACCT becomes
            // REP=1,ACCT=[dbdropdown].
            if (szDDIndex == null)
                szDDIndex = (String) session.getAttribute("SEARCH_DROPDOWN_INDEX");
            if (szDDIndex != null)
                szSecurity += "," + szDDIndex + "=[dbdropdown]";

            //----- Process criteria text box fields
            String szDateFormatSwap = (String) session.getAttribute("DATE_FORMAT_SWAP");
            String szAlternateKWIndex = (String) session.getAttribute("ALTERNATE_KEYWORD_DB_INDEX");
            Vector vIndexes = new Vector(), vOps = new Vector(), vCriteriaValues = new Vector();
            String szKeywordSearch = null;
            Vector vKeywordSearchAnds = new Vector(), vKeywordSearchOrs = new Vector();
            boolean bRefinedSearch = false;
            int nCounter = 0;
            // nCounter starts at 1 and grows on every pass, including passes ended by continue, so
            // a blank value skips one field while the first field with a missing index or criteria
            // parameter ends the loop.
            for (boolean bDone = false; !bDone;)
            {
                nCounter++;
                
                //-----  Get parameter index values for this item
                String szIndexName = request.getParameter("index" + nCounter);
                String szCriteriaValue = request.getParameter("criteria" + nCounter);
                String szOperator = request.getParameter("op" + nCounter);
                // A missing operator means equality.
                if (szOperator == null)
                	szOperator = "=";
                // Starts-with becomes equality with a trailing wildcard, e.g. SMI becomes SMI*; an
                // empty value is left as is and is skipped below.
                if (szOperator.equalsIgnoreCase("SW"))		// Starts with
                {
                    //----- Replace SW with = and * suffix
                    szOperator = "=";
                    if (szCriteriaValue != null && szCriteriaValue.length() > 0)
                        szCriteriaValue += "*";
                }
                
                //-----  Refine search
                boolean bRefineCheck = false;
                int nRefineDefault = 1;
                Vector vRefineIndexes = new Vector(), vRefineValues = new Vector();
                // REFINE_SEARCH is a default minimum followed by index/minimum pairs: 3,NAME,5
                // means a minimum of 3 except 5 for NAME. A default below 1 becomes 1 and an empty
                // setting gives 1 with no pairs. An unpaired index name throws and ends with -215.
                String szRefineParams = (String) session.getAttribute("REFINE_SEARCH");
                if (szRefineParams != null)
                {
                    bRefineCheck = true;
                    if (szRefineParams.length() != 0)
                    {
                    	StringTokenizer tokenizer = new StringTokenizer(szRefineParams, ",");
                        nRefineDefault = Integer.parseInt(tokenizer.nextToken());
                        if (nRefineDefault < 1) 
                            nRefineDefault = 1;
                        while (tokenizer.hasMoreTokens())
                        {
                            vRefineIndexes.addElement(tokenizer.nextToken());
                            vRefineValues.addElement(tokenizer.nextToken());
                        }
                    }
                    else
                        nRefineDefault = 1;
                }
                
                //-----  Add parameter index values to criteria if values valid
                if (szIndexName != null && szCriteriaValue != null)
                {
                    //-----  Trim entry for leading and trailing spaces
                    szCriteriaValue = szCriteriaValue.trim();
                    // Values are trimmed first, so a value of spaces only counts as blank and is
                    // skipped.
                    if (szCriteriaValue.length() < 1)
                        continue;
                    // KW fields never go into the criteria string. A field goes into the OR list
                    // when its own andor value or the next field's andor value is or: index1=KW,
                    // criteria1=loan and andor2=or put loan in the OR list.
                    if (szIndexName.equals("KW"))
                    {
                        //-----  Keyword search
                        String szAndOrBefore = request.getParameter("andor" + nCounter);
                        String szAndOrAfter = request.getParameter("andor" + (nCounter + 1));
                        if (szAndOrBefore != null && szAndOrBefore.equals("or") || 
                    		szAndOrAfter != null && szAndOrAfter.equals("or"))
                            vKeywordSearchOrs.addElement(szCriteriaValue);
                        else
                            vKeywordSearchAnds.addElement(szCriteriaValue);
                        continue;
                    }
                    // For the index named by DATE_FORMAT_SWAP, slashes are removed and an
                    // 8-character value without a wildcard has its first four and last four
                    // characters swapped: ABCDEFGH becomes EFGHABCD.
                    if (szDateFormatSwap != null && szDateFormatSwap.equalsIgnoreCase(szIndexName))
                    {
                        //----- Swap incoming date format to yyyymmdd format as needed (incoming mmddyyyy)
                        szCriteriaValue = MiscFunctions.stringReplace(szCriteriaValue, "/", "");	// Strip out any delimiters that got thru
                        if (szCriteriaValue.length() == 8 && szCriteriaValue.indexOf('*') == -1)
                            szCriteriaValue = szCriteriaValue.substring(4, 8) + szCriteriaValue.substring(0, 4);
                    }
                    // A field meets the refine rule when its minimum is positive and the value has
                    // no wildcard or its first * sits at or beyond the minimum: with minimum 3,
                    // SMI* (wildcard at 3) qualifies and SM* does not. One qualifying field is
                    // enough for the whole search.
                    if (bRefineCheck)
                    {
                        //----- Do refine search checks
                    	int nMinLength = nRefineDefault;
                    	int nFound = vRefineIndexes.indexOf(szIndexName);
                    	if (nFound != -1)
                    	    nMinLength = Integer.parseInt((String) vRefineValues.elementAt(nFound));
                        int nWildPos = szCriteriaValue.indexOf("*");
                        if (nMinLength > 0  && (nWildPos == -1 || nWildPos >= nMinLength))
                            bRefinedSearch = true;
                    }
                    //-----  Check indexName validity
                    if (szSecurity.indexOf(szIndexName) != -1)
                    {
                        //-----  Security index - just log the attempt and ignore the criteria
                        System.out.println("buildCriteria() - Attempted violation of secure index " + szIndexName + " - skipping");
                        // The secure-index test above is a substring match on szSecurity, so a
                        // field name found anywhere in that string, including inside a longer
                        // index name or a value, is dropped from the criteria.
                        continue;
                    }
                    //-----  Add to search criteria
                    if (szCriteria.length() != 0)
                        szCriteria += ',';
                    // Name and value are each wrapped in double quotes, e.g. NAME with = and SMI*
                    // adds "NAME"="SMI*" after a comma when criteria already exist.
                    szCriteria += doQuotesProper(szIndexName) + szOperator + doQuotesProper(szCriteriaValue);
                    vIndexes.addElement(szIndexName);
                    vOps.addElement(szOperator);
                    vCriteriaValues.addElement(szCriteriaValue);
                    
                    //-----  Add alternate keywords for search if needed
                    if (szAlternateKWIndex != null)
                    {
                        // Alternate keywords from the database are added as extra terms for the
                        // same index without quotes, e.g. value car with alternate auto adds
                        // ,NAME=auto; they are not recorded in the revision Vectors.
                        if (szIndexName.equals(szAlternateKWIndex))
                        {
                            Vector vAlternates = getAlternateKeywordsDB(request, response, szCriteriaValue);
                            if (vAlternates != null)
                            {
                                for (int v = 0; v < vAlternates.size(); v++)
                                    szCriteria += (',' + szIndexName + szOperator + (String) vAlternates.elementAt(v));
                            }
                        }
                    }
                }
                else
                    bDone = true;
            }

            //-----  Assemble keyword search into standard format
            if (vKeywordSearchAnds.size() == 1 && vKeywordSearchOrs.size() == 0)
                szKeywordSearch = (String) vKeywordSearchAnds.elementAt(0);
            else
            {
                // One AND term alone or one OR term alone is used as is. Otherwise AND terms
                // become +term plus a space and OR terms ~term plus a space, with a + between the
                // groups: ANDs a, b and ORs c, d give +a +b +~c ~d . With no KW fields both lists
                // are empty and the result is an empty string.
                if (vKeywordSearchAnds.size() == 0 && vKeywordSearchOrs.size() == 1)
                    szKeywordSearch = (String) vKeywordSearchOrs.elementAt(0);
                else
                {
                    szKeywordSearch = "";
                    for (int i = 0; i < vKeywordSearchAnds.size(); i++)
                    {
                        szKeywordSearch += ('+' + (String) vKeywordSearchAnds.elementAt(i) + ' ');
                    }
                    if (vKeywordSearchOrs.size() > 0)
                    {
                        if (vKeywordSearchAnds.size() > 0)
                            szKeywordSearch += '+';
                        for (int i = 0; i < vKeywordSearchOrs.size(); i++)
                        {
                            szKeywordSearch += ('~' + (String) vKeywordSearchOrs.elementAt(i) + ' ');
                        }
                    }
                }
            }
            // Slashes are doubled after assembly, so a/b reaches the search as a//b.
            szKeywordSearch = MiscFunctions.stringReplace(szKeywordSearch, "/", "//");

            //----- Store search data for possible future search revision need
            if (request.getParameter("cs_folders") != null)
            {
                //----- Composite search
                session.setAttribute("Last Comp Search Indexes", vIndexes);
                // Composite and normal searches keep separate revision data, chosen by whether the
                // cs_folders parameter was sent.
                session.setAttribute("Last Comp Search Ops", vOps);
                session.setAttribute("Last Comp Search Values", vCriteriaValues);
                session.setAttribute("Last Comp Search Drawer", (String) session.getAttribute("drawer"));
                session.setAttribute("Last Comp Search Folder", (String) session.getAttribute("folder"));
            }
            else
            {
                //----- Normal search
                session.setAttribute("Last Search Indexes", vIndexes);
                session.setAttribute("Last Search Ops", vOps);
                session.setAttribute("Last Search Values", vCriteriaValues);
                session.setAttribute("Last Search Drawer", (String) session.getAttribute("drawer"));
                session.setAttribute("Last Search Folder", (String) session.getAttribute("folder"));
            }
            
            //-----  Do refine search checks
            if (request.getParameter("srpage") != null || request.getParameter("srpage1") != null)
            {
                //----- Use previous search
                szCriteria = (String) session.getAttribute("criteria");	// Unformatted (for composite search)
            }
            else
            {
                //-----  New criteria (from input text fields) check if refine is required
                if (session.getAttribute("REFINE_SEARCH") != null)
                {
                    //-----  Make sure refine search requirements are met
                    if (!bRefinedSearch)
                    {
                        // Only new searches reach this check: on a paging request (srpage or
                        // srpage1 present) the criteria built above are discarded and the criteria
                        // saved by buildSearchRequestData are reused, so paging keeps the original
                        // search even if form fields changed. With REFINE_SEARCH set, a new search
                        // needs at least one field that met the refine rule, else -102.
                        System.out.println("IndexSearch() - Search must be refined!  Returning error code -102");
                        new ErrorDisplay(request, response, -102);
                        return ReturnObject.newErrorHandled();
                    }
                }
            }
            
            //-----  Add static indexes and values to the search
            ReturnObject rsCriteria = appendCriteriaExtras(request, szCriteria);
            // Extras are appended on both paths, including the reused paging criteria.
            System.out.println("buildCriteria() - szCriteria = " + rsCriteria.getString());
            // The keyword string rides back in m_object2 for buildSearchRequestData.
            rsCriteria.m_object2 = szKeywordSearch;
            return rsCriteria;
        }
        catch (Exception e)
        {
            // Any exception in criteria building, such as a bad REFINE_SEARCH setting or a missing
            // security string, ends with -215.
            System.out.println("buildCriteria() ERROR - getting search criteria > " + e);
            new ErrorDisplay(request, response, -215);
            return ReturnObject.newErrorHandled();
        }
    } // buildCriteria
    
    /***********************************************************************************
    //      appendCriteriaExtras
    */
    static final ReturnObject appendCriteriaExtras(HttpServletRequest request, String szOrigCriteria)
    {
        // Appends session-configured terms to a criteria string in a fixed order: fudge index
        // variants, correction index terms, forced indexes, then the version-sensitive index. It
        // is static so DTSSearchGetFirstPage can use it without a built request, and its status is
        // always RETURN_OK.
        HttpSession session = request.getSession(false); // get session handle
        String szCriteria = szOrigCriteria;
        
        //-----  Add templated variations of the fudge index value
        String szIndexFudgeParameters = (String) session.getAttribute("INDEX_FUDGE");
        // INDEX_FUDGE is an index name followed by templates. When the name occurs in the
        // criteria, the text between the next = and the next comma is taken as the value and each
        // template adds another term with [VALUE] replaced. Example: criteria "ACCT"="12" and
        // templates 0[VALUE] and [VALUE]X add ACCT=0"12" and ACCT="12"X, quotes included.
        if (szIndexFudgeParameters != null)
        {
        	StringTokenizer tokenizer = new StringTokenizer(szIndexFudgeParameters, ",");
            String szFudgeIndex = tokenizer.nextToken();
            int nFudgeIndexPos = szCriteria.indexOf(szFudgeIndex);
            if (nFudgeIndexPos != -1)
            {
                //----- This search involves the Fudge index - need to find the value
                int nEqualsPos = szCriteria.indexOf('=', nFudgeIndexPos);
                int nEndPos = szCriteria.indexOf(',', nEqualsPos);
                if (nEndPos == -1)
                    nEndPos = szCriteria.length();
                String szOriginalValue = szCriteria.substring(nEqualsPos + 1, nEndPos);
                //-----  Add the fudge indexes
                while (tokenizer.hasMoreTokens())
                {
                    String szTemplate = tokenizer.nextToken();
                    szCriteria += ("," + szFudgeIndex + "=" + MiscFunctions.stringReplace(szTemplate, "[VALUE]", szOriginalValue));
                }
            }
        }

        //-----  Include correction index if it has been set
        boolean bNoCorrection = request.getParameter("nocrct") != null;
        // nocrct turns off both these correction terms and the correction filters in searchCore.
        // With CORRECTION_INDEX CR the criteria gain CR=C,CR=R and the correction date index with
        // a wildcard.
        if (!bNoCorrection)
        {
            String szCrIndex = (String) session.getAttribute("CORRECTION_INDEX");
            if (szCrIndex != null)
            {
                if (szCriteria.length() > 0)
                    szCriteria += ",";
                szCriteria += (szCrIndex + "=C," + szCrIndex + "=R");
                String szCrDateIndex = (String) session.getAttribute("CORRECTION_DATE_INDEX");
                szCriteria += ("," + szCrDateIndex + "=*");
            }
        }

        //-----  Add all static force index items
        String szAllForceIndex = (String) session.getAttribute("FORCEINDEX");
        // A forced index is added with a wildcard only when its name is not already a substring of
        // the criteria: FORCEINDEX DATE,TYPE over criteria containing DATE adds ,TYPE=*.
        if (szAllForceIndex != null)
        {
            //-----  Add force indexes if not already specified in criteria
            StringTokenizer tokenizer = new StringTokenizer(szAllForceIndex, ",");
            while (tokenizer.hasMoreTokens())
            {
                String szForceIndex = tokenizer.nextToken();
                if (szCriteria.indexOf(szForceIndex) == -1)
                    szCriteria += ("," + szForceIndex + "=*");
            }
        }

        //----- Version Sensitive support
        String szDrawer = (String) session.getAttribute("drawer");
        String szFolder = (String) session.getAttribute("folder");
        // A session VSManager may name a version index for the current drawer and folder; it is
        // added with a wildcard unless already present.
        VSManager vsm = (VSManager) session.getAttribute("vsmanager");
        if (vsm != null)
        {
            String szVSIndex = vsm.getVSIndex(szDrawer, szFolder);
            if (szVSIndex != null)
            {
                if (szCriteria.indexOf(szVSIndex) == -1)
                    szCriteria += ("," + szVSIndex + "=*");
            }
        }
        
        // Returns the new string with RETURN_OK.
        return new ReturnObject(szCriteria, ReturnObject.RETURN_OK);
    }
    
    /***********************************************************************************
    //      appendDBDropDownParams
    */
    final String appendDBDropDownParams(HttpServletRequest request, HttpServletResponse response, String szCriteria)
    {
    	// Appends drop-down picks to the criteria and returns the new string, or null after an
    	// error page. dbdropdown is a position in the session Vector DBDROPDOWNLIST, with -1
    	// selecting the listed values and -2 standing for nothing picked; a non-numeric value
    	// counts as 0. With a drop-down index name configured the picks become INDEX=value terms;
    	// otherwise one of two configured special flows runs, and with neither the criteria come
    	// back unchanged.
    	HttpSession session = request.getSession(false); // get session handle
        //-----  Get dbdropdown selected value
        String szDropPick = request.getParameter("dbdropdown");
        // The parameter is required in this configuration; its absence is reported with -216.
        if (szDropPick == null)
        {
            System.out.println("appendDBDropDownParams() - dbdropdown parameter is required with current configuration");
            new ErrorDisplay(request, response, -216);
            return null;
        }
        System.out.println("appendDBDropDownParams() - dbdropdown found = " + szDropPick);
        int nValue;
        try
        {
            nValue = Integer.parseInt(szDropPick);
        }
        catch (Exception nfe)
        {
            nValue = 0;
        }

        //-----  Verify list of choices is in the session
        Vector vList = (Vector) session.getAttribute("DBDROPDOWNLIST");
        // The list may be missing only when -2 was sent.
        if (vList == null && nValue != -2)
        {
            System.out.println("appendDBDropDownParams() ERROR - DBDROPDOWNLIST = null");
            new ErrorDisplay(request, response, -217);
            return null;
        }

        //-----  Standard way...
        String szDDIndex = (String) session.getAttribute("DROPDOWNINDEX");
        if (szDDIndex == null)
            szDDIndex = (String) session.getAttribute("SEARCH_DROPDOWN_INDEX");
        if (szDDIndex != null)
        {
            //-----  Handle "Enter optional search criteria in textbox" optional feature
            String szEntered = request.getParameter("dbentered");
            // A typed value is accepted only if it equals an entry of the list; it is added as
            // INDEX=value with a trailing * when SWS is set. The code then carries on, so -1 or
            // the picked positions below add further terms.
            if (szEntered != null && szEntered.length() > 0)
            {
                //-----  Validate value
                if (vList.indexOf(szEntered) == -1)
                {
                    System.out.println("appendDBDropDownParams() ERROR - Entered value not validated by list");
                    new ErrorDisplay(request, response, -203);
                    return null;
                }
                //-----  Add user-entered value to criteria
                if (szCriteria.length() != 0)
                    szCriteria += ',';
                szCriteria += (szDDIndex + '=' + szEntered);
                szDropPick = "";		// Cheap way around strange if()
                //-----  Wildcard?
                if (session.getAttribute("SWS") != null)
                    szCriteria += "*";
            }
            
            //-----  If dropdown has display ALL or subset of ALL, add those selections as well
            if (nValue == -1)
            {
                // -1 adds at most the first 64 list values and returns without the SWS wildcard: a
                // list of 100 entries adds positions 0 to 63.
                int nCount = vList.size();
                if (nCount > 64)
                    nCount = 64;        // Limit "all display" to 64 values
                for (int nID = 0; nID < nCount; nID++)
                {
                    if (szCriteria.length() != 0)
                        szCriteria += ',';
                    szCriteria += (szDDIndex + '=' + (String) vList.elementAt(nID));
                }
                return szCriteria;
            }
            
            //-----  Multiple pick check
            String[] szaPicks = request.getParameterValues("dbdropdown");
            // Every dbdropdown value is parsed as a list position; a non-numeric value throws out
            // of this method into buildCriteria's catch (-215). Example: picks 0 and 2 over [A, B,
            // C] add ACCT=A,ACCT=C, each with * when SWS is set.
            System.out.println("appendDBDropDownParams() - form passed " + szaPicks.length + " dbdropdown params");
            for (int i = 0; i < szaPicks.length; i++)
            {
                if (szCriteria.length() != 0)
                    szCriteria += ',';
                int nPick = Integer.parseInt(szaPicks[i]);
                szCriteria += (szDDIndex + '=' + (String) vList.elementAt(nPick));
                //-----  Wildcard?
                if (session.getAttribute("SWS") != null)
                    szCriteria += "*";
            }
        }
        else
        {
            //-----  Account entry special
            if (session.getAttribute("NATCITY") != null)
            {
                // In this flow the index name comes from the index1 parameter and the typed
                // account from enterverify.
                System.out.println("appendDBDropDownParams() - Acme");
                String szNCIndex = request.getParameter("index1");
                if (szNCIndex == null)
                {
                    System.out.println("appendDBDropDownParams() Acme ERROR - need index1 parameter");
                    new ErrorDisplay(request, response, "index1 parameter required");
                    return null;
                }
                //-----  Make sure account number is valid
                String szEnteredAccount = request.getParameter("enterverify");
                boolean bValidateEntry = false;
                // NATCITY_SecLevel must be an Integer in the session. At level 6 or above any
                // non-empty typed account is accepted; below that it must equal a list entry.
                int nSecLevel = ((Integer) session.getAttribute("NATCITY_SecLevel")).intValue();
                if (nSecLevel >= 6) 
                {
                    //-----  Enterverify (text entry without validation) must be supplied
                    if (szEnteredAccount != null && szEnteredAccount.length() > 0)
                        bValidateEntry = true;
                }
                else
                {
                    //-----  Validate entry
                    if (szEnteredAccount != null)
                    {
                        //-----  Search through the dropdown list
                        for (int k = 0; k < vList.size(); k++)
                        {
                            if (szEnteredAccount.equals((String) vList.elementAt(k)))
                            {
                                bValidateEntry = true;
                                break;
                            }
                        }
                    }
                }
                
                //-----  Finish up
                if (bValidateEntry)
                {
                    if (szCriteria.length() != 0)
                        szCriteria += ',';
                    szCriteria += (szNCIndex + "=" + szEnteredAccount);
                }
                else
                {
                    //-----  Entered account is invalid or security level not high enough - what did use select from the dropdown?
                    if (nValue == -2)
                    {
                        System.out.println("appendDBDropDownParams() Acme - Entered account is invalid (nothing picked from dropdown)");
                        new ErrorDisplay(request, response, "No Statements of Activity found.<br>Please hit the back button on your browser");
                        return null;
                    }
                    if (nValue == -1)
                    {
                        //-----  Add all selections
                        for (int j = 0; j < vList.size(); j++)
                        {
                            if (szCriteria.length() != 0)
                                szCriteria += ',';
                            szCriteria += (szNCIndex + "=" + (String) vList.elementAt(j));
                        }
                        return szCriteria;
                    }
                    //-----  Add item user picked from dropdown
                    if (szCriteria.length() != 0)
                        szCriteria += ',';
                    // Without an accepted typed account the drop-down decides: -2 is an error
                    // page, -1 adds every list value with no 64-value cap, and any other number
                    // adds that list position.
                    szCriteria += (szNCIndex + "=" + (String) vList.elementAt(nValue));
                }
                return szCriteria;
            }
            
            //----- Rep ID dropdown (VFDB)
            String szType = (String) session.getAttribute("VFDB_DROPDOWN");
            // A missing VFDB_DROPDOWN becomes an empty string so the case-insensitive comparisons
            // do not throw; only the two named types enter the Rep ID flow.
            if (szType == null)
                szType = new String();
            if (szType.equalsIgnoreCase("fnic") || szType.equalsIgnoreCase("transamerica"))
            {
                System.out.println("appendDBDropDownParams() - Globex/Initech");
                String szDxrIndex = (String) session.getAttribute("VFDB_DXR_QUERY_MATCH");
                
                //----- All personal Rep IDs (-1)
                String szLen = (String) session.getAttribute("VFDB_QUERY_FIELD_LEN");
                // VFDB_QUERY_FIELD_LEN must parse as a number, since it sets how many trailing
                // characters are kept.
                int nLen = Integer.parseInt(szLen);
                if (nValue == -1)
                {
                    //-----  First check for 0 count of personal Rep ID's
                    int nPersonalRepIDCount = ((Integer) session.getAttribute("fnic_personal_id_count")).intValue();
                    // -1 takes as many entries from the start of the list as
                    // fnic_personal_id_count says, and a count of zero is reported as an invalid
                    // request.
                    if (nPersonalRepIDCount == 0)
                    {
                        System.out.println("appendDBDropDownParams() ERROR - Globex/Initech - 'All My Personal Rep IDs' (-1) was selected but no personal ID's exist in database");
                        new ErrorDisplay(request, response, "No personal Rep ID's found in database.  Request is invalid");
                        return null;
                    }
                    //-----  Add those selections as well
                    for (int nID = 0; nID < nPersonalRepIDCount; nID++)
                    {
                        if (szCriteria.length() != 0)
                            szCriteria += ',';
                        //-----  DXR stores only the last nLen characters of Rep IDs, so truncate as needed
                        String szMatch = (String) vList.elementAt(nID);
                        // Keeps the last nLen characters: 0001234567 with nLen 6 gives 234567,
                        // while a shorter value such as 123 is kept whole.
                        int nCut = szMatch.length() - nLen;
                        if (nCut < 0) 
                            nCut = 0;
                        szMatch = szMatch.substring(nCut);
                        //-----  Reformat sqldb result value to dxr-type value
                        szCriteria += (szDxrIndex + '=' + szMatch);
                    }
                    return szCriteria;
                }
                //-----  Add user selections
                if (szCriteria.length() != 0)
                    szCriteria += ',';
                //-----  DXR stores only the last nLen characters of Rep IDs, so we get the real value from sqldb and truncate as needed
                String szMatch = (String) vList.elementAt(nValue);
                int nCut = szMatch.length() - nLen;
                if (nCut < 0)
                    nCut = 0;
                szMatch = szMatch.substring(nCut);
                szCriteria += (szDxrIndex + '=' + szMatch);
            }
        }
        return szCriteria;
    } // appendDBDropDownParams

    /***********************************************************************************
    //      checkOutputTypeParams
    */
    public void checkOutputTypeParams(HttpServletRequest request)
    {
    	// Output type and resolution each come from the request, else from the session, else a
    	// default (1 and 100), and are written back to the session so later requests without
    	// parameters keep them.
    	HttpSession session = request.getSession(false); // get session handle
        m_nOutput = 1;
        try
        {
            m_nOutput = (new Integer(request.getParameter("output"))).intValue();
        }
        catch (Exception ioe)
        {
            try
            {
                m_nOutput = (new Integer((String) session.getAttribute("output"))).intValue();
            }
            catch (Exception e)
            {
            }
        }
        m_nResolution = 100;
        try
        {
            m_nResolution = (new Integer(request.getParameter("resolution"))).intValue();
        }
        catch (Exception ioe)
        {
            try
            {
                m_nResolution = (new Integer((String) session.getAttribute("resolution"))).intValue();
            }
            catch (Exception e)
            {
            }
        }
        if (m_nResolution < 5)
            m_nResolution = 5;		// this gets us from 0 (not set) to at least 5
        System.out.println("checkOutputTypeParams() - output type = " + m_nOutput);
        // Resolution is raised to at least 5 before saving, with no upper limit; output is saved
        // as given.
        session.setAttribute("output", Integer.toString(m_nOutput));
        session.setAttribute("resolution", Integer.toString(m_nResolution));
    }
    
    /***********************************************************************************
    //      checkPHLCookie
    */
    public boolean checkPHLCookie(HttpServletRequest request, HttpServletResponse response)
    {
    	HttpSession session = request.getSession(false); // get session handle
        if (session.getAttribute("PHL_COOKIE") != null && session.getAttribute("NOSECURITY") == null)
        {
            //----- Set up coldJNI
            ColdJNI coldJNI = new ColdJNI();
            //----- Get contract number from user
            String szContractNum = request.getParameter("criteria1");
            coldJNI.setContractNum(szContractNum);
            //----- Get producer and agency numbers from session
            String szProducerAccess = (String) session.getAttribute("PHL_ProducerAccess");
            coldJNI.setProfAgentData(szProducerAccess);
            String szAgencyAccess = (String) session.getAttribute("PHL_AgencyAccess");
            coldJNI.setProfAgencyData(szAgencyAccess);
            String szAcid = (String) session.getAttribute("PHL_Acid");
            coldJNI.setAcID(szAcid);
            System.out.println("IndexSearch() Umbrella - ContractNum: " + szContractNum + "  Prod: " + szProducerAccess + "  Agency: " + szAgencyAccess + "  ACid: " + szAcid);
            //----- Make JNI call to MQ
            coldJNI.initializeMQ();
            coldJNI.getData();
            // A non-zero return code means the call itself failed; its error message is shown.
            if (coldJNI.getReturnCode() != 0)
            {
                System.out.println("IndexSearch() Umbrella ERROR - coldJNI.getReturnCode() returned:  " + coldJNI.getErrorMsg());
                new ErrorDisplay(request, response, "The MQ call denied access to the search.<br>Error:  " + coldJNI.getErrorMsg());
                return false;
            }
            //----- MQ returns "Y" that we can continue, "N" that we should not
            if (!coldJNI.getResult().equalsIgnoreCase("Y"))
            {
                // The call worked but its answer was not Y, so the search is refused with the
                // returned message.
                System.out.println("IndexSearch() Umbrella ERROR - coldJNI.getResult() returned:  " + coldJNI.getResult() + " - " + coldJNI.getErrorMsg());
                new ErrorDisplay(request, response, coldJNI.getErrorMsg());
                return false;
            }
        }
        return true;
    } // checkPHLCookie

    /***********************************************************************************
    //      DTSSearchGetFirstPage
    */
    public static final long DTSSearchGetFirstPage(HttpServletRequest request, HttpServletResponse response)
    {
        // Runs a search for the first hit of a direct-to-statement request and returns that hit's
        // first report page, or 0 after writing a no-hits page, error XML or an error page. The
        // criteria are DIRECT_TO_STATEMENT_INDEX set to the quoted directsearch parameter, or
        // rep_login when that index name is empty, plus appendCriteriaExtras. Drawer, folder and
        // DIRECT_TO_STATEMENT_INDEX must be in the session, else the exception path gives -207.
        try 
        {
            //-----  Initialize search request data information
            SearchRequestData searchRequest = new SearchRequestData ();
            HttpSession session = request.getSession(false); // get session handle
            
            //-----  Get drawer and folder names from session
            searchRequest.m_szDrawer = (String) session.getAttribute("drawer");
            searchRequest.m_szDrawer = searchRequest.m_szDrawer.trim();
            searchRequest.m_szFolder = (String) session.getAttribute("folder");
            searchRequest.m_szFolder = searchRequest.m_szFolder.trim();
            
            //-----  Set start hit
            searchRequest.m_iStartHit = 1;
            
            //-----  Build search criteria
            String szIndex = (String) session.getAttribute("DIRECT_TO_STATEMENT_INDEX");
            // An empty index name selects the security criteria instead of a direct value.
            if (szIndex.length() > 0)
            {
                //----- Use direct to statement index/value
                String szDirectSearch = request.getParameter("directsearch");
                if (szDirectSearch != null)
                    szDirectSearch = doQuotesProper(szDirectSearch);
                searchRequest.m_szSearchCriteria = szIndex + "=" + szDirectSearch;
            }
            else
            {
                //----- Security 
                searchRequest.m_szSearchCriteria = (String) session.getAttribute("rep_login");
            }
            // Extras are added exactly as for a normal search so forced, correction and version
            // indexes apply here too.
            searchRequest.m_szSearchCriteria = appendCriteriaExtras(request, searchRequest.m_szSearchCriteria).getString();
            
            //-----  Make search call
            ReturnObject roSearchResults = searchCore(request, response, searchRequest);
            if (roSearchResults.getStatus() == ReturnObject.RETURN_ERROR)
            {
                if (roSearchResults.getErrorCode() == 11)
                {
                    if (session.getAttribute("AG_CONNECT_XML_SEARCH") != null)
                        AGConnectReturnErrorXML(request, response, 11);
                    else
                        MiscFunctions.callJSP(request, response, "NoHits");
                    return 0;
                }
                new ErrorDisplay(request, response, roSearchResults.getErrorCode());
                return 0;
            }
            SearchResultsData searchResults = (SearchResultsData) roSearchResults.getObject();
            
            //-----  Return the first page number
            SearchHit hit = (SearchHit) (searchResults.m_hits.elementAt(0));
            // The report locator and its page count are stored so later navigation can stay within
            // this report.
            session.setAttribute("report", new String(hit.m_szReportLocator));
            session.setAttribute("total", Long.toString(hit.m_lTotalPages));	// Set the total page count for this report (to aid in advancing smartly off page bounds of this report)
            // The hit's server page minus its page within the report, plus one, is where the
            // report starts: server page 57 that is page 5 of its report gives 53.
            return (hit.m_lDXRPage - hit.m_lCurrentPage) + 1;
        }
        catch (Exception e)
        {
            System.out.println("DTSSearchGetFirstPage() - ERROR > " + e);
            new ErrorDisplay(request, response, -207);
            return 0;
        }
    } // DTSSearchGetFirstPage

    //----------------------------------------------------------------------------------------
    // search core
    //----------------------------------------------------------------------------------------
    // This method can be used to call search from any place in the application
    static final ReturnObject searchCore(HttpServletRequest request, HttpServletResponse response, SearchRequestData searchRequest)
    throws Exception
    {
        // Runs one search and post-processes it, returning a ReturnObject that holds
        // SearchResultsData or an error code. Order: build a text log line and LogDB values,
        // create DXRWEB from the session config path, apply sort and time settings, search with up
        // to two failover folders (or build whole-report hits), write the LogDB entry, map server
        // errors, run the enabled filters and column changes, then store results in the session
        // when SEARCH_HIT_NAV is set. It changes the caller's request: sort fields and, on
        // failover, m_szFolder.
        HttpSession session = request.getSession(false); // get session handle
        
        //-----  Create Log file entry
        String szLog = "SEARCH," + searchRequest.m_szDrawer;
        // Example log line without FOLDER_SELECTION: drawer D, folder F, no report list and
        // criteria C give SEARCH,D,F,[ALL REPORTS],C.
        if (session.getAttribute("FOLDER_SELECTION") == null)
        {
            szLog += ("," + searchRequest.m_szFolder + ",");
            if (searchRequest.m_szListReports != null)
                szLog += (searchRequest.m_szListReports);
            else
                szLog += "[ALL REPORTS]";
        }
        else
        {
            if (searchRequest.m_szCombinedList != null)
                szLog += ("," +	searchRequest.m_szCombinedList);
            else
                szLog += "[ALL ITEMS]";
        }
        szLog += ("," + searchRequest.m_szSearchCriteria);
        
        //----- Prepare LogDB values in event we use it
        Object[] logValues = new Object[LogDB.COLUMNS.length];
        logValues[LogDB.ACTION] = "Search";
        logValues[LogDB.DRAWER] = searchRequest.m_szDrawer;
        logValues[LogDB.FOLDER] = searchRequest.m_szFolder;
        if (session.getAttribute("FOLDER_SELECTION") == null)
            logValues[LogDB.REPORTS] = searchRequest.m_szCombinedList;
        else
            logValues[LogDB.REPORTS] = searchRequest.m_szListReports;
        logValues[LogDB.SEARCH_CRITERIA] = searchRequest.m_szSearchCriteria;
        logValues[LogDB.KEYWORD_CRITERIA] = searchRequest.m_szKeywordSearch;
        // Start time for the DXServer time written to LogDB and for the elapsed time in the final
        // log line.
        long lStartTime = System.currentTimeMillis();
        
        //-----  Create DXR servelet object
        DXRWEB dxrweb = new DXRWEB ((String) session.getAttribute("DXRJAVA_CFG_PATH"));
        // A null server IP marks a config file that DXRWEB could not read; this returns -113
        // before any search.
        if (dxrweb.m_szServerIP == null)		// Catch config failure
        {
            System.out.println("searchCore() ERROR - new DXRWEB() failed to read dxrjava.cfg");
            return ReturnObject.newError(-113);
        }
        //----- Add site identifier
        String szIdentifier = (String) session.getAttribute("SITE_IDENTIFIER");
        // The identifier sent to the server is the site identifier and user name joined by a
        // comma.
        if (szIdentifier != null)
            dxrweb.m_szIdentifier = szIdentifier + "," + (String) session.getAttribute("UserName");
        
        //----- Reports index sort order and direction
        String szSortOrder = request.getParameter("sort");
        // Request parameters win over session settings for sort order and direction; with neither,
        // the request keeps its current values.
        if (szSortOrder == null)
            szSortOrder = (String) session.getAttribute("SORTORDER");
        if (szSortOrder != null)
        {
            searchRequest.m_szIndexSortOrder = szSortOrder;
            System.out.println("searchCore() - szSortOrder = " + szSortOrder);
        }
        String szSortDirection = request.getParameter("sortdir");
        if (szSortDirection == null)
            szSortDirection = (String) session.getAttribute("SORTDIRECTION");
        if (szSortDirection != null)
        {
            searchRequest.m_szIndexSortDirection = szSortDirection;
            System.out.println("searchCore() - szSortDirection = " + szSortDirection);
        }
        
        //----- Max time
        String szDXServerMaxTime = (String) session.getAttribute("DXSERVER_SEARCH_MAX_TIME");
        if (szDXServerMaxTime != null)
            searchRequest.m_iMaxTime = Integer.parseInt(szDXServerMaxTime);
        
        //----- Search
        SearchResultsData searchResults = null;
        String szGetWholeCriteria = (String) session.getAttribute("SEARCH_CRITERIA_GET_WHOLE_REPORT");
        // When the criteria equal the configured whole-report criteria exactly, getWholeReport
        // builds page-one hits for the listed reports instead of searching.
        if (szGetWholeCriteria == null || !searchRequest.m_szSearchCriteria.equals(szGetWholeCriteria))
        {
            try
            {
                //----- Set timestamp checker so that we can detect unexpected thread confusion
                long lSearchTimestamp = System.currentTimeMillis();
                // The timestamp is stored before the call and compared after it: if another
                // request in this session started a search meanwhile, the stored value differs,
                // and this result is logged and dropped with -230.
                session.setAttribute("SearchTimestamp", new Long(lSearchTimestamp));
                
                //----- Make search call
                searchResults = dxrweb.SearchRequest(searchRequest);
                
                //----- Compare search timestamp to make sure we are not processing an abandoned thread (timing determines if thread is 'seen' and killed or not)
                Long LSearchTimestampCheck = (Long) session.getAttribute("SearchTimestamp");
                // The attribute is read back as a Long, so it must not be replaced with another
                // type elsewhere.
                if (LSearchTimestampCheck.longValue() != lSearchTimestamp)
                {
                    System.out.println("IndexSearch() ERROR - SearchTimestamp session value has changed.  An abandoned servlet thread recieved search results from DXServer.  Ignoring...");
                    long lDXSTime = System.currentTimeMillis() - lStartTime;
                    logValues[LogDB.DXSERVER_TIME] = new Integer((int) lDXSTime);
                    LogDB.addEntry(request, logValues);
                    return ReturnObject.newError(-230);
                }
                
                //------------------------------------------------------------
                //----- Failover
                //------------------------------------------------------------
                for (int nFailover = 1; nFailover <= 2; nFailover++)
                {
                    // Each failover folder is tried only while the previous attempt still reported
                    // error 11: if folder A has no hits and SEARCH_FAILOVER_FOLDER1 is B, B is
                    // searched and its hits kept. The new folder stays in searchRequest, while the
                    // LogDB values already hold folder A.
                    if (dxrweb.m_iServerErrorCode == 11)
                    {
                        String szFailoverFolder = (String) session.getAttribute("SEARCH_FAILOVER_FOLDER" + nFailover);
                        if (szFailoverFolder != null)
                        {
                            searchRequest.m_szFolder = szFailoverFolder;
                            dxrweb.m_iServerErrorCode = 0;
                            searchResults = dxrweb.SearchRequest(searchRequest);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // An exception from the search call is logged to both logs with its elapsed time
                // and returned as -208.
                MiscFunctions.logPrintln(request, szLog + ",ERROR");
                System.out.println("IndexSearch() ERROR in DXRWEB.SearchRequest > " + e);
                long lDXSTime = System.currentTimeMillis() - lStartTime;
                logValues[LogDB.DXSERVER_TIME] = new Integer((int) lDXSTime);
                LogDB.addEntry(request, logValues);
                return ReturnObject.newError(-208);
            }
        }
        else
        {
            //----- Whole report requested
            ReturnObject roResults = getWholeReport(session, request, searchRequest);
            // A whole-report failure is returned directly, without a LogDB entry.
            if (roResults.getStatus() != ReturnObject.RETURN_OK)
            {
                MiscFunctions.logPrintln(request, szLog + ",ERROR");
                return roResults;
            }
            searchResults = (SearchResultsData) roResults.getObject();
        }
        
        //----- Update log entry
        long lDXSTime = System.currentTimeMillis() - lStartTime;
        // Hit counts in the LogDB entry are zero when no results object came back.
        logValues[LogDB.DXSERVER_TIME] = new Integer((int) lDXSTime);
        if (searchResults == null)
        {
            logValues[LogDB.SEARCH_HITS_RETURNED] = new Integer(0);
            logValues[LogDB.SEARCH_HITS_TOTAL] = new Integer(0);
        }
        else
        {
            logValues[LogDB.SEARCH_HITS_RETURNED] = new Integer(searchResults.m_iHitsReturned);
            logValues[LogDB.SEARCH_HITS_TOTAL] = new Integer(searchResults.m_iTotalHits);
        }
        LogDB.addEntry(request, logValues);
        
        //----- Check for errors
        if (dxrweb.m_iServerErrorCode == 11)
        {
        	// Error 11 is logged as NO HITS and returned as error 11, which callers turn into a
        	// no-hits response.
        	MiscFunctions.logPrintln(request, szLog + ",NO HITS");
            return ReturnObject.newError(11);	// Standard site response
        }
        if (dxrweb.m_iServerErrorCode != 0)
        {
        	MiscFunctions.logPrintln(request, szLog + ",ERROR");
            System.out.println("IndexSearch() ERROR - dxrweb.SearchRequest returned error " + dxrweb.m_iServerErrorCode);
            // Other server errors carry DXServer info along with the code.
            return ReturnObject.newError(dxrweb.m_iServerErrorCode, dxrweb.getDXServerInfo());
        }
        // The filters below each subtract their removals from m_iHitsReturned, so they need it to
        // match the hit Vector size at the start; a mismatch is refused with -220.
        if (searchResults.m_iHitsReturned != searchResults.m_hits.size())
        {
        	MiscFunctions.logPrintln(request, szLog + ",ERROR");
            System.out.println("IndexSearch() ERROR - searchResults.m_iHitsReturned != searchResults.m_hits.size()");
            return ReturnObject.newError(-220);
        }
        
        //----- Verify COMBINE
        if (session.getAttribute("VERIFY_COMBINE") != null)
        {
            // The combine check runs on the unfiltered hits and stops the search with its error
            // code.
            int nError = verifyCombine(request, response, searchResults);
            if (nError != 0)
                return ReturnObject.newError(nError);
        }
        
        //----- Statement filters
        boolean bNoCorrection = request.getParameter("nocrct") != null;
        // Filters run in this order: first statement page only, static exclusion, correction
        // codes, run-date correction. Each lowers m_iHitsReturned but leaves m_iTotalHits, so the
        // total still counts the server's hits.
        if (session.getAttribute("SRESULTS_FIRST_STMT_PAGE_ONLY") != null)
            firstStmtPageFilter(request, response, searchResults);
        if (session.getAttribute("SFilter") != null)
            staticFilter(request, response, searchResults);
        if (!bNoCorrection && session.getAttribute("CORRECTION_INDEX") != null)
            correctionFilter(request, response, searchResults);
        if (!bNoCorrection && session.getAttribute("RUN_DATE_CORRECTION") != null)
            correctionFilterRunDate(request, response, searchResults);
        
        //----- Check for SUPER_INDEX_DB
        if (session.getAttribute("SUPER_INDEX_DB") != null)
        {
            // Looks up the shared table with the same upper-cased DRAWER|FOLDER key the loader
            // built, using the folder after any failover; SUPER_INDEX is removed when there is no
            // entry so a value from an earlier drawer does not linger.
            String szKey = searchRequest.m_szDrawer + "|" + searchRequest.m_szFolder;
            szKey = szKey.toUpperCase();
            System.out.println("SUPER_INDEX_DB - trying to get key = " + szKey);
            String szSuperDB = (String) m_hashSuperIndexDB.get(szKey);
            if (szSuperDB != null)
                session.setAttribute("SUPER_INDEX", szSuperDB);
            else
                session.removeAttribute("SUPER_INDEX");
        }
        
        //----- Super Index
        if (session.getAttribute("SUPER_INDEX") != null)
            splitSuperIndex(request, response, searchResults);
        
        //----- Security DB
        if (session.getAttribute("denied_list") != null)
            deniedFilter(request, response, searchResults);
        
        //----- DTS results column order reformat
        if (session.getAttribute("SRESULTS_COLUMN_ORDER") != null)
        {
            // Column reordering comes after the super index split and the denied filter, so
            // SRESULTS_COLUMN_ORDER and SECURITY_INDEX may name split columns; a reordering
            // failure returns -225.
            if (!orderResultsColumns(request, response, searchResults))
                return ReturnObject.newError(-225);
        }
        
        
        //------------------------------------------------------------
        //----- Store results in session and return
        //------------------------------------------------------------
        ReturnObject roResults = new ReturnObject(searchResults);
        // With SEARCH_HIT_NAV the results, the request and the server IP are saved under keys
        // ending in the srkey value, which the paged constructor, downloadResultsCSV and the last
        // path read back.
        if (session.getAttribute("SEARCH_HIT_NAV") != null)
        {
            //----- Results hit navigation support - use distinct identifiers for data stored in session
            String szURLKey = request.getParameter("srkey");
            if (szURLKey == null)
                szURLKey = "";
            session.setAttribute("SearchResultsData" + szURLKey, searchResults);
            session.setAttribute("SearchRequestData" + szURLKey, searchRequest);
            session.setAttribute("Search DXServer IP " + szURLKey, dxrweb.getDXServerIP());
            roResults.m_object2 = dxrweb.getDXServerIP();
        }
        
        //----- Update session with log data
        long lTime = System.currentTimeMillis() - lStartTime;
        // The final log line adds elapsed milliseconds, hits returned and total hits to the text
        // built at the start.
        MiscFunctions.logPrintln(request, szLog + "," + lTime + "," + searchResults.m_iHitsReturned + "," + searchResults.m_iTotalHits);
        System.out.println("searchCore() - hitsReturned = " + searchResults.m_iHitsReturned + "  totalHits = " + searchResults.m_iTotalHits);
        return roResults;
    } // searchCore

    //----------------------------------------------------------------------------------------
    // staticFilter
    //----------------------------------------------------------------------------------------
    final static void staticFilter(HttpServletRequest request, HttpServletResponse response, SearchResultsData searchResults)
    throws Exception
    {
        // Removes hits whose SFILTER_INDEX column equals SFILTER_VALUE exactly, so the setting
        // names values to exclude. An index not found in the column labels is logged and the hits
        // are left unchanged.
        HttpSession session = request.getSession(false); // get session handle
        String szSFilterIndex = (String) session.getAttribute("SFILTER_INDEX");
        String szSFilterValue = (String) session.getAttribute("SFILTER_VALUE");
        
        //-----  Convert index name to column number
        int nColumn = searchResults.m_VColumnLabels.indexOf(szSFilterIndex);
        if (nColumn == -1)			// Check for invalid index
        {
            System.out.println("staticFilter() ERROR - Filter failed - could not find index " + szSFilterIndex + " in search results.");
            return;
        }
        
        //-----  Filter the results
        System.out.println("staticFilter() - Filtering hits with " + szSFilterIndex + " = " + szSFilterValue);
        int nDeleteCount = 0;
        int nHit = searchResults.m_hits.size();
        // The loop runs from the end so removing a hit does not shift hits not yet visited; with 5
        // hits it checks positions 4 down to 0.
        while (nHit-- > 0)
        {
            SearchHit hit = (SearchHit) (searchResults.m_hits.elementAt(nHit));
            if (((String) hit.m_VIndexInfo.elementAt(nColumn)).equals(szSFilterValue))
            {
                //-----  remove this hit
                searchResults.m_hits.removeElementAt(nHit);
                nDeleteCount++;
            }
        }
        searchResults.m_iHitsReturned -= nDeleteCount;
        System.out.println("staticFilter() - Removed " + nDeleteCount + " hits.");
    } // staticFilter
        
    //----------------------------------------------------------------------------------------
    // firstStmtPageFilter
    //----------------------------------------------------------------------------------------
    final static void firstStmtPageFilter(HttpServletRequest request, HttpServletResponse response, SearchResultsData searchResults)
    throws Exception
    {
        // Keeps only hits whose page within their report is 1, so each statement is listed by its
        // first page.
        request.getSession(false);
        System.out.println("firstStmtPageFilter() - Filtering");
        
        //-----  Filter the results
        int nDeleteCount = 0;
        int nHit = searchResults.m_hits.size();
        while (nHit-- > 0)
        {
            SearchHit hit = (SearchHit) (searchResults.m_hits.elementAt(nHit));
            if (hit.m_lCurrentPage != 1)
            {
                //-----  remove this hit
                searchResults.m_hits.removeElementAt(nHit);
                nDeleteCount++;
            }
        }
        searchResults.m_iHitsReturned -= nDeleteCount;
        System.out.println("firstStmtPageFilter() - Removed " + nDeleteCount + " hits.");
    } // firstStmtPageFilter

    //----------------------------------------------------------------------------------------
    // correctionFilter
    //----------------------------------------------------------------------------------------
    static void correctionFilter(HttpServletRequest request, HttpServletResponse response, SearchResultsData searchResults)
    throws Exception
    {
        // Groups hits with equal compare-column values and keeps the one with the greatest date
        // text, compared as strings, so dates must use a fixed-width sortable layout. Ties keep
        // the earlier hit because only a strictly greater date wins. Example: three hits for one
        // account with dates B, D and C keep the D hit. Missing settings or columns are logged and
        // the hits are left unchanged.
        HttpSession session = request.getSession(false); // get session handle
        String szCrCompareIndex = (String) session.getAttribute("CORRECTION_COMPARE_INDEX");
        String szCrDateIndex = (String) session.getAttribute("CORRECTION_DATE_INDEX");
        if (szCrDateIndex == null || szCrCompareIndex == null)
        {
            System.out.println("correctionFilter() ERROR - Correction Code filter failed - could not find all keywords needed.");
            return;
        }
        
        //-----  Convert index names to column numbers
        int nCrCompareColumn = searchResults.m_VColumnLabels.indexOf(szCrCompareIndex);
        int nCrDateColumn = searchResults.m_VColumnLabels.indexOf(szCrDateIndex);
        if (nCrDateColumn == -1 || nCrCompareColumn == -1)			// Check for invalid index
        {
            System.out.println("correctionFilter() ERROR - Correction Code filter failed - could not find all indexes needed.");
            return;
        }
        
        //-----  Filter the results
        System.out.println("correctionFilter() - Correction filtering");
        // One flag per hit. A hit not yet flagged leads a group: it flags itself and its later
        // duplicates, then unflags the winner; flagged hits never lead again, so each group is
        // handled once.
        boolean[] boaKillList = new boolean[searchResults.m_hits.size()];
        for (int nHit = 0; nHit < searchResults.m_hits.size(); nHit++)
        {
            if (!boaKillList[nHit])
            {
                SearchHit hit = (SearchHit) (searchResults.m_hits.elementAt(nHit));
                String szCompare1 = (String) hit.m_VIndexInfo.elementAt(nCrCompareColumn);
                boaKillList[nHit] = true;
                // The leader starts as the winner and is replaced by a later duplicate with a
                // greater date.
                int nNewest = nHit;
                String szNewestDate = (String) hit.m_VIndexInfo.elementAt(nCrDateColumn);
                //-----  Loop through all SearchHit items to find duplicates
                for (int nHit2 = nHit + 1; nHit2 < searchResults.m_hits.size(); nHit2++)
                {
                    SearchHit hit2 = (SearchHit) (searchResults.m_hits.elementAt(nHit2));
                    String szCompare2 = (String) hit2.m_VIndexInfo.elementAt(nCrCompareColumn);
                    if (szCompare1.equals(szCompare2))
                    {
                        //-----  Duplicate - find newest statement
                        boaKillList[nHit2] = true;
                        String szDate = (String) hit2.m_VIndexInfo.elementAt(nCrDateColumn);
                        if (szDate.compareTo(szNewestDate) > 0)
                        {
                            //-----  Use this as newer
                            szNewestDate = szDate;
                            nNewest = nHit2;
                        }
                    }
                } // for (nHit2
                //-----  Remove newest statement from kill bool array
                boaKillList[nNewest] = false;
            } // if (!boaKillList)
        } // for (nHit
        //-----  Remove all 'killed' hits from result list
        int nDeleteCount = 0;
        // Flagged hits are removed from the end so the flag positions still match the Vector
        // positions.
        int nHit = searchResults.m_hits.size();
        while (nHit-- > 0)
        {
            if (boaKillList[nHit])
            {
                //-----  kill this
                searchResults.m_hits.removeElementAt(nHit);
                nDeleteCount++;
            }
        }
        
        //-----  Finish up
        searchResults.m_iHitsReturned -= nDeleteCount;
        System.out.println("correctionFilter() - Removed " + nDeleteCount + " hits");
    } // correctionFilter
    
    //----------------------------------------------------------------------------------------
    // correctionFilterRunDate - Returns true if success, otherwise false
    //----------------------------------------------------------------------------------------
    static final boolean correctionFilterRunDate(HttpServletRequest request, HttpServletResponse response, SearchResultsData searchResults)
    throws Exception
    {
        // RUN_DATE_CORRECTION lists a compare column followed by key columns, where REPORT and
        // PAGE stand for the report locator and page. Hits equal on every key column form a group
        // and the hit with the greatest compare value stays, or the smallest with
        // RUN_DATE_CORRECTION_INVERSE. Example: RUNDATE,ACCT,REPORT keeps one hit per account and
        // report. Returns false, leaving hits untouched, for fewer than two names or an unknown
        // column; searchCore does not read the result.
        HttpSession session = request.getSession(false);
        
        //-----  Validate parameters
        String szRunDateParams = (String) session.getAttribute("RUN_DATE_CORRECTION");
        StringTokenizer tokenizer = new StringTokenizer(szRunDateParams, ",");
        int nParamCount = tokenizer.countTokens();
        if (nParamCount < 2)
        {
            System.out.println("correctionFilterRunDate() ERROR - RUN_DATE_CORRECTION requires at least 2 parameters (indexes)");
            return false;
        }
        
        //-----  Get the index names and convert to column numbers
        boolean bInverse = session.getAttribute("RUN_DATE_CORRECTION_INVERSE") != null;
        // Column numbers in setting order; position 0 is the compare column and the rest are keys.
        int[] naColumns = new int[nParamCount];
        int i = 0;
        while (tokenizer.hasMoreTokens())
        {
            String szParam = tokenizer.nextToken();
            int nColumn = -1;
            if (szParam.equalsIgnoreCase("REPORT"))
            {
                nColumn = REPORT_COLUMN;
            }
            else
            {
                if (szParam.equalsIgnoreCase("PAGE"))
                {
                    nColumn = PAGE_COLUMN;
                }
                else
                {
                    nColumn = searchResults.m_VColumnLabels.indexOf(szParam);
                    if (nColumn == -1) // Check for invalid column num
                    {
                        System.out.println("correctionFilterRunDate() ERROR - Correction Code filter failed - could not find search results column for parameter " + i + " (zero-based)");
                        return false;
                    }
                }
            }
            naColumns[i++] = nColumn;
        }
        
        //-----  Cycle through all of the hits and mark those that need to be removed
        System.out.println("correctionFilterRunDate() - Correction filtering");
        boolean[] boaKillList = new boolean[searchResults.m_hits.size()];
        for (int nHit = 0; nHit < searchResults.m_hits.size(); nHit++)
        {
            if (!boaKillList[nHit])
            {
                SearchHit hit1 = (SearchHit) (searchResults.m_hits.elementAt(nHit));
                boaKillList[nHit] = true; // Assume for contender will get killed
                int nContenderHit = nHit; // Current hit we are checking
                String szContenderValue = getHitColumn(hit1, naColumns[0]);
                //-----  Loop through all SearchHit items to find duplicates
                for (int nHit2 = nHit + 1; nHit2 < searchResults.m_hits.size(); nHit2++)
                {
                    SearchHit hit2 = (SearchHit) (searchResults.m_hits.elementAt(nHit2));
                    //-----  Loop through parameter columns to check for dupes
                    boolean bIsDupe = true;
                    // Starts at 1 because position 0 is the compare value, not a key.
                    for (int j = 1; j < naColumns.length; j++)
                    {
                        String szCol1 = getHitColumn(hit1, naColumns[j]);
                        String szCol2 = getHitColumn(hit2, naColumns[j]);
                        if (!szCol1.equals(szCol2))
                        {
                            bIsDupe = false;
                            break;
                        }
                    }
                    if (bIsDupe)
                    {
                        //-----  found another hit to apply RUN_DATE filter to
                        boaKillList[nHit2] = true; // Assume dupe will get killed
                        String szCompareValue = getHitColumn(hit2, naColumns[0]);
                        // Inverse mode keeps the smallest value; in both modes a tie keeps the hit
                        // seen first.
                        if (bInverse)
                        {
                            if (szCompareValue.compareTo(szContenderValue) < 0)
                            {
                                szContenderValue = szCompareValue;
                                nContenderHit = nHit2; // Apparently dupe won this round
                            }
                        }
                        else
                        {
                            if (szCompareValue.compareTo(szContenderValue) > 0)
                            {
                                //-----  Use this as newer
                                szContenderValue = szCompareValue;
                                nContenderHit = nHit2; // Apparently dupe won this round
                            }
                        }
                    }
                }
                // The contender left after the inner loop is the one hit of the group kept.
                boaKillList[nContenderHit] = false; // At the end, we have a winner
            }
        }
        
        //-----  Run through the whole list and kill unworthy SearchHit entries
        int nDeleteCount = 0;
        int nHit = searchResults.m_hits.size();
        while (nHit-- > 0)
        {
            if (boaKillList[nHit])
            {
                //-----  kill this
                searchResults.m_hits.removeElementAt(nHit);
                nDeleteCount++;
            }
        }
        
        //-----  Finish up
        searchResults.m_iHitsReturned -= nDeleteCount;
        System.out.println("correctionFilterRunDate() - Removed " + nDeleteCount + " hits");
        return true;
    } // correctionFilterRunDate
    
    //----------------------------------------------------------------------------------------
    // getHitColumn - get hit column specified by int, REPORT_COLUMN for report locator or PAGE_COLUMN for page
    //----------------------------------------------------------------------------------------
    static final String getHitColumn(SearchHit hit, int nColumn)
    {
        // A REPORT sentinel returns the report locator bytes decoded with the platform default
        // charset.
        if (nColumn == REPORT_COLUMN)
        {
            return new String(hit.m_szReportLocator);
        }
        else
        {
            if (nColumn == PAGE_COLUMN)
            {
                NumberFormat nf = NumberFormat.getInstance(); // Zero-pad to 10 digits so pages compare as strings
                nf.setGroupingUsed(false);
                nf.setMinimumIntegerDigits(10);
                return nf.format(hit.m_lDXRPage);
            }
        }
        return (String) hit.m_VIndexInfo.elementAt(nColumn);
    } // getHitColumn
    
    //----------------------------------------------------------------------------------------
    // deniedFilter
    //----------------------------------------------------------------------------------------
    final static void deniedFilter(HttpServletRequest request, HttpServletResponse response, SearchResultsData searchResults)
    throws Exception
    {
        // Removes hits whose SECURITY_INDEX column equals an entry of the session Vector
        // denied_list. A missing SECURITY_INDEX is logged but the lookup still runs; when no
        // column matches, the hits are left unchanged.
        HttpSession session = request.getSession(false); // get session handle
        Vector vDeniedList = (Vector) session.getAttribute("denied_list");
        
        //-----  Get index to filter on
        String szSecurityIndex = (String) session.getAttribute("SECURITY_INDEX");
        if (szSecurityIndex == null)
            System.out.println("deniedFilter() ERROR - SECURITY_INDEX parameter is needed");
        
        //-----  Convert index name to column number
        int nColumn = searchResults.m_VColumnLabels.indexOf(szSecurityIndex);
        // Column positions come from the labels, so hits must hold their values in label order.
        if (nColumn == -1)		// Check for invalid column num
        {
            System.out.println("deniedFilter() ERROR - Filter failed - could not find index " + szSecurityIndex + " in search results.");
            return;
        }
        
        //-----  Filter the results
        System.out.println("deniedFilter() Filtering denied hits - index " + szSecurityIndex);
        int nDeleteCount = 0;
        int nHit = searchResults.m_hits.size();
        while (nHit-- > 0)
        {
            SearchHit hit = (SearchHit) (searchResults.m_hits.elementAt(nHit));
            String szHitValue = (String) hit.m_VIndexInfo.elementAt(nColumn);
            boolean bDeny = false;
            // Linear scan of the denied list for each hit, so the cost is hits times list size.
            for (int nDenied = 0; nDenied < vDeniedList.size(); nDenied++)
            {
                if (szHitValue.equals((String) vDeniedList.elementAt(nDenied)))
                {
                    bDeny = true;
                    break;
                }
            }
            if (bDeny)
            {
                //-----  remove this hit
                searchResults.m_hits.removeElementAt(nHit);
                nDeleteCount++;
            }
        }
        searchResults.m_iHitsReturned -= nDeleteCount;
        System.out.println("deniedFilter() Removed " + nDeleteCount + " hits.");
    } // deniedFilter

    //----------------------------------------------------------------------------------------
    // splitSuperIndex
    //----------------------------------------------------------------------------------------
    final static void splitSuperIndex(HttpServletRequest request, HttpServletResponse response, SearchResultsData searchResults)
    throws Exception
    {
        // Splits one fixed-width super column into named columns. SUPER_INDEX is the super column
        // name followed by name/length pairs: COMBO,ACCT,6,NAME,10 turns 123456SMITH into ACCT
        // 123456 and NAME SMITH, each trimmed. With SUPER_ONLY the other columns are dropped;
        // otherwise the super column is removed and the new columns are appended. Labels and every
        // hit's values change the same way so positions stay aligned.
        HttpSession session = request.getSession(false); // get session handle
        String szParams = (String) session.getAttribute("SUPER_INDEX");
    	StringTokenizer tokenizer = new StringTokenizer(szParams, ",");
        
        //-----  Verify params
        String szSuperIndex = tokenizer.nextToken();
        boolean bSuperOnly = session.getAttribute("SUPER_ONLY") != null;
        //-----  Convert index name to column number
        int nSuperColumn = searchResults.m_VColumnLabels.indexOf(szSuperIndex);
        if (nSuperColumn == -1)		// Check for invalid column num
        {
            System.out.println("splitSuperIndex() ERROR - Super Index '" + szSuperIndex + "' not found in results");
            return;
        }
        
        //-----  Set up parallel index name and character position arrays
        if (bSuperOnly)
            searchResults.m_VColumnLabels.removeAllElements();
        else
            searchResults.m_VColumnLabels.removeElementAt(nSuperColumn);	// Leaves room for others as they are added
        int nCount = 0;
        // Running start offsets: lengths 6 and 10 give 0, 6, 16, and piece i spans offsets i to
        // i+1. The array holds 100 offsets, so at most 99 pieces fit before an index exception
        // reaches the caller.
        int[] naPos = new int[100];
        naPos[0] = 0;
        while (tokenizer.hasMoreTokens())
        {
            searchResults.m_VColumnLabels.addElement(tokenizer.nextToken());
            // A trailing name without a length makes nextToken throw, after that name has already
            // been added to the labels.
            naPos[nCount + 1] = naPos[nCount] + Integer.parseInt(tokenizer.nextToken());
            nCount++;
        }
        
        //-----  Loop through all hits and change results
        for (int nHit = 0; nHit < searchResults.m_hits.size(); nHit++)
        {
            SearchHit hit = (SearchHit) searchResults.m_hits.elementAt(nHit);
            String szWhole = (String) hit.m_VIndexInfo.elementAt(nSuperColumn);
            if (bSuperOnly)
                hit.m_VIndexInfo.removeAllElements();
            else
                hit.m_VIndexInfo.removeElementAt(nSuperColumn);
            //-----  Split this column
            for (int i = 0; i < nCount; i++)
            {
            	try
            	{
                    // A value too short for a piece gives an empty string for it, so the column
                    // count stays right: 123 with ACCT length 6 yields an empty ACCT.
                    hit.m_VIndexInfo.addElement(szWhole.substring(naPos[i], naPos[i+1]).trim());
            	}
            	catch (Exception ee)
            	{
                    hit.m_VIndexInfo.addElement("");		// If this fails, probably a bad Super Index value
            	}
            }
        }
    } // splitSuperIndex
    
    //----------------------------------------------------------------------------------------
    // verifyCombine
    //----------------------------------------------------------------------------------------
    final static int verifyCombine(HttpServletRequest request, HttpServletResponse response, SearchResultsData searchResults)
    {
        // VERIFY_COMBINE names a super column and a verify column; each hit's verify value must
        // appear inside its super value. Returns 0 when every hit passes, including no hits, -108
        // at the first failure, -209 for a bad setting and -210 when a column is missing.
        System.out.println("verifyCombine()");
        HttpSession session = request.getSession(false); // get session handle
        String szSuperIndex = null, szVerifyIndex = null;
        try
        {
            String szVerifyCombine = (String) session.getAttribute("VERIFY_COMBINE");
        	StringTokenizer tokenizer = new StringTokenizer(szVerifyCombine, ",");
            szSuperIndex = tokenizer.nextToken();
            szVerifyIndex = tokenizer.nextToken();
        }
        catch(Exception e)
        {
        }
        if (szSuperIndex == null || szVerifyIndex == null)
        {
            System.out.println("verifyCombine() ERROR - Config is wrong.  Syntax:  VERIFY_COMBINE Super Index,Verify Index");
            return -209;
        }
        
        //-----  Convert index names to column numbers
        int nVerifyColumn = searchResults.m_VColumnLabels.indexOf(szVerifyIndex);
        int nSuperColumn = searchResults.m_VColumnLabels.indexOf(szSuperIndex);
        if (nVerifyColumn == -1 || nSuperColumn == -1)		// Check for invalid index
        {
            System.out.println("verifyCombine() ERROR - Did not find both Super Index and Verify Index in results");
            return -210;
        }
        
        //-----  Loop through all hits and verify each entry
        boolean bAllVerified = true;
        // Stops at the first hit that fails, since one failure decides the result.
        for (int nHit = 0; nHit < searchResults.m_hits.size(); nHit++)
        {
            SearchHit hit = (SearchHit) searchResults.m_hits.elementAt(nHit);
            String szSuper = (String) hit.m_VIndexInfo.elementAt(nSuperColumn);
            String szVerify = (String) hit.m_VIndexInfo.elementAt(nVerifyColumn);
            if (szSuper.indexOf(szVerify) == -1)
            {
                bAllVerified = false;
                break;
            }
        }
        if (bAllVerified)
        {
            System.out.println("verifyCombine() - All " + searchResults.m_hits.size() + " hits verified");
            return 0;
        }
        System.out.println("verifyCombine() - COMBINE ERROR DETECTED!  Index '" + szSuperIndex + "' is not consistent with index '" + szVerifyIndex + "'!");
        return -108;
    } // verifyCombine
    
    //----------------------------------------------------------------------------------------
    // orderResultsColumns
    //----------------------------------------------------------------------------------------
    static final boolean orderResultsColumns(HttpServletRequest request, HttpServletResponse response, SearchResultsData searchResults)
    throws Exception
    {
        // SRESULTS_COLUMN_ORDER lists column names to place first, looked up with
        // MiscFunctions.stringVectorFindIgnoreCase; unlisted columns follow in their old order.
        // Example: labels A, B, C, D with setting C,A give the order 2, 0, 1, 3, i.e. C, A, B, D.
        // Names not found are skipped and names beyond the column count are not read.
        HttpSession session = request.getSession(false); // get session handle
        String szParams = (String) session.getAttribute("SRESULTS_COLUMN_ORDER");
        StringTokenizer tokenizer = new StringTokenizer(szParams, ",");
        int nColumnCount = searchResults.m_VColumnLabels.size();
        
        //-----  Get column order from parameter list
        int[] naNewOrder = new int[nColumnCount];
        boolean[] baOrigUsed = new boolean[nColumnCount];
        for (int c = 0; c < nColumnCount; c++)
        {
            naNewOrder[c] = -1;						// -1 = not filled
            baOrigUsed[c] = false;
        }
        int nCount = 0;
        // Reads at most one name per column, so extra names in the setting are ignored.
        for (int c = 0; c < nColumnCount; c++)
        {
            if (tokenizer.hasMoreTokens())
            {
                int nFindColumn = MiscFunctions.stringVectorFindIgnoreCase(searchResults.m_VColumnLabels, tokenizer.nextToken());
                if (nFindColumn != -1)
                {
                    naNewOrder[nCount++] = nFindColumn;
                    baOrigUsed[nFindColumn] = true;
                }
            }
        }
        
        //-----  Make sure all other columns are included in the new order
        for (int c = 0; c < nColumnCount; c++)
        {
            // Empty slots take the lowest column not yet used, which keeps unlisted columns in
            // their original order.
            if (naNewOrder[c] == -1)
            {
                for (int d = 0; d < nColumnCount; d++)
                {
                    if (!baOrigUsed[d])
                    {
                        //-----  This column needs to be included
                        naNewOrder[c] = d;
                        baOrigUsed[d] = true;
                        break;
                    }
                }
            }
        }
        System.out.print("orderResultsColumns() - New order: ");
        for (int c = 0; c < nColumnCount; c++)
            System.out.print(naNewOrder[c] + " ");
        System.out.println();
        
        //-----  Verify integrity
        for (int c = 0; c < nColumnCount; c++)
        {
            // Any slot still -1 means the order could not be completed, and the data is left
            // untouched.
            if (naNewOrder[c] == -1)
            {
                System.out.println("orderResultsColumns() ERROR - problem encountered rearranging columns");
                return false;
            }
        }
        
        //-----  Copy current column order so we can access values in any order we desire
        String[] szaOrigCopy = new String[nColumnCount];
        // The old labels are copied first because setElementAt writes in place: with order 2, 0,
        // 1, writing C into slot 0 would otherwise lose A before slot 1 reads it.
        for (int c = 0; c < nColumnCount; c++)
            szaOrigCopy[c] = (String) searchResults.m_VColumnLabels.elementAt(c);

        //-----  Rearrange column order
        for (int c = 0; c < nColumnCount; c++)
            searchResults.m_VColumnLabels.setElementAt(szaOrigCopy[naNewOrder[c]], c);

        //-----  Loop through all hits and change order (using Vector setElementAt)
        for (int nHit = 0; nHit < searchResults.m_hits.size(); nHit++)
        {
            // Values of each hit are rearranged with the same order and copy step so they stay
            // under their labels.
            SearchHit hit = (SearchHit) searchResults.m_hits.elementAt(nHit);
            //-----  Copy current column order
            for (int c = 0; c < nColumnCount; c++)
                szaOrigCopy[c] = (String) hit.m_VIndexInfo.elementAt(c);
            //-----  Rearrange column order
            for (int c = 0; c < nColumnCount; c++)
                hit.m_VIndexInfo.setElementAt(szaOrigCopy[naNewOrder[c]], c);
        }
        return true;
    } // orderResultsColumns
    
    /***********************************************************************************
    //      Constructor used to show results pages for DTS Search
    */
    public IndexSearch(HttpServletRequest request, HttpServletResponse response, int nPage)
    {
    	// Shows one page of results saved in the session under the srkey suffix: optionally
    	// re-sorts them, cuts page nPage using SRESULTS_HITS_PER_PAGE (50 when unset or not a
    	// number), fills a SearchResultsBean with the slice and the full set, and calls the JSP
    	// named by SearchResultsJSP. Paging counts m_iHitsReturned, the number left after filters,
    	// not the server total.
    	HttpSession session = request.getSession(false); // get session handle
        //----- Site IDU support - distinct session values 
        String szURLKey = request.getParameter("srkey");
        if (szURLKey == null)
            szURLKey = "";
        SearchResultsData allResults = (SearchResultsData) session.getAttribute("SearchResultsData" + szURLKey);
        SearchRequestData searchRequest = (SearchRequestData) session.getAttribute("SearchRequestData" + szURLKey);
        // Drawer and folder are restored from the saved request so the bean and later navigation
        // use the search's own values.
        if (searchRequest != null)
        {
            session.setAttribute("drawer", searchRequest.m_szDrawer);	// Set up a few things needed for DTS
            session.setAttribute("folder", searchRequest.m_szFolder);
        }
        if (allResults == null)
        {
            //----- DXSearchResults not found in session
            System.out.println("IndexSearch() ResultsPage ERROR - 'SearchResultsData' not found in session");
            new ErrorDisplay(request, response, "ERROR - 'SearchResultsData' not found in session");
            return;
        }

        //-----  Check for sorting
        String szSortIndex = request.getParameter("resort");
        // resort sorts the stored hit Vector in place by the named column.
        if (szSortIndex != null)
            sortInternal(allResults, szSortIndex);
        
        //-----  We need to make sure hitsPerPage is saved so we can reuse this method after an update search
        String szHPP = request.getParameter("hpp");
        // Saving hpp makes the two-argument constructor hand later searches to this constructor.
        if (szHPP != null)
            session.setAttribute("SRESULTS_HITS_PER_PAGE", szHPP);
        
        //-----  Calc params for this page
        int nHitsPerPage = 50;
        try
        {
        	// The session value is text; a missing or non-numeric value leaves 50.
        	nHitsPerPage = Integer.parseInt((String) session.getAttribute("SRESULTS_HITS_PER_PAGE"));
        }
        catch (Exception e)
        {
        }
        // 120 hits at 50 per page give (119 / 50) + 1 = 3 pages, with nPage clamped into 0 to 2.
        int nPageCount = ((allResults.m_iHitsReturned - 1) / nHitsPerPage) + 1;
        if (nPage < 0)
            nPage = 0;
        if (nPage >= nPageCount)
            nPage = nPageCount - 1;
        int nHitsThisPage = nHitsPerPage;
        if (nPage == (nPageCount - 1))
        {
            //-----  Last page may not have full single page amount
            nHitsThisPage = allResults.m_iHitsReturned % nHitsPerPage;
            // A remainder of 0 means a full last page when hits exist: 100 hits give 100 % 50 = 0,
            // set to 50. With 0 hits there is one empty page.
            if (nHitsThisPage == 0 && allResults.m_iHitsReturned > 0)
                nHitsThisPage = nHitsPerPage;
        }
        System.out.println("IndexSearch() ResultsPage - nHitsPerPage = " + nHitsPerPage + "  nPageCount = " + nPageCount + "  nPage = " + nPage + "  nHitsThisPage = " + nHitsThisPage);
        //-----  Make hits Vector for this page
        SearchResultsData pageResults = new SearchResultsData();
        // The page's total is the filtered count of the full set; the server's own total is passed
        // separately with setDXServerTotalHits.
        pageResults.m_iTotalHits = allResults.m_iHitsReturned;
        pageResults.m_iHitsReturned = nHitsThisPage;
        pageResults.m_hits = new Vector(nHitsThisPage);
        // The label Vector is copied, while the hit objects added below are shared with the full
        // results.
        pageResults.m_VColumnLabels = (Vector) allResults.m_VColumnLabels.clone();
        // Page nPage takes hits from nPage times the page size onward: page 2 at 50 per page takes
        // positions 100 to 119.
        for (int i = 0; i < nHitsThisPage; i++)
        {
            //----- Grab portion of full list for this page
        	pageResults.m_hits.addElement(allResults.m_hits.elementAt((nPage * nHitsPerPage) + i));
        }

        //----- Set session values like constructor for normal search
        session.setAttribute("resultspagecount", new Integer(nPageCount));
        
        //----- Pass up a couple of values we can scrape this from memory
        SearchResultsBean resultsBean = null;                
        try 
        {
            resultsBean = (SearchResultsBean) Beans.instantiate(getClass().getClassLoader(), "COM.sylelio.stmtservlets.SearchResultsBean");
        } 
        catch (Exception e)
        {
            System.out.println("IndexSearch() ResultsPage ERROR - instantiating SearchResultsBean > " + e);
            new ErrorDisplay(request, response, "ERROR instantiating SearchResultsBean > " + e);
            return;
        }
        resultsBean.setResults(pageResults);
        resultsBean.setResultsAll(allResults);
        resultsBean.setDrawer((String) session.getAttribute("drawer"));
        resultsBean.setFolder((String) session.getAttribute("folder"));
        resultsBean.setCriteria((String) session.getAttribute("criteria"));
        resultsBean.setURL((String) session.getAttribute("URL"));
        resultsBean.setResultsPage(nPage);
        resultsBean.setResultsPageCount(nPageCount);
        resultsBean.setHitsPerPage(nHitsPerPage);
        resultsBean.setDXServerTotalHits(allResults.m_iTotalHits);
        // Output starts at 13, is replaced by a parseable session value and then by a parseable
        // request value, so the request wins.
        int nOutput = 13;
        try
        {
        	nOutput = Integer.parseInt((String) session.getAttribute("output"));
        }
        catch (Exception e) 
        {
        }
        try
        {
        	nOutput = Integer.parseInt(request.getParameter("output"));
        }
        catch (Exception e) 
        {
        }
        resultsBean.setOutputType(nOutput);
        // Resolution comes only from the session, with 100 as the default and no minimum applied
        // here.
        int nResolution = 100;
        try
        {
        	nResolution = Integer.parseInt((String) session.getAttribute("resolution"));
        }
        catch (Exception e) 
        {
        }
        resultsBean.setResolution(nResolution);
        if (session.getAttribute("ENCRYPT_URL_PARAMETERS") != null)
            resultsBean.setKeys((String) session.getAttribute("CRYPTKEY"), (String) session.getAttribute("CRYPT_INIT_VECTOR"));

        //-----  Set up variable for saved hits in Batch printing
        System.out.println( session.getAttribute("BATCH_MULTIPAGE") + "IN BATCH_MULTIPAGE " + request.getParameterValues("batch"));
        	
        // With BATCH_MULTIPAGE, MiscFunctions.saveBatchHits gets the page number, the batch
        // parameters and the bean stored in the session as results, read before the new bean is
        // set for the JSP below.
        if (session.getAttribute("BATCH_MULTIPAGE") != null)
        {
        	String [] szaBatchPerPage = MiscFunctions.saveBatchHits(request,response,nPage,request.getParameterValues("batch"),(SearchResultsBean) session.getAttribute("results"));
        	System.out.println("After the function" + szaBatchPerPage);
        	if (szaBatchPerPage != null)
        	resultsBean.setBatchPrintValues(szaBatchPerPage);
        	
        }
        
        //-----  Call results jsp page
        String szJSP = (String) session.getAttribute("SearchResultsJSP");
        // SearchResultsJSP is written by the two-argument constructor; failures while setting
        // beans or calling the page are only logged.
        try
        {
            AppServerSpecific.setBeanForJSP(request, response, "results", resultsBean);	// Routine JSP
            if (szURLKey != null && szURLKey.length() > 0)
                AppServerSpecific.setBeanForJSP(request, response, "results_" + szURLKey, resultsBean);	// For Custom JSP's
            String szCallJSPParams = null;
            if (szURLKey != null && szURLKey.length() > 0)
                szCallJSPParams = "srkey=" + szURLKey;
            // The srkey value is passed on so links on the page keep the same suffix.
            MiscFunctions.callJSP(request, response, szJSP, szCallJSPParams);
        } 
        catch (Exception e)
        {
            System.out.println("IndexSearch() ResultsPage ERROR - Preparing or calling " + szJSP + " > " + e);
        }
    } // Constructor

    /***********************************************************************************
    //      AGConnectReturnXML
    */
    final void AGConnectReturnXML(HttpServletRequest request, HttpServletResponse response, SearchResultsData results)
    throws Exception
    {
/*
<report>
  <acct-id>79051</acct-id>
  <acct-nbr>*1234</acct-nbr>
  <statement>
    <stmt-type>Checking</stmt-type>
    <stmt-url>[AG_CONNECT_URL_PREFIX][token]&amp;file=dxweb.pdf</stmt-url>
    <stmt-date>
      <day>04</day>
      <month>04</month>
      <year>2006</year>
    </stmt-date>
    <run-date>
      <day>04</day>
      <month>04</month>
      <year>2006</year>
    </run-date>
    <pages>2</pages>
  </statement>
*/
        HttpSession session = request.getSession(false); // get session handle
        // Writes the hits straight to the response as an XML report, or as an HTML page of links
        // when qa is sent. The account id and number come from the first hit; each hit then adds a
        // statement with a type parsed from the report locator, a URL built from
        // AG_CONNECT_URL_PREFIX and an encrypted token, statement and run dates split from
        // yyyymmdd text, and the page count. A missing prefix or token writes error XML and
        // returns.
        String szURLPrefix = (String) session.getAttribute("AG_CONNECT_URL_PREFIX");
        if (szURLPrefix == null)
        {
            AGConnectReturnErrorXML(request, response, -3001);		// DXR config error
            return;
        }
        
        //-----  The "acct-id" value is always the same.  Just need to grab from first hit.
        int nUniqueAcctColumn = results.m_VColumnLabels.indexOf("Unique Account Number");
        // Columns are found by fixed label names; a missing account or date column gives position
        // -1, elementAt throws, and the constructor answers with -3099.
        int nAcctColumn = results.m_VColumnLabels.indexOf("Account Number:");
        int nDateColumn = results.m_VColumnLabels.indexOf("Date");
        int nRunDateColumn = results.m_VColumnLabels.indexOf("Correction Date");
        
        //----- Create a parseable XML object
        Document doc = new DocumentImpl();
        Element root = doc.createElement("report");

        String szUniqueAcctNbr = (String) ((SearchHit) (results.m_hits.elementAt(0))).m_VIndexInfo.elementAt(nUniqueAcctColumn);
        
        Element item = doc.createElement("acct-id");
        item.appendChild(doc.createTextNode(szUniqueAcctNbr));
        root.appendChild(item);

        String szAcctNbr = (String) ((SearchHit) (results.m_hits.elementAt(0))).m_VIndexInfo.elementAt(nAcctColumn);
        item = doc.createElement("acct-nbr");
        item.appendChild(doc.createTextNode(szAcctNbr));
        root.appendChild(item);
        
        System.out.println("AGConnectReturnXML() - " + results.m_hits.size() + " hits");
        //-----  Set up id information to make this appear all nicey-nice in Debug Mode
        Vector vURLs = new Vector(), vIdents = new Vector();
        for (int i = 0; i < results.m_hits.size(); i++)
        {
            SearchHit hit = (SearchHit) results.m_hits.elementAt(i);
            String szStmtType = "not determined";       // Default value
            try
            {
	          	//-----  Parse statement type from report locator (switch this to index value)
	            szStmtType = new String(hit.m_szReportLocator);
	            // The type is the locator text before the first underscore: Checking_0042 gives
	            // Checking, and a locator without an underscore is used whole.
	            int nUnderscorePos = szStmtType.indexOf('_');
	            if (nUnderscorePos != -1)
	                szStmtType = szStmtType.substring(0, nUnderscorePos);
            }
            catch (Exception e)
            {
            }
            
            //-----  The statement will exist for each hit
            Element statement = doc.createElement("statement");

            //-----  Statement type value
            item = doc.createElement("stmt-type");
            item.appendChild(doc.createTextNode(szStmtType));
            statement.appendChild(item);
            
            //-----  URL value
            item = doc.createElement("stmt-url");
            //----- Make pdf hit token
            String szToken = AGConnectMakeHitToken(request, response, hit, szUniqueAcctNbr);
            if (szToken == null)
                return;
            // The file part is added after the token; the XML serializer escapes the ampersand,
            // and the qa branch turns &amp; back into & for clickable links.
            String szURL = szURLPrefix + szToken + "&file=dxweb.pdf";
            vURLs.addElement(szURL);
            item.appendChild(doc.createTextNode(szURL));
            statement.appendChild(item);
            
            //-----  Statement date value
            String szDate = (String) hit.m_VIndexInfo.elementAt(nDateColumn);
            Element date = doc.createElement("stmt-date");
            item = doc.createElement("day");
            // Date text must hold at least 8 characters in yyyymmdd order: characters 0 to 3 are
            // the year, 4 and 5 the month, 6 and 7 the day.
            item.appendChild(doc.createTextNode(szDate.substring(6, 8)));
            date.appendChild(item);
            item = doc.createElement("month");
            item.appendChild(doc.createTextNode(szDate.substring(4, 6)));
            date.appendChild(item);
            item = doc.createElement("year");
            item.appendChild(doc.createTextNode(szDate.substring(0, 4)));
            date.appendChild(item);
            statement.appendChild(date);

            //-----  Run date value.  Use correction run date value if supplied and valid.  Otherwise use statement date.
            String szRunDate = null;
            // The correction date column is used as run date when present with at least 8
            // characters; otherwise the statement date is repeated.
            if (nRunDateColumn != -1)
            {
                szRunDate = (String) hit.m_VIndexInfo.elementAt(nRunDateColumn);
                if (szRunDate.length() < 8)
                	szRunDate = null;
            }
            if (szRunDate == null)
                szRunDate = szDate;
            Element rundate = doc.createElement("run-date");
            item = doc.createElement("day");
            item.appendChild(doc.createTextNode(szRunDate.substring(6, 8)));
            rundate.appendChild(item);
            item = doc.createElement("month");
            item.appendChild(doc.createTextNode(szRunDate.substring(4, 6)));
            rundate.appendChild(item);
            item = doc.createElement("year");
            item.appendChild(doc.createTextNode(szRunDate.substring(0, 4)));
            rundate.appendChild(item);
            statement.appendChild(rundate);
            
            //-----  Statement data pages value
            item = doc.createElement("pages");
            item.appendChild(doc.createTextNode(Long.toString(hit.m_lTotalPages)));
            statement.appendChild(item);
            
            //-----   Ident for Debug mode
            vIdents.addElement(szStmtType + " - " + szDate + " (Run " + szRunDate + ")");
            
            //-----  Add current statement to document
            root.appendChild(statement);
        } // for (i)
        
        //-----  Finish up
        doc.appendChild(root);
        // The writer wraps the raw output stream; the content type is set in each branch before
        // anything is written.
        PrintWriter pwriter = new PrintWriter(response.getOutputStream());
        // qa lists one link per statement with its type and dates for checking in a browser.
        if (request.getParameter("qa") != null)
        {
            //-----  Cool test mode that produces HTML links that can be clicked from browser.
            System.out.println("AGConnectReturnXML() - output HTML links for QA");
            response.setContentType("text/html");
            pwriter.println("<html><body>");
            pwriter.println(szUniqueAcctNbr + "<br><br>");
            for (int i = 0; i < vURLs.size(); i++)
            {
                String szURL = (String) vURLs.elementAt(i);
                String szIdent = (String) vIdents.elementAt(i);
                szURL = MiscFunctions.stringReplace(szURL, "&amp;", "&");
                pwriter.println("<a href=\"" + szURL + "\">" + szIdent + "</a><br>");
            }
            pwriter.println("</body></html>");
        }
        else
        {
            //-----  Emit actual XML tags
            System.out.println("AGConnectReturnXML() - serialize XML out");
            response.setContentType("text/xml");
            OutputFormat format = new OutputFormat(doc);
            XMLSerializer serializer = new XMLSerializer(pwriter, format);
            // Switches the serializer to DOM mode before the root element is written with the
            // OutputFormat built from the document.
            serializer.asDOMSerializer();															 
            serializer.serialize(doc.getDocumentElement());
        }
        // Closing the writer ends the response body, so nothing can be written after this method.
        pwriter.flush();
        pwriter.close();
    } // AGConnectReturnXML
    
    /***********************************************************************************
    //      AGConnectMakeHitToken
    */
    final String AGConnectMakeHitToken(HttpServletRequest request, HttpServletResponse response, SearchHit hit, String szVerifySecurity)
    throws Exception
    {
    	// Builds the plain text AGC|timestamp|drawer$folder$report$page$account and encrypts it
    	// with MiscFunctions.urlTDESEncrypt using the session key and init vector. Returns null
    	// after writing error XML when a key setting is missing (-3002) or encryption throws
    	// (-3007), which ends AGConnectReturnXML.
    	HttpSession session = request.getSession(false);
        String szTokenKey = (String) session.getAttribute("AG_CONNECT_CRYPT_KEY");
        String szTokenInitV = (String) session.getAttribute("AG_CONNECT_CRYPT_INIT_VECTOR");
        if (szTokenKey == null || szTokenInitV == null)
        {
            AGConnectReturnErrorXML(request, response, -3002);		// Unable to create token (token encryption params not found)
            return null;
        }
        String szCipherText = null;
        try
        {
            //------ Make timestamp for the request token
            String szTimeStamp = new SimpleDateFormat("yyyyMMdd:HH:mm:ssz").format(new Date());
            
            //------ Make the token
            String szDrawer = (String) session.getAttribute("drawer");
            String szFolder = (String) session.getAttribute("folder");
            String szReport = new String(hit.m_szReportLocator);
            String szPage = "" + hit.m_lDXRPage;
            // Example plain text for report R_1 on server page 57 of drawer D and folder F:
            // AGC|<timestamp>|D$F$R_1$57$12345, where the last part is the unique account number.
            String szPlainText = "AGC|" + szTimeStamp + "|" + szDrawer + '$' + szFolder + '$' + szReport + '$' + szPage + '$' + szVerifySecurity;
            szCipherText = MiscFunctions.urlTDESEncrypt(szPlainText, szTokenKey, szTokenInitV);
            return szCipherText;
        }
        catch (Exception e)
        {
            AGConnectReturnErrorXML(request, response, -3007);		// this should never fail.
            return null;
        }
    } // AGConnectMakeHitToken
    
    /***********************************************************************************
    //      AGConnectReturnErrorXML
    */
    final static void AGConnectReturnErrorXML(HttpServletRequest request, HttpServletResponse response, int nErrorCode)
    throws Exception
    {
        // Writes a report element holding error-nbr with the code as XML. Code 11 is left out of
        // the text log while other codes are logged as ERROR plus the code.
        System.out.println("AGConnectReturnErrorXML() - returning ERROR code " + nErrorCode);
        if (nErrorCode != 11)
            MiscFunctions.logPrintln(request, "ERROR," + nErrorCode);
        Document doc = new DocumentImpl();
        Element root = doc.createElement("report");
        Element item = doc.createElement("error-nbr");
        item.appendChild(doc.createTextNode("" + nErrorCode));
        root.appendChild(item);
        doc.appendChild(root);
        System.out.println("AGConnectReturnErrorXML() - serialize ERROR XML out");
        response.setContentType("text/xml");
        PrintWriter pwriter = new PrintWriter(response.getOutputStream());
        OutputFormat format = new OutputFormat(doc);
        XMLSerializer serializer = new XMLSerializer(pwriter, format);
        serializer.asDOMSerializer();															 
        serializer.serialize(doc.getDocumentElement());
        pwriter.flush();
        pwriter.close();
    } // AGConnectReturnErrorXML
    
    /***********************************************************************************
    //      downloadResultsCSV
    */
    static final void downloadResultsCSV(HttpServletRequest request, HttpServletResponse response)
    {
    	// Streams saved results as comma-separated text. With cs it reads CS Count and each
    	// composite folder's request and results, leaving results null where an error was stored;
    	// otherwise it reads the one set saved under the srkey suffix. df adds a drawer - folder
    	// line per set, headers adds a quoted label row, reports adds the report locator column,
    	// and each set ends with a blank line; line ends are CRLF.
    	HttpSession session = request.getSession(false);
    	SearchRequestData [] aRequests;
    	SearchResultsData [] aResults;
    	if (request.getParameter("cs") != null)
    	{
            // CS Count must be present for a composite download, since it is unboxed directly.
            Integer intCount = (Integer) session.getAttribute("CS Count");
            int nCount = intCount.intValue();
            aRequests = new SearchRequestData [nCount];
            aResults = new SearchResultsData [nCount];
            for (int c = 0; c < nCount; c++)
            {
                aRequests[c] = (SearchRequestData) session.getAttribute("CS Request " + c);
                Integer intError = (Integer) session.getAttribute("CS Error " + c);
                if (intError == null)
                {
                    aResults[c] = (SearchResultsData) session.getAttribute("CS Results " + c);
                }
            }

    	}
    	else
    	{
            String szURLKey = request.getParameter("srkey");
            if (szURLKey == null)
                szURLKey = "";
            aRequests = new SearchRequestData [1];
            aRequests[0] = (SearchRequestData) session.getAttribute("SearchRequestData" + szURLKey);
            aResults = new SearchResultsData [1];
            aResults[0] = (SearchResultsData) session.getAttribute("SearchResultsData" + szURLKey);
    	}
    	
    	//-----  Any additional parameters?
    	boolean bReports = request.getParameter("reports") != null;
    	
    	//-----  Start building search results comma delimited output (tab delimited also works if file name ends with .txt extension)
    	StringBuffer sbuff = new StringBuffer();
    	// A set without results prints No results. followed by a blank line instead of rows.
    	for (int j = 0; j < aRequests.length; j++)
    	{
        	if (request.getParameter("df") != null)
        	{
        		sbuff.append(aRequests[j].m_szDrawer);
        		sbuff.append(" - ");
        		sbuff.append(aRequests[j].m_szFolder);
        		sbuff.append("\r\n");
        	}
    		
            if (aResults[j] != null)
            {
                int nColumnCount = aResults[j].m_VColumnLabels.size();

                //-----  Column headers
                if (request.getParameter("headers") != null)
                {
                    for (int nCol = 0; nCol < nColumnCount; nCol++)
                    {
                        if (nCol != 0)
                            sbuff.append(',');
                        sbuff.append('"');
                        sbuff.append((String) aResults[j].m_VColumnLabels.elementAt(nCol));
                        sbuff.append('"');
                    }
                    if (bReports)
                        sbuff.append(",\"Report\"");
                    sbuff.append("\r\n");
                }
                
                //-----  Loop thru hits
                for (int nHit = 0; nHit < aResults[j].m_hits.size(); nHit++)
                {
                    SearchHit hit = (SearchHit) aResults[j].m_hits.elementAt(nHit);
                    for (int nCol = 0; nCol < nColumnCount; nCol++)
                    {
                        if (nCol != 0)
                            sbuff.append(',');
                        sbuff.append('"');
                        sbuff.append((String) hit.m_VIndexInfo.elementAt(nCol));
                        sbuff.append('"');
                    }
                    //-----  Report locator
                    if (bReports)
                    {
                        sbuff.append(',');
                        sbuff.append('"');
                        sbuff.append(new String(hit.m_szReportLocator));
                        sbuff.append('"');
                    }
                    sbuff.append("\r\n");
	            }
	            sbuff.append("\r\n");
            }
            else
            {
            	sbuff.append("No results.\r\n\r\n");
            }
    	}
        //-----  Download to client
        byte[] baBuffer = sbuff.toString().getBytes();
        // The file name picks the type: .txt is sent as text/plain, .zip is zipped with one entry
        // named SearchResults.txt, and anything else, including the default results.csv, as
        // application/csv. The text is turned into bytes with the platform default charset.
        String szFilename = request.getParameter("file");
        if (szFilename == null)
        	szFilename = "results.csv";
        String szMimeType = "application/csv";
        //-----  Handle text specially so that it appears in the browser
        if (szFilename.toUpperCase().endsWith(".TXT"))
        	szMimeType = "text/plain";
        //-----  Zip?
        if (szFilename.toUpperCase().endsWith(".ZIP"))
        {
        	szMimeType = "application/zip";
        	baBuffer = StatementNav.zipBuffer(baBuffer, "SearchResults.txt");
        }
        StatementNav.getBrowserType(request, response);												
        StatementNav.streamFileBuffer(request, response, szMimeType, "file", szFilename, baBuffer);											
    } // downloadResultsCSV
    
    //----------------------------------------------------------------------------------------
    // HitComparator
    //----------------------------------------------------------------------------------------
    class HitComparator implements Comparator
    {
        /**
         * Column position compared by this sorter; the comparison is plain String.compareTo, so 10
         * sorts before 9. As an inner class it is created from an IndexSearch instance in
         * sortInternal.
         */
        int m_nColumn;
        
        public HitComparator(int nColumn)
        {
            m_nColumn = nColumn;
        }
        
        /**
         * Both hits must hold a non-null value at the column, otherwise compareTo throws.
         */
        public int compare(Object o1, Object o2)
        {
            String szHit1Value = (String) ((SearchHit) o1).m_VIndexInfo.elementAt(m_nColumn);
            String szHit2Value = (String) ((SearchHit) o2).m_VIndexInfo.elementAt(m_nColumn);
            return(szHit1Value.compareTo(szHit2Value));
        }
    } // HitComparator
    
    //----------------------------------------------------------------------------------------
    // sortInternal
    //----------------------------------------------------------------------------------------
    final void sortInternal(SearchResultsData results, String szIndexName)
    {
        //-----  Find the column number associated with the index
        int nColumn = results.m_VColumnLabels.indexOf(szIndexName);
        // Collections.sort is a stable sort, so hits with equal values keep their previous order;
        // an unknown index name is logged and the order is left as is.
        if (nColumn != -1)
        {
            //-----  We found the index
            System.out.println("sortInternal() - re-sorting results by " + szIndexName + " - column " + nColumn);
            HitComparator comparator = new HitComparator(nColumn);
            Collections.sort(results.m_hits, comparator);
        }
        else
        {
            System.out.println("sortInternal() - DID NOT find index " + szIndexName + " in search results!");
        }
    } // sortInternal
    
    //----------------------------------------------------------------------------------------
    // getAlternateKeywordsDB
    //----------------------------------------------------------------------------------------
    final Vector getAlternateKeywordsDB(HttpServletRequest request, HttpServletResponse response, String szKeyword)
    {
        // Reads the first ALTERNATE_KEYWORDS row whose value column equals the keyword and
        // collects columns v1 to v9, trimmed, dropping null or blank ones. Returns null when no
        // connection is returned, no row matches, no variation is left or any step throws, and
        // buildCriteria adds nothing in those cases.
        try
        {
            request.getSession(false);
            //-----  Open database session
            DBConnection dbc = SessionManager.dbManager.getDBConnection(request, response, "LGDB", true);
            if (dbc == null)
            {
                System.out.println("getAlternateKeywordsDB() ERROR - DBManager.openDB() returned -1");
                return null;
            }

            //-----  Construct SQL query (single quotes doubled so the keyword stays a literal)
            Vector vAlternates = new Vector();
            // Example: the keyword O'Neil is sent as value='O''Neil'.
            String szQuery = "SELECT * FROM ALTERNATE_KEYWORDS WHERE value='" + szKeyword.replace("'", "''") + "'";
            ResultSet rs = dbc.executeQuery(szQuery);
            // Only the first matching row is read.
            if (rs.next())
            {
            	//-----  Add alternate variations
            	for (int v = 1; v <= 9; v++)
            	{
            		String szVariation = rs.getString("v" + v);
            		if (szVariation != null)
            		{
            			szVariation = szVariation.trim();
            			if (szVariation.length() > 0)
            				vAlternates.addElement(szVariation);
            		}
            	}
            }
            //-----  Finish up
            dbc.cleanup();
            System.out.println("getAlternateKeywordsDB() - " + vAlternates.size() + " variations found for keyword " + szKeyword);
            // An empty list is reported as null so callers test one condition.
            if (vAlternates.size() == 0)
                return null;
            else
                return vAlternates;
        }
        catch (Exception e)
        {
            System.out.println("getAlternateKeywordsDB() ERROR - " + e);
            return null;
        }
    } // getAlternateKeywordsDB

    //----------------------------------------------------------------------------------------
    // getWholeReport
    //----------------------------------------------------------------------------------------
    static final ReturnObject getWholeReport(HttpSession session, HttpServletRequest request, SearchRequestData searchRequest)
    {
        // Builds results without a search: one hit per report in the comma list m_szListReports,
        // starting at page 1 with the page count from DXRWEB.getPageCount and one blank index
        // column. m_szListReports must be set, since the tokenizer is built from it. The first
        // page-count error returns that error and discards the hits built so far.
        System.out.println("getWholeReport()");
        String szReportList = searchRequest.m_szListReports;
        StringTokenizer st = new StringTokenizer(szReportList, ",");
        SearchResultsData searchResults = new SearchResultsData();
        searchResults.m_hits = new Vector();
        searchResults.m_VColumnLabels = new Vector();
        searchResults.m_iHitsReturned = 0;
        searchResults.m_iTotalHits = 0;
        while (st.hasMoreTokens())
        {
            String szReport = st.nextToken();
            
            //-----  Determine page count
            DXRWEB dxrweb = new DXRWEB ((String) session.getAttribute("DXRJAVA_CFG_PATH"));
            // A new DXRWEB is created for each report, with the same site identifier rule as
            // searchCore.
            String szIdentifier = (String) session.getAttribute("SITE_IDENTIFIER");
            if (szIdentifier != null)
                dxrweb.m_szIdentifier = szIdentifier + "," + (String) session.getAttribute("UserName");
            // The page count becomes the hit's total pages, which later navigation uses as the
            // report's page bound.
            long lPageCount = dxrweb.getPageCount(searchRequest.m_szDrawer, searchRequest.m_szFolder, szReport);
            if (dxrweb.m_iServerErrorCode != 0)
            {
                System.out.println("getWholeReport() ERROR - dxrweb.getPageCount returned error "  + dxrweb.m_iServerErrorCode);
                return ReturnObject.newError(dxrweb.m_iServerErrorCode, dxrweb.getDXServerInfo());
            }
            System.out.println("getWholeReport() - page count = " + lPageCount);
            
            //-----  Make up a search results hit
            SearchHit hit = new SearchHit();
            // Server page and report page are both 1, so DTSSearchGetFirstPage-style arithmetic
            // gives page 1 as the report start.
            hit.m_lDXRPage = 1;		// first page
            hit.m_lCurrentPage = 1;
            hit.m_lTotalPages = lPageCount;
            hit.m_szReportLocator = szReport.getBytes();
            hit.m_VIndexInfo = new Vector(1);
            hit.m_VIndexInfo.addElement("");
            if (session.getAttribute("ADVANCED_HIGHLIGHT") != null)
                hit.m_szAdvancedHighlight = searchRequest.m_szSearchCriteria;
            
            //-----  Insert search hit into search results
            searchResults.m_hits.addElement(hit);
            searchResults.m_iHitsReturned++;
            searchResults.m_iTotalHits++;
            searchResults.m_VColumnLabels.addElement("");
        }
        String szURLKey = request.getParameter("srkey");
        if (szURLKey == null)
            szURLKey = "";
        // Results and request are saved under the srkey suffix whether or not SEARCH_HIT_NAV is
        // set, so paging and the last path can find them.
        session.setAttribute("SearchResultsData" + szURLKey, searchResults);
        session.setAttribute("SearchRequestData" + szURLKey, searchRequest);

        return new ReturnObject(searchResults);
    } // getWholeReport
    
    static final String doQuotesProper(String sz) 
    {
        // Passes the text through MiscFunctions.stripChars with the double-quote character and
        // then wraps it in double quotes, so ab becomes "ab" and reaches the criteria as one
        // quoted token.
        sz = MiscFunctions.stripChars(sz, '"');
        sz = '"' + sz + '"';
        return sz;
    }
} // IndexSearch
