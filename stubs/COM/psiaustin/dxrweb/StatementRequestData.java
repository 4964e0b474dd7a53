// Stand-in for the archive server client's statement request (COM.psiaustin.dxrweb.StatementRequestData).
package COM.psiaustin.dxrweb;

public class StatementRequestData
{
    public String m_szDrawer;
    public String m_szFolder;
    public String m_szReportLocator;
    public String m_szDXRPages;          // "n", "n-m" or a comma list of these (1-based report pages)
    public String m_szIndexLabel;
    public String m_szIXRecord;
    public String m_szHighlightKeywords;
    public String m_szAdvancedHighlight;
    public String m_szHighlightColor;
    public String m_szServerOutputFile;
    public String m_szVerifySecurityKeyword;
    public String m_szEmailAttachment;
    public String m_szTryThisIPFirst;
    public int m_iOutputType;
    public int m_nBrowserType;
    public long m_lResolution;
    public boolean m_bFullStatement;
    public boolean m_bSuppressHTML2PageHeader;
    public boolean m_bSuppressHTML2FormFeeds;
    public boolean m_bShowHideAreas;
    public boolean m_bOpenPrintDialog;
    public boolean m_bFormOff;
}
