/*
 * Checks that the app writes usage log rows and a daily log file as a user works, and that the
 * Stats pages total and chart the rows of USAGE_LOG. logonAndLogRows logs stan on and puts five
 * fixed rows on 2001-02-03, so the figures for that day and month are known. The last test writes
 * a row through LogDB directly and expects it in the failover CSV.
 */
package COM.sylelio.stmtservlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

/** The usage log the jobs write, and the site statistics charted from it. */
public class StatsTest extends WebAppTest
{
    @Before
    public void logonAndLogRows() throws Exception
    {
        addUser("stan", "secret", "", "", "1");
        assertTrue(post("SM", "command", "Logon", "username", "stan", "password", "secret").contains("Drawers"));
        // Old 2001-02 rows are cleared first so the counts stay fixed: three Logon rows, two of
        // them in hour 10, and two Search rows with 2 and 4 hits.
        sql("DELETE FROM USAGE_LOG WHERE log_date LIKE '2001-02-%'");
        String[][] rows = { { "10:05:00", "Logon", null }, { "10:40:00", "Logon", null }, { "14:00:00", "Logon", null },
            { "11:00:00", "Search", "2" }, { "12:00:00", "Search", "4" } };
        for (String[] row : rows)
            sql("INSERT INTO USAGE_LOG (log_date,log_time,log_time_ms,client_ip,server_name,session_id,username,ack,action,search_hits_total)"
                + " VALUES ('2001-02-03',?,0,'127.0.0.1','.1','s','stan','-',?,?)", row[0], row[1], row[2]);
    }

    /**
     * Returns the text of the td after <th>szName</th>. The 13 skips <th> (4 characters) and
     * </th><td> (9), so for <th>Total</th><td>3</td> it returns 3.
     */
    static String summary(String szPage, String szName)
    {
        int n = szPage.indexOf("<th>" + szName + "</th><td>");
        assertTrue(szPage, n != -1);
        return szPage.substring(n + szName.length() + 13, szPage.indexOf("</td>", n));
    }

    @Test
    public void jobsWriteTheUsageLog() throws Exception
    {
        get("SM?command=FileBrowser&subcommand=folders&drawer=Statements");
        get("SM?command=FileBrowser&subcommand=reports&folder=2023");
        post("SM", "command", "Search", "index1", "ACCOUNT", "criteria1", "100200301");
        assertEquals("Logon", query("SELECT action FROM USAGE_LOG WHERE username='stan' AND log_date=CURDATE() AND action='Logon' LIMIT 1"));
        // 2 is the number of hits for account 100200301 in Statements/2023, as in SearchTest.
        assertEquals("2", query("SELECT search_hits_total FROM USAGE_LOG WHERE username='stan' AND log_date=CURDATE() AND action='Search' ORDER BY log_time DESC LIMIT 1"));
        String szLog = new String(Files.readAllBytes(Paths.get("target", new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log")));
        assertTrue(szLog.contains("LOGON,stan,"));
    }

    @Test
    public void countChartOfADay() throws Exception
    {
        String szPage = get("SM?command=Stats&stat=0&range=d&date=20010203");
        // Total 3 is the three Logon rows; Hourly Max 2 is the two at 10:05 and 10:40.
        assertEquals("3", summary(szPage, "Total"));
        assertEquals("2", summary(szPage, "Hourly Max"));
        int n = szPage.indexOf("src=\"SM?command=StatementNav&amp;subcommand=showpng");
        // n + 5 skips src=" to the chart's URL, which ends at the next quote.
        String szChart = szPage.substring(n + 5, szPage.indexOf('"', n + 5)).replace("&amp;", "&");
        assertNotNull(ImageIO.read(new ByteArrayInputStream(bytes(szChart))));
    }

    @Test
    public void averageChartOfADay() throws Exception
    {
        assertEquals("3.00", summary(get("SM?command=Stats&stat=3&range=d&date=20010203"), "Summary Average"));
    }

    @Test
    public void monthRangeCountsTheMonthWithTwoCharts() throws Exception
    {
        String szPage = get("SM?command=Stats&stat=0&range=m&date=200102");
        assertEquals("3", summary(szPage, "Total"));
        // All three logons fall on one day, so Daily Max equals the month's Total.
        assertEquals("3", summary(szPage, "Daily Max"));
        // Splitting gives one more part than there are chart images.
        assertEquals(2, szPage.split("<img alt=\"chart").length - 1);
        // without a date, this month
        String szThisMonth = new SimpleDateFormat("MMMMM yyyy").format(new Date());
        // MMMMM gives the full month name in the default locale.
        assertTrue(get("SM?command=Stats&stat=0&range=m").contains("Logons: " + szThisMonth));
    }

    @Test
    public void dateInTheWrongFormIsAnError() throws Exception
    {
        assertTrue(get("SM?command=Stats&stat=0&range=d&date=Feb+2001").contains("-4899"));
    }

    @Test
    public void logRowGoesToTheFailoverFileWhenTheDatabaseRefusesIt() throws Exception
    {
        Map session = Fakes.database("LOGS");
        // A table that doesn't exist makes the insert fail; WARCfgBasePath puts the failover file
        // under target/.
        session.put("LOGS_TABLE", "NO_SUCH_LOG");
        session.put("WARCfgBasePath", "target/");
        Object[] oaValues = new Object[LogDB.COLUMNS.length];
        // A unique action value picks out this row in the day's CSV.
        oaValues[LogDB.ACTION] = "Failover " + System.nanoTime();
        assertEquals(false, LogDB.addEntry(Fakes.request(null, session), oaValues));
        String szCSV = new String(Files.readAllBytes(Paths.get("target", "DB_FAILOVER_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".csv")));
        assertTrue(szCSV.contains("\"" + oaValues[LogDB.ACTION] + "\""));
    }
}
