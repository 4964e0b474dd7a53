package COM.sylelio.stmtservlets;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Before;
import org.junit.BeforeClass;

/** Starts the web app in Jetty once, under /stmt, and walks it as a browser would (cookies, redirects). */
public abstract class WebAppTest
{
    static Server server;
    static String base;
    int status;

    @BeforeClass
    public static void startJetty() throws Exception
    {
        if (server != null)
            return;
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        Configuration.ClassList.setServerDefault(server).addBefore(
            "org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
            "org.eclipse.jetty.annotations.AnnotationConfiguration");
        WebAppContext context = new WebAppContext("src/main/webapp", "/stmt");
        context.setParentLoaderPriority(true);
        context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*jstl.*\\.jar$");
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/stmt/";
    }

    @Before
    public void newBrowser()
    {
        CookieHandler.setDefault(new CookieManager());
    }

    /** GET (or POST when a body is given) a path under /stmt, following redirects; returns the body. */
    String fetch(String szPath, String szPostBody) throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + szPath).openConnection();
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
            return fetch(szLocation.substring(szLocation.indexOf("/stmt/") + 6), null);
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
}
