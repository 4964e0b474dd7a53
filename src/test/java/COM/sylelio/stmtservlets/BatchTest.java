/*
 * Checks that hits chosen on the search results page can be exported and mailed. Each test first
 * gets a session holding a search, made either through Redirect (searchAnna) or through a logon
 * and browse (logonAndSearchAnna). It then posts the hit positions as repeated batch parameters
 * with page 0. The same export is reached through SM's BatchExport, the BatchXML servlet and
 * GHTHandyServlet. assertBothStatements accepts a result only if it holds both statement dates and
 * no other customer's name.
 */
package COM.sylelio.stmtservlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

/** Exports and email of the hits selected on the results page. */
public class BatchTest extends WebAppTest
{
    /** Searches Statements/2023 for ANNA SILVA's two statements. */
    void searchAnna() throws Exception
    {
        get("Redirect?command=FileBrowser&drawer=Statements&username=ann&folder=2023");
        // The session from Redirect fixes drawer and folder, so account 100200301 must give
        // exactly two hits in Statements/2023.
        assertTrue(post("SM", "command", "Search", "index1", "ACCOUNT", "criteria1", "100200301").contains("2 hits"));
    }

    /** Logs the user on (password secret) and searches Statements/2023 for ANNA SILVA's two statements by name. */
    void logonAndSearchAnna(String szUsername) throws Exception
    {
        // The folders step and then the reports step set the drawer and then the folder, in that
        // order, so the search runs in Statements/2023.
        post("SM", "command", "Logon", "username", szUsername, "password", "secret");
        get("SM?command=FileBrowser&subcommand=folders&drawer=Statements");
        get("SM?command=FileBrowser&subcommand=reports&folder=2023");
        assertTrue(post("SM", "command", "Search", "index1", "NAME", "criteria1", "ANNA SILVA").contains("2 hits"));
    }

    /**
     * Both month-end dates must appear, and BRUNO COSTA, whose statements share the folder, must
     * not; this catches an export that ignored the selection.
     */
    static void assertBothStatements(String szPage)
    {
        assertTrue(szPage, szPage.contains("2023-11-30") && szPage.contains("2023-12-31"));
        assertFalse(szPage.contains("BRUNO COSTA"));
    }

    @Test
    public void exportXmlOfTwoHitsThroughEachEntry() throws Exception
    {
        searchAnna();
        // batch repeats once per selected hit, 0 and 1 being the two hits' positions, and page 0
        // names the results page they are on.
        assertBothStatements(post("SM", "command", "BatchExport", "batch", "0", "batch", "1", "page", "0"));
        assertBothStatements(post("BatchXML", "batch", "0", "batch", "1", "page", "0"));
        assertBothStatements(post("GHTHandyServlet?command=batchXML", "batch", "0", "batch", "1", "page", "0"));
    }

    @Test
    public void multiFileExportForAUserWhoseConfigTurnsItOn() throws Exception
    {
        addUser("mf", "secret", "", "", "1");
        // A CONFIG entry is a key, a space, then a value; BATCH_EXPORT_MF 1 turns on multi-file
        // export, and the result must still hold both statements.
        sql("UPDATE SECURITY SET CONFIG='BATCH_EXPORT_MF 1' WHERE username='mf'");
        post("SM", "command", "Logon", "username", "mf", "password", "secret");
        get("SM?command=FileBrowser&subcommand=folders&drawer=Statements");
        get("SM?command=FileBrowser&subcommand=reports&folder=2023");
        post("SM", "command", "Search", "index1", "ACCOUNT", "criteria1", "100200301");
        assertBothStatements(post("SM", "command", "BatchExport", "batch", "0", "batch", "1", "page", "0"));
    }

