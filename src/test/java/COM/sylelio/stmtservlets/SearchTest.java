/*
 * Drives the index and content search pages of the web app over HTTP and checks hit counts,
 * sorting, paging, the CSV download and error codes in the returned HTML. Each test starts at the
 * search form that openSearchForm opens for ann in Statements/2023. Most then post through search,
 * which fills in the default form fields.
 */
package COM.sylelio.stmtservlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Index search from the search form, the results pages, content search and the CSV download. */
public class SearchTest extends WebAppTest
{
    /**
     * JUnit runs WebAppTest.newBrowser first, so each test gets a new cookie jar and session; the
     * Redirect picks drawer, user and folder, and the ITB page must then show the Search button.
     */
    @Before
    public void openSearchForm() throws Exception
    {
        get("Redirect?command=FileBrowser&drawer=Statements&username=ann&folder=2023");
        assertTrue(get("SM?command=FileBrowser&subcommand=ITB&report=STMT202311").contains("value=\"Search\""));
    }

    /**
     * sa holds the default fields as name, value pairs: both criteria empty, ascending, at most
     * 100 hits. Each saExtra pair replaces the default of the same name.
     */
    String search(String... saExtra) throws Exception
    {
        String[] sa = { "command", "Search", "index1", "ACCOUNT", "op1", "=", "criteria1", "", "index2", "NAME",
            "op2", "SW", "criteria2", "", "sort", "", "sortdir", "A", "maxhits", "100" };
        for (int i = 0; i < saExtra.length; i += 2)
            for (int j = 0; j < sa.length; j += 2)
                if (sa[j].equals(saExtra[i]))
                    sa[j + 1] = saExtra[i + 1];
        return post("SM", sa);
    }

    @Test
    public void searchFindsTheStatementsOfAnAccount() throws Exception
    {
        String szPage = search("criteria1", "100200302");
        assertTrue(szPage, szPage.contains("2 hits"));
        assertTrue(szPage.contains(">STMT202311<") && szPage.contains(">STMT202312<"));
        // Hits count from 0, so hit=1 is the second hit, and the page escapes & as &amp;.
        assertTrue(szPage.contains("SM?command=StatementNav&amp;hit=1"));
    }

    @Test
    public void prefixSearchWithKeywordFilterSortedDescending() throws Exception
    {
        // op2 = with criteria2 * matches every NAME; sortdir D puts CARLA NUNES ahead of ANNA
        // SILVA.
        String szPage = search("op2", "=", "criteria2", "*", "sort", "NAME", "sortdir", "D");
        assertTrue(szPage, szPage.indexOf("CARLA NUNES") < szPage.indexOf("ANNA SILVA"));
        szPage = search("criteria2", "B", "ks", "interest");
        assertTrue(szPage, szPage.contains("BRUNO COSTA"));
        assertFalse(szPage.contains("ANNA SILVA"));
    }

    @Test
    public void noMatchShowsNoHits() throws Exception
    {
        assertTrue(search("criteria1", "999").contains("No hits"));
    }

    @Test
    public void emptyCriteriaIsRefused() throws Exception
    {
        // With no overrides both criteria stay empty, which the page answers with -204.
        assertTrue(search().contains("-204"));
    }

    @Test
    public void resultsArePaged() throws Exception
    {
        String szPage = search("op2", "=", "criteria2", "*");
        assertTrue(szPage, szPage.contains("5 hits, page 1 of 1"));
        // page counts from 0: page=1 with hpp=2 is the second of 3 pages, as 5 hits split 2 + 2 +
        // 1.
        szPage = get("SM?command=ResultsPage&page=1&hpp=2");
        assertTrue(szPage, szPage.contains("page 2 of 3"));
        assertTrue(szPage.contains("value=\"2\"") && szPage.contains("value=\"3\""));
        // Without hpp the 2 hits per page still hold, so the last page lists one hit, hit=4, the
        // fifth.
        szPage = get("SM?command=ResultsPage&page=2");
        assertEquals(1, szPage.split("name=\"batch\"").length - 1);
        assertTrue(szPage.contains("hit=4"));
    }

    @Test
    public void resultsDownloadAsCSV() throws Exception
    {
        search("criteria1", "100200301");
        // headers=1 adds the heading row and reports=1 the Report column; fields are quoted, rows
        // end in CRLF, and an empty line ends the file.
        String szCSV = get("SM?command=ResultsCSV&headers=1&reports=1");
        assertEquals("\"ACCOUNT\",\"Report\"\r\n\"100200301\",\"STMT202311\"\r\n\"100200301\",\"STMT202312\"\r\n\r\n", szCSV);
    }

    @Test
    public void compositeSearchOverTwoFolders() throws Exception
    {
        // Repeating cs_folders searches both folders at once, and the results are grouped under
        // drawer / folder headings.
        String szPage = post("SM", "command", "Search", "index1", "ACCOUNT", "criteria1", "100200302",
            "cs_folders", "2023", "cs_folders", "2024");
        assertTrue(szPage, szPage.contains("Statements / 2023") && szPage.contains("Statements / 2024"));
        assertTrue(szPage.contains(">STMT202401<"));
        szPage = get("SM?command=StatementNav&cs=0&hit=0&output=9");
        szPage = get(FileBrowserTest.link(szPage, "Next hit"));
        assertTrue(szPage, szPage.contains("Statements / 2023 / STMT202312") && szPage.contains("Hit 2 of 2"));
        assertTrue(get(FileBrowserTest.link(szPage, "Results")).contains("Search results in 2 folders"));
    }

    @Test
    public void firstPageFilterThatLeavesNoHitsShowsAnEmptyPage() throws Exception
    {
        addUser("fina", "secret", "", "", "1");
        // fina's config is set before the logon below; the keyword search then must show one empty
        // results page rather than an error.
        sql("UPDATE SECURITY SET CONFIG='SRESULTS_FIRST_STMT_PAGE_ONLY 1' WHERE username='fina'");
        post("SM", "command", "Logon", "username", "fina", "password", "secret");
        get("SM?command=FileBrowser&subcommand=reports&drawer=Statements&folder=2023");
        String szPage = post("SM", "command", "Search", "index1", "ACCOUNT", "criteria1", "100200301", "ks", "interest");
        assertTrue(szPage, szPage.contains("page 1 of 1"));
        assertFalse(szPage.contains("name=\"batch\""));
    }

    @Test
    public void contentSearchWithoutDrawerOrFolderShowsAnError() throws Exception
    {
        addUser("fina", "secret", "", "", "1");
        post("SM", "command", "Logon", "username", "fina", "password", "secret");
        // With no drawer chosen yet the code is -201; with a drawer but no folder it is -202.
        assertTrue(post("SM", "command", "ContentSearch", "s", "interest").contains("-201"));
        get("SM?command=FileBrowser&subcommand=folders&drawer=Statements");
        assertTrue(post("SM", "command", "ContentSearch", "s", "interest").contains("-202"));
    }

    @Test
    public void contentSearchFindsTextOnPages() throws Exception
    {
        // Runs in ann's session; the lower-case phrase finds CARD PURCHASE, so content search
        // ignores case.
        String szPage = post("SM", "command", "ContentSearch", "s", "card purchase");
        assertTrue(szPage, szPage.contains("5 pages found"));
        assertTrue(szPage.contains("STMT202311 page 2"));
        assertTrue(szPage.contains("CARD PURCHASE"));
        assertTrue(post("SM", "command", "ContentSearch", "s", "no such text").contains("No hits"));
    }
}
