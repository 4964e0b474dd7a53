// Stand-in for the DXRWEB archive server client (COM.psiaustin.dxrweb.DXRWEB). Instead of talking
// to an archive server it reads a sample archive from plain files:
//   <ARCHIVE>/<drawer>/<folder>/<report>.txt  report text, pages split by form feed (\f)
//   <ARCHIVE>/<drawer>/<folder>/<report>.idx  first line: tab-separated index names; each further
//                                             line: one statement's index values, its first page
//                                             and its page count, all tab-separated
// Annotations are kept in <ANNOTATIONS>/<drawer>/<folder>/<report>.ann (see addAnnotation).
// Batch exports (searchExportXML, batchExportMFXML, batchExportMFTXT) gather the stored statements
// of selected hits into one XML document of StatementOutput's <statement> elements, or into text.
// Configuration comes from <cfgDir>dxrjava.cfg, lines "KEY value" (see the constructor).
package COM.psiaustin.dxrweb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DXRWEB
{
    public String m_szServerIP;          // null when dxrjava.cfg can't be read
    public String m_szIdentifier;
    public String m_szIndexSortOrder;
    public int m_iServerErrorCode;       // 0 ok, 2 not found, 3 index security, 4 verify security, 11 no hits

    File m_fArchive, m_fAnnotations;
    String m_szError;

    // Reads cfgDir + "dxrjava.cfg". Keys: SERVER_IP, IDENTIFIER, ARCHIVE (archive root directory),
    // ANNOTATIONS (root of the annotation files, default ARCHIVE); relative paths are taken from the
    // working directory. '#' lines and blank lines are skipped.
    public DXRWEB(String szCfgDir)
    {
        String szIP = null, szArchive = "stubs/archive", szAnnotations = null;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(szCfgDir + "dxrjava.cfg"), "ISO-8859-1")))
        {
            String szLine;
            while ((szLine = br.readLine()) != null)
            {
                szLine = szLine.trim();
                if (szLine.length() == 0 || szLine.startsWith("#")) continue;
                String[] sa = szLine.split("\\s+", 2);
                String szValue = sa.length > 1 ? sa[1].trim() : "";
                if (sa[0].equalsIgnoreCase("SERVER_IP")) szIP = szValue;
                else if (sa[0].equalsIgnoreCase("IDENTIFIER")) m_szIdentifier = szValue;
                else if (sa[0].equalsIgnoreCase("ARCHIVE")) szArchive = szValue;
                else if (sa[0].equalsIgnoreCase("ANNOTATIONS")) szAnnotations = szValue;
            }
        }
        catch (Exception e)
        {
            return;
        }
        m_szServerIP = szIP != null ? szIP : "127.0.0.1";
        m_fArchive = new File(szArchive).getAbsoluteFile();
        m_fAnnotations = szAnnotations == null ? m_fArchive : new File(szAnnotations).getAbsoluteFile();
    }

    // ----- browsing

    public Vector<String> getDrawers()
    {
        return list(m_fArchive, null);
    }

    public Vector<String> getFolders(String szDrawer)
    {
        return list(new File(m_fArchive, String.valueOf(szDrawer)), null);
    }

    public Vector<String> getReports(String szDrawer, String szFolder)
    {
        return list(folder(szDrawer, szFolder), ".txt");
    }

    // Subdirectories of a folder directory (empty when there are none).
    public Vector<String> getSubFolders(String szDrawer, String szFolder)
    {
        return list(folder(szDrawer, szFolder), null);
    }

    // Index names of all reports in a folder, in order of first appearance.
    public Vector<String> getITB(String szDrawer, String szFolder)
    {
        Vector<String> vReports = getReports(szDrawer, szFolder);
        if (vReports == null) return null;
        Vector<String> vIndexes = new Vector<String>();
        for (String szReport : vReports)
        {
            Vector<String> v = getITB(szDrawer, szFolder, szReport);
            if (v == null) return null;
            for (String s : v)
                if (!vIndexes.contains(s)) vIndexes.addElement(s);
        }
        return vIndexes;
    }

    // Index names of one report: the first line of its .idx file.
    public Vector<String> getITB(String szDrawer, String szFolder, String szReport)
    {
        String szText = read(new File(folder(szDrawer, szFolder), szReport + ".idx"));
        if (szText == null) return null;
        Vector<String> v = new Vector<String>();
        String szHeader = szText.split("\r?\n", 2)[0];
        for (String s : szHeader.split("\t"))
            if (s.trim().length() > 0) v.addElement(s.trim());
        return v;
    }

    public long getPageCount(String szDrawer, String szFolder, String szReport)
    {
        String[] saPages = pages(szDrawer, szFolder, szReport);
        return saPages == null ? 0 : saPages.length;
    }

    // ----- statements, searches, batch exports

    // The report pages of m_szDXRPages (1-based, 0 taken as 1: "n", "n-m" or a comma list of these),
    // with m_bFullStatement those of the statement (.idx row) holding the first of them, as
    // m_iOutputType (see StatementOutput). Security, for every page returned and the statement (.idx
    // row) holding it: m_szIndexLabel/m_szIXRecord (rep_login "INDEX=value") must match the row as a
    // search criterion would (case-insensitive, VALUE* a prefix; "*" allows anything, even pages in
    // no statement), else code 3. m_szVerifySecurityKeyword ("\"value\"", "##FIRST," in front: look
    // only at the statement's first page) must be "*ALL*", "*DISABLED*", one of the row's index
    // values, or in the page's text (##FIRST: in the text of the statement's first page), else code 4.
    // Null and code 2 for a missing report, a bad or out-of-range page or an unknown output type.
    public byte[] StatementRequest(StatementRequestData req)
    {
        String[] saAll = pages(req.m_szDrawer, req.m_szFolder, req.m_szReportLocator);
        if (saAll == null) return null;
        Vector<Integer> vPages = new Vector<Integer>();
        try
        {
            for (String s : req.m_szDXRPages.split(","))
            {
                String[] sa = s.trim().split("-");
                int nFirst = Math.max(1, Integer.parseInt(sa[0].trim()));
                for (int p = nFirst; p <= (sa.length > 1 ? Integer.parseInt(sa[1].trim()) : nFirst); p++)
                    vPages.addElement(p);
            }
        }
        catch (Exception e)
        {
            return fail("bad page request: " + req.m_szDXRPages);
        }
        if (vPages.isEmpty() || Collections.max(vPages) > saAll.length)
            return fail("pages " + req.m_szDXRPages + " not in " + req.m_szReportLocator + " (" + saAll.length + " pages)");
        String[][] saaRows = rows(req.m_szDrawer, req.m_szFolder, req.m_szReportLocator);
        String[] saRow = statement(saaRows, vPages.get(0));
        if (req.m_bFullStatement && saRow != null)
        {
            vPages.clear();
            for (int p = num(saRow, 2); p < num(saRow, 2) + num(saRow, 1) && p <= saAll.length; p++)
                vPages.addElement(p);
        }
        int[] na = new int[vPages.size()];
        String[] saPages = new String[na.length];
        for (int i = 0; i < na.length; i++)
            saPages[i] = saAll[(na[i] = vPages.get(i)) - 1];

        boolean bIndex = req.m_szIndexLabel != null && req.m_szIndexLabel.trim().length() > 0 && req.m_szIXRecord != null
                         && !strip(req.m_szIXRecord).equals("*");
        String szVS = req.m_szVerifySecurityKeyword;
        boolean bFirst = szVS != null && szVS.startsWith("##FIRST,");
        if (szVS != null) szVS = strip(szVS.substring(bFirst ? 8 : 0)).toUpperCase();
        for (int i = 0; i < na.length; i++)
        {
            String[] sa = statement(saaRows, na[i]);
            if (bIndex && (sa == null || !matches(saaRows[0], sa, terms(req.m_szIndexLabel + "=" + req.m_szIXRecord))))
                return fail(3, "page " + na[i] + " not allowed for " + req.m_szIndexLabel + "=" + req.m_szIXRecord);
            if (szVS != null && !verified(sa, szVS, bFirst && sa != null ? saAll[num(sa, 2) - 1] : saPages[i]))
                return fail(4, "page " + na[i] + " fails security verification " + req.m_szVerifySecurityKeyword);
        }

        try
        {
            byte[] ba = new StatementOutput(req, saaRows[0], saRow, na, saPages).render(req.m_iOutputType);
            if (ba == null) return fail("output type " + req.m_iOutputType + " not supported");
            m_iServerErrorCode = 0;
            return ba;
        }
        catch (Exception e)
        {
            return fail("output type " + req.m_iOutputType + " failed: " + e);
        }
    }

    // The .idx row of the statement holding report page p, or null.
    static String[] statement(String[][] saaRows, int p)
    {
        for (int i = 1; i < saaRows.length; i++)
            if (p >= num(saaRows[i], 2) && p < num(saaRows[i], 2) + num(saaRows[i], 1)) return saaRows[i];
        return null;
    }

    // Field n from the end of an .idx row as a number (2: first page, 1: page count).
    static int num(String[] saRow, int n)
    {
        return Integer.parseInt(saRow[saRow.length - n].trim());
    }

    // Verify security: szVS (upper case) is "*ALL*" or "*DISABLED*", one of the statement's index
    // values, or in szText.
    static boolean verified(String[] saRow, String szVS, String szText)
    {
        boolean b = szVS.equals("*ALL*") || szVS.equals("*DISABLED*") || szVS.length() > 0 && szText.toUpperCase().contains(szVS);
        for (int i = 0; saRow != null && i < saRow.length - 2; i++)
            b |= saRow[i].trim().equalsIgnoreCase(szVS);
        return b;
    }

    // Index search over the reports of selection(req). m_szSearchCriteria: terms NAME op VALUE, comma
    // separated, op = > < >= <=, names and values may be quoted; VALUE* matches a prefix and * alone
    // anything, case-insensitively. Terms on one index are ORed, different indexes ANDed; a report
    // without one of the indexes has no hits. m_szKeywordSearch also needs the text in the statement
    // (see keywordPages). The columns are the indexes named in the criteria, in archive order. Hits
    // come in archive order or sorted by m_szIndexSortOrder (else this object's m_szIndexSortOrder),
    // descending when m_szIndexSortDirection is "D"; the page from m_iStartHit (1-based) holds up to
    // m_iMaxHits hits (all when 0 or less). Code 11 and no hits when nothing matches; null and code 2
    // when a drawer or folder is missing.
    public SearchResultsData SearchRequest(SearchRequestData req)
    {
        Vector<String[]> vSel = selection(req);
        if (vSel == null) return null;
        Vector<String[]> vTerms = terms(req.m_szSearchCriteria);
        SearchResultsData res = new SearchResultsData();
        res.m_hits = new Vector();
        res.m_VColumnLabels = new Vector();
        Vector<String[][]> vIdx = new Vector<String[][]>();
        for (String[] sa : vSel)
        {
            String[][] saaRows = rows(req.m_szDrawer, sa[0], sa[1]);
            vIdx.addElement(saaRows);
            for (String szIndex : saaRows[0])
                for (String[] saTerm : vTerms)
                    if (saTerm[0].equalsIgnoreCase(szIndex) && find(res.m_VColumnLabels, szIndex) < 0)
                        res.m_VColumnLabels.addElement(szIndex);
        }
        String szSort = strip(req.m_szIndexSortOrder != null && req.m_szIndexSortOrder.trim().length() > 0
                              ? req.m_szIndexSortOrder : m_szIndexSortOrder);
        Vector<String>[] vaKeywords = keywords(req.m_szKeywordSearch);
        final Vector<SearchHit> vHits = new Vector<SearchHit>();
        final Vector<String> vKeys = new Vector<String>();
        for (int r = 0; r < vSel.size(); r++)
        {
            String szFolder = vSel.get(r)[0], szReport = vSel.get(r)[1];
            String[] saHeader = vIdx.get(r)[0], saPages = null;
            for (int i = 1; i < vIdx.get(r).length; i++)
            {
                String[] saRow = vIdx.get(r)[i];
                if (!matches(saHeader, saRow, vTerms)) continue;
                long lFirst = Long.parseLong(saRow[saRow.length - 2].trim());
                long lCount = Long.parseLong(saRow[saRow.length - 1].trim());
                Vector<Integer> vPages = new Vector<Integer>();
                if (vaKeywords == null) vPages.addElement(0);
                else
                {
                    if (saPages == null) saPages = pages(req.m_szDrawer, szFolder, szReport);
                    if (saPages == null) continue;
                    int nFrom = (int) Math.max(0, Math.min(lFirst - 1, saPages.length));
                    int nTo = (int) Math.max(nFrom, Math.min(lFirst - 1 + lCount, saPages.length));
                    vPages = keywordPages(Arrays.copyOfRange(saPages, nFrom, nTo), vaKeywords, req);
                }
                for (int nPage : vPages)
                {
                    SearchHit hit = new SearchHit();
                    hit.m_szReportLocator = szReport.getBytes();
                    hit.m_szFolderLocator = szFolder.equals(req.m_szFolder) ? null : szFolder.getBytes();
                    hit.m_szIXRecord = String.join("\t", saRow).getBytes();
                    hit.m_lDXRPage = lFirst + nPage;
                    hit.m_lCurrentPage = nPage + 1;
                    hit.m_lTotalPages = lCount;
                    hit.m_nOriginalIndex = vHits.size();
                    hit.m_VIndexInfo = new Vector();
                    for (Object o : res.m_VColumnLabels)
                        hit.m_VIndexInfo.addElement(value(saHeader, saRow, (String) o));
                    if (req.m_bAdvancedHighlight) hit.m_szAdvancedHighlight = req.m_szSearchCriteria;
                    vHits.addElement(hit);
                    vKeys.addElement(value(saHeader, saRow, szSort));
                }
            }
        }
        Integer[] na = new Integer[vHits.size()];
        for (int i = 0; i < na.length; i++) na[i] = i;
        final int nDir = "D".equalsIgnoreCase(strip(req.m_szIndexSortDirection)) ? -1 : 1;
        if (szSort.length() > 0)
            Arrays.sort(na, (a, b) -> nDir * vKeys.get(a).compareToIgnoreCase(vKeys.get(b)));
        int nFirst = Math.max(req.m_iStartHit, 1) - 1;
        int nLast = req.m_iMaxHits > 0 ? Math.min(na.length, nFirst + req.m_iMaxHits) : na.length;
        for (int i = nFirst; i < nLast; i++)
            res.m_hits.addElement(vHits.get(na[i]));
        res.m_iTotalHits = na.length;
        res.m_iHitsReturned = res.m_hits.size();
        m_iServerErrorCode = na.length == 0 ? 11 : 0;
        return res;
    }

    // Content search as ContentSearch.parseResultsBuffer reads it: a line "RESULTS\tMATCHES=<total>",
    // then for each page of selection(req) holding m_szMegaIndex (its "" meaning ", any case) a line
    // "HIT\tREPORT=<report>\tPAGE=<report page>" and a tab-led line for each of the page's lines
    // holding it; m_iStartHit/m_iMaxHits page the hits as in SearchRequest. Code 11 and an empty
    // buffer when nothing is found; null and code 2 when the drawer or folder is missing.
    public byte[] SearchRequestGetBuffer(SearchRequestData req)
    {
        Vector<String[]> vSel = selection(req);
        if (vSel == null) return null;
        String szText = req.m_szMegaIndex == null ? "" : req.m_szMegaIndex.replace("\"\"", "\"").toUpperCase();
        StringBuilder sb = new StringBuilder();
        int nTotal = 0, nFirst = Math.max(req.m_iStartHit, 1);
        for (String[] sa : vSel)
        {
            String[] saPages = szText.length() == 0 ? new String[0] : pages(req.m_szDrawer, sa[0], sa[1]);
            for (int p = 0; saPages != null && p < saPages.length; p++)
            {
                if (!saPages[p].toUpperCase().contains(szText)) continue;
                nTotal++;
                if (nTotal < nFirst || req.m_iMaxHits > 0 && nTotal >= nFirst + req.m_iMaxHits) continue;
                sb.append("HIT\tREPORT=").append(sa[1]).append("\tPAGE=").append(p + 1).append('\n');
                for (String szLine : saPages[p].split("\r?\n|\r"))
                    if (szLine.toUpperCase().contains(szText)) sb.append('\t').append(szLine).append('\n');
            }
        }
        m_iServerErrorCode = nTotal == 0 ? 11 : 0;
        return nTotal == 0 ? new byte[0] : ("RESULTS\tMATCHES=" + nTotal + "\n" + sb).getBytes();
    }

    // Batch XML export of hits of the search req: szBatchList holds their m_nOriginalIndex values
    // ("n,n,..."; a ":..." after a number is ignored), nNumHits how many hits the search is run for
    // again (its m_iTotalHits; 0 or less: all). The hits are taken in the search's order, sorted by
    // m_szIndexSortOrder when set (else by req's). The i-th verify security value goes with the i-th
    // number of szBatchList. See export for the rest; code 2 when a number is not a hit of the search.
    public byte[] searchExportXML(SearchRequestData req, int nNumHits, String szBatchList,
                                  String szVerifySecurity, boolean bAllPages, boolean bShowHideAreas)
    {
        Vector<Integer> vBatch = new Vector<Integer>();
        try
        {
            for (String s : szBatchList.split(","))
                if (s.trim().length() > 0) vBatch.addElement(Integer.parseInt(s.replaceFirst(":.*", "").trim()));
        }
        catch (Exception e)
        {
            return fail("bad batch list: " + szBatchList);
        }
        SearchRequestData sr = req.clone();
        sr.m_iStartHit = 1;
        sr.m_iMaxHits = nNumHits;
        if (m_szIndexSortOrder != null) sr.m_szIndexSortOrder = m_szIndexSortOrder;
        SearchResultsData res = SearchRequest(sr);
        if (res == null) return null;
        Vector<String[]> vItems = new Vector<String[]>();
        Vector<Integer> vFound = new Vector<Integer>();
        for (Object o : res.m_hits)
        {
            SearchHit hit = (SearchHit) o;
            int n = vBatch.indexOf(hit.m_nOriginalIndex);
            if (n < 0) continue;
            vFound.addElement(hit.m_nOriginalIndex);
            vItems.addElement(new String[] { hit.m_szDrawerLocator == null ? req.m_szDrawer : new String(hit.m_szDrawerLocator),
                hit.m_szFolderLocator == null ? req.m_szFolder : new String(hit.m_szFolderLocator),
                new String(hit.m_szReportLocator), Long.toString(hit.m_lDXRPage), Integer.toString(n) });
        }
        for (int n : vBatch)
            if (!vFound.contains(n)) return fail("hit " + n + " not in the search's " + res.m_iTotalHits + " hits");
        return export(vItems, szVerifySecurity, bAllPages, bShowHideAreas, false);
    }

    // Batch XML export of the report pages of szMF, as BatchXML builds it: groups
    // "drawer":"folder"-"report[PNp p ...],report[PNp ...]" joined by ';', p report pages, one per
    // hit. The i-th verify security value goes with the i-th page. See export.
    public byte[] batchExportMFXML(String szMF, String szVerifySecurity, boolean bAllPages, boolean bShowHideAreas)
    {
        return export(mf(szMF), szVerifySecurity, bAllPages, bShowHideAreas, false);
    }

    // The whole statements of the pages of szMF (see batchExportMFXML) as text, as export makes it.
    public byte[] batchExportMFTXT(String szMF, String szVerifySecurity)
    {
        return export(mf(szMF), szVerifySecurity, true, false, true);
    }

    // szMF's pages as export items {drawer, folder, report, page, position}.
    static Vector<String[]> mf(String szMF)
    {
        Vector<String[]> v = new Vector<String[]>();
        Matcher m = Pattern.compile("\"([^\"]*)\":\"([^\"]*)\"-\"([^\"]*)\"").matcher(szMF == null ? "" : szMF);
        while (m.find())
            for (Matcher mr = Pattern.compile(",?([^\\[]+)\\[PN([^\\]]*)\\]").matcher(m.group(3)); mr.find(); )
                for (String s : mr.group(2).trim().split("\\s+"))
                    v.addElement(new String[] { m.group(1), m.group(2), mr.group(1), s, Integer.toString(v.size()) });
        return v;
    }

    // Exports items {drawer, folder, report, report page (0 taken as 1), position in szVerifySecurity}:
    // per statement (.idx row) in order of first appearance its hit pages, with bAllPages all of its
    // pages (a page in no statement is one on its own). XML (ISO-8859-1): a <statements count="n">
    // root holding a <statement> element per statement as StatementOutput makes it for type 10; text
    // (bText): the pages' text, pages and statements split by form feeds. szVerifySecurity: one
    // "\"value\"" per position, comma separated ("##FIRST," in front: look only at the statement's
    // first page); a value "##IGNORE" or missing skips the check, else every exported page of the
    // item must pass it as in StatementRequest, or the call fails with code 4. Code 2 for a missing
    // report or a bad page, 11 when there is nothing to export. bShowHideAreas has no effect here.
    byte[] export(Vector<String[]> vItems, String szVerifySecurity, boolean bAllPages, boolean bShowHideAreas, boolean bText)
    {
        if (vItems.isEmpty()) return fail(11, "nothing to export");
        String szVS = szVerifySecurity == null ? "" : szVerifySecurity;
        boolean bFirst = szVS.startsWith("##FIRST,");
        Vector<String> vVS = new Vector<String>();
        for (Matcher m = Pattern.compile("\"([^\"]*)\"").matcher(szVS); m.find(); )
            vVS.addElement(m.group(1).trim().toUpperCase());
        LinkedHashMap<String, TreeSet<Integer>> mStatements = new LinkedHashMap<String, TreeSet<Integer>>();
        for (String[] sa : vItems)
        {
            String[] saAll = pages(sa[0], sa[1], sa[2]);
            if (saAll == null) return null;
            int p;
            try
            {
                p = Math.max(1, Integer.parseInt(sa[3].trim()));
            }
            catch (Exception e)
            {
                return fail("bad page " + sa[3] + " in " + sa[2]);
            }
            if (p > saAll.length) return fail("page " + p + " not in " + sa[2] + " (" + saAll.length + " pages)");
            String[] saRow = statement(rows(sa[0], sa[1], sa[2]), p);
            String szKey = sa[0] + "\t" + sa[1] + "\t" + sa[2] + "\t" + (saRow == null ? -p : num(saRow, 2));
            int nFrom = bAllPages && saRow != null ? num(saRow, 2) : p;
            int nTo = bAllPages && saRow != null ? Math.min(saAll.length, nFrom + num(saRow, 1) - 1) : p;
            TreeSet<Integer> ts = new TreeSet<Integer>();
            for (int i = nFrom; i <= nTo; i++)
                ts.add(i);
            int n = Integer.parseInt(sa[4]);
            String szV = n < vVS.size() ? vVS.get(n) : "##IGNORE";
            for (int i : ts)
                if (!szV.equals("##IGNORE") && !verified(saRow, szV, bFirst && saRow != null ? saAll[num(saRow, 2) - 1] : saAll[i - 1]))
                    return fail(4, sa[2] + " page " + i + " fails security verification \"" + szV + "\"");
            if (!mStatements.containsKey(szKey)) mStatements.put(szKey, new TreeSet<Integer>());
            mStatements.get(szKey).addAll(ts);
        }
        Vector<String> vParts = new Vector<String>();
        for (Map.Entry<String, TreeSet<Integer>> e : mStatements.entrySet())
        {
            String[] sa = e.getKey().split("\t");
            String[] saAll = pages(sa[0], sa[1], sa[2]);
            String[][] saaRows = rows(sa[0], sa[1], sa[2]);
            int[] na = new int[e.getValue().size()];
            String[] saPages = new String[na.length];
            int i = 0;
            for (int p : e.getValue())
            {
                saPages[i] = saAll[p - 1];
                na[i++] = p;
            }
            StatementRequestData req = new StatementRequestData();
            req.m_szDrawer = sa[0];
            req.m_szFolder = sa[1];
            req.m_szReportLocator = sa[2];
            req.m_bFullStatement = bAllPages;
            req.m_bShowHideAreas = bShowHideAreas;
            vParts.addElement(bText ? String.join("\f", saPages)
                              : new StatementOutput(req, saaRows[0], statement(saaRows, na[0]), na, saPages).statement());
        }
        m_iServerErrorCode = 0;
        return (bText ? String.join("\f", vParts) : StatementOutput.XML_DECL + "<statements count=\"" + vParts.size() + "\">\n"
                + String.join("", vParts) + "</statements>\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    // Appends a line to <ANNOTATIONS>/<drawer>/<folder>/<report>.ann (UTF-8): page, date (ms), author,
    // title, body, tab-separated; in the texts \ tab CR LF are written \\ \t \r \n, null as "".
    // Code 2 when the report does not exist or the file can't be written.
    public void addAnnotation(String szDrawer, String szFolder, String szReport, long lPage, Annotation annot)
    {
        if (!new File(folder(szDrawer, szFolder), szReport + ".txt").isFile())
        {
            fail("not found: " + szDrawer + "/" + szFolder + "/" + szReport);
            return;
        }
        File f = annotations(szDrawer, szFolder, szReport);
        String szLine = lPage + "\t" + annot.date.getTime() + "\t" + esc(annot.szAuthor) + "\t" + esc(annot.szTitle) + "\t" + esc(annot.szBody) + "\n";
        try
        {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), szLine.getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            m_iServerErrorCode = 0;
        }
        catch (Exception e)
        {
            fail("can't write " + f + ": " + e);
        }
    }

    // The page's annotations as Annotation objects, oldest first; empty when there are none.
    public Vector getAnnotations(String szDrawer, String szFolder, String szReport, long lPage)
    {
        Vector<Annotation> v = new Vector<Annotation>();
        try
        {
            File f = annotations(szDrawer, szFolder, szReport);
            if (f.isFile())
                for (String szLine : new String(Files.readAllBytes(f.toPath()), "UTF-8").split("\n"))
                {
                    String[] sa = szLine.split("\t", -1);
                    if (sa.length < 5 || !sa[0].equals(Long.toString(lPage))) continue;
                    Annotation annot = new Annotation();
                    annot.date = new Date(Long.parseLong(sa[1]));
                    annot.szAuthor = unesc(sa[2]);
                    annot.szTitle = unesc(sa[3]);
                    annot.szBody = unesc(sa[4]);
                    v.addElement(annot);
                }
        }
        catch (Exception e)
        {
            return fail("can't read annotations: " + e);
        }
        m_iServerErrorCode = 0;
        return v;
    }

    File annotations(String szDrawer, String szFolder, String szReport)
    {
        return new File(m_fAnnotations, szDrawer + File.separator + szFolder + File.separator + szReport + ".ann");
    }

    static String esc(String s)
    {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
    }

    static String unesc(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\\' && ++i < s.length())
                c = s.charAt(i) == 't' ? '\t' : s.charAt(i) == 'r' ? '\r' : s.charAt(i) == 'n' ? '\n' : s.charAt(i);
            sb.append(c);
        }
        return sb.toString();
    }

    // Server statistics: "/ST<name>" answers the count over the whole archive as text, name one of
    // DRAWERS, FOLDERS, REPORTS, STATEMENTS, PAGES (any case). Any other command: null and code 2.
    public byte[] sendCommandDirect(String szCommand)
    {
        String sz = szCommand == null ? "" : szCommand.trim().toUpperCase();
        int n = Arrays.asList("/STDRAWERS", "/STFOLDERS", "/STREPORTS", "/STSTATEMENTS", "/STPAGES").indexOf(sz);
        if (n < 0) return fail("unknown command: " + szCommand);
        long[] la = new long[5];
        Vector<String> vDrawers = getDrawers();
        if (vDrawers == null) return null;
        for (String szDrawer : vDrawers)
        {
            la[0]++;
            for (String szFolder : getFolders(szDrawer))
            {
                la[1]++;
                for (String szReport : getReports(szDrawer, szFolder))
                {
                    la[2]++;
                    String[][] saaRows = rows(szDrawer, szFolder, szReport);
                    la[3] += saaRows.length - 1;
                    la[4] += getPageCount(szDrawer, szFolder, szReport);
                }
            }
        }
        m_iServerErrorCode = 0;
        return Long.toString(la[n]).getBytes();
    }

    public String getDXServerIP()
    {
        return m_szServerIP;
    }

    public String getDXServerInfo()
    {
        return "archive " + m_fArchive + (m_szError == null ? "" : " - " + m_szError);
    }

    // ----- helpers

    File folder(String szDrawer, String szFolder)
    {
        return new File(m_fArchive, szDrawer + File.separator + szFolder);
    }

    // Sorted names of the subdirectories of dir (szSuffix null) or of its files ending in szSuffix
    // (suffix removed).
    Vector<String> list(File dir, String szSuffix)
    {
        File[] fa = dir.listFiles();
        if (fa == null) return fail("not found: " + dir);
        Vector<String> v = new Vector<String>();
        for (File f : fa)
        {
            String szName = f.getName();
            if (szSuffix == null ? f.isDirectory() : f.isFile() && szName.endsWith(szSuffix))
                v.addElement(szSuffix == null ? szName : szName.substring(0, szName.length() - szSuffix.length()));
        }
        Collections.sort(v);
        m_iServerErrorCode = 0;
        return v;
    }

    // The reports a search covers, as {folder, report}: m_szCombinedList (FileBrowser's selected
    // "folder,report1,report2,..." elements joined by commas; a folder with no report after it stands
    // for all of its reports), else the reports of m_szListReports in m_szFolder (quotes dropped,
    // missing reports skipped), else all reports of m_szFolder; m_szReportFilter ("\"low\"-\"high~\"")
    // keeps the names from low to high. Null and code 2 when the drawer or a folder is missing.
    Vector<String[]> selection(SearchRequestData req)
    {
        Vector<String[]> v = new Vector<String[]>();
        if (req.m_szCombinedList != null && req.m_szCombinedList.trim().length() > 0)
        {
            Vector<String> vFolders = getFolders(req.m_szDrawer);
            if (vFolders == null) return null;
            String szFolder = req.m_szFolder, szAll = null;     // szAll: a folder still without reports
            for (String s : req.m_szCombinedList.split(","))
            {
                if ((s = strip(s)).length() == 0) continue;
                if (vFolders.contains(s))
                {
                    if (szAll != null && !addReports(v, req.m_szDrawer, szAll)) return null;
                    szAll = szFolder = s;
                }
                else
                {
                    v.addElement(new String[] { szFolder, s });
                    szAll = null;
                }
            }
            if (szAll != null && !addReports(v, req.m_szDrawer, szAll)) return null;
        }
        else if (req.m_szListReports != null && req.m_szListReports.trim().length() > 0)
        {
            if (!folder(req.m_szDrawer, req.m_szFolder).isDirectory())
                return fail("not found: " + folder(req.m_szDrawer, req.m_szFolder));
            for (String s : req.m_szListReports.split(","))
                if (new File(folder(req.m_szDrawer, req.m_szFolder), strip(s) + ".txt").isFile())
                    v.addElement(new String[] { req.m_szFolder, strip(s) });
        }
        else if (!addReports(v, req.m_szDrawer, req.m_szFolder)) return null;
        Matcher m = Pattern.compile("\"(.*)\"-\"(.*)\"").matcher(req.m_szReportFilter == null ? "" : req.m_szReportFilter.trim());
        if (m.matches())
            for (int i = v.size() - 1; i >= 0; i--)
                if (v.get(i)[1].compareTo(m.group(1)) < 0 || v.get(i)[1].compareTo(m.group(2)) > 0) v.removeElementAt(i);
        return v;
    }

    boolean addReports(Vector<String[]> v, String szDrawer, String szFolder)
    {
        Vector<String> vReports = getReports(szDrawer, szFolder);
        if (vReports == null) return false;
        for (String s : vReports)
            v.addElement(new String[] { szFolder, s });
        return true;
    }

    // A report's .idx file as rows of tab-separated fields: the index names (trimmed), then one row per
    // statement (index values, first page, page count). Only an empty header when there is no file.
    String[][] rows(String szDrawer, String szFolder, String szReport)
    {
        File f = new File(folder(szDrawer, szFolder), szReport + ".idx");
        Vector<String[]> v = new Vector<String[]>();
        if (f.isFile())
            for (String szLine : read(f).split("\r?\n"))
                if (szLine.trim().length() > 0) v.addElement(szLine.split("\t", -1));
        if (v.isEmpty()) v.addElement(new String[0]);
        for (int i = 0; i < v.get(0).length; i++)
            v.get(0)[i] = v.get(0)[i].trim();
        return v.toArray(new String[0][]);
    }

    // Criteria terms as {name, op, value}, quotes dropped; empty or malformed terms are skipped.
    static Vector<String[]> terms(String szCriteria)
    {
        Vector<String[]> v = new Vector<String[]>();
        Pattern p = Pattern.compile("\\s*\"?([^\"<>=]+?)\"?\\s*([<>]?=|[<>])(.*)", Pattern.DOTALL);
        boolean bQuoted = false;
        int nStart = 0;
        String sz = szCriteria == null ? "" : szCriteria + ",";
        for (int i = 0; i < sz.length(); i++)
        {
            if (sz.charAt(i) == '"') bQuoted = !bQuoted;
            if (sz.charAt(i) != ',' || bQuoted) continue;
            Matcher m = p.matcher(sz.substring(nStart, i));
            if (m.matches()) v.addElement(new String[] { m.group(1).trim(), m.group(2), strip(m.group(3)) });
            nStart = i + 1;
        }
        return v;
    }

    // True when every index named in vTerms is in saHeader and one of its terms holds for the row.
    static boolean matches(String[] saHeader, String[] saRow, Vector<String[]> vTerms)
    {
        for (String[] saName : vTerms)
        {
            if (find(Arrays.asList(saHeader), saName[0]) < 0) return false;
            boolean bOne = false;
            for (String[] sa : vTerms)
            {
                if (!sa[0].equalsIgnoreCase(saName[0])) continue;
                String szValue = value(saHeader, saRow, sa[0]), szPat = sa[2];
                int n = szValue.compareToIgnoreCase(szPat);
                if (sa[1].equals("=")) bOne |= szPat.endsWith("*")
                    ? szValue.regionMatches(true, 0, szPat, 0, szPat.length() - 1) : n == 0;
                else bOne |= sa[1].equals(">") ? n > 0 : sa[1].equals("<") ? n < 0 : sa[1].equals(">=") ? n >= 0 : n <= 0;
            }
            if (!bOne) return false;
        }
        return true;
    }

    // Keyword text as IndexSearch builds it: one phrase, or terms "+a" (all of them) and "~b" or "+~b"
    // (at least one of them) separated by spaces; quotes dropped, "//" stands for "/". Returns
    // {all-of, one-of} in upper case, or null when there is no keyword search.
    static Vector<String>[] keywords(String szKeywords)
    {
        String sz = szKeywords == null ? "" : szKeywords.replace("\"", "").replace("//", "/").trim();
        if (sz.length() == 0) return null;
        Vector<String>[] va = new Vector[] { new Vector<String>(), new Vector<String>() };
        if (sz.charAt(0) != '+' && sz.charAt(0) != '~') va[0].addElement(sz.toUpperCase());
        else
            for (String s : sz.split("\\s+(?=[+~])"))
            {
                boolean bOr = s.startsWith("~") || s.startsWith("+~");
                s = s.replaceFirst("^\\+?~?", "").trim().toUpperCase();
                if (s.length() > 0) va[bOr ? 1 : 0].addElement(s);
            }
        return va;
    }

    // The statement pages (0-based) a keyword search hits: pages with all terms on one line, with
    // m_bKeywordSearchEntirePage anywhere on the page, with m_bKeywordSearchWholeStatement anywhere in
    // the statement (then the pages holding any of them). Only the first such page unless
    // m_bKeywordSearchWholeStatementMultiHit.
    static Vector<Integer> keywordPages(String[] saPages, Vector<String>[] vaKeywords, SearchRequestData req)
    {
        Vector<Integer> v = new Vector<Integer>();
        boolean bWhole = req.m_bKeywordSearchWholeStatement
                         && has(String.join("\f", saPages).toUpperCase(), vaKeywords, false);
        for (int p = 0; p < saPages.length && (v.isEmpty() || req.m_bKeywordSearchWholeStatementMultiHit); p++)
        {
            String szPage = saPages[p].toUpperCase();
            boolean b = bWhole && has(szPage, vaKeywords, true);
            if (!req.m_bKeywordSearchWholeStatement)
                for (String szPart : req.m_bKeywordSearchEntirePage ? new String[] { szPage } : szPage.split("\n"))
                    b |= has(szPart, vaKeywords, false);
            if (b) v.addElement(p);
        }
        return v;
    }

    // Whether sz holds all of the all-of terms and one of the one-of terms (bAny: any term at all).
    static boolean has(String sz, Vector<String>[] vaKeywords, boolean bAny)
    {
        boolean bOne = vaKeywords[1].isEmpty() && !bAny;
        for (String s : vaKeywords[0])
            if (sz.contains(s)) bOne |= bAny;
            else if (!bAny) return false;
        for (String s : vaKeywords[1])
            bOne |= sz.contains(s);
        return bOne;
    }

    // The row's value of index szIndex ("" when the report has no such index).
    static String value(String[] saHeader, String[] saRow, String szIndex)
    {
        int n = find(Arrays.asList(saHeader), szIndex);
        return n < 0 || n >= saRow.length ? "" : saRow[n];
    }

    static int find(List v, String s)
    {
        for (int i = 0; i < v.size(); i++)
            if (((String) v.get(i)).equalsIgnoreCase(s)) return i;
        return -1;
    }

    static String strip(String s)
    {
        return s == null ? "" : s.replace("\"", "").trim();
    }

    String[] pages(String szDrawer, String szFolder, String szReport)
    {
        String szText = read(new File(folder(szDrawer, szFolder), szReport + ".txt"));
        return szText == null ? null : szText.split("\f");
    }

    String read(File f)
    {
        try
        {
            String szText = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
            m_iServerErrorCode = 0;
            return szText;
        }
        catch (Exception e)
        {
            return fail("not found: " + f);
        }
    }

    <T> T fail(String szError)
    {
        return fail(2, szError);
    }

    <T> T fail(int nCode, String szError)
    {
        m_iServerErrorCode = nCode;
        m_szError = szError;
        return null;
    }
}
