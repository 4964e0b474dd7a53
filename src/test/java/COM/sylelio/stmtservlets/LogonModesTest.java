/*
 * Starts an in-memory LDAP directory once for the class, then logs on through one context path per
 * logon mode: /ldap, /ldapdb, /ace and /sso. Each test posts to SM under one path and checks
 * whether the drawers page or an access-denied page comes back. newBrowser replaces the default
 * cookie handler between attempts, so one attempt's session does not carry into the next. The
 * directory's two accounts belong to different groups, and that difference alone separates the
 * logon that is let in from the one that is denied.
 */
package COM.sylelio.stmtservlets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Logon through LDAP (one group, and groups from LDAP_GROUPS), the ACE stand-in and DI_SSO keys. */
public class LogonModesTest extends WebAppTest
{
    static InMemoryDirectoryServer ldap;

    @BeforeClass
    public static void startLdap() throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // The directory listens with plain LDAP on the loopback address, port 10389; the null
        // argument means no custom socket factory.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 10389, null));
        // Schema checking is off, so the entries below are stored without being checked against
        // any schema.
        config.setSchema(null);
        ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: uid=lee,dc=example,dc=com", "objectClass: account", "uid: lee", "userPassword: ldappw");
        ldap.add("dn: uid=max,dc=example,dc=com", "objectClass: account", "uid: max", "userPassword: ldappw");
        // lee belongs only to stmtusers, and max only to others, so group membership alone decides
        // the group tests.
        ldap.add("dn: cn=stmtusers,dc=example,dc=com", "objectClass: posixGroup", "cn: stmtusers", "memberUid: lee");
        ldap.add("dn: cn=others,dc=example,dc=com", "objectClass: posixGroup", "cn: others", "memberUid: max");
        // Listening starts only after every entry has been added.
        ldap.startListening();
    }

    @AfterClass
    public static void stopLdap()
    {
        // Passing true also closes any client connections still open.
        ldap.shutDown(true);
    }

    @Test
    public void ldapUserInTheGroupIsLetIn() throws Exception
    {
        String szPage = post("/ldap/SM", "command", "Logon", "username", "lee", "password", "ldappw");
        assertTrue(szPage, szPage.contains("<h1>Drawers</h1>"));
        // A new browser drops the session cookie, so the wrong-password attempt is judged on its
        // own.
        newBrowser();
        szPage = post("/ldap/SM", "command", "Logon", "username", "lee", "password", "wrong");
        assertTrue(szPage, szPage.contains("Access denied"));
    }

    @Test
    public void ldapUserOutsideTheGroupIsDenied() throws Exception
    {
        String szPage = post("/ldap/SM", "command", "Logon", "username", "max", "password", "ldappw");
        assertTrue(szPage, szPage.contains("Access denied"));
    }

    @Test
    public void ldapGroupsFromTheDatabaseGiveTheirDrawers() throws Exception
    {
        sql("DELETE FROM LDAP_GROUPS");
        // stmtusers maps to Loans and Statements, so lee sees Statements but not Conta Corrente;
        // max's group has no row, so he is denied.
        sql("INSERT INTO LDAP_GROUPS (ldap_group, drawers) VALUES ('stmtusers', 'Loans,Statements')");
        String szPage = post("/ldapdb/SM", "command", "Logon", "username", "lee", "password", "ldappw");
        assertTrue(szPage, szPage.contains(">Statements<"));
        assertFalse(szPage.contains("Conta Corrente"));
        newBrowser();
        szPage = post("/ldapdb/SM", "command", "Logon", "username", "max", "password", "ldappw");
        assertTrue(szPage, szPage.contains("Access denied"));
    }

    @Test
    public void aceAcceptsAndRefuses() throws Exception
    {
        // This path accepts passcode 314159 and refuses 000000.
        String szPage = post("/ace/SM", "command", "Logon", "username", "ace", "password", "314159");
        assertTrue(szPage, szPage.contains("<h1>Drawers</h1>"));
        newBrowser();
        szPage = post("/ace/SM", "command", "Logon", "username", "ace", "password", "000000");
        assertTrue(szPage, szPage.contains("Access denied"));
    }

    @Test
    public void ssoKeyWorksOnceAndItsSessionCanBeKilled() throws Exception
    {
        sql("DELETE FROM Validated WHERE key_token='k1'");
        sql("INSERT INTO Validated (key_token, time_millis, institution_id, email, secure_value) VALUES ('k1',?,'7','sso@example.com','100200301')",
            System.currentTimeMillis());
        String szPage = get("/sso/SM?command=Logon&KEY=k1");
        assertTrue(szPage, szPage.contains("<h1>Drawers</h1>"));
        // Keeps the first browser's cookies, so that its session can be checked after the logout.
        CookieManager firstBrowser = (CookieManager) CookieHandler.getDefault();

        newBrowser();
        szPage = get("/sso/SM?command=Logon&KEY=k1");
        assertTrue("a key logs on once: its row is gone", szPage.contains("Access denied"));

        newBrowser();
        // A different browser logs the key out, and the answer is STATUS=OK; switching back to the
        // first browser's cookies then shows that its session has expired.
        assertTrue(get("/sso/SM?command=DISSO_Logout&KEY=k1").contains("STATUS=OK"));
        CookieHandler.setDefault(firstBrowser);
        assertTrue(get("/sso/SM?command=FileBrowser").contains("Session expired"));
        newBrowser();
        assertTrue("nor after its session ended", get("/sso/SM?command=Logon&KEY=k1").contains("Access denied"));
    }
}
