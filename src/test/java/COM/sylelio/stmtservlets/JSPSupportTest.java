/*
 * Calls JSPSupport's archive helpers directly, without the web app, on fake sessions built from
 * config. In config, DXRJAVA_CFG_PATH points at the folder holding the sample archive's
 * configuration, and SETDRAWER names Loans. The expected lists are that archive's drawers,
 * folders, reports and indexes.
 */
package COM.sylelio.stmtservlets;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import COM.psiaustin.dxrweb.SearchRequestData;
import COM.psiaustin.dxrweb.SearchResultsData;

import org.junit.Test;

/** The archive helpers that pages call through JSPSupport, answered from the sample archive. */
public class JSPSupportTest
{
    static Map config()
    {
        Map map = new HashMap();
        map.put("DXRJAVA_CFG_PATH", "src/main/config/");
        map.put("SETDRAWER", "Loans");
        return map;
    }

    @Test
    public void browsingHelpers()
    {
        HttpSession session = Fakes.session(config());
        assertEquals(Arrays.asList("Conta Corrente", "Loans", "Statements"), JSPSupport.getDrawers(session));
        // When the drawer is passed as null, the helpers use SETDRAWER, so these are the folders
        // and 2024 reports of Loans.
        assertEquals(Arrays.asList("2023", "2024"), JSPSupport.getFolders(session, null));
        assertEquals(Arrays.asList("LOAN2024H1"), JSPSupport.getReports(session, null, "2024"));
        assertEquals(Arrays.asList("ACCOUNT", "NAME", "STMTDATE", "LOANTYPE"), JSPSupport.getIndexes(session, "Loans", "2024", "LOAN2024H1"));
    }

    @Test
    public void commonIndexesAndReportsOfFolders()
    {
        HttpSession session = Fakes.session(config());
        Vector vFolders = new Vector(Arrays.asList("2023", "2024"));
        assertEquals(Arrays.asList("ACCOUNT", "NAME", "STMTDATE"), JSPSupport.findCommonIndexes(session, "Statements", vFolders));
        // The two Statements folders share all three indexes but no report, so the reports list is
        // empty.
        assertEquals(Arrays.asList(), JSPSupport.findCommonReports(session, "Statements", vFolders));
    }

    @Test
    public void searchAndServerStatistic()
    {
        SearchRequestData request = new SearchRequestData();
        request.m_szDrawer = "Statements";
        request.m_szFolder = "2024";
        // The criterion is a quoted index name, =, then a quoted value; the trailing * matches
        // names beginning CARLA, giving two hits in 2024, the first in STMT202401.
        request.m_szSearchCriteria = "\"NAME\"=\"CARLA*\"";
        SearchResultsData results = JSPSupport.doSearch(Fakes.session(config()), request);
        assertEquals(2, results.m_iTotalHits);
        assertEquals("STMT202401", new String(((COM.psiaustin.dxrweb.SearchHit) results.m_hits.elementAt(0)).m_szReportLocator));
        // DRAWERS gives the number of drawers, 3, matching the three listed by getDrawers.
        assertEquals("3", JSPSupport.getServerStatistic(Fakes.request(null, config()), null, "DRAWERS"));
    }
}
