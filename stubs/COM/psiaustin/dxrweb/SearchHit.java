// Stand-in for the archive server client's search hit (COM.psiaustin.dxrweb.SearchHit):
// one statement found by a search.
package COM.psiaustin.dxrweb;

import java.util.Vector;

public class SearchHit implements java.io.Serializable
{
    public byte[] m_szReportLocator;
    public byte[] m_szDrawerLocator;     // null means the request's drawer
    public byte[] m_szFolderLocator;     // null means the request's folder
    public byte[] m_szIXRecord;
    public long m_lDXRPage;              // report page of the hit
    public long m_lCurrentPage;          // page of the hit within its statement (1-based)
    public long m_lTotalPages;           // pages in the statement
    public int m_nOriginalIndex;
    public Vector m_VIndexInfo;          // String values, one per SearchResultsData.m_VColumnLabels
    public String m_szAdvancedHighlight;
}
