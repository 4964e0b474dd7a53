// Stand-in for the check image web service (ATLANTAIP_CHECKS_URL) that CheckArchive calls. It takes
// the SOAP 1.1 request CheckArchive.wrapSOAP builds (any path, POST): soap:Body/SubmitRequest/
// FiAPIRequest holding the escaped fiAPI DocumentInquiryRq (CheckArchive.buildRequestXML), and
// answers with StatusCode 0 and two Page elements whose Value is a base64 GIF, front and back of a
// check drawn from the request's AccountNum, SerialNum, CheckAmt (cents), TrRoutNum and Date. A
// missing (blank) PrincipalID, PrincipalPWD, OrgID, AccountNum or SerialNum gives StatusCode 100
// and no pages, a request that can't be read StatusCode 99. Run: java checks.CheckService [port]
// (default 8089), serving on 127.0.0.1.
package checks;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CheckService
{
    public static void main(String[] args) throws Exception
    {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("CheckService on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    // Port 0 picks a free port (server.getAddress().getPort()); stop with server.stop(0).
    public static HttpServer start(int nPort) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
        server.createContext("/", CheckService::handle);
        server.start();
        return server;
    }

    static void handle(HttpExchange ex) throws IOException
    {
        String szReply;
        try
        {
            szReply = reply(ex);
        }
        catch (Exception e)
        {
            szReply = response("99", "request not understood: " + e, "");
        }
        byte[] ba = szReply.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, ba.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(ba);
        }
    }

    static String reply(HttpExchange ex) throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Document soap = dbf.newDocumentBuilder().parse(ex.getRequestBody());
        String szInner = soap.getElementsByTagName("FiAPIRequest").item(0).getTextContent();
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(szInner.trim())));
        Map<String, String> m = new HashMap<String, String>();
        for (String s : new String[] { "PrincipalID", "PrincipalPWD", "OrgID", "Date" })
            m.put(s, text(doc.getDocumentElement(), s));
        NodeList nl = doc.getElementsByTagName("Condition");
        for (int i = 0; i < nl.getLength(); i++)
            m.put(text((Element) nl.item(i), "Detail"), text((Element) nl.item(i), "Value"));
        for (String s : new String[] { "PrincipalID", "PrincipalPWD", "OrgID", "AccountNum", "SerialNum" })
            if (m.get(s) == null || m.get(s).length() == 0) return response("100", "missing " + s, "");

        String szAcc = digits(m.get("AccountNum")), szSer = digits(m.get("SerialNum")), szAmt = m.get("CheckAmt");
        try
        {
            szAmt = String.format(java.util.Locale.US, "%,.2f", Long.parseLong(szAmt) / 100.0);
        }
        catch (Exception e) { }
        String szDate = m.get("Date") == null ? "" : m.get("Date");
        String szRtn = m.get("TrRoutNum") == null ? "" : m.get("TrRoutNum");

        BufferedImage img = new BufferedImage(600, 275, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas(img, new Color(0xE4, 0xF0, 0xF8));
        g.setFont(new Font(Font.SERIF, Font.BOLD, 18));
        g.drawString("SAMPLE BANK", 20, 35);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
        g.drawString("Account " + szAcc, 20, 55);
        g.drawString("No. " + szSer, 480, 35);
        g.drawString("Date  " + szDate, 420, 70);
        g.drawString("PAY TO THE ORDER OF", 20, 115);
        g.drawLine(170, 118, 440, 118);
        g.drawRect(455, 97, 125, 28);
        g.drawString("$ " + (szAmt == null ? "" : szAmt), 462, 117);
        g.drawLine(20, 160, 440, 160);
        g.drawString("DOLLARS", 450, 160);
        g.drawLine(340, 215, 580, 215);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
        g.drawString(":" + szRtn + ":  " + szAcc + "\"  " + szSer, 40, 255);
        byte[] baFront = gif(img);

        img = new BufferedImage(600, 275, BufferedImage.TYPE_INT_RGB);
        g = canvas(img, Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        g.drawString("ENDORSE HERE", 420, 30);
        g.drawLine(400, 60, 580, 60);
        g.drawString("FOR DEPOSIT ONLY", 420, 85);
        g.setColor(new Color(0x80, 0x20, 0x20));
        g.drawRect(40, 120, 300, 70);
        g.drawString("SAMPLE BANK  PAID  " + szDate, 55, 145);
        g.drawString("Check " + szSer + "  Account " + szAcc, 55, 170);
        byte[] baBack = gif(img);

        return response("0", "Success", page("F", baFront) + page("B", baBack));
    }

    static Graphics2D canvas(BufferedImage img, Color bg)
    {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(bg);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.DARK_GRAY);
        g.setStroke(new BasicStroke(2));
        g.drawRect(1, 1, img.getWidth() - 3, img.getHeight() - 3);
        g.setStroke(new BasicStroke(1));
        g.setColor(Color.BLACK);
        return g;
    }

    static byte[] gif(BufferedImage img) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "gif", bos);
        return bos.toByteArray();
    }

    // Text of the first element szName under el, trimmed; null when there is none.
    static String text(Element el, String szName)
    {
        NodeList nl = el.getElementsByTagName(szName);
        return nl.getLength() == 0 ? null : nl.item(0).getTextContent().trim();
    }

    static String digits(String s)
    {
        String sz = s.replaceFirst("^0+", "");
        return sz.length() == 0 ? "0" : sz;
    }

    static String page(String szView, byte[] baGif)
    {
        return "<Page View=\"" + szView + "\" Format=\"gif\"><Value>" + Base64.getEncoder().encodeToString(baGif) + "</Value></Page>";
    }

    static String response(String szCode, String szDesc, String szPages)
    {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
            + "<SubmitRequestResponse xmlns=\"urn:Fiserv.CWS\"><SubmitRequestResult>"
            + "<fiAPI xmlns=\"http://integration.fiapi.com\"><fiHeader Version=\"2.0\"><Status><StatusCode>" + szCode
            + "</StatusCode><StatusDesc>" + szDesc.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            + "</StatusDesc></Status></fiHeader><Response TypeOfResponse=\"DocumentInquiryRs\">" + szPages
            + "</Response></fiAPI></SubmitRequestResult></SubmitRequestResponse></soap:Body></soap:Envelope>\n";
    }
}
