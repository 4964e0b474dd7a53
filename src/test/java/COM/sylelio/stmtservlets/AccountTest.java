/*
 * Integration tests of the account commands of the "SM" servlet. Each test posts form fields
 * through WebAppTest helpers and checks both the page returned and the rows in the database. Most
 * tests add their user with addUser and log on through the servlet first, since only the pre-logon
 * commands work without that. Mails are read with mails and checked for their content.
 */
package COM.sylelio.stmtservlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The user's own account: password, password question, forgotten password, enrolment, own details. */
public class AccountTest extends WebAppTest
{
    /**
     * Fails the test unless the logon returns the landing page with its "Drawers" heading; the
     * posts that follow rely on this logon.
     */
    void logon(String szUsername, String szPassword) throws Exception
    {
        String szPage = post("SM", "command", "Logon", "username", szUsername, "password", szPassword);
        assertTrue(szPage, szPage.contains("<h1>Drawers</h1>"));
    }

    @Test
    public void changePasswordPlusSavesTheQuestionToo() throws Exception
    {
        addUser("tina", "secret", "", "", "1");
        logon("tina", "secret");
        // Because "question" is sent, ChangePWPlus saves the question and answer after the
        // password, so both columns are checked.
        String szPage = post("SM", "command", "ChangePWPlus", "oldpw", "secret", "newpw", "fresh2", "confirm", "fresh2",
            "question", "Pet?", "answer", "Rex", "calljsp", "index");
        assertTrue(szPage, szPage.contains("Logged on as tina"));
        assertEquals("fresh2", query("SELECT password FROM SECURITY WHERE username='tina'"));
        assertEquals("Rex", query("SELECT pw_email_answer FROM SECURITY WHERE username='tina'"));
        // Checks that a password change notification was mailed.
        assertTrue(mails(2).contains("Password Change Notification"));
    }

    @Test
    public void changePasswordRefusesAWrongOldPassword() throws Exception
    {
        addUser("tina", "secret", "", "", "1");
        logon("tina", "secret");
        // A wrong old password must give error -1301 and leave the stored password as it was.
        String szPage = post("SM", "command", "ChangePW", "oldpw", "guess", "newpw", "fresh3", "confirm", "fresh3");
        assertTrue(szPage, szPage.contains("-1301"));
        assertEquals("secret", query("SELECT password FROM SECURITY WHERE username='tina'"));
    }

    @Test
    public void changeEmailQuestionAndAnswer() throws Exception
    {
        addUser("tina", "secret", "", "", "1");
        logon("tina", "secret");
        String szPage = post("SM", "command", "ChangeEmailQA", "question", "City?", "answer", "Porto");
        assertTrue(szPage, szPage.contains("Logged on as tina"));
        assertEquals("City?", query("SELECT pw_email_question FROM SECURITY WHERE username='tina'"));
        assertTrue(mails(1).contains("To: tina@example.com"));
        // Reads the newest usage log row for the change; it must record the question but not the
        // answer.
        String szLogged = query("SELECT sql_1 FROM USAGE_LOG WHERE username='tina' AND action='DB Change PW Q+A'"
            + " ORDER BY log_date DESC, log_time DESC, log_time_ms DESC LIMIT 1");
        assertTrue(szLogged, szLogged.contains("City?") && !szLogged.contains("Porto"));
    }

    @Test
    public void changeEmailQuestionWithoutANotificationMail() throws Exception
    {
        addUser("tina", "secret", "", "", "1");
        // The per-user CONFIG column is applied at logon; with the mail body set to [NULL], the
        // change must still reach the normal page.
        sql("UPDATE SECURITY SET CONFIG='USER_PW_EMAIL_BODY [NULL]' WHERE username='tina'");
        logon("tina", "secret");
        String szPage = post("SM", "command", "ChangeEmailQA", "question", "City?", "answer", "Braga");
        assertTrue(szPage, szPage.contains("Logged on as tina"));
    }

