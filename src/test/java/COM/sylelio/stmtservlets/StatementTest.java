/*
 * Opens hits of account searches through StatementNav in several output types and checks the
 * returned pages, embedded images and PDF while moving between pages and hits. Further tests add
 * annotations and sticky notes, look up check images and read a check service reply sent without a
 * length. One checks that a user limited to one account is refused another account's statement.
 * search sets the session's drawer and folder and runs the account search that each test then
 * navigates.
 */
package COM.sylelio.stmtservlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Opening hits of a search in the output types, moving through them, notes on pages, check images. */
public class StatementTest extends WebAppTest
{
    /**
     * Spaces become + because the drawer goes into a query string, as with Conta Corrente; the
     * results page must show before any hit is opened.
     */
    void search(String szDrawer, String szFolder, String szAccount) throws Exception
    {
        get("Redirect?command=FileBrowser&drawer=" + szDrawer.replace(" ", "+") + "&username=ann&folder=" + szFolder);
        String szPage = post("SM", "command", "Search", "index1", "ACCOUNT", "criteria1", szAccount);
        assertTrue(szPage, szPage.contains("Search results"));
    }

    /**
     * Returns the first src value starting with szPrefix, ignoring case, with &amp; turned back
     * into & so it can be fetched. The prefix is quoted, so its ? and & are taken literally, and
     * it must be written as escaped in the page. For example,
     * src="SM?command=StatementNav&amp;subcommand=showpng&amp;n=1" gives
     * SM?command=StatementNav&subcommand=showpng&n=1.
     */
    static String src(String szPage, String szPrefix)
    {
        Matcher m = Pattern.compile("(?i)src=\"(" + Pattern.quote(szPrefix) + "[^\"]*)\"").matcher(szPage);
        assertTrue(szPage, m.find());
        return m.group(1).replace("&amp;", "&");
    }

    @Test
    public void hitOpensAsTextAndMovesByPageAndHit() throws Exception
    {
        search("Statements", "2023", "100200301");
        String szPage = get("SM?command=StatementNav&hit=0&output=9");
        assertTrue(szPage, szPage.contains("Hit 1 of 2, page 1 of 2"));
        assertTrue(szPage.contains("ANNA SILVA   DATE: 2023-11-30   PAGE 1 OF 2"));
        // hitpage counts the statement's pages from 1; asking for page 3 of a 2-page statement
        // shows page 2.
        szPage = get("SM?command=StatementNav&hit=0&hitpage=2");
        assertTrue(szPage, szPage.contains("PAGE 2 OF 2"));
        szPage = get("SM?command=StatementNav&hit=0&hitpage=3");
        assertTrue("past the last page stays on it", szPage.contains("page 2 of 2") && szPage.contains("PAGE 2 OF 2"));
        szPage = get("SM?command=StatementNav&hit=1");
        assertTrue(szPage, szPage.contains("Hit 2 of 2") && szPage.contains("DATE: 2023-12-31"));
        // A page range reaching past the statement's 2 pages is refused with -1603.
        assertTrue(get("SM?command=StatementNav&hit=0&ranges=1-3").contains("-1603"));
    }

    @Test
    public void hitOpensAsImageAndAsPdf() throws Exception
    {
        search("Statements", "2024", "100200302");
        String szPage = get("SM?command=StatementNav&hit=0&output=13");
        // ImageIO.read gives null for bytes it can't read as an image. bytes keeps binary data
        // intact by mapping each byte to one ISO-8859-1 character and back.
        assertNotNull(ImageIO.read(new ByteArrayInputStream(bytes(src(szPage, "SM?command=StatementNav&amp;subcommand=showpng")))));
        byte[] baPDF = bytes("SM?command=StatementNav&hit=0&output=4");
        try (PDDocument pdf = PDDocument.load(baPDF))
        {
            // 2 pages shows that the whole statement is sent, not just the hit's page.
            assertEquals("the whole statement", 2, pdf.getNumberOfPages());
        }
    }

    @Test
    public void keywordsAreHighlightedAndXmlIsStyled() throws Exception
    {
        search("Statements", "2024", "100200301");
        String szPage = get("SM?command=StatementNav&hit=0&output=7");
        assertTrue(szPage, szPage.contains("background:yellow\">100200301<"));
        szPage = get("SM?command=StatementNav&hit=0&output=8");
        assertTrue(szPage, szPage.contains("<th>ACCOUNT</th><td>100200301</td>"));
        szPage = get("SM?command=StatementNav&hit=0&output=6");
        assertTrue(szPage, szPage.contains("ANNA SILVA"));
        assertNotNull(ImageIO.read(new ByteArrayInputStream(bytes(src(szPage, "SM?command=StatementNav&amp;subcommand=showimage")))));
    }

