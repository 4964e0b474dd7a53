/*
 * Serves one archived statement per request: readParams turns request parameters and session
 * attributes into the instance fields, and doNav then either streams a buffer already held in the
 * session (subcommand requests) or calls getStatement. getStatement builds a StatementRequestData
 * from those fields, fetches the document bytes through DXRWEB, hands them to the renderer chosen
 * by m_nOutput, and writes a text log line plus a LogDB row. A renderer either streams the bytes
 * as a download or fills a StatementNavBean and forwards to the StatementNav JSP. readParams must
 * run first on the same instance, because getStatement, setBeanAndCallJSP and addAnnotation read
 * only the fields it sets. AGConnectGetStatement, batchGlobEmail and the static helpers are
 * separate entry points that take their input from the session.
 */
package COM.sylelio.stmtservlets;

import COM.psiaustin.dxrweb.Annotation;
import COM.psiaustin.dxrweb.DXRWEB;
import COM.psiaustin.dxrweb.SearchHit;
import COM.psiaustin.dxrweb.SearchRequestData;
import COM.psiaustin.dxrweb.SearchResultsData;
import COM.psiaustin.dxrweb.StatementRequestData;

import java.beans.Beans;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.internet.MimeBodyPart;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class StatementNav {

    /**
     * Output code that the server request does not use directly: getStatement sends output type 9
     * in its place, zips the returned text with zipBuffer, and streams it through doZippedText;
     * readParams also counts it among the full-statement outputs.
     */
    public final int SS_OUTPUT_ZIPPED_TEXT_1001 = 1001;

    /**
     * Set on every readParams call; when it is non-null readParams returns at once and doNav
     * streams a session buffer instead of fetching a statement.
     */
    public String m_szSubCommand;
    /**
     * Output format code that picks the renderer in getStatement's switch, for example 4 for PDF
     * and 1 for an image page; it comes from the "output" parameter, the session, or "outputtemp",
     * and defaults to 1.
     */
    public int m_nOutput;
      /**
       * Absolute page number within the report that is sent to the server; in search-hit
       * navigation readParams sets it to m_nStmtStart + m_nHitPage - 1.
       */
      public long m_lDXRPage;
    /**
     * Rendering resolution sent to the server; raised to at least 5 wherever it is read and set to
     * 100 when neither the request nor the session gives a parseable value.
     */
    public long m_lRes;
    /**
     * Value of the "file" parameter; used as the download filename by the streaming renderers, as
     * the session key for the showhtml and showimage subcommands, and as the attachment name for
     * output 17.
     */
    public String m_szFilename;
    public String m_szServerOutputFile;
    /**
     * Zero-based index into the search hits; -1 means not yet read, so readParams fills it from
     * getHitIndex and then clamps it to the hits that were returned.
     */
    public int m_nHit;
    /**
     * Absolute report page on which the statement begins, derived from the hit in readParams and
     * used to turn one-based statement pages into report pages.
     */
    int m_nStmtStart;
    int m_nStmtSize;
    /**
     * Zero-based page offset within the statement, logged as STMT_PAGE; getStatement leaves that
     * column empty when the offset is 0.
     */
    int m_nStmtPage;
    /**
     * Number of pages the request covers: the whole statement size for full-statement outputs, 1
     * for single-page views, or the page count of a section or range list.
     */
    int m_nPageCount;
    /**
     * Set by doVerifySecurity when a disable flag, a "*" lookup value or the disable value
     * matches; while true, getStatement sends no verify-security keyword.
     */
    public boolean m_bDisableVS;
    /**
     * Quoted verify-security value built by doVerifySecurity, possibly prefixed "##FIRST,"; it
     * stays null when the statement comes from a saved statement key, because doVerifySecurity is
     * not called on that path.
     */
    public String m_szVerifySecurity;
    public String m_szDrawer;
    public String m_szFolder;
    public String m_szReport;
    /**
     * One-based page of the statement being shown; setBeanAndCallJSP converts it to zero-based for
     * the bean.
     */
    public int m_nHitPage;
    /**
     * Comma-joined values of the index columns named in LOG_INDEXES_ON_EXPORT, appended to the
     * text log line and stored in the STMT_INDEXES column.
     */
    public String m_szLogIndexValues;
    /**
     * Absolute page list or range string such as "57-64" or "55,57-59"; when set, getStatement
     * sends it in place of the single page and turns off the full-statement fetch.
     */
    public String m_szStmtSectionRange;
    public String m_szAdvancedHighlight;
    /**
     * Address of the server that ran the search, taken from the session; getStatement asks DXRWEB
     * to try it first only when TRY_STATEMENT_FROM_SAME_SERVER_AS_SEARCH is set.
     */
    String m_szSearchServerIP;
    public boolean m_bOpenPrintDialog;
    public boolean m_bFormOff;
    /**
     * Shared static formatters that convert a cycle date from MM/dd/yy to yyyyMMdd;
     * feedbackLogAtlantaIP clones them before each use because SimpleDateFormat instances keep
     * mutable state and are not thread-safe.
     */
    static SimpleDateFormat m_sdfIPFeedbackIn = new SimpleDateFormat("MM/dd/yy");
    static SimpleDateFormat m_sdfIPFeedbackOut = new SimpleDateFormat("yyyyMMdd");

        /**
         * Field defaults before readParams runs: image output, resolution 100, no hit chosen yet
         * (-1), and no page range, highlight or security value.
         */
        public StatementNav() {
        m_nOutput = 1;
        m_lDXRPage = 0;
        m_lRes = 100;
        m_nHit = -1;
        m_nStmtStart = 0;
        m_nStmtSize = 0;
        m_nStmtPage = 0;
        m_nPageCount = 0;
        m_bDisableVS = false;
        m_szVerifySecurity = null;
        m_nHitPage = -1;
        m_szStmtSectionRange = null;
        m_szAdvancedHighlight = null;
        m_szSearchServerIP = null;
        m_bOpenPrintDialog = false;
        m_bFormOff = false;
    }

        /**
         * Returns true when doNav should run next; false means the response is already handled,
         * either by an ErrorDisplay page or, for the content-type probe, by a bare content type.
         * The order matters: subcommand requests leave early, output and resolution are settled
         * next, and only then is a search hit resolved into page numbers, highlights and a
         * security value.
         */
        public final boolean readParams(HttpServletRequest request, HttpServletResponse response)
    {
        String szParam;

            // Uses only an existing session and never creates one; everything below depends on
            // attributes that the login and search steps left there.
            HttpSession session = request.getSession(false);

            /* get primary query string elements - nav buttons were clicked */
        m_szSubCommand = request.getParameter("subcommand");
        m_szFilename = request.getParameter("file");
        // Subcommand requests only stream a buffer stored by an earlier request, so they skip the
        // start/total, resolution and hit parsing below.
        if (m_szSubCommand != null) return true;

            /* get other params that navigation jsp's might need */
        m_szServerOutputFile = request.getParameter("serveroutputfile");

            szParam = request.getParameter("output");
        // The output format persists: a value from the request is written back to the session, so
        // later navigation keeps the same format until another "output" value arrives.
        if (szParam == null) szParam = (String)session.getAttribute("output");
        if (szParam != null) {
            m_nOutput = Integer.parseInt(szParam);
            session.setAttribute("output",szParam);
        }
        szParam = request.getParameter("outputtemp"); //override "output" parameter - used to change format but not set session
        // Applied after the session write, so this format lasts for one request only and is never
        // stored.
        if (szParam != null) m_nOutput = Integer.parseInt(szParam);

        String szUserAgent = request.getHeader("User-Agent");   //to use contype for IE - FIX HERE - also check type in session or other param
        // A probe request with this exact user agent, made while PDF output (4) is selected, gets
        // only a PDF content type and no body; returning false keeps doNav from fetching the
        // statement.
        if (m_nOutput == 4 && szUserAgent != null && szUserAgent.equals("contype")) {
            System.out.println("readParams() - User-Agent = contype request - returning type application/pdf");
            response.setContentType("application/pdf");
            return false;
        }

            // When ALL_PAGES is set, start and total are already in the session from browsing, so
            // this check is skipped; otherwise each value must come from the request or session
            // unless the request is search-hit navigation.
            if (session.getAttribute("ALL_PAGES") == null) { //this test handles stmtnav when displaying all pages (browsing) - in these cases the params "starting" and "total" will be in the session by now
                szParam = MiscFunctions.getReqParameter(request, response, "start");
                if (szParam == null) szParam = (String)session.getAttribute("start");
                if (szParam != null) session.setAttribute("start",szParam);
                else {
                    if (session.getAttribute("SEARCH_HIT_NAV") == null) {
                        System.out.println("readParams() ERROR - Getting start value from request or session");
                        new ErrorDisplay(request, response, -460);
                        return false;
                    }
                }
                szParam = MiscFunctions.getReqParameter(request, response, "total");
                if (szParam == null) szParam = (String)session.getAttribute("total");
                if (szParam != null) session.setAttribute("total",szParam);
                else {
                    if (session.getAttribute("SEARCH_HIT_NAV") == null) {
                        System.out.println("readParams() ERROR - Getting total value from request or session");
                        new ErrorDisplay(request, response, -460);
                        return false;
                    }
                }
            }

        szParam = request.getParameter("clearsearch");
        // Removes only the unsuffixed "SearchResultsData" attribute; results stored under an srkey
        // suffix stay in the session.
        if (szParam != null) session.removeAttribute("SearchResultsData");
        szParam = request.getParameter("hide");

            // "hide=show" turns show/hide areas on and any other value turns them off;
            // getStatement reads the flag as stmtreq.m_bShowHideAreas.
            if (szParam != null) {
            if (szParam.equals("show")) session.setAttribute("show_hide_areas","true");
            else session.removeAttribute("show_hide_areas");
                }

        try {
            // A missing parameter makes new Long(null) throw, which falls through to the session
            // value. For example, "3" is raised to 5 and stored; an unparseable session value
            // falls back to 100, which is not stored.
            m_lRes = new Long(request.getParameter("resolution")).longValue();
            if (m_lRes < 5) m_lRes = 5;
            session.setAttribute("resolution",Long.toString(m_lRes));
            System.out.println("readParams() - resolution = " + m_lRes);
        }
        catch (Exception e) {
            try {
                m_lRes = new Long((String)session.getAttribute("resolution")).longValue();
                if (m_lRes < 5) m_lRes = 5;
                    }
                    catch (Exception ioe) {
                System.out.println("readParams() ERROR - Getting resolution value from request or session - defaulting to 100 dpi");
                m_lRes = 100;
            }
        }

        // Search-hit navigation: the statement's place in the report comes from a SearchHit,
        // either from stored search results or from a hit saved earlier under a statement key.
        if (session.getAttribute("SEARCH_HIT_NAV") != null) {
            if (m_nHit == -1) m_nHit = getHitIndex(request);
            String szURLKey = request.getParameter("srkey");
            // The srkey suffix tells apart several result sets held in one session; an empty
            // suffix selects the plain "SearchResultsData" attribute.
            if (szURLKey == null) szURLKey = "";

            SearchHit hit;
            String szStatementKey = request.getParameter("statementkey");
            SearchResultsData srchres = null;
            SearchRequestData searchRequest = null;
            // Without a statement key the hit is looked up in the search results; with one, the
            // hit saved under "stmtkey " + key is used, together with its drawer and folder.
            if (szStatementKey == null) {
                srchres = (SearchResultsData)session.getAttribute("SearchResultsData"+szURLKey);
                searchRequest = (SearchRequestData)session.getAttribute("SearchRequestData"+szURLKey);
                m_szSearchServerIP = (String)session.getAttribute("Search DXServer IP " + szURLKey);

                String szCSnum = request.getParameter("cs");
                // A "cs" number switches to the results, request and server address stored under
                // the "CS ..." attribute names, replacing the srkey-based ones.
                if (szCSnum != null) {
                    srchres = (SearchResultsData)session.getAttribute("CS Results "+szCSnum);
                    searchRequest = (SearchRequestData)session.getAttribute("CS Request "+szCSnum);
                    m_szSearchServerIP = (String)session.getAttribute("CS DXServer IP " + szCSnum);
                }
                if (searchRequest != null) {
                    session.setAttribute("drawer",searchRequest.m_szDrawer);
                    session.setAttribute("folder",searchRequest.m_szFolder);
                    m_szDrawer = searchRequest.m_szDrawer;
                    m_szFolder = searchRequest.m_szFolder;
                }

                if (srchres == null) {
                    System.out.println("readParams() ERROR - Getting SearchResultsData" + szURLKey + " from session");
                    new ErrorDisplay(request, response, -470);
                    return false;
                }
                if (srchres.m_iHitsReturned < 1) {
                    System.out.println("readParams() ERROR - SearchResultsData" + szURLKey + " is empty");
                    new ErrorDisplay(request, response, -471);
                    return false;
                }

                // Clamps the hit index into the returned hits; with 10 hits, a hit of 15 becomes 9
                // and -3 becomes 0.
                if (m_nHit < 0) m_nHit = 0;
                if (m_nHit >= srchres.m_iHitsReturned) m_nHit = srchres.m_iHitsReturned - 1;
                hit = (SearchHit)srchres.m_hits.elementAt(m_nHit);
            }
            else {
                hit = (SearchHit)session.getAttribute("stmtkey " + szStatementKey);
                // The drawer and folder keys share the text after the first underscore of the
                // statement key, so "abc_123" reads "drawerkey_123" and "folderkey_123"; a key
                // with no underscore uses the whole key, since indexOf returns -1 and -1 + 1 = 0.
                String szTimeKey = szStatementKey.substring(szStatementKey.indexOf("_") + 1);
                String szStmtDrawer = (String)session.getAttribute("drawerkey_" + szTimeKey);   //FIX HERE - add this also to search hit version
                String szStmtFolder = (String)session.getAttribute("folderkey_" + szTimeKey);

                session.setAttribute("drawer",szStmtDrawer);
                session.setAttribute("folder",szStmtFolder);
                m_szDrawer = szStmtDrawer;
                m_szFolder = szStmtFolder;

                /* load keywords to highlight from url */
                String szHighlight = "";
                // On this path the highlight list comes only from repeated "hl" parameters, joined
                // with commas, with each "/" doubled before it is stored for getStatement.
                String[] szaHighlightsFromURL = request.getParameterValues("hl");
                if (szaHighlightsFromURL != null) {
                    for (int i=0; i<szaHighlightsFromURL.length; i++) {
                        if (i!=0) szHighlight += ",";
                        szHighlight += szaHighlightsFromURL[i];
                    }
                }
                szHighlight = MiscFunctions.stringReplace(szHighlight,"/","//");
                System.out.println("ReadParams() - szHighlight = " + szHighlight);
                session.setAttribute("highlight",szHighlight);
            }

            // The hit's report page minus its page within the statement gives the statement's
            // first page; a hit on report page 57 that is page 3 of the statement gives a start of
            // 57 - 3 + 1 = 55.
            m_nStmtStart = (int)(hit.m_lDXRPage - hit.m_lCurrentPage + 1);
            m_nStmtSize = (int)hit.m_lTotalPages;
            m_nHitPage = (int)hit.m_lCurrentPage;

            szParam = request.getParameter("hitpage");
            // An unparseable "hitpage" keeps the hit's own page; the result is then clamped to 1
            // through the statement size, so 0 becomes 1 and 12 in a 10-page statement becomes 10.
            if (szParam != null) {
                try {
                    m_nHitPage = Integer.parseInt(szParam);
                }
                catch (Exception e) {}
                if (m_nHitPage < 1) m_nHitPage = 1;
                if (m_nHitPage > m_nStmtSize) m_nHitPage = m_nStmtSize;
            }
            // With start 55 and hit page 3 the server is asked for report page 55 + 3 - 1 = 57.
            m_lDXRPage = m_nStmtStart + m_nHitPage - 1;

            String szOpenPrintDialog = request.getParameter("dialog");
            // Any value of "dialog", including an empty one, asks for the print dialog; "formoff"
            // must equal "1".
            if (szOpenPrintDialog != null) m_bOpenPrintDialog = true;

            String szFormOff = request.getParameter("formoff");
            if ((szFormOff != null) && szFormOff.equals("1")) m_bFormOff = true;

            // PDF (4), DXR (5), multipage TIFF (12) and zipped text cover the whole statement, so
            // the log records page 1 and the full size; every other output shows a single page.
            if (m_nOutput == 4 || m_nOutput == 5 || m_nOutput == 12 || m_nOutput == SS_OUTPUT_ZIPPED_TEXT_1001) {
                m_nStmtPage = 1;
                m_nPageCount = m_nStmtSize;
            }
            else {
                m_nStmtPage = m_nHitPage;
                m_nPageCount = 1;
            }

            System.out.println("ReadParams()checking hit FolderLocator " + hit.m_szFolderLocator);
            // The hit's folder locator, when present, replaces the folder chosen above, both in
            // the field and in the session.
            if (hit.m_szFolderLocator != null) {
                m_szFolder = new String(hit.m_szFolderLocator);
                session.setAttribute("folder", m_szFolder);
            }

            m_szReport = new String(hit.m_szReportLocator);
            session.setAttribute("report", m_szReport);

            String szNewStmtKey = request.getParameter("newstmtkey");
            // Saving the hit under "stmtkey " + key lets a later request pass statementkey=key and
            // take the saved-hit branch above without the search results.
            if (szNewStmtKey != null) {
                session.setAttribute("stmtkey " + szNewStmtKey, hit);
                System.out.println("ReadParams() - new statement key created - " + szNewStmtKey);

                /* set optional drawer/folder keys that correspond to stmtkey */
                String szDrawerKey = request.getParameter("drawerkey");
                String szFolderKey = request.getParameter("folderkey");
                String szStmtDrawer = request.getParameter("stmtdrawer");
                String szStmtFolder = request.getParameter("stmtfolder");
                // The drawer and folder are stored only under keys with the expected prefixes,
                // which are the names the saved-hit branch reads back.
                if ((szDrawerKey != null) && (szStmtDrawer != null) && szDrawerKey.startsWith("drawerkey_")) session.setAttribute(szDrawerKey,szStmtDrawer);
                if ((szFolderKey != null) && (szStmtFolder != null) && szFolderKey.startsWith("folderkey_")) session.setAttribute(szFolderKey,szStmtFolder);
            }

            /* handle range of pages (section of statement) from url */
            String szSectionStart = request.getParameter("sstart");
            String szSectionEnd = request.getParameter("send");
            // sstart/send are one-based statement pages made zero-based and clamped. In a 10-page
            // statement starting at 55, sstart=3 and send=20 give offsets 2 and 9, range "57-64",
            // m_nStmtPage 2 and count 8; a missing send makes the parse throw, so the range is one
            // page.
            if (szSectionStart != null) {
                long lSStart = 0;
                try { lSStart = Long.parseLong(szSectionStart) - 1; }
                catch (Exception e) {}
                if (lSStart < 0) lSStart = 0;
                if (lSStart > m_nStmtSize - 1) lSStart = m_nStmtSize - 1;

                long lSEnd = lSStart;
                try { lSEnd = Long.parseLong(szSectionEnd) - 1; }
                catch (Exception e) {}
                if (lSEnd < lSStart) lSEnd = lSStart;
                if (lSEnd > m_nStmtSize - 1) lSEnd = m_nStmtSize - 1;

                long lStmtSectionStart = m_nStmtStart + lSStart;
                long lStmtSectionEnd = m_nStmtStart + lSEnd;

                m_szStmtSectionRange = new String(lStmtSectionStart + "-" + lStmtSectionEnd);
                m_nStmtPage = (int)lSStart;
                m_nPageCount = (int)(lSEnd - lSStart + 1);
            }

            /* handle list of ranges (and page subranges) to fetch from url */
            String szRanges = request.getParameter("ranges");
            // "ranges" is a comma list of one-based pages or a-b ranges, converted to report
            // pages. With start 55 and size 10, "1,3-5" becomes "55,57-59" with a count of 4. It
            // replaces any sstart/send range and is refused when the count exceeds "max" (default
            // 100).
            if (szRanges != null) {
                String szDXRRanges = "";
                int nMaxPages = 100;
                try { nMaxPages = Integer.parseInt(request.getParameter("max")); }
                catch (Exception e) {}
                try {
                    long lCount = 0;
                    StringTokenizer tokenizerC = new StringTokenizer(szRanges,",");
                    while (tokenizerC.hasMoreTokens()) {
                        String szThisRange = tokenizerC.nextToken();
                        int nDash = szThisRange.indexOf('-');
                        // A single page must lie between 1 and the statement size, otherwise error
                        // -1603 is shown.
                        if (nDash == -1) { //no dash, just a page number
                            long lPage = Long.parseLong(szThisRange) - 1;
                            if (lPage < 0 || lPage >= m_nStmtSize) {
                                System.out.println("ReadParams() ERROR parsing ranges parameter - one or more pages is out of range");
                                new ErrorDisplay(request, response, -1603);
                                return false;
                            }
                            lPage += m_nStmtStart;
                            if (szDXRRanges.length() > 0) szDXRRanges += ',';
                            szDXRRanges += lPage;
                            lCount++;
                        }
                        else { //a range
                            // Both ends must be in range (error -1603) and the end must not come
                            // before the start (error -1602), so "5-3" is refused.
                            long lRangeStart = Long.parseLong(szThisRange.substring(0,nDash)) - 1;
                            long lRangeEnd = Long.parseLong(szThisRange.substring(nDash+1,szThisRange.length())) - 1;
                            if (lRangeStart < 0 || lRangeStart >= m_nStmtSize || lRangeEnd < 0 || lRangeEnd >= m_nStmtSize) {
                                System.out.println("ReadParams() ERROR parsing ranges parameter - one or more pages is out of range");
                                new ErrorDisplay(request, response, -1603);
                                return false;
                            }
                            if (lRangeEnd < lRangeStart) {
                                System.out.println("ReadParams() ERROR parsing ranges parameter - invalid subrange");
                                new ErrorDisplay(request, response, -1602);
                                return false;
                            }
                            lRangeStart += m_nStmtStart;
                            lRangeEnd += m_nStmtStart;
                            if (szDXRRanges.length() > 0) szDXRRanges += ',';
                            szDXRRanges += lRangeStart;
                            szDXRRanges += '-';
                            szDXRRanges += lRangeEnd;
                            lCount += (lRangeEnd - lRangeStart + 1);
                        }
                    }
                    if (lCount > nMaxPages) {
                        System.out.println("ReadParams() ERROR parsing ranges parameter - max page count exceeded");
                        new ErrorDisplay(request, response, -1601);
                        return false;
                    }
                    m_szStmtSectionRange = szDXRRanges;
                    m_nStmtPage = 0;
                    m_nPageCount = (int)lCount;
                }
                catch (Exception e) {
                    System.out.println("ReadParams() ERROR parsing ranges parameter");
                    new ErrorDisplay(request, response, -1609);
                    return false;
                }
            }

            // To add keywords to list to be used in hightlighting
            if (szStatementKey == null) {
                String szHighlight = "";
                for (int i=0; i<hit.m_VIndexInfo.size(); i++) {
                    String szColumn = (String)srchres.m_VColumnLabels.elementAt(i);
                    if (i>0 || (! szColumn.equalsIgnoreCase("RESULTS_LINE"))) {  //SKIP RESULTS_LINE - unless it was explicitly called out (must be in position 0)
                        if (szHighlight.length() > 0) szHighlight += ",";
                        szHighlight += hit.m_VIndexInfo.elementAt(i);
                    }
                }

                String szHLOff = request.getParameter("hloff");  //new var to specifiy not to hightlight
                // The keyword search text is added unless "hloff" is present or
                // MiscFunctions.stringContains reports "+~" in it.
                if (searchRequest.m_szKeywordSearch != null && !MiscFunctions.stringContains(searchRequest.m_szKeywordSearch,"+~") && szHLOff == null) {     //if + (and) or ~ (not) is used, DO NOT highlight
                    if (szHighlight.length() > 0) szHighlight += ",";
                    szHighlight += searchRequest.m_szKeywordSearch;
                }

                /* load additional keywords to highlight from url */
                String[] szaHighlightsFromURL = request.getParameterValues("hl");
                // Unlike the saved-hit branch, "hl" values here replace the index values and
                // keywords built above instead of adding to them.
                if (szaHighlightsFromURL != null) {
                    szHighlight = "";
                    for (int i=0; i<szaHighlightsFromURL.length; i++) {
                        if (i!=0) szHighlight += ",";
                        szHighlight += szaHighlightsFromURL[i];
                    }
                }
                szHighlight = MiscFunctions.stringReplace(szHighlight,"/","//");
                System.out.println("ReadParams() - szHighlight = " + szHighlight);
                session.setAttribute("highlight",szHighlight);

                m_szAdvancedHighlight = hit.m_szAdvancedHighlight;
                System.out.println("ReadParams() - m_szAdvancedHighlight = " + m_szAdvancedHighlight);

                // Verify-security must be worked out before the statement is fetched; a false
                // result means an error page has already been shown.
                if (!doVerifySecurity(request, response, srchres, hit)) return false;

                // build m_szLogIndexValues for the export log line
                String szLogIndexes = (String)session.getAttribute("LOG_INDEXES_ON_EXPORT");
                // Each name in LOG_INDEXES_ON_EXPORT is found in the column labels (exact case),
                // and the hit's value in that column is appended; names not found are skipped.
                if (szLogIndexes != null) {  //LOG_INDEXES_ON_EXPORT indicates comma seperated list of index names to be logged as part of special export function
                    StringTokenizer tokenizer = new StringTokenizer(szLogIndexes,",");
                    while (tokenizer.hasMoreTokens()) {
                        String szIndex = tokenizer.nextToken();
                        int nVPos = srchres.m_VColumnLabels.indexOf(szIndex);
                        if (nVPos == -1) continue;  //skip - index was not found - FIX HERE - issue an error??
                        String szVal = (String)hit.m_VIndexInfo.elementAt(nVPos);
                        if (m_szLogIndexValues == null) m_szLogIndexValues = szVal;
                        else m_szLogIndexValues = m_szLogIndexValues + "," + szVal;
                    }
                }

                // The feedback call's return code is ignored, so a failed database log does not
                // stop the statement from being served.
                if (session.getAttribute("ATLANTAIP_STORED_PROC_LOGON") != null) feedbackLogAtlantaIP(request, response, srchres, hit);
            }
        }

        return true;
    }

    /**
     * Dispatches on the subcommand set by readParams: image subcommands stream the session buffer
     * named by "ibuf", while showhtml and showimage use the "file" parameter as the session key.
     * showpng streams without cache headers or a content length, and an unknown subcommand shows
     * error -465.
     */
    public final void doNav(HttpServletRequest request, HttpServletResponse response)
    {
        HttpSession session = request.getSession(false);

        if (m_szSubCommand == null) System.out.println("doNav() - subcommand is null, first call for statement");
        else System.out.println("doNav() - subcommand = " + m_szSubCommand);

            if (m_szSubCommand != null) {
            /* handle stand-alone images and menu images */
            String szImageBufferLabel = request.getParameter("ibuf");
            if (m_szSubCommand.equals("showgif")) streamFile(request, response, "image/gif", szImageBufferLabel, true);
            else if (m_szSubCommand.equals("showpng")) streamFile(request, response, "image/png", szImageBufferLabel, false);
            else if (m_szSubCommand.equals("showjpg")) streamFile(request, response, "image/jpg", szImageBufferLabel, true);
            else if (m_szSubCommand.equals("showtiff")) streamFile(request, response, "image/tiff", szImageBufferLabel, true);
            else if (m_szSubCommand.equals("showhtml")) streamFile(request, response, "text/html", m_szFilename, true);
            else if (m_szSubCommand.equals("showimage")) streamFile(request, response, "image/gif", m_szFilename, true);
            else {
                System.out.println("doNav() ERROR - subcommand not recognized");
                new ErrorDisplay(request, response, -465);
            }
        }
        else {
            // Any exception escaping getStatement is reported as error -467 instead of reaching
            // the servlet container.
            try { getStatement(request, response); }
            catch (Exception e) {
                System.out.println("doNav() ERROR - exception in getStatement()");
                new ErrorDisplay(request, response, -467);
            }
        }
    }

    /**
     * Returns the part of a "label=values" string before the first '='; "ACCT=123" gives "ACCT"
     * and an empty string gives null. Without an '=', substring(0, -1) throws, and getStatement
     * reports that as error -401.
     */
    public final String getSecurityIndex(String szSecurity)
    {
        int nCounter = 0;
        int nIndex = 0;
        String szIndexValues;

        if (szSecurity.length() == 0) return null;

        szIndexValues = szSecurity;
        nIndex = szIndexValues.indexOf('=');
        szIndexValues = szIndexValues.substring(0,nIndex);

        return szIndexValues;
    }

    /**
     * Returns everything after the first '='; "ACCT=123" gives "123". Without an '=', indexOf
     * gives -1 and the substring starts at 0, so the whole string is returned.
     */
    public final String getSecurityValues(String szSecurity)
    {
        int nCounter = 0;
        int nIndex = 0;
        String szIndexValues;

        if (szSecurity.length() == 0) return null;

        szIndexValues = szSecurity;
        nIndex = szIndexValues.indexOf('=');
        szIndexValues = szIndexValues.substring(nIndex+1,szIndexValues.length());

        return szIndexValues;
    }

    /**
     * Builds the server request from the fields set by readParams, fetches the bytes, zips them
     * for output 1001, dispatches to the renderer for m_nOutput, then logs. Returns false after
     * showing an error page; true after rendering and logging.
     */
    public final boolean getStatement(HttpServletRequest request, HttpServletResponse response)
    {
        HttpSession session = request.getSession(false);

            m_szDrawer = (String)session.getAttribute("drawer");
            // The drawer comes only from the session; the folder and report prefer the request
            // parameter. When a parameter is missing, new String(null) throws and the catch falls
            // back to the session value.
            m_szDrawer = m_szDrawer.trim(); //remove msft spaces
            try {
                m_szFolder = new String(request.getParameter("folder"));
                session.setAttribute("folder", m_szFolder);
            } catch (Exception e) {
                m_szFolder = (String)session.getAttribute("folder");
            }
            m_szFolder = m_szFolder.trim(); //remove msft spaces
            try {
                m_szReport = new String(request.getParameter("report"));
                // '+' in the report parameter becomes a space before the report is stored and
                // sent.
                m_szReport = m_szReport.replace('+',' ');
                session.setAttribute("report", m_szReport);
            } catch (Exception e) {
                m_szReport = (String)session.getAttribute("report");
            }
            m_szReport = m_szReport.trim(); //remove msft spaces

            StatementRequestData stmtreq = new StatementRequestData();
            DXRWEB dxrweb = new DXRWEB((String)session.getAttribute("DXRJAVA_CFG_PATH"));
            // A null server address after construction means the configuration at DXRJAVA_CFG_PATH
            // could not be read, so no request is attempted.
            if (dxrweb.m_szServerIP == null) {
            System.out.println("getStatement() ERROR - new DXRWEB() failed to read dxrjava.cfg");
            new ErrorDisplay(request, response, -113);
            return false;
        }
            String szIdentifier = (String)session.getAttribute("SITE_IDENTIFIER");
            // The identifier sent with the request is "site,username", for example
            // "branch1,jsmith".
            if (szIdentifier != null) dxrweb.m_szIdentifier = szIdentifier + "," + (String)session.getAttribute("UserName");

            int nAPI_output = m_nOutput;
            if (m_nOutput == SS_OUTPUT_ZIPPED_TEXT_1001) nAPI_output = 9;
            stmtreq.m_iOutputType = nAPI_output;
            stmtreq.m_bSuppressHTML2PageHeader = MiscFunctions.checkBooleanParameter(request, "bd");
            stmtreq.m_bSuppressHTML2FormFeeds = MiscFunctions.checkBooleanParameter(request, "nb");
            stmtreq.m_nBrowserType = getBrowserType(request, response);
            stmtreq.m_szDrawer = m_szDrawer;
            stmtreq.m_szFolder = m_szFolder;
            stmtreq.m_szReportLocator = m_szReport;
            stmtreq.m_szDXRPages = Long.toString(m_lDXRPage);
            // Outside search-hit navigation the "rep_login" session value, split at '=', gives the
            // index label and record the server uses to select the document.
            if (session.getAttribute("SEARCH_HIT_NAV") == null) {
                try {
                    String szSecurity = (String)session.getAttribute("rep_login");
                    if (szSecurity != null) {
                        stmtreq.m_szIndexLabel = getSecurityIndex(szSecurity);
                        stmtreq.m_szIXRecord = getSecurityValues(szSecurity);
                    }
                    }
                    catch (Exception ioerr) {
                    System.out.println("getStatement() ERROR - Parsing secure search info (for ixrecord parameters)");
                    new ErrorDisplay(request, response, -401);
                    return false;
                }
            }

                    // These outputs need every page of the statement; an "hpo" parameter turns
                    // that off again.
                    if (m_nOutput == 4 || m_nOutput == 5 || m_nOutput == 12 || m_nOutput == SS_OUTPUT_ZIPPED_TEXT_1001) stmtreq.m_bFullStatement = true;  //entire statement is required for PDF, DXR and multipage TIFF

            if (request.getParameter("hpo") != null) stmtreq.m_bFullStatement = false;

                // The floor is applied again here because m_lRes is public and may have been
                // changed since readParams ran.
                if (m_lRes < 5) m_lRes = 5;
            stmtreq.m_lResolution = m_lRes;

            // With ALL_PAGES set, the report's page count is stored as "reportpagecount";
            // setBeanAndCallJSP later passes it to the bean as the end page.
            if (session.getAttribute("ALL_PAGES") != null) { //FIX HERE - put this into DXRWEB (automatically when both ALL_PAGES was in scheme and DXRPageNum is 0/1)
                long lPageCount = dxrweb.getPageCount(m_szDrawer,m_szFolder,m_szReport);
                System.out.println("getStatement() - getPageCount = " + lPageCount);

                    session.setAttribute("reportpagecount",new Long(lPageCount));
            }

        // The highlight list built by readParams is sent only when HIGHLIGHT_KEYWORDS is
        // configured.
        if (session.getAttribute("HIGHLIGHT_KEYWORDS") != null) stmtreq.m_szHighlightKeywords = (String)session.getAttribute("highlight");
            if (m_szAdvancedHighlight != null) stmtreq.m_szAdvancedHighlight = m_szAdvancedHighlight;
            String szHighlightColor = (String)session.getAttribute("HIGHLIGHT_COLOR");
            if (szHighlightColor != null) stmtreq.m_szHighlightColor = szHighlightColor;
            if (m_szServerOutputFile != null) stmtreq.m_szServerOutputFile = m_szServerOutputFile;
        // The verify-security value goes to the server only when a verify-security option is
        // configured and doVerifySecurity did not disable it.
        if (session.getAttribute("VERIFY_SECURITY_INDEX") != null || session.getAttribute("SESSION_LOOKUP_VS") != null) {
                if (!m_bDisableVS) stmtreq.m_szVerifySecurityKeyword = m_szVerifySecurity;
            }

            stmtreq.m_bShowHideAreas = (session.getAttribute("show_hide_areas") != null);

            // A section or range list from readParams overrides both the single page and the
            // full-statement flag set above.
            if (m_szStmtSectionRange != null) {
                stmtreq.m_szDXRPages = m_szStmtSectionRange;
                stmtreq.m_bFullStatement = false;
            }

            if (m_nOutput == 17) stmtreq.m_szEmailAttachment = m_szFilename;
        if (session.getAttribute("TRY_STATEMENT_FROM_SAME_SERVER_AS_SEARCH") != null) stmtreq.m_szTryThisIPFirst = m_szSearchServerIP;
        if (m_bOpenPrintDialog) stmtreq.m_bOpenPrintDialog = true;
        if (m_bFormOff) stmtreq.m_bFormOff = true;

            long lStartTime = System.currentTimeMillis();
        byte[] baReturnData;
        try {
            baReturnData = dxrweb.StatementRequest(stmtreq);
            // A null buffer or one under 3 bytes counts as a failure, and the error page shows the
            // server's error code and server info.
            if (baReturnData == null || baReturnData.length < 3) {  //3 could be changed to some other minimum size, just a sanity check
                System.out.println("getStatement() ERROR - DXRWEB returned an error or null buffer");
                new ErrorDisplay(request, response, dxrweb.m_iServerErrorCode, dxrweb.getDXServerInfo());
                return false;
            }
        }
        catch (Exception e) {
            System.out.println("getStatement() ERROR - DXRWEB > " + e);
            new ErrorDisplay(request, response, -112);
            return false;
        }
        long lDXRRetrieveTime = System.currentTimeMillis() - lStartTime;

        // The zip holds one entry named from drawer, folder, report and hit index, such as
        // "D1_F2_RPT_4.txt".
        if (m_nOutput == SS_OUTPUT_ZIPPED_TEXT_1001) baReturnData = zipBuffer(baReturnData, m_szDrawer + "_" + m_szFolder + "_" + m_szReport + "_" + m_nHit + ".txt");

        // The text log starts as "drawer,folder,report,pages" and has the output type added in
        // front and the timings added after the renderer runs.
        String szLog = new String(stmtreq.m_szDrawer + "," + stmtreq.m_szFolder + "," + stmtreq.m_szReportLocator + "," + stmtreq.m_szDXRPages);
        Object[] logValues = new Object[LogDB.COLUMNS.length];
        logValues[LogDB.ACTION] = "Statement";
        logValues[LogDB.DRAWER] = stmtreq.m_szDrawer;
        logValues[LogDB.FOLDER] = stmtreq.m_szFolder;
        logValues[LogDB.REPORTS] = stmtreq.m_szReportLocator;
        logValues[LogDB.STMT_START] = new Integer(m_nStmtStart);
        logValues[LogDB.STMT_SIZE] = new Integer(m_nStmtSize);
        if (m_nStmtPage > 0) logValues[LogDB.STMT_PAGE] = new Integer(m_nStmtPage);
        logValues[LogDB.PAGE_COUNT] = new Integer(m_nPageCount);
        logValues[LogDB.DXSERVER_TIME] = new Integer((int)lDXRRetrieveTime);
        logValues[LogDB.BUFFER_SIZE] = new Integer(baReturnData.length);
        logValues[LogDB.STMT_INDEXES] = m_szLogIndexValues;

        String szOutputType = "";
        int nDownloadTime = 0;
        // Renderers that return an int report the download time in milliseconds or -1 on failure;
        // the others leave it 0. A format not listed shows error -402 and returns before anything
        // is logged.
        switch (m_nOutput) {
            case 1: doImage(request, response, baReturnData); szOutputType = "GIF"; break;
            case 4: nDownloadTime = doPDF(request, response, baReturnData); szOutputType = "PDF"; break;
            case 5: doDXR(request, response, baReturnData); szOutputType = "DXR"; break;
            case 6: doDHTML(request, response, baReturnData); szOutputType = "DHTML"; break;
            case 7: doLineDataHTML(request, response, baReturnData); szOutputType = "HTML"; break;
            case 8: nDownloadTime = doXML(request, response, baReturnData); szOutputType = "XML"; break;
            case 9: doLineDataHTML(request, response, baReturnData); szOutputType = "HTML2"; break;
            case 10: doXMLPure(request, response, baReturnData); szOutputType = "XML_PURE"; break;
            case 11: doImage(request, response, baReturnData); szOutputType = "JPG"; break;
            case 12: nDownloadTime = doMultipageTIFF(request, response, baReturnData); szOutputType = "TIFF"; break;
            case 13: doImage(request, response, baReturnData); szOutputType = "PNG"; break;
            case 14: nDownloadTime = doGlob(request, response, baReturnData); szOutputType = "GLOB"; break;
            case 16: doLineDataHTML(request, response, baReturnData); szOutputType = "EMAIL_HTML"; break;
            case 17: nDownloadTime = doEmailAttachment(request, response, baReturnData); szOutputType = "EMAIL_ATTACH"; break;
            case 18: nDownloadTime = doCSV(request, response, baReturnData); szOutputType = "CSV"; break;
            case SS_OUTPUT_ZIPPED_TEXT_1001: nDownloadTime = doZippedText(request, response, baReturnData); szOutputType = "ZIPTEXT"; break;
            default:
                System.out.println("getStatement() ERROR - Output type " + m_nOutput + " not supported");
                new ErrorDisplay(request, response, -402);
                return false;
        }
        szLog = szOutputType + "," + szLog;

        // Total time runs from before the server request to after rendering, so it includes the
        // fetch time and the time spent writing the response.
        long lTotalTime = System.currentTimeMillis() - lStartTime;
        szLog = szLog + "," + lDXRRetrieveTime + "," + baReturnData.length + "," + m_nPageCount + "," + lTotalTime;
        if (m_szLogIndexValues != null) szLog = szLog + "," + m_szLogIndexValues;
        MiscFunctions.logPrintln(request, szLog);

        logValues[LogDB.OUTPUT_TYPE] = szOutputType;
        logValues[LogDB.DOWNLOAD_TIME] = new Integer(nDownloadTime);
        logValues[LogDB.TOTAL_TIME] = new Integer((int)lTotalTime);
        LogDB.addEntry(request, logValues);

        return true;
    }

    /**
     * Fetches a whole statement as PDF using the session's "rep_login" value as a '$'-separated
     * list: drawer$folder$report$page$verify-security. Fewer than five fields make nextToken
     * throw, giving error -3101. The page counters it logs are whatever the instance fields hold.
     */
    public final boolean AGConnectGetStatement(HttpServletRequest request, HttpServletResponse response)
    {
        HttpSession session = request.getSession(false);

            /* 'fake' DXR request - set content type to PDF for IE signatures */
            String szUserAgent = request.getHeader("User-Agent");   //to use contype for IE - FIX HERE - also check type in session or other param
            // As in readParams, the content-type probe gets only the PDF type; here the method
            // returns true because nothing more is needed.
            if (szUserAgent != null && szUserAgent.equals("contype")) {
                System.out.println("AGConnectGetStatement() - User-Agent = contype request - returning type application/pdf");
                response.setContentType("application/pdf");
                    return true;
        }

        long lStartTime = System.currentTimeMillis();

            String szParams = (String)session.getAttribute("rep_login");
            String szDecrypted = (String)session.getAttribute("rep_login");

            String szDrawer;
        String szFolder;
        String szReport;
        String szPage;
        String szVerifySecurity;
        try {
            StringTokenizer tokenizer = new StringTokenizer(szDecrypted,"$");
            szDrawer = tokenizer.nextToken();
            szFolder = tokenizer.nextToken();
            szReport = tokenizer.nextToken();
            szPage = tokenizer.nextToken();
            szVerifySecurity = tokenizer.nextToken();
        }
        catch (Exception e) {
            System.out.println("AGConnectGetStatement() ERROR - parsing token > " + e);
            new ErrorDisplay(request, response, -3101);
            return false;
        }
        System.out.println("AGConnectGetStatement() - statement params:  DR:" + szDrawer + "  FF:" + szFolder + "  RP:" + szReport + "  P:" + szPage + "  VS:" + szVerifySecurity);

         StatementRequestData stmtreq = new StatementRequestData();
        stmtreq.m_nBrowserType = getBrowserType(request, response);
        stmtreq.m_iOutputType = 4;
        stmtreq.m_bFullStatement = true;  //entire statement is required for PDF, DXR and multipage TIFF
        stmtreq.m_szDrawer = szDrawer;
        stmtreq.m_szFolder = szFolder;
        stmtreq.m_szReportLocator = szReport;
        stmtreq.m_szDXRPages = szPage;
        if (szVerifySecurity != null) {
            // With VERIFY_SECURITY_FIRST_PAGE_ONLY set, the "##FIRST," prefix asks the server to
            // check security only on the first page.
            if (session.getAttribute("VERIFY_SECURITY_FIRST_PAGE_ONLY") != null) szVerifySecurity = "##FIRST," + szVerifySecurity;  //tell dxs to do security only on first page (for this doc)
                stmtreq.m_szVerifySecurityKeyword = szVerifySecurity;
            }

            DXRWEB dxrweb = new DXRWEB((String)session.getAttribute("DXRJAVA_CFG_PATH"));
            String szIdentifier = (String)session.getAttribute("SITE_IDENTIFIER");
            if (szIdentifier != null) dxrweb.m_szIdentifier = szIdentifier + "," + (String)session.getAttribute("UserName");

            byte[] baReturnData;
        try {
            baReturnData = dxrweb.StatementRequest(stmtreq);
            if (baReturnData == null || baReturnData.length < 3) {  //3 could be changed to some other minimum size, just a sanity check
                System.out.println("AGConnectGetStatement() ERROR - DXRWEB returned an error or null buffer");
                new ErrorDisplay(request, response, dxrweb.m_iServerErrorCode, dxrweb.getDXServerInfo());
                return false;
            }
        }
        catch (Exception e) {
            System.out.println("AGConnectGetStatement() ERROR - DXRWEB > " + e);
            new ErrorDisplay(request, response, -112);
            return false;
        }
        long lDXRRetrieveTime = System.currentTimeMillis() - lStartTime;
        // Only PDF is produced, so the download time always comes from doPDF.
        int nDownloadTime = doPDF(request, response, baReturnData);
        long lTotalTime = System.currentTimeMillis() - lStartTime;
        String szLog = "PDF," + stmtreq.m_szDrawer + "," + stmtreq.m_szFolder + "," + stmtreq.m_szReportLocator + "," + stmtreq.m_szDXRPages + "," + lDXRRetrieveTime + "," + baReturnData.length + "," + m_nPageCount + "," + lTotalTime;
        MiscFunctions.logPrintln(request, szLog);

        Object[] logValues = new Object[LogDB.COLUMNS.length];
        logValues[LogDB.ACTION] = "Statement";
        logValues[LogDB.DRAWER] = stmtreq.m_szDrawer;
        logValues[LogDB.FOLDER] = stmtreq.m_szFolder;
        logValues[LogDB.REPORTS] = stmtreq.m_szReportLocator;
        logValues[LogDB.STMT_START] = new Integer(m_nStmtStart);
        logValues[LogDB.STMT_SIZE] = new Integer(m_nStmtSize);
        logValues[LogDB.STMT_PAGE] = new Integer(m_nStmtPage);
        logValues[LogDB.PAGE_COUNT] = new Integer(m_nPageCount);
        logValues[LogDB.DXSERVER_TIME] = new Integer((int)lDXRRetrieveTime);
        logValues[LogDB.DOWNLOAD_TIME] = new Integer(nDownloadTime);
        logValues[LogDB.TOTAL_TIME] = new Integer((int)lTotalTime);
        logValues[LogDB.BUFFER_SIZE] = new Integer(baReturnData.length);
        LogDB.addEntry(request, logValues);

        return true;
    }

    /**
     * Writes a byte array stored in the session under szSessionFile. A missing attribute makes the
     * length read throw, which shows error -403 and returns false. With bSetHeaders, the response
     * also gets no-cache headers and the exact content length.
     */
    public final boolean streamFile(HttpServletRequest request, HttpServletResponse response, String szMimeType, String szSessionFile, boolean bSetHeaders)
    {
        try {
            HttpSession session = request.getSession(false);

                    byte[] baImageData = (byte[])session.getAttribute(szSessionFile);
            System.out.println("streamFile() - displaying file " + szSessionFile + " - size of stream " + baImageData.length);

                response.setContentType(szMimeType);
            if (bSetHeaders) {
                response.setHeader("Pragma","no-cache");
                    response.setHeader("Cache-Control","no-cache");
                    response.setDateHeader("Expires",0);
                    response.setContentLength(baImageData.length);
            }

                // Get the servlet output stream
            ServletOutputStream servOut = response.getOutputStream();
                servOut.write(baImageData,0,baImageData.length);
            servOut.flush();
        }
        catch (Exception e) {
            System.out.println("streamFile() ERROR streaming buffer " + szSessionFile + " > " + e);
            new ErrorDisplay(request, response, -403);
            return false;
        }

        return true;
    }

    /**
     * Forwards to the JSP first, then stores the page image in the session under the bean's image
     * label so the page's image URL can fetch it with the showgif subcommand; a later request with
     * the same label overwrites it.
     */
    public final void doImage(HttpServletRequest request, HttpServletResponse response, byte[] baBuffer)
    {
        try {
            HttpSession session = request.getSession(false);
                // super.getClass() returns this object's runtime class, so the bean is loaded
                // through the same class loader as StatementNav.
                StatementNavBean stmtbean = (StatementNavBean)Beans.instantiate(super.getClass().getClassLoader(), "COM.sylelio.stmtservlets.StatementNavBean");
            setBeanAndCallJSP(request, response, stmtbean);
            session.setAttribute(stmtbean.getImageBufferLabel(),baBuffer);    //store stream in session, used later by "showgif" subcommand
        }
        catch (Exception e) {
            System.out.println("doImage() ERROR - instantiating StatementNavBean > " + e);
            new ErrorDisplay(request, response, -480);
        }
    }

    /**
     * Used for outputs 7, 9 and 16: the returned bytes go to the bean and the JSP renders them.
     */
    public final void doLineDataHTML(HttpServletRequest request, HttpServletResponse response, byte[] baBuffer)
    {
        try {
                    StatementNavBean stmtbean = (StatementNavBean)Beans.instantiate(super.getClass().getClassLoader(), "COM.sylelio.stmtservlets.StatementNavBean");
                stmtbean.setDHTMLBuffer(baBuffer);
                setBeanAndCallJSP(request, response, stmtbean);
            }
        catch (Exception e) {
            System.out.println("doLineDataHTML() ERROR - instantiating StatementNavBean > " + e);
            new ErrorDisplay(request, response, -480);
        }
    }

    /**
     * Streams the raw bytes with the vendor content type, without a content length or
     * Content-Disposition header.
     */
    public final void doDXR(HttpServletRequest request, HttpServletResponse response, byte[] baBuffer)
    {
        try {
            response.setContentType("application/vnd.dxr-res");
            ServletOutputStream servOut = response.getOutputStream();
            servOut.write(baBuffer,0,baBuffer.length);
            servOut.flush();
        }
        catch (Exception e) {
            System.out.println("doDXR() ERROR > " + e);
            new ErrorDisplay(request, response, -491);
        }
    }

    /**
     * Downloads the PDF as "dxweb.pdf" unless "file" named another file; returns
     * streamFileBuffer's download time or -1.
     */
    public final int doPDF(HttpServletRequest request, HttpServletResponse response, byte[] baBuffer)
    {
        try {
                // Set up the response type
            String szFilename = m_szFilename;
            if (szFilename == null) szFilename = "dxweb.pdf";

            return streamFileBuffer(request, response, "application/pdf", "file", szFilename, baBuffer);
        }
        catch(Exception e) {
            System.out.println("doPDF() ERROR > " + e);
            new ErrorDisplay(request, response, -492);
            return -1;
        }
    }

    /**
     * The buffer holds several files; processDHTMLBuffer stores each one in the session and
     * returns the HTML file's name. That file's bytes are looked up by the lowercased name because
     * they were stored that way. A null name from a parse failure makes toLowerCase throw, giving
     * error -480.
     */
    public final void doDHTML(HttpServletRequest request, HttpServletResponse response, byte[] baBuffer)
    {
        try {
            HttpSession session = request.getSession(false);
            String szDHTMLFile = processDHTMLBuffer(request, response, baBuffer);
            StatementNavBean stmtbean = (StatementNavBean)Beans.instantiate(super.getClass().getClassLoader(), "COM.sylelio.stmtservlets.StatementNavBean");
            stmtbean.setDHTMLFile(szDHTMLFile);
            stmtbean.setDHTMLBuffer((byte[])session.getAttribute(szDHTMLFile.toLowerCase()));
            setBeanAndCallJSP(request, response, stmtbean);
            }
        catch (Exception e) {
            System.out.println("doDHTML() ERROR - instantiating StatementNavBean > " + e);
            new ErrorDisplay(request, response, -480);
        }
    }

    public final int doXML(HttpServletRequest request, HttpServletResponse response, byte[] baXMLBuffer)
    {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] baMergedBuffer;

        String szXSLName = null;
        try {
            System.out.println("doXML() - Preparing for merge..");

                    //create transformer
            HttpSession session = request.getSession(false);
            // The stylesheet directory is XSLPATH, or WARCfgBasePath when that is unset, and
            // always ends with a separator before the name is appended.
            String szXSLPath = (String)session.getAttribute("XSLPATH");
            if (szXSLPath == null) {
                szXSLPath = (String)session.getAttribute("WARCfgBasePath"); //use the base path
                System.out.println("doXML() - XSLPATH is not set, defaulting to " + szXSLPath);
            }
            if (!szXSLPath.endsWith(File.separator))szXSLPath += File.separator;
            szXSLName = MiscFunctions.getReqParameter(request, response, "xsl");
            if (szXSLName == null) szXSLName = (String)session.getAttribute("XSL_DEFAULT");
            if (szXSLName == null) {
                System.out.println("doXML() ERROR - XSL not specified with either XSL_DEFAULT or xsl url parameter");
                new ErrorDisplay(request, response, -410);
                return -1;
            }
            String szXSLFile = szXSLPath + szXSLName + ".xsl";
            // Spaces become underscores in the whole path, directory included, so "my sheet" loads
            // "my_sheet.xsl".
            szXSLFile = szXSLFile.replace(' ','_');
            // Comparing canonical paths refuses any name that resolves outside the stylesheet
            // directory, such as "../other", with error -410.
            String szXSLBase = new File(szXSLPath).getCanonicalPath();
            if (!szXSLBase.endsWith(File.separator)) szXSLBase += File.separator;
            if (!new File(szXSLFile).getCanonicalPath().startsWith(szXSLBase)) {
                System.out.println("doXML() ERROR - XSL file " + szXSLName + " is not inside " + szXSLPath);
                new ErrorDisplay(request, response, -410);
                return -1;
            }

            System.out.println("doXML() - Merging XML and XSL..");

            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer(new StreamSource(szXSLFile));
            // The XML buffer is transformed with the chosen stylesheet through JAXP into memory;
            // any parse or transform failure gives error -411.
            transformer.transform(new StreamSource(new ByteArrayInputStream(baXMLBuffer)), new StreamResult(baos));

            System.out.println("doXML() - Merge done.");

              baMergedBuffer = baos.toByteArray();
            System.out.println("doXML() - Merged buffer size = " + baMergedBuffer.length);
        }
        catch (Exception e) {
            System.out.println("doXML() ERROR - XML/XSL parsing > " + e);
            new ErrorDisplay(request, response, -411);
            return -1;
        }

            try {
            /* stream out merged byte array if filename was supplied */
                if (m_szFilename != null) {
                if (baMergedBuffer.length < 20) {
                        System.out.println("doXML() ERROR - XML/XSL merge is smaller than 20 bytes");
                    new ErrorDisplay(request, response, -413);
                    return -1;
                }

                    /* remove XML header tag */
                    int nBufferStart = 0;
                // Skips a leading XML declaration by finding the first '>' after index 4 within
                // the first 128 bytes; for "<?xml version=\"1.0\"?><a/>" the '>' is at index 20,
                // so streaming starts at 21. If none is found, nBufferStart stays 0 and the whole
                // buffer is sent.
                if (baMergedBuffer[0] == '<' && baMergedBuffer[1] == '?' && baMergedBuffer[2] == 'x' && baMergedBuffer[3] == 'm' && baMergedBuffer[4] == 'l') {  //if <?xml...
                        int nMaxSearch = 128;
                    if (nMaxSearch > baMergedBuffer.length) nMaxSearch = baMergedBuffer.length;
                    int nPos = 4;
                    while(++nPos < nMaxSearch && nBufferStart == 0) {
                            if (baMergedBuffer[nPos] == '>') nBufferStart = nPos+1;
                        }
                }

                System.out.println("doXML() - Streaming merged buffer starting at position " + nBufferStart);
                    return streamFileBuffer(request, response, "application/mcco-download", "inline", m_szFilename, baMergedBuffer, nBufferStart);
            }
        }
        catch (Exception e) {
            System.out.println("doXML() ERROR - trying to strip XML header tag, or streaming XML > " + e);
            new ErrorDisplay(request, response, -412);
            return -1;
        }

            try {
                StatementNavBean stmtbean = (StatementNavBean)Beans.instantiate(super.getClass().getClassLoader(), "COM.sylelio.stmtservlets.StatementNavBean");
                stmtbean.setDHTMLBuffer(baMergedBuffer);
                // A non-null stylesheet name tells the JSP which page to use for merged output;
                // the method returns 0 because nothing is downloaded.
                stmtbean.setXSLName(szXSLName); //this allows JSP to choose release jsp (no XSL if null)
                setBeanAndCallJSP(request, response, stmtbean);
                return 0; //no download time for html
            }
            catch (Exception e) {
                System.out.println("doXML() ERROR - instantiating StatementNavBean > " + e);
                new ErrorDisplay(request, response, -480);
            return -1;
            }
    }

    /**
     * Output 10: the XML bytes go to the bean unchanged, with no stylesheet merge.
     */
    public final void doXMLPure(HttpServletRequest request, HttpServletResponse response, byte[] baXMLBuffer)
    {
            try {
                StatementNavBean stmtbean = (StatementNavBean)Beans.instantiate(super.getClass().getClassLoader(), "COM.sylelio.stmtservlets.StatementNavBean");
                stmtbean.setDHTMLBuffer(baXMLBuffer);
                setBeanAndCallJSP(request, response, stmtbean);
            }
            catch (Exception e) {
                System.out.println("doXMLPure() ERROR - instantiating StatementNavBean > " + e);
                new ErrorDisplay(request, response, -480);
            }
    }

    /**
     * Downloads the multipage TIFF as "dxweb.tif" unless "file" named another file.
     */
    public final int doMultipageTIFF(HttpServletRequest request, HttpServletResponse response, byte[] baBuffer)
    {
            try {
                // Set up the response type
            String szFilename = m_szFilename;
            if (szFilename == null) szFilename = "dxweb.tif";

            return streamFileBuffer(request, response, "image/tiff", "file", szFilename, baBuffer);
        }
        catch(Exception e) {
            System.out.println("doMultipageTIFF() ERROR > " + e);
            new ErrorDisplay(request, response, -493);
            return -1;
        }
    }

    /**
     * The "type" parameter picks the handling: eml downloads an RFC 822 message as an attachment,
     * txt plain text, merge runs doXML, pdf a PDF; any other or missing type renders through the
     * JSP and returns 0.
     */
    public final int doGlob(HttpServletRequest request, HttpServletResponse response, byte[] baBuffer)
    {
        HttpSession session = request.getSession(false);
            String szType = request.getParameter("type");
            if (szType == null) szType = "";

            if (szType.equalsIgnoreCase("eml")) {
            try {
                // Set up the response type
                String szFilename = m_szFilename;
                if (szFilename == null) szFilename = "dxweb.email";

                    // Only the eml branch marks the response private and passes "attachment" as
                    // the disposition used for browser type 4.
                    response.setHeader("Cache-control","private");
                return streamFileBuffer(request, response, "message/rfc822", "attachment", szFilename, baBuffer);
            }
            catch(Exception e) {
                System.out.println("doGlob() type=eml ERROR > " + e);
                new ErrorDisplay(request, response, -494);
                return -1;
            }
            }
            else if (szType.equalsIgnoreCase("txt")) {
            try {
                // Set up the response type
                String szFilename = m_szFilename;
                if (szFilename == null) szFilename = "dxweb.txt";
                    return streamFileBuffer(request, response, "text/plain", "file", szFilename, baBuffer);
            }
            catch(Exception e) {
                System.out.println("doGlob() type=txt ERROR > " + e);
                new ErrorDisplay(request, response, -495);
                return -1;
            }
        }
            else if (szType.equalsIgnoreCase("merge")) return doXML(request, response, baBuffer);
        else if (szType.equalsIgnoreCase("pdf")) {
            try {
                    String szFilename = m_szFilename;
                if (szFilename == null) szFilename = "dxweb.pdf";
                    return streamFileBuffer(request, response, "application/pdf", "file", szFilename, baBuffer);
            }
            catch(Exception e) {
                System.out.println("doGlob() type=pdf ERROR > " + e);
                new ErrorDisplay(request, response, -496);
                return -1;
            }
            }
            else {
                try {
                    StatementNavBean stmtbean = (StatementNavBean)Beans.instantiate(super.getClass().getClassLoader(), "COM.sylelio.stmtservlets.StatementNavBean");
                    stmtbean.setDHTMLBuffer(baBuffer);
                    setBeanAndCallJSP(request, response, stmtbean);
                    return 0; //no download time for html
                }
                catch (Exception e) {
                    System.out.println("doGlob() ERROR - instantiating StatementNavBean > " + e);
                    new ErrorDisplay(request, response, -480);
                    return -1;
            }
        }
    }

    /**
     * Downloads the buffer as a zip, "dxweb.zip" by default; doEmailAttachment uses it for ".ZIP"
     * names.
     */
    public final int doZIP(HttpServletRequest request, HttpServletResponse response, byte[] baBuffer)
    {
            try {
                // Set up the response type
            String szFilename = m_szFilename;
            if (szFilename == null) szFilename = "dxweb.zip";
            return streamFileBuffer(request, response, "application/zip", "file", szFilename, baBuffer);
        }
        catch(Exception e) {
            System.out.println("doZIP() ERROR > " + e);
            new ErrorDisplay(request, response, -497);
            return -1;
        }
    }

        /**
         * Chooses by the extension after the last dot, ignoring case, so "Stmt.Pdf" goes to doPDF.
         * Unknown extensions stream as an inline vendor type. With no filename or no dot the
         * method returns -1 without writing anything.
         */
        public final int doEmailAttachment(HttpServletRequest request, HttpServletResponse response, byte[] baBuffer)
    {
        if (m_szFilename == null) return -1;
        int nDot = m_szFilename.lastIndexOf('.');
        if (nDot == -1) return -1;
        String szExt = m_szFilename.substring(nDot).toUpperCase();
        if (szExt.equals(".PDF")) return doPDF(request, response, baBuffer);
        if (szExt.equals(".ZIP")) return doZIP(request, response, baBuffer);
        return streamFileBuffer(request, response, "application/mcco-download", "inline", m_szFilename, baBuffer); //FIX HERE - more extensions??  pdf ->PDF  , tiff->TIFF, zip->ZIP, _ALL_ Microsoft docs, others (anything in _HTTP_HeaderTypes table in dxrwebserver2.dfw
    }

        /**
         * The buffer arrives already zipped by getStatement, so it is streamed as-is under
         * "dxweb.zip" unless a filename was given.
         */
        public final int doZippedText(HttpServletRequest request, HttpServletResponse response, byte[] baBuffer)
    {
            try {
            HttpSession session = request.getSession(false);
            String szFilename = m_szFilename;
            if (szFilename == null) szFilename = "dxweb.zip";
            return streamFileBuffer(request, response, "application/zip", "file", szFilename, baBuffer);
        }
        catch(Exception e) {
            System.out.println("doZippedText() ERROR > " + e);
            new ErrorDisplay(request, response, -492);
            return -1;
        }
    }

        /**
         * Downloads the server's CSV bytes as "dxweb.csv" unless "file" named another file.
         */
        public final int doCSV(HttpServletRequest request, HttpServletResponse response, byte[] baBuffer)
    {
            try {
            HttpSession session = request.getSession(false);
            String szFilename = m_szFilename;
            if (szFilename == null) szFilename = "dxweb.csv";
            return streamFileBuffer(request, response, "application/csv", "file", szFilename, baBuffer);
        }
        catch(Exception e) {
            System.out.println("doCSV() ERROR > " + e);
            new ErrorDisplay(request, response, -492);
            return -1;
        }
    }

    /**
     * Unlike setBeanAndCallJSP, this takes drawer, folder and report from the session, sets output
     * type 10, and marks the global navigator "g0" as "redirect_pdf" before calling the JSP. An
     * IOException, which Beans.instantiate can throw, gives error -480; anything else gives -482.
     */
    public final void doXML2PDF(HttpServletRequest request, HttpServletResponse response, byte[] baXMLBuffer)
    {
            try {
            System.out.println("doXML2PDF()");
            HttpSession session = request.getSession(false);
            StatementNavBean stmtbean = (StatementNavBean)Beans.instantiate(super.getClass().getClassLoader(), "COM.sylelio.stmtservlets.StatementNavBean");
            stmtbean.setDHTMLBuffer(baXMLBuffer);
            stmtbean.setDrawer((String)session.getAttribute("drawer"));
            stmtbean.setFolder((String)session.getAttribute("folder"));
            stmtbean.setReportLocator((String)session.getAttribute("report"));
            stmtbean.setFolderLocator((String)session.getAttribute("folder"));
            stmtbean.setDrawerLocator((String)session.getAttribute("drawer"));
            stmtbean.setOutputType(10);
            stmtbean.setDXRPage(m_lDXRPage);
            AppServerSpecific.setBeanForJSP(request, response, "stmtbean", stmtbean);

            // The previous target is removed so the JSP follows the redirect set in g0 instead of
            // an old deck or search target.
            session.removeAttribute("target");                         //remove reference to old deck or search target
            session.setAttribute("g0","redirect_pdf");  //set global navigator (g0) to redirect
                MiscFunctions.callJSP(request, response, "StatementNav", null);
        }
        catch (IOException e) {
            System.out.println("doXML2PDF() ERROR - instantiating StatementNavBean > " + e);
            new ErrorDisplay(request, response, -480);
        }
        catch (Exception e) {
            System.out.println("doXML2PDF() ERROR - calling StatementNav.jsp > " + e);
            new ErrorDisplay(request, response, -482);
        }
    }

    /**
     * Copies the navigation state into the bean, publishes it under "stmtbean" and under keys
     * suffixed with srkey and stmtkey, and forwards to the StatementNav JSP. When both keys exist,
     * the JSP parameter is "stmtkey=..." because it is assigned last. A failure while filling the
     * bean shows error -481 and skips the forward.
     */
    final void setBeanAndCallJSP(HttpServletRequest request, HttpServletResponse response, StatementNavBean stmtbean)
    {
            String szURLKey = null;
            String szStmtKey = null;
            try {
                HttpSession session = request.getSession(false);

            stmtbean.setDrawer(m_szDrawer);
            stmtbean.setFolder(m_szFolder);
            stmtbean.setReportLocator(m_szReport);
            stmtbean.setFolderLocator(m_szFolder);
            stmtbean.setDrawerLocator(m_szDrawer);
            stmtbean.setOutputType(m_nOutput);
            stmtbean.setDXRPage(m_lDXRPage);
            stmtbean.setResolution((int)m_lRes);
                stmtbean.setStartPage(m_nStmtStart);
            stmtbean.setTotalPages(m_nStmtSize);
            if (session.getAttribute("ALL_PAGES") != null) {
            // With no stored page count the end page is 0.
            Long LPageCount = (Long)session.getAttribute("reportpagecount");
            if (LPageCount == null) LPageCount = new Long(0);  //FIX HERE - throw error?
                stmtbean.setEndPage(LPageCount);
            }

            if (session.getAttribute("SEARCH_HIT_NAV") != null) {
                stmtbean.setHit(m_nHit);
                // readParams keeps the hit page one-based; the bean stores it zero-based, so page
                // 3 is passed as 2.
                stmtbean.setHitPage(m_nHitPage-1);  //bean stores value 0 based

                    String szNewStmtKey = request.getParameter("newstmtkey");
                String szStatementKey = request.getParameter("statementkey");
                if (szNewStmtKey != null) szStmtKey = szNewStmtKey;
                else if (szStatementKey != null) szStmtKey = szStatementKey;
                    szURLKey = request.getParameter("srkey");
                // Hit count and index values are filled only for hits from search results; a
                // saved-hit request leaves them unset.
                if (szStatementKey == null) {
                    String szResultsSessionKey = "SearchResultsData";
                    // A null srkey reads the plain "SearchResultsData" attribute, the same one
                    // readParams reads with an empty suffix.
                    if (szURLKey != null) {
                        szResultsSessionKey += szURLKey;
                        stmtbean.setSRKey(szURLKey);
                    }
                    SearchResultsData srchRes = (SearchResultsData)session.getAttribute(szResultsSessionKey);

                    String szCSnum = request.getParameter("cs");
                    if (szCSnum != null) {
                        srchRes = (SearchResultsData)session.getAttribute("CS Results "+szCSnum);
                        try { stmtbean.setCSNum(Integer.parseInt(szCSnum)); } catch (Exception e) {}
                    }

                    int nCount = 0;
                    if (srchRes != null) {
                        nCount = srchRes.m_iHitsReturned;
                        // m_nHit was clamped to the returned hits in readParams, so it indexes the
                        // same results here, unless a "cs" parameter points to a different result
                        // set.
                        SearchHit searchHit = (SearchHit)srchRes.m_hits.elementAt(m_nHit);
                        stmtbean.setIndexValues(searchHit.m_VIndexInfo);
                    }
                    stmtbean.setHitCount(nCount);
                }
            }

            // Annotations and sticky notes are loaded only when the session enables them; sticky
            // notes are keyed by drawer, folder, report and absolute page.
            if (session.getAttribute("ANNOTATIONS") != null) stmtbean.getAnnotationsFromDXS(request, response);

            if (session.getAttribute("STICKY_NOTES") != null) {
                Vector vStickies = StickyNote.getStickyNotes(request, response, m_szDrawer, m_szFolder, m_szReport, m_lDXRPage);
                stmtbean.setStickyNotes(vStickies);
            }

            stmtbean.setURL((String) session.getAttribute("URL"));
        }
        catch (Exception e) {
            System.out.println("setBeanAndCallJSP() ERROR - setting StatementNavBean values > " + e);
            new ErrorDisplay(request, response, -481);
            return;
        }

        try {
            AppServerSpecific.setBeanForJSP(request, response, "stmtbean", stmtbean);     //bean to use in JSP
            // The keyed copies let a page showing several statements or result sets find its own
            // bean by key.
            if (szURLKey != null) AppServerSpecific.setBeanForJSP(request, response, "stmtbean_" + szURLKey, stmtbean);
            if (szStmtKey != null) AppServerSpecific.setBeanForJSP(request, response, "stmtbean_" + szStmtKey, stmtbean);
            String szCallJSPParams = null;
            if (szURLKey != null) szCallJSPParams = "srkey=" + szURLKey;
            if (szStmtKey != null) szCallJSPParams = "stmtkey=" + szStmtKey;
                MiscFunctions.callJSP(request, response, "StatementNav", szCallJSPParams);
        }
        catch (Exception e) {
            System.out.println("setBeanAndCallJSP() ERROR - calling StatementNav.jsp > " + e);
            new ErrorDisplay(request, response, -482);
        }
    }

    /**
     * Splits a multi-file buffer into session attributes, one byte array per file under its
     * lowercased name, and returns the name of the last ".html" file found. It returns an empty
     * string when there is none, and null when there is no session or the buffer cannot be parsed.
     */
    public final String processDHTMLBuffer(HttpServletRequest request, HttpServletResponse response, byte[] baBuffer)
    {
            DataInputStream instream;
        int nFileNum = 0;

            //CREATE SEPERATE FILES FOR HTML/IMAGE
        String szDHTMLFile = new String();

            HttpSession session;
        try {
            session = request.getSession(false);
            if (session == null) {
                System.out.println("Session null or invalid");
                return null;
            }
        }
        catch (Exception e) {
            System.out.println("Session invalid.");
            return null;
        }

        try {
            System.out.println("creating streams for buffer size:"+ baBuffer.length);
            ByteArrayInputStream infile = new ByteArrayInputStream(baBuffer);
            instream = new DataInputStream(infile);
        }
        catch (Exception e) {
            System.out.println("Error " + e + " trying to open buffer");
            return null;
        }

            String[] szaFileList = new String[1024];
        try {
                while (instream.available() > 0) {
                // Each record is one length byte, the name bytes, two skipped bytes, a four-byte
                // big-endian length read by readInt, then the file data; for example, length 8 and
                // name "page.gif" are followed by two bytes and the length.
                byte byFileNameLength = instream.readByte();
                int nLen = byFileNameLength;
                byte baFileName[] = new byte[nLen];
                instream.readFully(baFileName);
                    System.out.println("Creating file " + new String(baFileName));
                String szTempFile = new String(baFileName);
                // The ".html" test is case-sensitive on the name as sent, while the session key is
                // lowercased.
                if (szTempFile.endsWith(".html")) { szDHTMLFile = szTempFile; }
                szaFileList[nFileNum] = new String(baFileName);
                instream.skipBytes(2);   //skip NULL bytes
                int nFileLength = instream.readInt();
                System.out.println("read filelength=" + nFileLength);
                byte baFileBuffer[] = new byte[nFileLength];
                instream.readFully(baFileBuffer);
                System.out.println("read buffer - length="+baFileBuffer.length);
                session.setAttribute(new String(baFileName).toLowerCase(),baFileBuffer);
            }
        }
        catch (Exception ioe) {
                System.out.println("Error " + ioe + " parsing buffer");
            return null;
            }
            return szDHTMLFile;
    }

    //NO LONGER NEEDED?
    public final String[] getDHTMLFileList(byte[] baBuffer)
    {
        // Walks the same record format as processDHTMLBuffer but skips each file's data instead of
        // storing it, recording names in a 1024-slot array whose unused slots stay null; returns
        // null on a parse error.
        DataInputStream instream;
        int nFileNum = 0;

        try {
            ByteArrayInputStream infile = new ByteArrayInputStream(baBuffer);
            instream = new DataInputStream(infile);
        }
        catch (Exception e) {
            System.out.println("Error " + e + " trying to open buffer");
            return null;
        }

        String[] szaFileList = new String[1024];
        try {
            while (instream.available() > 0 ) {
                byte byFileNameLength = instream.readByte();
                int nLen = byFileNameLength;
                byte baFileName[] = new byte[nLen];
                instream.readFully(baFileName);
                System.out.println("Creating file " + new String(baFileName));

                szaFileList[nFileNum] = new String(baFileName);
                instream.skipBytes(2);   //skip NULL bytes
                int nFileLength = instream.readInt();
                instream.skipBytes(nFileLength);
                nFileNum ++;
            }
        }
        catch (Exception ioe) {
            System.out.println("Error parsing buffer");
            return null;
        }
        return szaFileList;
    }

    /**
     * Streams the whole buffer from offset 0.
     */
    public static final int streamFileBuffer(HttpServletRequest request, HttpServletResponse response, String szMimeType, String szMSIEDispositionHeader, String szFilename, byte[] baBuffer)
    {
            return streamFileBuffer(request, response, szMimeType, szMSIEDispositionHeader, szFilename, baBuffer, 0);
    }

    /**
     * Writes the buffer from nBufferStart onward, so a 500-byte buffer with start 21 sends 479
     * bytes and a matching content length. Returns the write time in milliseconds, or -1 after
     * error -499. The "browsertype" session value must already be set by getBrowserType; if it is
     * missing, the equals call throws and lands in the catch.
     */
    public static final int streamFileBuffer(HttpServletRequest request, HttpServletResponse response, String szMimeType, String szMSIEDispositionHeader, String szFilename, byte[] baBuffer, int nBufferStart)
    {
        try {
            long lStartTime = System.currentTimeMillis();   //for logging of downloadable files

            HttpSession session = request.getSession(false);

              response.setContentType(szMimeType);
            response.setContentLength(baBuffer.length-nBufferStart);

            boolean bIsMSIE = ((String)session.getAttribute("browsertype")).equals("4");  //FIX HERE - no need to keep having to do a test against a string
            // Browser type "4" gets the caller's disposition word with a quoted filename; other
            // browsers get STREAM_FILE_NON_IE_CONTENT_DISPOSITION, or "attachment", with the
            // filename unquoted.
            if (bIsMSIE) {
                System.out.println("streamFileBuffer() - MSIE detected");
                response.setHeader("Content-Disposition", szMSIEDispositionHeader + "; filename=\"" + szFilename + "\"");  //MSIE
            }
            else {
                String szStreamFileContentDisposition = (String)session.getAttribute("STREAM_FILE_NON_IE_CONTENT_DISPOSITION");
                if (szStreamFileContentDisposition == null) szStreamFileContentDisposition = "attachment";
                    response.setHeader("Content-Disposition", szStreamFileContentDisposition + "; filename=" + szFilename);  //non-MSIE //FIX HERE - make this an argument?? - optional in globals??
            }

            // Get the servlet output stream
            ServletOutputStream servOut = response.getOutputStream();
              servOut.write(baBuffer,nBufferStart,baBuffer.length-nBufferStart);
            servOut.flush();  // flush the buffer

            return (int)(System.currentTimeMillis() - lStartTime);
        }
        catch(Exception e) {
            System.out.println("streamFileBuffer() ERROR > " + e);
            new ErrorDisplay(request, response, -499);
            return -1;
        }
    }

    /**
     * Maps the user agent to a browser code: 4 for the first token tested, 14, 13 or 12 for
     * version tokens /4, /3 or /2 of the second, 11 for the second with none of those, and 0
     * otherwise. A missing header throws on indexOf and gives 14. The code is also stored in the
     * session as a string for streamFileBuffer.
     */
    public static final int getBrowserType(HttpServletRequest request, HttpServletResponse response)
    {
        int nBrowserType = 0;
        try {
                String szUserAgent = request.getHeader("user-agent"); //FIX HERE - better (query web server object?) way to get browser type?
                System.out.println("getBrowserType() - user-agent=" + szUserAgent);
                if ((szUserAgent.indexOf("MSIE")) != -1) {
                    nBrowserType = 4;
                }
                else if ((szUserAgent.indexOf("Mozilla")) != -1) {  //default to NS
                if ((szUserAgent.indexOf("Mozilla/4")) != -1) nBrowserType = 14;
                else if ((szUserAgent.indexOf("Mozilla/3")) != -1) nBrowserType = 13;
                else if ((szUserAgent.indexOf("Mozilla/2")) != -1) nBrowserType = 12;
                else nBrowserType = 11;
                    }
                System.out.println("getBrowserType() - set m_nBrowserType to " + nBrowserType);
            }
        catch (Exception e) {
            System.out.println("getBrowserType() ERROR - getting HTTP_USER_AGENT header - defaulting to netscape 4.x");
            nBrowserType = 14;
        }

        HttpSession session = request.getSession(false);
            session.setAttribute("browsertype",Integer.toString(nBrowserType));
        return nBrowserType;
    }

    /**
     * Every character outside A-Z, a-z and 0-9 becomes '_', and "-" plus the page is appended, so
     * report "Rpt 01/A" at page 57 gives "Rpt_01_A-57"; the same arguments always give the same
     * label.
     */
    public static final String getImageBufferLabel(String szReport, long lDXRPage)
    {
            //used as object name in HttpSession and for image SRC tag in html, e.g. showgif.jsp?ibuf=getImageBufferLabel(report,dxrpage)
            // this function returns a string label that is safe to use as a name in session, and will always generate the same unique
            // label upon each call as long as the 'report' & 'dxrpage' arguments remain the same - multiple calls with same parameters
            // will overwrite objects of the same name in the HttpSession
        StringBuffer sbReportPageMangle = new StringBuffer(szReport);
        for (int i=0; i<szReport.length(); i++) {
            char c = szReport.charAt(i);
            if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) sbReportPageMangle.setCharAt(i,'_'); //only use acceptable chars
        }
        sbReportPageMangle.append("-");
        sbReportPageMangle.append(Long.toString(lDXRPage));
        return sbReportPageMangle.toString();
    }

    /**
     * Emails each search hit picked in the repeated "batch" parameters, one message per hit, to
     * the session's "email" address, with the server's output-14 bytes attached as "message.eml".
     * It stops at the first server error, email failure or exception, and forwards to the
     * SentEmail JSP only after all hits are sent.
     */
    public static final boolean batchGlobEmail(HttpServletRequest request, HttpServletResponse response, boolean bAsAttachment)
    {
        HttpSession session = request.getSession(false);

                    String szURLKey = request.getParameter("srkey");
            if (szURLKey == null) szURLKey = "";
            SearchResultsData srchResults = (SearchResultsData)session.getAttribute("SearchResultsData"+szURLKey);

        byte[] baReturn = null;

                DXRWEB dxrweb = new DXRWEB((String)session.getAttribute("DXRJAVA_CFG_PATH"));
                if (dxrweb.m_szServerIP == null) {
                System.out.println("batchGlobEmail() ERROR - new DXRWEB() failed to read dxrjava.cfg");
                    new ErrorDisplay(request, response, -113);
                return false;
            }
                String szIdentifier = (String)session.getAttribute("SITE_IDENTIFIER");
            if (szIdentifier != null) dxrweb.m_szIdentifier = szIdentifier + "," + (String)session.getAttribute("UserName");

                String szRecipient = (String)session.getAttribute("email");
            String szSubject = "Achiva email";
            String szBody = "The requested archive email is attached.";

                    // One request object is reused for every hit; each pass overwrites drawer,
                    // folder, report, page and output type.
                    StatementRequestData stmtReq = new StatementRequestData();

            System.out.println("batchGlobEmail() - recipient address:  " + szRecipient);

            try {
            String[] szaBatchList = request.getParameterValues("batch");
            if (szaBatchList == null) {
                System.out.println("batchGlobEmail() ERROR - no hits selected");
                new ErrorDisplay(request, response, -456);
                return false;
            }

                 for (int i=0; i<szaBatchList.length; i++) {
                // Batch values are zero-based hit indexes; a non-numeric value throws and gives
                // error -455.
                int nWebIndex = Integer.parseInt(szaBatchList[i]);
                    System.out.println("batchGlobEmail() - mailing choice " + i + " (hit " + nWebIndex + ")");

                SearchHit hit = (SearchHit)srchResults.m_hits.elementAt(nWebIndex);

                    // The hit's own drawer and folder locators win; the session's drawer and
                    // folder are used only when a locator is null.
                    if (hit.m_szDrawerLocator == null) stmtReq.m_szDrawer = (String)session.getAttribute("drawer");
                    else stmtReq.m_szDrawer = new String(hit.m_szDrawerLocator);

                    if (hit.m_szFolderLocator == null) stmtReq.m_szFolder = (String)session.getAttribute("folder");
                    else stmtReq.m_szFolder = new String(hit.m_szFolderLocator);

                    stmtReq.m_szReportLocator = new String(hit.m_szReportLocator);
                    stmtReq.m_szDXRPages = Long.toString(hit.m_lDXRPage);
                    stmtReq.m_iOutputType = 14;

                    baReturn =  dxrweb.StatementRequest(stmtReq);

                    if (dxrweb.m_iServerErrorCode != 0) {
                        System.out.println("batchGlobEmail() ERROR - server error code " + dxrweb.m_iServerErrorCode);
                        new ErrorDisplay(request, response, dxrweb.m_iServerErrorCode, dxrweb.getDXServerInfo());
                        return false;
                    }
                MimeBodyPart[] mbpAttachments = new MimeBodyPart[1];
                mbpAttachments[0] = MiscFunctions.makeMimeBodyPart(baReturn, "message/rfc822", "message.eml");
                int nRetVal = MiscFunctions.emailMessage(request, response, szRecipient, szSubject, szBody, mbpAttachments);
                if (nRetVal != 0) return false;
            }
        }
        catch (Exception e) {
                System.out.println("batchGlobEmail() ERROR > " + e);
                new ErrorDisplay(request, response, -455);
                return false;
            }

            MiscFunctions.callJSP(request, response, "SentEmail");
        return true;
    }

    /**
     * "hit" is zero-based and read as-is; without it, "hitnum" is one-based, so hitnum=3 gives 2.
     * A missing or unparseable value gives 0.
     */
    static final int getHitIndex(HttpServletRequest request)
    {
        int nHit = 0;
        String szParam = request.getParameter("hit");
        boolean bOneBased = false;
        if (szParam == null) { szParam = request.getParameter("hitnum"); bOneBased = true; }
        try {
            nHit = Integer.parseInt(szParam);
            if (bOneBased) --nHit; //input was one based
        }
        catch (Exception e) { nHit = 0; }

            return nHit;
    }

    /**
     * Adds an annotation dated now and authored by the session user to the page set by readParams;
     * error -440 covers exceptions, and a server error code shows its own page.
     */
    final boolean addAnnotation(HttpServletRequest request, HttpServletResponse response)
    {
        HttpSession session = request.getSession(false);

        try {
            Annotation annot = new Annotation();
            annot.date = new Date();
                    annot.szAuthor = (String)session.getAttribute("UserName");
                annot.szTitle = request.getParameter("title");
            annot.szBody = request.getParameter("body");

                    DXRWEB dxrweb = new DXRWEB((String)session.getAttribute("DXRJAVA_CFG_PATH"));
            String szIdentifier = (String)session.getAttribute("SITE_IDENTIFIER");
            if (szIdentifier != null) dxrweb.m_szIdentifier = szIdentifier + "," + (String)session.getAttribute("UserName");

            dxrweb.addAnnotation(m_szDrawer, m_szFolder, m_szReport, m_lDXRPage, annot);
            if (dxrweb.m_iServerErrorCode != 0) {
                System.out.println("addAnnotation() ERROR - server error code " + dxrweb.m_iServerErrorCode);
                new ErrorDisplay(request, response, dxrweb.m_iServerErrorCode, dxrweb.getDXServerInfo());
                return false;
            }
        }
        catch (Exception e) {
            System.out.println("addAnnotation() ERROR > " + e);
            new ErrorDisplay(request, response, -440);
            return false;
        }

        return true;
    }

    /**
     * Wraps the input as one zip entry named szInsideFilename at the highest compression level; if
     * writing throws, the bytes written so far are returned.
     */
    static final byte[] zipBuffer(byte [] baInput, String szInsideFilename)
    {
            ByteArrayOutputStream baosZIP = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(baosZIP);
            zos.setLevel(9); //best compression

            try {
                    ZipEntry ze = new ZipEntry(szInsideFilename);
            zos.putNextEntry(ze);
            zos.write(baInput);
            zos.closeEntry();
            zos.finish();
            zos.close();
            }
            catch(Exception e) {}

            return baosZIP.toByteArray();
    }

    /**
     * Works out the verify-security value for a hit and stores it in m_szVerifySecurity, quoted
     * and possibly prefixed "##FIRST,". Returns false only when the configured index column is
     * missing from the results, after showing error -430.
     */
    final boolean doVerifySecurity(HttpServletRequest request, HttpServletResponse response, SearchResultsData srchres, SearchHit hit)
    {
        HttpSession session = request.getSession(false);

        m_bDisableVS = false;
        m_szVerifySecurity = "*UNINITIALIZED*";

                String szDrawer = null;
            // new String(null) throws, so a hit without a drawer or folder locator falls back to
            // the session value.
            try { szDrawer = new String(hit.m_szDrawerLocator); } catch (Exception e) {}
            if (szDrawer == null) szDrawer = (String)session.getAttribute("drawer");
                String szFolder = null;
            try { szFolder = new String(hit.m_szFolderLocator); } catch (Exception e) {}
            if (szFolder == null) szFolder = (String)session.getAttribute("folder");

                String szNoVSFlag = (String)session.getAttribute("VERIFY_SECURITY_DISABLE_FLAG");    //disable if flag found in drawer, folder or report (returns -NOVS if nothing in session)
        // Each comma-separated disable flag, "-NOVS" by default, is searched for as a substring of
        // the drawer field, the resolved folder and the report; one match turns verification off
        // for this document.
        if (szNoVSFlag == null || szNoVSFlag.length() == 0) szNoVSFlag = "-NOVS";
            StringTokenizer tokenizer = new StringTokenizer(szNoVSFlag,",");
            while (tokenizer.hasMoreTokens()) {
            String szFlag = tokenizer.nextToken();
            if (m_szDrawer.indexOf(szFlag) != -1 || szFolder.indexOf(szFlag) != -1 || m_szReport.indexOf(szFlag) != -1) {
                m_bDisableVS = true;
                    break;
                }
            }

            if (!m_bDisableVS) {
                String szVS = null;

                // typical config:    try Drawer,Folder1&2,Change lookup on folder N&0 to N,N & N&0 instead of *&* - then put session lookup alt index in secondary index for N_N_N_N
            VSManager vsm = (VSManager)session.getAttribute("vsmanager");
            String szVerifyIndex = "";
            if (vsm != null) szVerifyIndex = vsm.getVSIndex(szDrawer, szFolder);
            System.out.println("doVerifySecurity() -- Verify Security Index = " + szVerifyIndex);

            // The VSManager gives the index name for this drawer and folder, and the hit's value
            // in that column, found ignoring case, becomes the security value.
            if (szVerifyIndex != null) {  //got index of VS value
                int nVPos = MiscFunctions.stringVectorFindIgnoreCase(srchres.m_VColumnLabels,szVerifyIndex);
                if (nVPos == -1) {
                        System.out.println("ReadParams() ERROR - VERIFY_SECURITY_INDEX " + szVerifyIndex + " not found in search results");
                    m_szVerifySecurity = "*VS_INDEX_NOT_FOUND*";
                        new ErrorDisplay(request, response, -430);   //set to -49 to make this non-display error - FIX HERE
                    return false;
                }
                else szVS = (String)hit.m_VIndexInfo.elementAt(nVPos);
            }

                String szValueLookup = (String)session.getAttribute("SESSION_LOOKUP_VS");
                // A session lookup replaces that value: the vector named by SESSION_LOOKUP_VS is
                // indexed by "sl_vs" or the session's "sl_svalue", and the first comma field of
                // the entry is used. "*" disables verification, and any failure gives the marker
                // "*SESSION_LOOKUP_ERROR*".
                if (szValueLookup != null) {
                    try {
                    int nValue;

                        Vector vSessionValues = (Vector)session.getAttribute(szValueLookup);  //get session vector of values for this lookup (ie., branches, producers, etc.)
                    String szValueIndex = request.getParameter("sl_vs");
                        if (szValueIndex == null) szValueIndex = (String)session.getAttribute("sl_svalue");
                        nValue = Integer.parseInt(szValueIndex);

                    String szValue = (String)vSessionValues.elementAt(nValue);    //get string from session vector for this lookup
                    if (szValue.indexOf(',') == -1) szVS = szValue;
                    else {
                        StringTokenizer tokenizerVS = new StringTokenizer(szValue,",");//get first field from comma seperated list
                            szVS = tokenizerVS.nextToken();
                    }

                    if (szVS.equals("*")) {
                        m_bDisableVS = true;
                        szVS = "*ALL*";
                    }
                }
                catch (Exception e) {
                        szVS = "*SESSION_LOOKUP_ERROR*";
                }
            }

                String szValueDisable = (String)session.getAttribute("VERIFY_SECURITY_DISABLE_VALUE");  //if value matchs this, turn off security for the doc
            if (szValueDisable != null) {
                // A value equal to VERIFY_SECURITY_DISABLE_VALUE turns verification off and is
                // replaced by the marker "*DISABLED*".
                if (szVS != null && szVS.equals(szValueDisable)) {
                    m_bDisableVS = true;
                    szVS = "*DISABLED*";
                }
            }

            // Check if there is a format that can be detected
            String szVSFormat = vsm.getVSFormat(szDrawer, szFolder);
            System.out.println("doVerifySecurity() -- Verify Security Format = " + szVSFormat);
            if (szVSFormat != null && szVS != null) {
                szVS = MiscFunctions.formatString2(szVS, szVSFormat);
            }

            // The value is wrapped in double quotes, so 12345 becomes "12345" with the quotes
            // included, before any first-page prefix.
            if (szVS != null) szVS = '"' + szVS + '"';
            if (session.getAttribute("VERIFY_SECURITY_FIRST_PAGE_ONLY") != null && szVS != null) szVS = "##FIRST," + szVS;  //tell dxs to do security only on first page (for this doc)

            m_szVerifySecurity = szVS;
        }
        return true;
    }

    /**
     * Records a statement view by calling a stored procedure with the hit's account and cycle date
     * plus the session's bank and center numbers. Returns a ReturnObject code; only a missing
     * account column shows an error page (-4301), and the connection is always released in the
     * finally block.
     */
    final int feedbackLogAtlantaIP(HttpServletRequest request, HttpServletResponse response, SearchResultsData results, SearchHit hit)
    {
        try {
            HttpSession session = request.getSession(false);

                    /******** Calculate Account **********************************/

            String szAccIndex = (String)session.getAttribute("ATLANTAIP_ACCOUNT_INDEX");
            int nAccColumn = results.m_VColumnLabels.indexOf(szAccIndex);
            if (nAccColumn == -1) {
                System.out.println("feedbackLogAtlantaIP() ERROR - can't find ATLANTAIP_ACCOUNT_INDEX in results:  " + szAccIndex);
                new ErrorDisplay(request, response, -4301);
                return ReturnObject.RETURN_ERROR_HANDLED;
            }
            String szAccountCombined = (String)hit.m_VIndexInfo.elementAt(nAccColumn);
                System.out.println("feedbackLogAtlantaIP() - Hit account = " + szAccountCombined);
                // The combined account value is split by position: the first two characters are
                // the type and everything from index 3 is the number, so "CK-000123" gives "CK"
                // and "000123".
                String szAccountType = szAccountCombined.substring(0,2);
                String szAccountNo = szAccountCombined.substring(3);

            /******** Calculate cycle date ********************************/

            String szCycleDateIndex = (String)session.getAttribute("ATLANTAIP_CYCLE_DATE_INDEX");
            int nCycleDateColumn = results.m_VColumnLabels.indexOf(szCycleDateIndex);
            if (nCycleDateColumn == -1) {
                System.out.println("feedbackLogAtlantaIP() ERROR - can't find ATLANTAIP_CYCLE_DATE_INDEX in results:  " + szCycleDateIndex);
                return ReturnObject.RETURN_ERROR;
                }
            String szCycleDate = (String)hit.m_VIndexInfo.elementAt(nCycleDateColumn);
            // The cycle date column must be in MM/dd/yy form and is rewritten as yyyyMMdd; a parse
            // failure is caught by the outer handler.
            Date dateCycle = ((SimpleDateFormat)m_sdfIPFeedbackIn.clone()).parse(szCycleDate);
            String szCycleDateTranslated = ((SimpleDateFormat)m_sdfIPFeedbackOut.clone()).format(dateCycle);

            /*********** Retrieve info for query **************************/

            String szBankNo = (String)session.getAttribute("AtlantaIP BankNo");
            // The center number must be a numeric string; otherwise parseInt throws and the outer
            // handler returns RETURN_ERROR.
            int nCenterNo = Integer.parseInt((String)session.getAttribute("AtlantaIP CenterNo"));

            /*********** Call stored procedure ****************************/

            DBConnection dbc = SessionManager.dbManager.getDBConnection(request, response, "DB");
            if (dbc == null) {
                System.out.println("feedbackLogAtlantaIP() ERROR - DBManager.getDBConnection() returned -1");
                    return ReturnObject.RETURN_ERROR;
                }

            try {
                    System.out.println("feedbackLogAtlantaIP() - Executing Call");
                System.out.println("feedbackLogAtlantaIP() szAccountNo - " + szAccountNo);
                System.out.println("feedbackLogAtlantaIP() szAccountType - " + szAccountType);
                System.out.println("feedbackLogAtlantaIP() szBankNo - " + szBankNo);
                System.out.println("feedbackLogAtlantaIP() szCenterNo - " + nCenterNo);
                System.out.println("feedbackLogAtlantaIP() szCycleDateTranslated - " + szCycleDateTranslated);
                    CallableStatement cs = dbc.prepareCall("{call CWS.SYLELIO_ACCOUNT.INSERT_FEEDBACK_V2(?,?,?,?,?,?,?,?)}");
                    cs.setString(1, szAccountNo);
                cs.setString(2, szAccountType);         //VARCHAR
                    cs.setString(3, szBankNo);              //VARCHAR
                cs.setInt(4,nCenterNo);                //NUMBER
                    // Parameters 5 and 6 are the fixed access type 2 and records "0"; parameter 8
                    // is a VARCHAR output read back as an int status, which is only logged.
                    cs.setInt(5,2);                         //access type - NUMBER
                    cs.setString(6,"0");                    //records - VARCHAR
                    cs.setString(7,szCycleDateTranslated);  //systemdatehit - VARCHAR
                    cs.registerOutParameter(8,Types.VARCHAR);
                cs.executeUpdate();
                    int nStatus = cs.getInt(8);
                System.out.println("feedbackLogAtlantaIP() - Done.  Procedure call status = " + nStatus);
                }
                catch (Exception e) {
                System.out.println("feedbackLogAtlantaIP() ERROR - calling stored procedure failed");
                    return ReturnObject.RETURN_ERROR;
                }
                finally {
                dbc.cleanup();
                }
            }
        catch (Exception e) {
            System.out.println("feedbackLogAtlantaIP() EXCEPTION > " + e);
            return ReturnObject.RETURN_ERROR;
        }
        return ReturnObject.RETURN_OK;
    }
}
