/*
 * Logs users of the LGDB table on and off through SM and checks the pages and records that follow.
 * It covers drawers limited per user, landing on the JSP named by calljsp, and counted, logged
 * denials. It also covers lockout after three failures, the forced change of an expired password,
 * and an empty username. One test builds proxy request and response objects to run Denied and
 * ErrorDisplay without a session and capture where each redirects.
 */
package COM.sylelio.stmtservlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/** Logon against the users of the LGDB table (the shipped config), and leaving again. */
public class LogonTest extends WebAppTest
{
    @Test
    public void logonLandsOnTheUsersDrawersThenLogoffEndsTheSession() throws Exception
    {
        // Given Statements and Loans as its drawer list, tina sees Loans but not Conta Corrente.
        addUser("tina", "secret", "ACCOUNT=100200301", "Statements,Loans", "1");
        String szPage = post("SM", "command", "Logon", "username", "tina", "password", "secret");
        assertTrue(szPage, szPage.contains("<h1>Drawers</h1>"));
        assertTrue(szPage.contains(">Loans<"));
        assertFalse("DRAWERS limits the drawers", szPage.contains("Conta Corrente"));

        szPage = get("SM?command=MainMenu");
        // The main menu links back to the file browser with a plain href.
        assertTrue(szPage, szPage.contains("href=\"SM?command=FileBrowser\""));
        szPage = get("SM?command=Call&calljsp=index");
        assertTrue(szPage, szPage.contains("Logged on as tina"));
        // On an existing session, PostLogon returns to the drawers page.
        szPage = get("SM?command=PostLogon");
        assertTrue(szPage, szPage.contains("<h1>Drawers</h1>"));

        // After logoff the logon form shows again, and the old session no longer serves browse
        // commands.
        szPage = get("SM?command=Logoff");
        assertTrue(szPage, szPage.contains("value=\"Logon\""));
        assertTrue(get("SM?command=FileBrowser").contains("Session expired"));
    }

    @Test
    public void logonWithCalljspAndPreLogon() throws Exception
    {
        addUser("tom", "secret", "*", "", "1");
        assertTrue(get("SM?command=PreLogon").contains("value=\"Logon\""));
        // calljsp=index makes the logon land on the index page instead of the drawers.
        String szPage = post("SM", "command", "Logon", "username", "tom", "password", "secret", "calljsp", "index");
        assertTrue(szPage, szPage.contains("Logged on as tom"));
        // With no drawer list, tom sees Conta Corrente, which tina's list excluded.
        assertTrue(get("SM?command=FileBrowser").contains("Conta Corrente"));
    }

    @Test
    public void wrongPasswordIsDeniedAndCounted() throws Exception
    {
        addUser("tina", "secret", "ACCOUNT=100200301", "Statements", "1");
        // The start time comes from the database clock, so only this run's USAGE_LOG rows are
        // counted.
        String szSince = query("SELECT NOW()");
        String szPage = post("SM", "command", "Logon", "username", "tina", "password", "wrong");
        assertTrue(szPage, szPage.contains("Access denied"));
        szPage = post("SM", "command", "Logon", "username", "tina", "password", "wrong");
        // The second denial shows the running count, 2.
        assertTrue(szPage, szPage.contains("Failed attempts: 2"));
        assertTrue(get("SM?command=FileBrowser").contains("Session expired"));
        assertEquals("both denials are logged under the user", "2",
            query("SELECT COUNT(*) FROM USAGE_LOG WHERE username='tina' AND action='User Denied' AND TIMESTAMP(log_date, log_time) >= ?", szSince));
    }

    @Test
    public void thirdWrongPasswordLocksTheUserOut() throws Exception
    {
        addUser("tina", "secret", "", "", "1");
        post("SM", "command", "Logon", "username", "tina", "password", "wrong");
        post("SM", "command", "Logon", "username", "tina", "password", "wrong");
        String szPage = post("SM", "command", "Logon", "username", "tina", "password", "wrong");
        // The third wrong password gives -106, and from then on even the right password gets the
        // same answer.
        assertTrue(szPage, szPage.contains("-106"));
        szPage = post("SM", "command", "Logon", "username", "tina", "password", "secret");
        assertTrue("locked out even with the right password", szPage.contains("-106"));
        assertTrue(get("SM?command=FileBrowser").contains("Session expired"));
    }

    @Test
    public void expiredPasswordMustBeChanged() throws Exception
    {
        addUser("tina", "secret", "", "", "1");
        // Setting pw_last_change to '0' makes the password old enough to count as expired at the
        // next logon.
        sql("UPDATE SECURITY SET pw_last_change='0' WHERE username='tina'");
        String szPage = post("SM", "command", "Logon", "username", "tina", "password", "secret");
        assertTrue(szPage, szPage.contains("Your password has expired"));
        szPage = post("SM", "command", "ChangePW", "oldpw", "secret", "newpw", "fresh1", "confirm", "fresh1");
        assertFalse(szPage, szPage.contains("Your password has expired"));
        assertTrue(szPage.contains("Logged on as tina"));
        get("SM?command=Logoff");
        // After logoff, the next logon uses the new password and reaches the drawers.
        szPage = post("SM", "command", "Logon", "username", "tina", "password", "fresh1");
        assertTrue(szPage, szPage.contains("<h1>Drawers</h1>"));
    }

    @Test
    public void deniedAndErrorPagesAreShownWithoutASession() throws Exception
    {
        HttpSession session = Fakes.session(new HashMap());
        boolean[] baMade = new boolean[1];     // a request without a session, until one is made
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletRequest.class },
            (proxy, method, args) -> method.getName().equals("getSession") && (baMade[0] |= args == null || (Boolean) args[0]) ? session : null);
        // One-element arrays let the lambdas store results the test reads afterwards, since a
        // lambda can capture only effectively final locals.
        String[] saPage = new String[1];
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletResponse.class },
            (proxy, method, args) -> method.getName().equals("sendRedirect") ? saPage[0] = (String) args[0] : null);
        new Denied(request, response);
        // With the empty session, Denied's redirect carries count as the text null.
        assertEquals("denied.jsp?count=null", saPage[0]);
        new ErrorDisplay(request, response, -1002);
        // For code -1002, ErrorDisplay redirects to Error.jsp with no query string.
        assertEquals("Error.jsp", saPage[0]);
    }

    @Test
    public void emptyUsernameIsDenied() throws Exception
    {
        // An empty username with an empty password is refused.
        String szPage = post("SM", "command", "Logon", "username", "", "password", "");
        assertTrue(szPage, szPage.contains("Access denied"));
    }
}
