package COM.sylelio.stmtservlets;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.stream.Stream;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts the web app in Jetty once and walks it as a browser would (cookies, redirects): under /stmt
 * with the shipped config, and under the contexts of src/test/config (other logon modes). Mail goes
 * to GreenMail on 127.0.0.1:25; the database is the MariaDB of scripts/mariadb.sh.
 */
public abstract class WebAppTest
{
    static final String[] CONTEXTS = { "stmt", "ldap", "ldapdb", "ace", "sso" };
    static Server server;
    static String root;
    static String base;
    static GreenMail mail;
    int status;

    @BeforeClass
    public static void startJetty() throws Exception
    {
        if (server != null)
            return;
        copyTree(Paths.get("src/main/config"), Paths.get("target/test-config"));
        copyTree(Paths.get("src/test/config"), Paths.get("target/test-config"));
        mail = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
        mail.start();
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        Configuration.ClassList.setServerDefault(server).addBefore(
            "org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
            "org.eclipse.jetty.annotations.AnnotationConfiguration");
        HandlerCollection contexts = new HandlerCollection();
        for (String szContext : CONTEXTS)
        {
            WebAppContext context = new WebAppContext("src/main/webapp", "/" + szContext);
            context.setParentLoaderPriority(true);
            context.addOverrideDescriptor("src/test/resources/override-web.xml");
            contexts.addHandler(context);
        }
        server.setHandler(contexts);
        server.start();
        root = "http://127.0.0.1:" + connector.getLocalPort() + "/";
        base = root + "stmt/";
    }

    static void copyTree(Path from, Path to) throws Exception
    {
        try (Stream<Path> paths = Files.walk(from))
        {
            for (Path p : (Iterable<Path>) paths::iterator)
            {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Runs one SQL statement on the test database (user stmt) with the given parameters. */
    static void sql(String szSql, Object... oaParams) throws Exception
    {
        try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/stmt", "stmt", "stmt");
             PreparedStatement ps = conn.prepareStatement(szSql))
        {
            for (int i = 0; i < oaParams.length; i++)
                ps.setObject(i + 1, oaParams[i]);
            ps.execute();
        }
    }

    @Before
    public void newBrowser() throws Exception
    {
        CookieHandler.setDefault(new CookieManager());
        mail.purgeEmailFromAllMailboxes();
    }

    /** GET (or POST when a body is given) a path under /stmt, following redirects; returns the body. */
    String fetch(String szPath, String szPostBody) throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(szPath.startsWith("/") ? root + szPath.substring(1) : base + szPath).openConnection();
        if (szPostBody != null)
        {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(szPostBody.getBytes("UTF-8"));
            out.close();
        }
        status = conn.getResponseCode();
        if (status == 302 || status == 303)
        {
            String szLocation = conn.getHeaderField("Location");
            return fetch(szLocation.substring(szLocation.indexOf("/", 8)), null);
        }
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; in != null && (n = in.read(buf)) > 0; )
            bytes.write(buf, 0, n);
        return bytes.toString("ISO-8859-1");
    }

    String get(String szPath) throws Exception
    {
        return fetch(szPath, null);
    }

    /** GETs a path and returns the bytes, for images and downloads. */
    byte[] bytes(String szPath) throws Exception
    {
        return fetch(szPath, null).getBytes("ISO-8859-1");
    }

    /** POSTs the name/value pairs to a path, as a form would. */
    String post(String szPath, String... saNameValues) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < saNameValues.length; i += 2)
            sb.append(i == 0 ? "" : "&").append(saNameValues[i]).append('=')
              .append(java.net.URLEncoder.encode(saNameValues[i + 1], "UTF-8"));
        return fetch(szPath, sb.toString());
    }

    /** The first column of the first row of a query on the test database, or null. */
    static String query(String szSql, Object... oaParams) throws Exception
    {
        try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/stmt", "stmt", "stmt");
             PreparedStatement ps = conn.prepareStatement(szSql))
        {
            for (int i = 0; i < oaParams.length; i++)
                ps.setObject(i + 1, oaParams[i]);
            java.sql.ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** The text of the mails received so far, waiting up to 5 s for nCount of them. */
    static String mails(int nCount) throws Exception
    {
        mail.waitForIncomingEmail(5000, nCount);
        StringBuilder sb = new StringBuilder();
        for (jakarta.mail.internet.MimeMessage m : mail.getReceivedMessages())
            sb.append(com.icegreen.greenmail.util.GreenMailUtil.getWholeMessage(m)).append('\n');
        return sb.toString();
    }

    /** Adds a user to the SECURITY table, replacing one of the same name. */
    static void addUser(String szUsername, String szPassword, String szSecurity, String szDrawers, String szLevel) throws Exception
    {
        sql("DELETE FROM SECURITY WHERE username=?", szUsername);
        sql("DELETE FROM lockout WHERE username=?", szUsername);
        sql("INSERT INTO SECURITY (username,password,email,firstname,lastname,SECURITY,DRAWERS,SECURITYLEVEL,pw_last_change)"
            + " VALUES (?,?,?,?,?,?,?,?,?)", szUsername, szPassword, szUsername + "@example.com", "Tess", "Tester",
            szSecurity, szDrawers, szLevel, String.valueOf(System.currentTimeMillis() / 86400000L));
    }
}
