/*
 * Holds the serializable navigation state for viewing one report page. That state covers page
 * counters, the drawer, folder and report locators, output settings, the hit-level search
 * position, a DHTML byte buffer, and the annotation and sticky-note vectors. Most members are
 * plain accessors. The real work is in three places. The buffer parsers decode the whole buffer
 * with the platform default charset and cut out either the style block or the body contents. The
 * key handling needs setKeys to run before urlEncrypt, because urlEncrypt passes the stored key
 * and initialization vector to MiscFunctions.urlTDESEncrypt. getAnnotationsFromDXS fills the
 * annotation vector from the server using settings held in the HTTP session.
 */
package COM.sylelio.stmtservlets;

import COM.psiaustin.dxrweb.DXRWEB;
import COM.psiaustin.dxrweb.TDESWrapper;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class StatementNavBean implements Serializable {
	private long m_lStartPage;
	private long m_lCurrentPage;
	private long m_lTotalPages;
	private long m_lEndPage;
	private long m_lDXRPage;
	
	private String m_szReportLocator;
	private String m_szFolderLocator;
	private String m_szDrawerLocator;
	private String m_szDrawer;
	private String m_szFolder;
	private String m_szListReports;
	private int    m_nOutputType;
	private int    m_nResolution;
	private String m_szCriteria;
	private String m_szOther;

	private String m_szDHTMLFile;
	private byte[] m_baDHTMLData;
	private byte[] m_baDHTMLBuffer;
	
	/**
	 * Stays 0 until setBrowserType is called.
	 */
	private int m_nBrowserType = 0;

	//the following are for use with hit-level search.
	private int m_nHit;  //0-based index of the hit in the search results
	private int m_nHitCount;  //number of hits to find for the report
	private int m_nHitPage;  //page of the hit to be displayed (1-based index)

	//-1 until the criteria specific for the report being searched is known
	private int m_nCSNum = -1;

	private String m_szSRKey = null;
	private String m_szURL;

	/**
	 * Both arrays stay null until setKeys runs, and urlEncrypt passes whatever they hold at call
	 * time.
	 */
	private byte[] baKey = null;
	private byte[] baInitVector = null;
	
	private Vector m_vIndexValues;

	private String   m_szXSLName;

	private Vector m_vAnnotations;

	private Vector m_vStickyNotes;

	public void setTotalPages(long lTotalPages) {
		m_lTotalPages = lTotalPages;
	}
	
	public long getTotalPages() {
		return m_lTotalPages;
	}

	public void setStartPage(long lStartPage) {
		m_lStartPage = lStartPage;
	}

	public void setCurrentPage(long lCurrent) {
		m_lCurrentPage = lCurrent;
	}
	
	public void setEndPage(long lEndPage) {
		m_lEndPage = lEndPage;
	}

	public void setDXRPage(long lDXRPage) {
		m_lDXRPage = lDXRPage;
	}

	public void setDrawer(String szDrawer) {
		m_szDrawer = szDrawer;
	}

	public void setFolder(String szFolder) {
		m_szFolder = szFolder;
	}

	public void setReportLocator(String szReportLocator) {
		m_szReportLocator = szReportLocator;
	}

	public void setFolderLocator(String szFolderLocator) {
		m_szFolderLocator = szFolderLocator;
	}

	public void setDrawerLocator(String szDrawerLocator) {
		m_szDrawerLocator = szDrawerLocator;
	}

	public void setListReports(String szLR) {
		m_szListReports = szLR;
	}

	public void setOutputType(int nOutput) {
		m_nOutputType = nOutput;
	}
	
	public void setResolution(int nRes) {
		m_nResolution = nRes;
	}

	public void setCriteria(String szCriteria) {
		m_szCriteria = szCriteria;
	}

	public void setOther(String szOther) {
		m_szOther = szOther;
	}
	
	public void setIndexValues(Vector vValues) {
		m_vIndexValues = vValues;
	}

	public long getStartPage() {
		return m_lStartPage;
	}
	
	public long getCurrentPage() {
		return m_lCurrentPage;
	}

	public long getEndPage() {
		return m_lEndPage;
	}

	public String getFolder() {
		return m_szFolder;
	}

	public long getDXRPage() {
		return m_lDXRPage;
	}

	public String getReportLocator() {
		return m_szReportLocator;
	}

	public String getFolderLocator() {
		return m_szFolderLocator;
	}

	public String getDrawerLocator() {
		return m_szDrawerLocator;
	}

	public String getDrawer() {
		return m_szDrawer;
	}

	public String getListReports() {
		return m_szListReports;
	}

	public int getOutputType() {
		return m_nOutputType;
	}

	public int getResolution() {
		return m_nResolution;
	}

	public String getCriteria() {
		return m_szCriteria;
	}

	public String getOther() {
		return m_szOther;
	}
	
	public Vector getIndexValues() {
		return m_vIndexValues;
	}
	
	/**
	 * Uses the single-argument URLEncoder.encode, which encodes with the platform default charset
	 * and turns spaces into '+'.
	 */
	public String encode(String szInstring) {
		return URLEncoder.encode(szInstring);
	}

	public void setDHTMLFile(String szFile) {
		m_szDHTMLFile = szFile;
	}

	public String getDHTMLFile() {
		return m_szDHTMLFile;
	}
	
	public byte[] getDHTMLBuffer() {
		return m_baDHTMLBuffer;
	}

	public void setDHTMLBuffer(byte[] banewBuffer) {
		m_baDHTMLBuffer = banewBuffer;
	}
	
	/**
	 * The DHTML buffer must be set before this is called. The tag search is case-sensitive, so
	 * only an upper-case <STYLE> pair is found, and null is returned if either tag is absent.
	 */
	public String getDHTMLStyles() {
		String szDHTMLData = new String(m_baDHTMLBuffer);
		
		int nStartIndex = szDHTMLData.indexOf("<STYLE>");
		if (nStartIndex == -1) {
			System.out.println("Error finding ending ending style tag");
			return null;
		}
		
		int nEndIndex = szDHTMLData.indexOf("</STYLE>");

		if (nEndIndex == -1) {
				System.out.println("Error finding ending ending style tag");
				return null;
		}
		System.out.println("success finding style tags");
	    // The offset 7 is the length of "<STYLE>", so the text starts just after the opening tag;
	    // for example "<STYLE>a{}</STYLE>" yields "a{}".
	    String szStyleInfo = szDHTMLData.substring(nStartIndex+7, nEndIndex);
        return szStyleInfo;	    
	}
	
	/**
	 * Tries upper, lower and capitalized spellings of the body tags in that order, and returns
	 * null if no opening or no closing spelling is found. The end is the first closing tag found
	 * for the spelling that matched.
	 */
	public String getDHTMLData() {
		String szDHTMLData = new String(m_baDHTMLBuffer);
		
		int nStartIndex = szDHTMLData.indexOf("<BODY");
		if(nStartIndex == -1)
			nStartIndex = szDHTMLData.indexOf("<body");
		if(nStartIndex == -1)
			nStartIndex = szDHTMLData.indexOf("<Body");
		if (nStartIndex == -1) {
			System.out.println("getDHTMLData() - Error finding starting <body> tag");
			return null;
		}
		// Skips the body tag's attributes up to and past its '>'; for example "<BODY
		// bgcolor=x>Hi</BODY>" starts the slice at "Hi" and returns "Hi".
		nStartIndex = szDHTMLData.indexOf('>',nStartIndex)+1;
		
		int nEndIndex = szDHTMLData.indexOf("</BODY>");
		if(nEndIndex == -1)
			nEndIndex = szDHTMLData.indexOf("</body>");
		if(nEndIndex == -1)
			nEndIndex = szDHTMLData.indexOf("</Body>");
		if (nEndIndex == -1) {
				System.out.println("getDHTMLData() - Error finding ending ending </body> tag");
				return null;
		}
		
		System.out.println("getDHTMLData() - success finding body contents");
		
	    String szBodyInfo = szDHTMLData.substring(nStartIndex, nEndIndex);
        return szBodyInfo;	    
	}

	public int getBrowserType() {
		return m_nBrowserType;
	}

	public void setBrowserType(int nBrowser) {
		m_nBrowserType = nBrowser;
	}
	
	public int getHit() {
		return m_nHit;
	}
	
	public void setHit(int nHit) {
		m_nHit = nHit;
	}
	
	public int getHitPage() {
		return m_nHitPage;
	}
	
	public void setHitPage(int nHitPage) {
		m_nHitPage = nHitPage;
	}
	
	public int getHitCount() {
		return m_nHitCount;
	}

	public void setHitCount(int nCount) {
		m_nHitCount = nCount;
	}
	
	public int getCSNum() {
		return m_nCSNum;
	}
	
	public void setCSNum(int nCSNum) {
		m_nCSNum = nCSNum;
	}
	
	public void setSRKey(String szSRKey) {
		m_szSRKey = szSRKey;
	}

	public String getSRKey() {
		return m_szSRKey;
	}

	public void setURL(String szURL) {
		m_szURL = szURL;
	}

	public String getURL() {
		return m_szURL;
	}

	/**
	 * Decodes the whole buffer with no tag parsing; getDataBufferBytes below returns the field
	 * itself, so changes to that array show up here.
	 */
	public String getDataBuffer() {
		return new String(m_baDHTMLBuffer);
	}

	public byte[] getDataBufferBytes() {
		return m_baDHTMLBuffer;
	}

	public void setXSLName(String szName) {
		m_szXSLName = szName;
	}

	public String getXSLName() {
		return m_szXSLName;
	}

	/** 
	 * This method receives the TDES symmetric key and initialization vector
	 * as hex strings.
	 */
	public void setKeys(String szKey, String szInitVector) {
        // Both arguments are hex text decoded by TDESWrapper into raw key and
        // initialization-vector bytes.
        baKey = TDESWrapper.HexStringToBytes(szKey);
        baInitVector = TDESWrapper.HexStringToBytes(szInitVector);
	}

	/**
	 * Shortcut for MiscFunctions.urlTDESEncrypt() after session keys 
	 * have been set with setKeys().
	 */
	public String urlEncrypt(String szPlain) {
		return MiscFunctions.urlTDESEncrypt(szPlain, baKey, baInitVector);
	}
	
	public String getImageBufferLabel() {
		// The label is derived from the report locator and the current DXR page, so it changes
		// whenever either setter runs.
		return StatementNav.getImageBufferLabel(m_szReportLocator, m_lDXRPage);
	}

	/**
	 * Needs an existing session, because getSession(false) is used. Each call builds a new DXRWEB
	 * from the DXRJAVA_CFG_PATH attribute. A nonzero server error code is passed with the server
	 * info to ErrorDisplay, and false is returned so the caller can stop.
	 */
	final boolean getAnnotationsFromDXS(HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession(false);

		DXRWEB dxrweb = new DXRWEB((String)session.getAttribute("DXRJAVA_CFG_PATH"));
		String szIdentifier = (String)session.getAttribute("SITE_IDENTIFIER");
		// For example, site "SITE1" and user "bob" give "SITE1,bob"; without SITE_IDENTIFIER the
		// identifier is left as DXRWEB set it.
		if (szIdentifier != null)
			dxrweb.m_szIdentifier = szIdentifier+","+(String)session.getAttribute("UserName");

		// The vector is replaced before the error check, so after a failure it holds whatever
		// getAnnotations returned.
		m_vAnnotations = dxrweb.getAnnotations(m_szDrawer,m_szFolder,m_szReportLocator,m_lDXRPage);

		if (dxrweb.m_iServerErrorCode != 0) {
			System.out.println("getAnnotationsFromDXS() ERROR - server error code "+dxrweb.m_iServerErrorCode);
			
			new ErrorDisplay(request, response, dxrweb.m_iServerErrorCode, dxrweb.getDXServerInfo());
			return false;
		}

		return true;
	}
	
	public void setAnnotations(Vector vAnnots) {
		m_vAnnotations = vAnnots;
	}

	public Vector getAnnotations() {
		return m_vAnnotations;
	}
	
	public void setStickyNotes(Vector vStickyNotes) {
		m_vStickyNotes = vStickyNotes;
	}

	public Vector getStickyNotes() {
		return m_vStickyNotes;
	}
}
