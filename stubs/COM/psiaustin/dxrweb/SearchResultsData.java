// Stand-in for the archive server client's search results (COM.psiaustin.dxrweb.SearchResultsData).
package COM.psiaustin.dxrweb;

import java.util.Vector;

public class SearchResultsData implements java.io.Serializable
{
    public Vector m_hits;                // SearchHit elements
    public Vector m_VColumnLabels;       // String index names
    public int m_iHitsReturned;
    public int m_iTotalHits;
}
