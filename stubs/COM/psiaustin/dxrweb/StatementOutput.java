// Stand-in for the archive server's statement output formats, used by DXRWEB.StatementRequest. Each
// method turns the requested report pages (text, pages[i] being report page nums[i]) into the buffer
// that StatementNav expects for one m_iOutputType:
//   1 GIF, 11 JPG, 13 PNG  one image of the pages one under the other (monospaced, black on white,
//                          10 point at m_lResolution dpi)
//   4 PDF                  one Courier page per report page (PDFBox)
//   5 DXR, 9 text          the page text, pages split by form feed (9: by a newline when
//                          m_bSuppressHTML2FormFeeds)
//   6 DHTML                files as processDHTMLBuffer reads them (see dhtml)
//   7, 16 HTML             a fragment: per page an optional "Page n" header, the text in <pre> with
//                          highlights, an <hr> between pages unless m_bSuppressHTML2FormFeeds
//   8, 10 XML              <statement ...><index name="..">..</index><page number="n"><line>..</line>
//                          (the <statement> element is also what DXRWEB's batch XML exports hold)
//   12 TIFF                a multi-page TIFF, one image per page
//   14 GLOB                an RFC 822 message: the text and a PDF of the pages as attachment
//   17 email attachment    chosen by the extension of m_szEmailAttachment (pdf, htm(l), xml, csv, tif(f),
//                          gif, jpg, png, zip: a zip of the text; anything else: the text)
//   18 CSV                 "PAGE","LINE","TEXT" then one row per line
package COM.psiaustin.dxrweb;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

class StatementOutput
{
    StatementRequestData m_req;
    String[] m_saHeader, m_saRow;        // index names, and the statement's .idx row (null if none)
    int[] m_na;                          // report page numbers
    String[] m_saPages;

    StatementOutput(StatementRequestData req, String[] saHeader, String[] saRow, int[] na, String[] saPages)
    {
        m_req = req; m_saHeader = saHeader; m_saRow = saRow; m_na = na; m_saPages = saPages;
    }

    // Null for an unknown output type.
    byte[] render(int nType) throws IOException
    {
        switch (nType)
        {
            case 1: return image("gif");
            case 11: return image("jpg");
            case 13: return image("png");
            case 4: return pdf();
            case 5: return String.join("\f", m_saPages).getBytes("ISO-8859-1");
            case 9: return String.join(m_req.m_bSuppressHTML2FormFeeds ? "\n" : "\f", m_saPages).getBytes("ISO-8859-1");
            case 6: return dhtml();
            case 7: case 16: return html().getBytes("ISO-8859-1");
            case 8: case 10: return xml().getBytes("ISO-8859-1");
            case 12: return tiff();
            case 14: return glob();
            case 17: return attachment();
            case 18: return csv();
        }
        return null;
    }

    // The page's lines (a final newline ends the last line).
    static String[] lines(String szPage)
    {
        return szPage.replace("\r", "").replaceFirst("\n$", "").split("\n", -1);
    }