    @Test
    public void annotationAndStickyNoteShowOnTheirPage() throws Exception
    {
        // Removes sticky notes left by earlier runs, so the query below finds one row. The
        // nanoTime title likewise keeps old annotations from matching the assertions.
        sql("DELETE FROM STICKY_NOTES WHERE keyword='test-sticky'");
        search("Loans", "2023", "*");
        String szTitle = "note " + System.nanoTime();
        String szPage = post("SM", "command", "AddAnnotation", "hit", "0", "hitpage", "1", "title", szTitle, "body", "call back");
        assertTrue(szPage, szPage.contains(szTitle));
        szPage = post("SM", "command", "AddSticky", "hit", "0", "hitpage", "1", "keyword", "test-sticky", "body", "see <file>");
        // The note body comes back HTML-escaped, with < and > as &lt; and &gt;.
        assertTrue(szPage, szPage.contains("test-sticky") && szPage.contains("see &lt;file&gt;"));
        // A body with accented letters, posted as UTF-8, must be stored unchanged in STICKY_NOTES.
        post("SM", "command", "AddSticky", "hit", "0", "hitpage", "1", "keyword", "test-sticky", "body", "caf\u00e9 \u00e0 c\u00f4t\u00e9");
        assertEquals("caf\u00e9 \u00e0 c\u00f4t\u00e9", query("SELECT body FROM STICKY_NOTES WHERE keyword='test-sticky' AND body LIKE 'caf%'"));
        // Both notes were added on hit 0's page, so the second hit must show neither.
        szPage = get("SM?command=StatementNav&hit=1");
        assertFalse(szPage.contains(szTitle) || szPage.contains("test-sticky"));
    }

    @Test
    public void checkImagesOfAStatement() throws Exception
    {
        checks.CheckService.start(8089);
        search("Conta Corrente", "2023", "DDA5550101");
        String szPage = get("SM?command=GetCheck&hit=0&checkno=000102");
        assertTrue(szPage, szPage.contains("alt=\"front\""));
        assertNotNull(ImageIO.read(new ByteArrayInputStream(bytes(src(szPage, "SM?command=StatementNav&amp;subcommand=showgif")))));
        assertTrue(get("SM?command=GetCheck&hit=0&checkno=999999").contains("-4202"));
        assertTrue("a comma is part of the check number", get("SM?command=GetCheck&hit=0&checkno=000101,000102").contains("-4202"));
        try (Stream<Path> debug = Files.list(Paths.get("target/test-config/stmt")))
        {
            // Looks for the debug file of account 5550101 and check 000102 in the copied config
            // directory; get() fails the test when there is none, and the password field in it
            // must be masked.
            Path p = debug.filter(f -> f.getFileName().toString().startsWith("DEBUG_CHECK_ARCHIVE_INPUT_XML_5550101_000102_"))
                .max(Comparator.naturalOrder()).get();      // the newest: the name ends in the time
            assertTrue(new String(Files.readAllBytes(p)).contains("<PrincipalPWD>********</PrincipalPWD>"));
        }
    }

    @Test
    public void checkServiceReplyWithoutLengthIsRead() throws Exception
    {
        // Port 0 lets the system pick a free loopback port, and a backlog of 0 means the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, 0);     // 0: chunked, no Content-Length
            try (OutputStream out = ex.getResponseBody())
            {
                out.write("<reply/>".getBytes());
            }
        });
        server.start();
        try
        {
            // doTransaction must return the whole reply even though no Content-Length gives its
            // size.
            byte[] ba = new CheckArchive().doTransaction("http://127.0.0.1:" + server.getAddress().getPort() + "/", "<request/>".getBytes());
            assertEquals("<reply/>", new String(ba));
        }
        finally
        {
            // Stopped in finally so the port is freed even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void statementOfAnotherAccountIsRefused() throws Exception
    {
        // rita may only see ACCOUNT=100200302; the page opened below must show an error code and
        // none of ANNA SILVA's statement text.
        addUser("rita", "secret", "ACCOUNT=100200302", "", "1");
        sql("UPDATE SECURITY SET CONFIG='SEARCH_HIT_NAV [NULL]' WHERE username='rita'");
        post("SM", "command", "Logon", "username", "rita", "password", "secret");
        get("SM?command=FileBrowser&subcommand=folders&drawer=Statements");
        // Opens the report directly by folder, report and page, without a search.
        String szPage = get("SM?command=StatementNav&start=1&total=1&output=9&folder=2023&report=STMT202311");
        assertTrue(szPage, szPage.contains("Error code"));
        assertFalse(szPage.contains("ANNA SILVA"));
    }
}
