/*
 * Walks the browse path from the Redirect entry through drawers, folders and reports to a report's
 * search form, following the links each page prints. link pulls an href out of a page, so that the
 * next get uses the URL a browser would. Other tests cover Redirect posted as a form, pick
 * commands, a search form without a report, an SSO key without an account, a two-part verify
 * entry, a missing session and an unknown report.
 */
package COM.sylelio.stmtservlets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class FileBrowserTest extends WebAppTest
{
    /** The href of the link whose text is szText, as the browser would follow it. */
    static String link(String szPage, String szText)
    {
        // The href must be followed directly by >, the link text and <, so szText has to be the
        // whole label; the quotes around the href are not captured.
        Matcher m = Pattern.compile("href=\"([^\"]*)\">" + Pattern.quote(szText) + "<").matcher(szPage);
        assertTrue("no link " + szText + " in " + szPage, m.find());
        // Pages escape & in hrefs as &amp;; turning it back gives e.g.
        // SM?command=FileBrowser&folder=2023 instead of a folder&amp;... parameter.
        return m.group(1).replace("&amp;", "&");
    }

    @Test
    public void redirectThenDrawersFoldersReportsAndSearchForm() throws Exception
    {
        // Redirect takes command, drawer and username as query parameters and opens a session that
        // lands on the drawers page.
        String szPage = get("Redirect?command=FileBrowser&drawer=Statements&username=ann");
        assertTrue(szPage, szPage.contains("<h1>Drawers</h1>"));
        // Redirect limits the user to the drawer it was given
        assertFalse(szPage.contains("Loans"));

        szPage = get(link(szPage, "Statements"));
        assertTrue(szPage, szPage.contains("Folders of Statements"));
        assertTrue(szPage.contains(">2023<"));

        // Following 2024 must put both the drawer and the folder in the reports heading.
        szPage = get(link(szPage, "2024"));
        assertTrue(szPage, szPage.contains("Reports of Statements / 2024"));
        assertTrue(szPage.contains(">STMT202402<"));

        // The search form lists the report's indexes as numbered inputs, in order: ACCOUNT, NAME,
        // STMTDATE.
        szPage = get(link(szPage, "STMT202401"));
        assertTrue(szPage, szPage.contains("name=\"command\" value=\"Search\""));
        assertTrue(szPage.contains("name=\"index1\" value=\"ACCOUNT\""));
        assertTrue(szPage.contains("name=\"index2\" value=\"NAME\""));
        assertTrue(szPage.contains("name=\"index3\" value=\"STMTDATE\""));
    }

    @Test
    public void redirectPostedAsAFormLandsOnTheDrawers() throws Exception
    {
        String szPage = post("Redirect", "command", "FileBrowser", "drawer", "Statements", "username", "ann");
        assertTrue(szPage, szPage.contains("<h1>Drawers</h1>"));
    }

    @Test
    public void pickCommandsGoStraightToTheSearchForm() throws Exception
    {
        get("Redirect?command=FileBrowser&drawer=Loans&username=bob&folder=2024&report=LOAN2024H1");
        // Drawer, folder and report are already set by Redirect, so NCPickRep goes straight to the
        // form, which for this Loans report has LOANTYPE as index4.
        assertTrue(get("SM?command=NCPickRep").contains("name=\"index4\" value=\"LOANTYPE\""));
        assertTrue(get("SM?command=SWSPickBroker").contains("name=\"command\" value=\"Search\""));
    }

    @Test
    public void searchFormWithoutReportOpensTheFolderFirstReport() throws Exception
    {
        get("Redirect?command=FileBrowser&drawer=Statements&username=ann");
        get("SM?command=FileBrowser&subcommand=reports&folder=2023");
        // The session holds a drawer and a folder but no report, so ITB opens the folder's first
        // report, STMT202311.
        String szPage = get("SM?command=FileBrowser&subcommand=ITB");
        assertTrue(szPage, szPage.contains("Search Statements / 2023 / STMT202311"));
    }

    @Test
    public void searchFormForAnSsoKeyWithoutAccount() throws Exception
    {
        // Deleting the key first lets the insert succeed on a rerun; this row carries no
        // secure_value, unlike the key in LogonModesTest.
        sql("DELETE FROM Validated WHERE key_token='k2'");
        sql("INSERT INTO Validated (key_token, time_millis, institution_id, email) VALUES ('k2',?,'7','sso@example.com')",
            System.currentTimeMillis());
        // Under /sso, a logon needs only the KEY parameter.
        assertTrue(get("/sso/SM?command=Logon&KEY=k2").contains("<h1>Drawers</h1>"));
        String szPage = get("/sso/SM?command=FileBrowser&subcommand=ITB&drawer=Statements&folder=2023&report=STMT202311");
        assertTrue(szPage, szPage.contains("name=\"index1\" value=\"ACCOUNT\""));
    }

    @Test
    public void verifySecurityEntryWithTwoPartsIsReportedOnce() throws Exception
    {
        addUser("vera", "secret", "", "", "1");
        sql("UPDATE SECURITY SET CONFIG='VERIFY_SECURITY_DRAWER_FOLDER_00 Statements,2023' WHERE username='vera'");
        // The two-part CONFIG entry, drawer and folder joined by a comma, makes logon report -1850
        // once; the drawers page is still reachable afterwards.
        assertTrue(post("SM", "command", "Logon", "username", "vera", "password", "secret").contains("-1850"));
        String szPage = get("SM?command=FileBrowser&subcommand=drawers");
        assertTrue(szPage, szPage.contains("<h1>Drawers</h1>"));
    }

    @Test
    public void commandWithoutSessionShowsExpired() throws Exception
    {
        // A fresh browser has no session, so even a plain browse command shows the expired page.
        String szPage = get("SM?command=FileBrowser&subcommand=drawers");
        assertTrue(szPage, szPage.contains("Session expired"));
    }

    @Test
    public void unknownReportShowsErrorPage() throws Exception
    {
        get("Redirect?command=FileBrowser&drawer=Loans&username=bob");
        // A report name the drawer doesn't hold leads to the error page.
        String szPage = get("SM?command=FileBrowser&subcommand=ITB&report=NOSUCH");
        assertTrue(szPage, szPage.contains("Error code"));
    }
}
