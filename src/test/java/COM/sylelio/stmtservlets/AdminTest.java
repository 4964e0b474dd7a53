/*
 * Drives the SM servlet's user-administration commands end to end as an administrator, starting
 * from the session the @Before method logs on. Each test posts commands such as DBAdd, DBQuery,
 * DBUpdate and DBDel, then checks both the returned page and the database rows through the
 * inherited sql and query helpers. The form's input names are read from DBQuery.jsp with field
 * before any posting. One test calls JSPSupport's database and email helpers directly on a Fakes
 * request. The last test logs off and shows that a low-level user is refused.
 */
package COM.sylelio.stmtservlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

/** User administration through SM by an administrator (SECURITYLEVEL 6 and up). */
public class AdminTest extends WebAppTest
{
    /**
     * Runs before each test. It adds ada with level "9", where the refused user below gets "1". It
     * also clears rows a previous run may have left, so that DBAdd does not meet an existing user.
     * The logon must reach the Drawers page, or every test would fail later for an unrelated
     * reason.
     */
    @Before
    public void logonAsAdministrator() throws Exception
    {
        addUser("ada", "secret", "", "", "9");
        sql("DELETE FROM SECURITY WHERE username IN ('newhire','locked')");
        assertTrue(post("SM", "command", "Logon", "username", "ada", "password", "secret").contains("Drawers"));
    }

    /** The field number of each column in the forms, as the pages number them. */
    static String field(String szPage, String szColumn)
    {
        // The pages print each column as its name, a space, then a text input named val plus
        // digits; quoting the column keeps regex characters in it literal, so e.g. 'email <input
        // type="text" name="val3"' yields val3.
        Matcher m = Pattern.compile(Pattern.quote(szColumn) + " <input type=\"text\" name=\"(val\\d+)\"").matcher(szPage);
        // Fails with the whole page as the message when the column is missing, so a changed form
        // shows what was rendered rather than an exception from group.
        assertTrue(szPage, m.find());
        return m.group(1);
    }

    @Test
    public void addFindEditResetUnlockAndDeleteAUser() throws Exception
    {
        // Takes the start time from the database clock, not the JVM's, so the USAGE_LOG counts
        // below see only rows written since this point.
        String szSince = query("SELECT NOW()");
        String szForm = get("DBQuery.jsp");
        String szUser = field(szForm, "username"), szPassword = field(szForm, "password"), szEmail = field(szForm, "email");
        // This add passes email=1, and the next check expects one mail quoting pw9; the other
        // DBAdd test omits email=1 and checks no mail.
        String szPage = post("SM", "command", "DBAdd", szUser, "newhire", szPassword, "pw9", szEmail, "newhire@example.com", "email", "1");
        assertTrue(szPage, szPage.contains("Users found: 1") && szPage.contains("value=\"newhire\""));
        assertTrue(mails(1).contains("the password pw9"));

        // The trailing * makes the criterion a prefix, which must match only the user just added.
        szPage = post("SM", "command", "DBQuery", szUser, "newh*");
        assertTrue(szPage, szPage.contains("Users found: 1"));

        // keyval names the row to change; the password changes too, so the log check below can
        // look for both pw9 and pw10.
        szPage = post("SM", "command", "DBUpdate", "keyval", "newhire", szUser, "newhire", szPassword, "pw10", szEmail, "hire@example.com");
        assertEquals("hire@example.com", query("SELECT email FROM SECURITY WHERE username='newhire'"));
        // In SQL, '' inside a literal is one quote, so the pattern finds eight stars wrapped in
        // quotes in the logged add statement.
        assertEquals("the passwords are masked in the log", "1", query("SELECT COUNT(*) FROM USAGE_LOG WHERE action='DB Add User'"
            + " AND sql_1 LIKE '%''********''%' AND TIMESTAMP(log_date, log_time) >= ?", szSince));
        // Neither plain password may appear in any statement logged since the start, whatever
        // action logged it.
        assertEquals("0", query("SELECT COUNT(*) FROM USAGE_LOG WHERE (sql_1 LIKE '%pw9%' OR sql_1 LIKE '%pw10%') AND TIMESTAMP(log_date, log_time) >= ?", szSince));

        // Column names and values travel as nameN/valueN pairs: name0=firstname with value0=Nora
        // sets one column, and a command2 parameter is sent alongside.
        post("SM", "command", "DBUpdateNamePairs", "keyval", "newhire", "name0", "firstname", "value0", "Nora", "command2", "DBPWUnlock");
        assertEquals("Nora", query("SELECT firstname FROM SECURITY WHERE username='newhire'"));

        // Emptying the mailboxes first makes mails(1) below see only the reset mail, not the
        // welcome mail from the add.
        mail.purgeEmailFromAllMailboxes();
        szPage = get("SM?command=DBResetPassword&user=newhire");
        // The reset goes to the address set by DBUpdate, which shows the update is what mail now
        // uses.
        assertTrue(szPage, szPage.contains("was sent to hire@example.com"));
        assertTrue(mails(1).contains("Your new password is"));

        // A lockout row with trycount 3 and the current time in milliseconds, as a string, gives
        // the unlock below something to remove.
        sql("INSERT INTO lockout (username,trycount,starttime) VALUES ('newhire','3',?)", String.valueOf(System.currentTimeMillis()));
        get("SM?command=DBPWUnlock&keyval=newhire");
        assertNull(query("SELECT username FROM lockout WHERE username='newhire'"));

        // DBDelConfirm only shows the user's data for confirmation; the row survives until the
        // DBDel that follows.
        szPage = get("SM?command=DBDelConfirm&keyval=newhire");
        assertTrue(szPage, szPage.contains("Delete this user?") && szPage.contains("hire@example.com"));
        get("SM?command=DBDel&keyval=newhire");
        assertNull(query("SELECT username FROM SECURITY WHERE username='newhire'"));
    }