    @Test
    public void exportsVerifyTheSecurityValueOfEachHit() throws Exception
    {
        addUser("vera", "secret", "", "", "1");
        // With the index named in lower case as account, verification still passes and the export
        // goes through.
        sql("UPDATE SECURITY SET CONFIG='VERIFY_SECURITY_INDEX account' WHERE username='vera'");
        logonAndSearchAnna("vera");
        assertBothStatements(post("SM", "command", "BatchExport", "batch", "0", "batch", "1", "page", "0"));
        // a formatted value the statements don't hold fails the verification
        sql("UPDATE SECURITY SET CONFIG='VERIFY_SECURITY_INDEX ACCOUNT|VERIFY_SECURITY_FORMAT ###-######' WHERE username='vera'");
        logonAndSearchAnna("vera");
        // With the ###-###### format, account 100200301 becomes 100-200301, which the statements
        // don't hold, so the zip export answers with an error page instead of an archive.
        String szPage = post("SM", "command", "BatchExportZip", "batch", "0", "batch", "1", "page", "0");
        assertTrue(szPage, szPage.contains("Error code"));
    }

    @Test
    public void exportServletsWithoutLogonShowExpired() throws Exception
    {
        // Without any logon, each export servlet answers with the session-expired page instead of
        // an export.
        assertTrue(post("BatchXML", "batch", "0", "page", "0").contains("Session expired"));
        assertTrue(post("GHTHandyServlet?command=batchXML", "batch", "0", "page", "0").contains("Session expired"));
    }

    @Test
    public void exportZipHoldsTheStatementsText() throws Exception
    {
        searchAnna();
        // ISO-8859-1 maps chars 0 to 255 one-to-one onto bytes, which lets the binary body carried
        // in a String be turned back into the archive's bytes.
        byte[] baZip = post("SM", "command", "BatchExportZip", "batch", "0", "batch", "1", "page", "0").getBytes("ISO-8859-1");
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(baZip)))
        {
            ZipEntry entry = zip.getNextEntry();
            // The archive's first entry is one text file named after the drawer, and it holds both
            // statements.
            assertEquals("Statements_SrchRes.txt", entry.getName());
            assertBothStatements(new String(zip.readAllBytes(), "ISO-8859-1"));
        }
    }

    @Test
    public void chunkedExport() throws Exception
    {
        get("Redirect?command=FileBrowser&drawer=Statements&username=ann&folder=2023");
        // The * criterion matches every name, so the hits cover all customers in 2023.
        post("SM", "command", "Search", "index1", "NAME", "criteria1", "*");
        String szPage = get("SM?command=BatchExportChunk");
        // split yields one piece more than there are matches, so subtracting 1 counts the chunk
        // links; three are expected.
        assertEquals(szPage, 3, szPage.split("class=\"chunk\"").length - 1);
        szPage = get("SM?command=BatchExport&chunk=2");
        // Chunk 2 must hold one of the three customers, whichever it is, and exactly one "PAGE 1
        // OF", that is, one statement's first page.
        assertTrue(szPage, szPage.contains("CARLA NUNES") || szPage.contains("BRUNO COSTA") || szPage.contains("ANNA SILVA"));
        assertEquals(1, szPage.split("PAGE 1 OF").length - 1);
    }

    @Test
    public void batchEmailArrivesWithEachStatement() throws Exception
    {
        addUser("mia", "secret", "", "", "1");
        post("SM", "command", "Logon", "username", "mia", "password", "secret");
        get("SM?command=FileBrowser&subcommand=folders&drawer=Statements");
        get("SM?command=FileBrowser&subcommand=reports&folder=2023");
        post("SM", "command", "Search", "index1", "ACCOUNT", "criteria1", "100200301");
        String szPage = post("SM", "command", "BatchGlobEmail", "batch", "0", "batch", "1", "page", "0");
        assertTrue(szPage, szPage.contains("sent to mia@example.com"));
        // The batch is expected to give two mails; together they must carry the user's address and
        // an attached message.eml.
        String szMails = mails(2);
        assertTrue(szMails.contains("To: mia@example.com") && szMails.contains("message.eml"));
        assertBothStatements(szMails);
        // Without any batch parameter nothing is selected, and the page reports -456.
        assertTrue(post("SM", "command", "BatchGlobEmail", "page", "0").contains("-456"));
    }
}
