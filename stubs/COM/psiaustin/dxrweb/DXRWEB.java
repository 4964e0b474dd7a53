// Stand-in for the DXRWEB archive server client (COM.psiaustin.dxrweb.DXRWEB). Instead of talking
// to an archive server it reads a sample archive from plain files:
//   <ARCHIVE>/<drawer>/<folder>/<report>.txt  report text, pages split by form feed (\f)
//   <ARCHIVE>/<drawer>/<folder>/<report>.idx  first line: tab-separated index names; each further
//                                             line: one statement's index values, its first page
//                                             and its page count, all tab-separated
// Configuration comes from <cfgDir>dxrjava.cfg, lines "KEY value" (see the constructor).
package COM.psiaustin.dxrweb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Vector;

public class DXRWEB
{
    public String m_szServerIP;          // null when dxrjava.cfg can't be read
    public String m_szIdentifier;
    public String m_szIndexSortOrder;
    public int m_iServerErrorCode;       // 0 ok, 2 not found, 11 no hits

    File m_fArchive;
    String m_szError;

    // Reads cfgDir + "dxrjava.cfg". Keys: SERVER_IP, IDENTIFIER, ARCHIVE (archive root directory;
    // a relative path is taken from the working directory). '#' lines and blank lines are skipped.
    public DXRWEB(String szCfgDir)
    {
        String szIP = null, szArchive = "stubs/archive";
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
            }
        }
        catch (Exception e)
        {
            return;
        }
        m_szServerIP = szIP != null ? szIP : "127.0.0.1";
        m_fArchive = new File(szArchive).getAbsoluteFile();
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

    // ----- statements, searches, exports (simple bodies for now)

    // Returns the text of the page(s) in m_szDXRPages ("n" or "n-m", 1-based).
    public byte[] StatementRequest(StatementRequestData req)
    {
        String[] saPages = pages(req.m_szDrawer, req.m_szFolder, req.m_szReportLocator);
        if (saPages == null) return null;
        try
        {
            String[] sa = req.m_szDXRPages.trim().split("-");
            int nFirst = Integer.parseInt(sa[0].trim());
            int nLast = sa.length > 1 ? Integer.parseInt(sa[1].trim()) : nFirst;
            StringBuilder sb = new StringBuilder();
            for (int p = nFirst; p <= nLast; p++)
            {
                if (p > nFirst) sb.append('\f');
                sb.append(saPages[p - 1]);
            }
            return sb.toString().getBytes("ISO-8859-1");
        }
        catch (Exception e)
        {
            return fail("bad page request: " + req.m_szDXRPages);
        }
    }

    public SearchResultsData SearchRequest(SearchRequestData req)
    {
        SearchResultsData res = new SearchResultsData();
        res.m_hits = new Vector();
        res.m_VColumnLabels = new Vector();
        m_iServerErrorCode = 11;
        return res;
    }

    public byte[] SearchRequestGetBuffer(SearchRequestData req)
    {
        m_iServerErrorCode = 11;
        return new byte[0];
    }

    public byte[] searchExportXML(SearchRequestData req, int nNumHits, String szBatchList,
                                  String szVerifySecurity, boolean bAllPages, boolean bShowHideAreas)
    {
        return fail("searchExportXML not available");
    }

    public byte[] batchExportMFXML(String szMF, String szVerifySecurity, boolean bAllPages, boolean bShowHideAreas)
    {
        return fail("batchExportMFXML not available");
    }

    public byte[] batchExportMFTXT(String szMF, String szVerifySecurity)
    {
        return fail("batchExportMFTXT not available");
    }

    public void addAnnotation(String szDrawer, String szFolder, String szReport, long lPage, Annotation annot)
    {
        m_iServerErrorCode = 0;
    }

    public Vector getAnnotations(String szDrawer, String szFolder, String szReport, long lPage)
    {
        m_iServerErrorCode = 0;
        return new Vector();
    }

    public byte[] sendCommandDirect(String szCommand)
    {
        m_iServerErrorCode = 0;
        return new byte[0];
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
        m_iServerErrorCode = 2;
        m_szError = szError;
        return null;
    }
}