    @Test
    public void administratorSeesOwnRecord() throws Exception
    {
        // With calljsp=DBQuery, GetUserInfo shows the logged-on user's own record as th/td pairs;
        // name0=email asks for the email column.
        String szPage = get("SM?command=GetUserInfo&calljsp=DBQuery");
        assertTrue(szPage, szPage.contains("<th>username</th><td>ada</td>"));
        szPage = get("SM?command=GetUserInfo&calljsp=DBQuery&name0=email");
        assertTrue(szPage, szPage.contains("<th>email</th><td>ada@example.com</td>"));
    }

    @Test
    public void tableWithReplicationAndLastChangeColumns() throws Exception
    {
        // The GUID column goes first, so the form's val numbering shifts; field must still find
        // the right inputs. IF NOT EXISTS lets a run proceed after an aborted one.
        sql("ALTER TABLE SECURITY ADD COLUMN IF NOT EXISTS s_GUID VARCHAR(36) FIRST,"
            + " ADD COLUMN IF NOT EXISTS last_change_admin VARCHAR(64), ADD COLUMN IF NOT EXISTS last_change_date VARCHAR(32)");
        try
        {
            String szForm = get("DBQuery.jsp");
            String szUser = field(szForm, "username"), szPassword = field(szForm, "password"), szEmail = field(szForm, "email");
            String szPage = post("SM", "command", "DBAdd", szUser, "newhire", szPassword, "pw9", szEmail, "newhire@example.com");
            // With the extra columns, the add must still echo newhire in the input that field
            // found for username.
            assertTrue(szPage, szPage.contains("username <input type=\"text\" name=\"" + szUser + "\" value=\"newhire\""));
            post("SM", "command", "DBUpdate", "keyval", "newhire", szUser, "newhire", szPassword, "pw10", szEmail, "hire@example.com");
            assertEquals("hire@example.com", query("SELECT email FROM SECURITY WHERE username='newhire'"));
            // The update records the logged-on administrator's username in last_change_admin.
            assertEquals("ada", query("SELECT last_change_admin FROM SECURITY WHERE username='newhire'"));
        }
        finally
        {
            // Dropping the columns in finally restores the table for the other tests even when an
            // assertion fails.
            sql("ALTER TABLE SECURITY DROP COLUMN IF EXISTS s_GUID, DROP COLUMN IF EXISTS last_change_admin, DROP COLUMN IF EXISTS last_change_date");
        }
    }

    @Test
    public void jspSupportDatabaseHelpersAndEmail() throws Exception
    {
        // The map holds the LGDB connection settings plus the mail settings and the session's own
        // email; the request built on it answers null for every parameter.
        java.util.Map session = Fakes.database("LGDB");
        session.put("EMAIL_SMTP_HOST", "127.0.0.1");
        session.put("EMAIL_FROM", "stmt@localhost");
        session.put("email", "ada@example.com");
        javax.servlet.http.HttpServletRequest request = Fakes.request(null, session);

        assertTrue(JSPSupport.dbUpdate(request, null, "LGDB", "UPDATE SECURITY SET lastname='Lovelace' WHERE username='ada'"));
        assertEquals(java.util.Arrays.asList("Lovelace"), JSPSupport.dbQuery(request, null, "LGDB", "SELECT lastname FROM SECURITY WHERE username='ada'"));
        // The multi-column result is one Vector per column, so va[0] holds usernames and va[1]
        // last names, row by row.
        java.util.Vector[] va = JSPSupport.dbQueryMultiColumn(request, null, "LGDB", "SELECT username, lastname FROM SECURITY WHERE username='ada'");
        assertEquals("ada", va[0].elementAt(0));
        assertEquals("Lovelace", va[1].elementAt(0));
        // With ';' and '\n' as separators and both flags true, the CSV is a quoted header row
        // followed by one quoted data row, each ending in '\n'.
        assertEquals("\"username\";\"lastname\"\n\"ada\";\"Lovelace\"\n",
            JSPSupport.dbQueryMakeCSV(request, null, "LGDB", "SELECT username, lastname FROM SECURITY WHERE username='ada'", ";", "\n", true, true));
        assertTrue(JSPSupport.dbGetColumns(request, null, "LGDB", "SECURITY").contains("SECURITYLEVEL"));

        // The message goes to the session's email entry, so exactly one mail addressed there must
        // arrive.
        assertTrue(JSPSupport.emailMessage(request, null, "Hello", "From a page"));
        assertTrue(mails(1).contains("To: ada@example.com"));
    }

    @Test
    public void nonAdministratorIsRefused() throws Exception
    {
        get("SM?command=Logoff");
        addUser("tina", "secret", "", "", "1");
        post("SM", "command", "Logon", "username", "tina", "password", "secret");
        // A level "1" user gets code -1400 for both the query and the delete, and ada's row is
        // still there afterwards.
        assertTrue(get("SM?command=DBQuery").contains("-1400"));
        assertTrue(get("SM?command=DBDel&keyval=ada").contains("-1400"));
        assertEquals("ada", query("SELECT username FROM SECURITY WHERE username='ada'"));
    }
}