    @Test(timeout = 30000)
    public void changePasswordToAnEmptyOne() throws Exception
    {
        addUser("tina", "secret", "", "", "1");
        logon("tina", "secret");
        // An empty new password with a matching confirmation is accepted and stored as an empty
        // string.
        String szPage = post("SM", "command", "ChangePW", "oldpw", "secret", "newpw", "", "confirm", "");
        assertTrue(szPage, szPage.contains("Logged on as tina"));
        assertEquals("", query("SELECT password FROM SECURITY WHERE username='tina'"));
    }

    @Test
    public void changePasswordUsesTheConfiguredTableAndColumns() throws Exception
    {
        sql("CREATE TABLE IF NOT EXISTS STAFF_LOGON (login VARCHAR(64), pw VARCHAR(64))");
        sql("DELETE FROM STAFF_LOGON");
        sql("INSERT INTO STAFF_LOGON (login, pw) VALUES ('tina', 'secret')");
        // Calls changePasswordDB directly with a fake session that holds the same LGDB_TABLE,
        // LGDB_USERNAME_FIELD and LGDB_PASSWORD_FIELD keys loadUserRow reads, so the non-default
        // table and columns are used; 0 means success.
        java.util.Map session = Fakes.database("LGDB");
        session.put("LGDB_TABLE", "STAFF_LOGON");
        session.put("LGDB_USERNAME_FIELD", "login");
        session.put("LGDB_PASSWORD_FIELD", "pw");
        session.put("UserName", "tina");
        assertEquals(0, Password.changePasswordDB(Fakes.request(null, session), null, "secret", "fresh4", true, false));
        assertEquals("fresh4", query("SELECT pw FROM STAFF_LOGON WHERE login='tina'"));
    }

    @Test
    public void forgottenPasswordShowsTheHint() throws Exception
    {
        addUser("tina", "secret", "", "", "1");
        sql("UPDATE SECURITY SET pw_email_question='Pet?', pw_email_answer='Rex', pw_hint='sec...' WHERE username='tina'");
        // ForgotPassword works without a logon: the user's row is loaded and the password question
        // is shown.
        String szPage = post("SM", "command", "ForgotPassword", "username", "tina");
        assertTrue(szPage, szPage.contains("Pet?"));
        // A wrong answer gives -1330. The lower-case "rex" that follows is accepted, so the answer
        // check ignores case and then shows the hint.
        szPage = post("SM", "command", "ForgotPwAnswer", "answer", "Fido");
        assertTrue(szPage, szPage.contains("-1330"));
        szPage = post("SM", "command", "ForgotPwAnswer", "answer", "rex");
        assertTrue(szPage, szPage.contains("sec..."));
    }

    @Test
    public void forgottenPasswordWithoutHintMailsANewOne() throws Exception
    {
        addUser("tina", "secret", "", "", "1");
        sql("UPDATE SECURITY SET pw_email_question='Pet?', pw_email_answer='Rex' WHERE username='tina'");
        post("SM", "command", "ForgotPassword", "username", "tina");
        String szPage = post("SM", "command", "ForgotPwAnswer", "answer", "Rex");
        assertTrue(szPage, szPage.contains("Email sent"));
        // Without a hint, the answer leads to a mailed new password, which is taken from the mail
        // text to log on with.
        Matcher m = Pattern.compile("Your new password is (\\w+)").matcher(mails(1));
        assertTrue(m.find());
        // the mailed password is expired at once
        szPage = post("SM", "command", "Logon", "username", "tina", "password", m.group(1));
        assertTrue(szPage, szPage.contains("Your password has expired"));
    }

    @Test
    public void forgottenPasswordOfAUserWithoutEmailIsKept() throws Exception
    {
        addUser("tina", "secret", "", "", "1");
        // With no e-mail address, the forgotten-password answer gives -1370 and the old password
        // stays.
        sql("UPDATE SECURITY SET email=NULL, pw_email_question='Pet?', pw_email_answer='Rex' WHERE username='tina'");
        post("SM", "command", "ForgotPassword", "username", "tina");
        String szPage = post("SM", "command", "ForgotPwAnswer", "answer", "Rex");
        assertTrue(szPage, szPage.contains("-1370"));
        assertEquals("secret", query("SELECT password FROM SECURITY WHERE username='tina'"));
    }

