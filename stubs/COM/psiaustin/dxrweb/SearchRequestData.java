// Stand-in for the archive server client's search request (COM.psiaustin.dxrweb.SearchRequestData).
package COM.psiaustin.dxrweb;

public class SearchRequestData implements java.io.Serializable, Cloneable
{
    public String m_szDrawer;
    public String m_szFolder;
    public String m_szSearchCriteria;
    public String m_szListReports;
    public String m_szCombinedList;
    public String m_szKeywordSearch;
    public String m_szMegaIndex;
    public String m_szReportFilter;
    public String m_szIndexSortOrder;
    public String m_szIndexSortDirection;
    public int m_iStartHit = 1;
    public int m_iMaxHits = 100;
    public int m_iMaxTime;
    public boolean m_bKeywordSearchWholeStatement;
    public boolean m_bKeywordSearchWholeStatementMultiHit;
    public boolean m_bKeywordSearchEntirePage;
    public boolean m_bAdvancedHighlight;
    public boolean m_bLineOnly;

    public SearchRequestData clone()
    {
        try
        {
            return (SearchRequestData) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }
}