    // HTML/XML text: markup characters and non-ASCII as references, control characters (but tab
    // and newline) dropped.
    static String escape(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray())
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '"') sb.append("&quot;");
            else if (c > 126) sb.append("&#").append((int) c).append(';');
            else if (c >= 32 || c == '\n' || c == '\t') sb.append(c);
        return sb.toString();
    }

    // The page escaped, with the words of m_szHighlightKeywords (comma list, each one keyword text
    // as DXRWEB.keywords reads it) and the "=" values of m_szAdvancedHighlight (search criteria,
    // '*' dropped) in <span style="background:COLOR"> (m_szHighlightColor, else yellow).
    String highlight(String szPage)
    {
        Vector<String> v = new Vector<String>();
        for (String s : (m_req.m_szHighlightKeywords == null ? "" : m_req.m_szHighlightKeywords).split(","))
        {
            Vector<String>[] va = DXRWEB.keywords(s);
            if (va != null) { v.addAll(va[0]); v.addAll(va[1]); }
        }
        for (String[] sa : DXRWEB.terms(m_req.m_szAdvancedHighlight))
            if (sa[1].equals("=") && sa[2].replace("*", "").length() > 0) v.addElement(sa[2].replace("*", ""));
        if (v.isEmpty()) return escape(szPage);
        Collections.sort(v, (a, b) -> b.length() - a.length());
        StringBuilder sbRe = new StringBuilder();
        for (String s : v)
            sbRe.append(sbRe.length() > 0 ? "|" : "").append(Pattern.quote(s));
        String szSpan = "<span style=\"background:" + escape(m_req.m_szHighlightColor == null ? "yellow" : m_req.m_szHighlightColor) + "\">";
        Matcher m = Pattern.compile(sbRe.toString(), Pattern.CASE_INSENSITIVE).matcher(szPage);
        StringBuilder sb = new StringBuilder();
        int n = 0;
        while (m.find())
        {
            sb.append(escape(szPage.substring(n, m.start()))).append(szSpan).append(escape(m.group())).append("</span>");
            n = m.end();
        }
        return sb.append(escape(szPage.substring(n))).toString();
    }

    String html()
    {
        StringBuilder sb = new StringBuilder("<div class=\"statement\">\n");
        for (int i = 0; i < m_saPages.length; i++)
        {
            if (i > 0 && !m_req.m_bSuppressHTML2FormFeeds) sb.append("<hr class=\"formfeed\">\n");
            if (!m_req.m_bSuppressHTML2PageHeader) sb.append("<div class=\"pageheader\">Page ").append(m_na[i]).append("</div>\n");
            sb.append("<pre>").append(highlight(m_saPages[i])).append("</pre>\n");
        }
        return sb.append("</div>\n").toString();
    }

    // Files, each: name length (1 byte), name, 2 zero bytes, data length (4 bytes, big-endian),
    // data. First <report>_<page>.html (lower case, other characters '_'): <STYLE> and <BODY> with a
    // DIV per page holding the highlighted text in <PRE> over the page's form image; then the form
    // images <report>_<page>.gif (greenbar paper, none with m_bFormOff), which the HTML shows through
    // SM?command=StatementNav&subcommand=showimage&file=<name>.
    byte[] dhtml() throws IOException
    {
        String szBase = m_req.m_szReportLocator.toLowerCase().replaceAll("[^a-z0-9]", "_") + "_";
        StringBuilder sb = new StringBuilder("<HTML><HEAD><STYLE>\n.page{position:relative;margin-bottom:8px}\n"
            + ".page img{position:absolute;left:0;top:0}\n.page pre{position:relative;margin:0;padding:8px;font:13px/16px monospace}\n"
            + "</STYLE></HEAD>\n<BODY>\n");
        ByteArrayOutputStream bosImages = new ByteArrayOutputStream();
        for (int i = 0; i < m_saPages.length; i++)
        {
            sb.append("<DIV CLASS=\"page\">");
            if (!m_req.m_bFormOff)
            {
                String szImage = szBase + m_na[i] + ".gif";
                sb.append("<IMG SRC=\"SM?command=StatementNav&amp;subcommand=showimage&amp;file=").append(szImage).append("\">");
                part(bosImages, szImage, greenbar(lines(m_saPages[i])));
            }
            sb.append("<PRE>").append(highlight(m_saPages[i])).append("</PRE></DIV>\n");
        }
        sb.append("</BODY></HTML>\n");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        part(bos, szBase + m_na[0] + ".html", sb.toString().getBytes("ISO-8859-1"));
        bosImages.writeTo(bos);
        return bos.toByteArray();
    }

    static void part(ByteArrayOutputStream bos, String szName, byte[] ba) throws IOException
    {
        DataOutputStream out = new DataOutputStream(bos);
        out.writeByte(szName.length());
        out.writeBytes(szName);
        out.writeShort(0);
        out.writeInt(ba.length);
        out.write(ba);
    }

    // Light green bands three lines high behind 13px/16px text with 8px padding.
    static byte[] greenbar(String[] saLines) throws IOException
    {
        int nCols = 80;
        for (String s : saLines) nCols = Math.max(nCols, s.length());
        BufferedImage img = new BufferedImage(nCols * 8 + 16, saLines.length * 16 + 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(new Color(0xDD, 0xEE, 0xDD));
        for (int y = 8; y < img.getHeight() - 8; y += 96)
            g.fillRect(0, y, img.getWidth(), 48);
        g.dispose();
        return encode(img, "gif");
    }

    static final String XML_DECL = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n";

    String xml()
    {
        return XML_DECL + statement();
    }

    // The <statement> element alone (also one element of the batch exports, see DXRWEB.export).
    String statement()
    {
        StringBuilder sb = new StringBuilder("<statement drawer=\"")
            .append(escape(m_req.m_szDrawer)).append("\" folder=\"").append(escape(m_req.m_szFolder))
            .append("\" report=\"").append(escape(m_req.m_szReportLocator)).append('"');
        int n = m_saRow == null ? 0 : m_saRow.length - 2;
        if (m_saRow != null) sb.append(" firstpage=\"").append(m_saRow[n].trim()).append("\" pagecount=\"").append(m_saRow[n + 1].trim()).append('"');
        sb.append(">\n");
        for (int i = 0; i < n && i < m_saHeader.length; i++)
            sb.append("<index name=\"").append(escape(m_saHeader[i])).append("\">").append(escape(m_saRow[i])).append("</index>\n");
        for (int i = 0; i < m_saPages.length; i++)
        {
            sb.append("<page number=\"").append(m_na[i]).append("\">\n");
            for (String s : lines(m_saPages[i]))
                sb.append("<line>").append(escape(s)).append("</line>\n");
            sb.append("</page>\n");
        }
        return sb.append("</statement>\n").toString();
    }

    byte[] csv() throws IOException
    {
        StringBuilder sb = new StringBuilder("\"PAGE\",\"LINE\",\"TEXT\"\r\n");
        for (int i = 0; i < m_saPages.length; i++)
        {
            String[] sa = lines(m_saPages[i]);
            for (int l = 0; l < sa.length; l++)
                sb.append(m_na[i]).append(',').append(l + 1).append(",\"").append(sa[l].replace("\"", "\"\"")).append("\"\r\n");
        }
        return sb.toString().getBytes("ISO-8859-1");
    }

    // Letter pages, 10 point Courier or smaller so that the page fits.
    byte[] pdf() throws IOException
    {
        try (PDDocument doc = new PDDocument())
        {
            for (String szPage : m_saPages)
            {
                PDPage page = new PDPage(PDRectangle.LETTER);
                doc.addPage(page);
                String[] saLines = lines(szPage);
                int nCols = 80;
                for (String s : saLines) nCols = Math.max(nCols, s.length());
                float fSize = Math.min(10f, Math.min(540f / (nCols * 0.6f), 720f / (saLines.length * 1.2f)));
                try (PDPageContentStream cs = new PDPageContentStream(doc, page))
                {
                    cs.beginText();
                    cs.setFont(PDType1Font.COURIER, fSize);
                    cs.setLeading(fSize * 1.2f);
                    cs.newLineAtOffset(36, 756 - fSize);
                    for (String s : saLines)
                    {
                        cs.showText(s.replaceAll("\t", "        ").replaceAll("[^\\x20-\\x7e\\xa0-\\xff]", "?"));
                        cs.newLine();
                    }
                    cs.endText();
                }
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            doc.save(bos);
            return bos.toByteArray();
        }
    }

    // The pages one under the other, a grey rule between them.
    static BufferedImage draw(String[] saPages, long lRes)
    {
        Font font = new Font(Font.MONOSPACED, Font.PLAIN, 10).deriveFont(Math.max(1f, 10f * lRes / 72));
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY).createGraphics().getFontMetrics(font);
        int nW = Math.max(1, fm.charWidth('M')), nH = Math.max(1, fm.getHeight()), nMargin = (int) (lRes / 4);
        int nCols = 80, nLines = saPages.length - 1;
        for (String szPage : saPages)
            for (String s : lines(szPage))
            {
                nCols = Math.max(nCols, s.length());
                nLines++;
            }
        BufferedImage img = new BufferedImage(2 * nMargin + nCols * nW, 2 * nMargin + nLines * nH, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setFont(font);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int y = nMargin;
        for (int p = 0; p < saPages.length; p++)
        {
            if (p > 0)
            {
                g.setColor(Color.GRAY);
                g.drawLine(0, y + nH / 2, img.getWidth(), y + nH / 2);
                y += nH;
            }
            g.setColor(Color.BLACK);
            for (String s : lines(saPages[p]))
            {
                g.drawString(s.replace("\t", "        "), nMargin, y + fm.getAscent());
                y += nH;
            }
        }
        g.dispose();
        return img;
    }

    static byte[] encode(BufferedImage img, String szFormat) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, szFormat, bos);
        return bos.toByteArray();
    }

    byte[] image(String szFormat) throws IOException
    {
        return encode(draw(m_saPages, m_req.m_lResolution), szFormat);
    }

    byte[] tiff() throws IOException
    {
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos))
        {
            w.setOutput(ios);
            w.prepareWriteSequence(null);
            for (String szPage : m_saPages)
                w.writeToSequence(new IIOImage(draw(new String[] { szPage }, m_req.m_lResolution), null, null), null);
            w.endWriteSequence();
        }
        w.dispose();
        return bos.toByteArray();
    }

    byte[] glob() throws IOException
    {
        String szName = m_req.m_szReportLocator + ".pdf";
        String szPages = m_na.length == 1 ? "page " + m_na[0] : "pages " + m_na[0] + "-" + m_na[m_na.length - 1];
        return ("MIME-Version: 1.0\r\nSubject: " + m_req.m_szDrawer + " / " + m_req.m_szFolder + " / " + m_req.m_szReportLocator
                + " " + szPages + "\r\nContent-Type: multipart/mixed; boundary=\"DXRGLOB\"\r\n\r\n"
                + "--DXRGLOB\r\nContent-Type: text/plain; charset=ISO-8859-1\r\n\r\n"
                + String.join("\r\n", lines(String.join("\f", m_saPages))) + "\r\n"
                + "--DXRGLOB\r\nContent-Type: application/pdf; name=\"" + szName + "\"\r\nContent-Disposition: attachment; filename=\""
                + szName + "\"\r\nContent-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(pdf())
                + "\r\n--DXRGLOB--\r\n").getBytes("ISO-8859-1");
    }

    byte[] attachment() throws IOException
    {
        String sz = m_req.m_szEmailAttachment == null ? "" : m_req.m_szEmailAttachment;
        String szExt = sz.substring(sz.lastIndexOf('.') + 1).toLowerCase();
        if (!szExt.equals("zip"))
        {
            int n = Arrays.asList("pdf", "htm", "html", "xml", "csv", "tif", "tiff", "gif", "jpg", "jpeg", "png").indexOf(szExt);
            return render(n < 0 ? 9 : new int[] { 4, 7, 7, 10, 18, 12, 12, 1, 11, 11, 13 }[n]);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos))
        {
            zos.putNextEntry(new ZipEntry(sz.substring(0, sz.length() - 4) + ".txt"));
            zos.write(render(9));
            zos.closeEntry();
        }
        return bos.toByteArray();
    }
}