    @Test
    public void forgottenPasswordOfAnUnknownUser() throws Exception
    {
        // A user without a row gets error -1320.
        String szPage = post("SM", "command", "ForgotPassword", "username", "nobody");
        assertTrue(szPage, szPage.contains("-1320"));
    }

    @Test
    public void enrollThenLogOn() throws Exception
    {
        sql("DELETE FROM SECURITY WHERE username IN ('newbie','eager','keen')");
        // Fields come in nameN/valueN pairs, so saUser[11] is value1, the password.
        String[] saUser = { "name0", "username", "name1", "password", "name2", "email", "name3", "firstname",
            "name4", "lastname", "value1", "pw1", "value2", "newbie@example.com", "value3", "Nina", "value4", "Neu" };
        // The right verify0 code enrols the user and returns the logon form; a welcome mail
        // follows, and the new user can then log on.
        String szPage = post("SM", concat(new String[] { "command", "Enroll", "verify0", "STMT2024", "value0", "newbie" }, saUser));
        assertTrue(szPage, szPage.contains("value=\"Logon\""));
        assertTrue(mails(1).contains("Welcome Nina Neu"));
        logon("newbie", "pw1");

        newBrowser();
        // "directlogon" Y logs the new user on at once; newBrowser keeps the earlier logon's
        // session out of the way.
        szPage = post("SM", concat(new String[] { "command", "Enroll", "verify0", "STMT2024", "value0", "eager", "directlogon", "Y" }, saUser));
        assertTrue(szPage, szPage.contains("Logged on as eager"));

        newBrowser();
        saUser[11] = "p&w+1";   // value1, the password
        szPage = post("SM", concat(new String[] { "command", "Enroll", "verify0", "STMT2024", "value0", "keen", "directlogon", "Y" }, saUser));
        assertTrue(szPage, szPage.contains("Logged on as keen"));
    }

    @Test
    public void enrollRefusesAWrongCode() throws Exception
    {
        // A wrong verify0 code gives -1510 and adds no row.
        String szPage = post("SM", "command", "Enroll", "verify0", "GUESS", "name0", "username", "value0", "sneaky");
        assertTrue(szPage, szPage.contains("-1510"));
        assertEquals(null, query("SELECT username FROM SECURITY WHERE username='sneaky'"));
    }

    @Test
    public void selfEditSavesTheUsersDetails() throws Exception
    {
        addUser("tina", "secret", "", "", "1");
        logon("tina", "secret");
        // SECURITYLEVEL is sent with the e-mail, but only the e-mail may change, since a level of
        // 6 or more would make the user an admin at logon.
        String szPage = post("SM", "command", "SelfEdit", "name0", "email", "value0", "tina@new.example", "name1", "SECURITYLEVEL", "value1", "9");
        assertTrue(szPage, szPage.contains("tina@new.example"));
        assertEquals("tina@new.example", query("SELECT email FROM SECURITY WHERE username='tina'"));
        assertNotNull("the security level is not the user's to edit", query("SELECT 1 FROM SECURITY WHERE username='tina' AND SECURITYLEVEL='1'"));
        // the column named in other letters: the session keeps the new value under the column's own name
        szPage = post("SM", "command", "SelfEdit", "name0", "EMAIL", "value0", "tina@newer.example");
        assertTrue(szPage, szPage.contains("value=\"tina@newer.example\""));
    }

    @Test
    public void selfEditOfANameWithAnApostrophe() throws Exception
    {
        addUser("o'neil", "secret", "", "", "1");
        logon("o'neil", "secret");
        post("SM", "command", "SelfEdit", "name0", "email", "value0", "oneil@new.example");
        // The query binds the apostrophe name as a parameter, so the test checks that the edit
        // found the right row.
        assertEquals("oneil@new.example", query("SELECT email FROM SECURITY WHERE username=?", "o'neil"));
    }

    /**
     * Joins two name/value arrays into one, keeping their order, for post.
     */
    static String[] concat(String[] sa1, String[] sa2)
    {
        String[] sa = java.util.Arrays.copyOf(sa1, sa1.length + sa2.length);
        System.arraycopy(sa2, 0, sa, sa1.length, sa2.length);
        return sa;
    }
}
