/*
 * Carries one search's results and display settings to a page that renders them, plus the full
 * result set for indexed access. Page hits are read through a cursor: resetCounter sets it to
 * zero, each NextHit makes the next page hit current, and the per-hit getters then read that
 * current hit. Hits in the full set are reached by index through getHit and getReportLocator(int).
 * setKeys parses hex key material that urlEncrypt later hands to MiscFunctions for values placed
 * in links.
 */
package COM.sylelio.stmtservlets;

import COM.psiaustin.dxrweb.SearchHit;
import COM.psiaustin.dxrweb.SearchResultsData;
import COM.psiaustin.dxrweb.TDESWrapper;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Vector;

public class SearchResultsBean implements Serializable {

	/**
	 * Hits for the page being shown; NextHit, column labels and the hit counts read from here,
	 * while m_resultsAll holds the whole set.
	 */
	SearchResultsData m_resultsPage;
	SearchHit m_Hit;
	SearchHit m_LastHit;
	/**
	 * Index of the next page hit NextHit will read; starts at 0.
	 */
	int m_nCounter;
	int m_nOutput;
	int m_nResolution;
	int m_nMaxHits;
	String m_szIndexName;
	String m_szDrawer;
	String m_szFolder;
	String m_szReport;
	String m_szSearchCriteria;
	int m_nResultsPage;
	int m_nResultsPageCount;
	String m_szURL;
	byte[] baKey=null;
	byte[] baInitVector=null;
	int m_nHitsPerPage;
	SearchResultsData m_resultsAll;
	int m_nDXServerTotalHits;
	String[] szaBatchPrintValues = null;

    public SearchResultsBean() {
}

	public void setResults(SearchResultsData results) {
		m_resultsPage = results;
	}
	
	public void setResultsAll(SearchResultsData results) {
		m_resultsAll = results;
	}
	
	public SearchResultsData getResultsAll() {
		return m_resultsAll;
	}

	/**
	 * Reads the hit at the cursor, then advances it, so with three hits the calls read 0, 1 and 2,
	 * and a fourth throws ArrayIndexOutOfBoundsException from Vector.elementAt unless resetCounter
	 * runs first.
	 */
	public void NextHit() {
		m_Hit = (SearchHit)m_resultsPage.m_hits.elementAt(m_nCounter);
		m_nCounter++;
	}

	public String getIXRecord() {
		return new String(m_Hit.m_szIXRecord);
	}

	/**
	 * Any failure, such as no current hit before NextHit, comes back as error text instead of
	 * being thrown.
	 */
	public String getReportLocator() {
		try {
				return new String(m_Hit.m_szReportLocator);
			}
		catch (Exception e) {
			return "Error " + e + " trying to find report locator in hit";
			}
	}

	/**
	 * Reads from the full result set; a bad index or missing set yields an empty string.
	 */
	public String getReportLocator(int nIndex) {
		try {
				return new String(((SearchHit)m_resultsAll.m_hits.elementAt(nIndex)).m_szReportLocator);
			}
		catch (Exception e) {
			return "";
			}
	}

	public String getDrawerLocator() {
		try {
				return new String(m_Hit.m_szDrawerLocator);
			}
		catch (Exception e) {
			return "Error " + e + " trying to find drawer locator in hit";
			}
	}

	public String getFolderLocator() {
		try {
				return new String(m_Hit.m_szFolderLocator);
			}
		catch (Exception e) {
			return "Error " + e + " trying to find folder locator in hit";
			}
	}

	public void resetCounter() {
		m_nCounter = 0;
		}

	public long getDXRPage() {
		return m_Hit.m_lDXRPage;
		}

	/**
	 * With the hit at DXR page 120 and current page 3, this gives 120 - 3 + 1 = 118.
	 */
	public long getStartPage() {
		return (m_Hit.m_lDXRPage-m_Hit.m_lCurrentPage)+1;
		}

	public String getCurrentPage() {
		return Long.toString(m_Hit.m_lCurrentPage);
		}

	public long getTotalPages() {
		return m_Hit.m_lTotalPages;
		}

	/**
	 * Counts the hits held in this page's list, whereas getTotalDXRHits returns the total the
	 * results object reports.
	 */
	public int getTotalHits() {
		return m_resultsPage.m_hits.size();
		}	

	public int getTotalDXRHits() {
		return m_resultsPage.m_iTotalHits;
		}
		
	public int getHitsReturned() {
		return m_resultsPage.m_iHitsReturned;	
		}

	public String getIndexName() {
		return m_szIndexName;
		}
		
	public void setIndexName(String szIndexName) {
		m_szIndexName = szIndexName;
		}

	public int getOutputType() {
		return m_nOutput;
		}
		
	public void setOutputType(int nOutput) {
		m_nOutput = nOutput;
		}

	public int getResolution() {
		return m_nResolution;
		}
		
	public void setResolution(int nResolution) {
		m_nResolution = nResolution;
		}

	public int getMaxHits() {
		return m_nMaxHits;
		}
		
	public void setMaxHits(int nMaxHits) {
		m_nMaxHits = nMaxHits;
		}

	public int getDXServerTotalHits() {
		return m_nDXServerTotalHits;
		}
		
	public void setDXServerTotalHits(int nHits) {
		m_nDXServerTotalHits = nHits;
		}

	/**
	 * The one-argument URLEncoder.encode uses the platform default charset.
	 */
	public String encode(String szInstring) {
		return URLEncoder.encode(szInstring);
		}

	public String getDrawer() {
		return m_szDrawer;
		}
		
	public void setDrawer(String szDrawer) {
		m_szDrawer = szDrawer;
		}

	public String getFolder() {
		return m_szFolder;
		}
		
	public void setFolder(String szFolder) {
		m_szFolder = szFolder;
		}

	public String getReport() {
		return m_szReport;
		}
		
	public void setReport(String szReport) {
		m_szReport = szReport;
		}

	/**
	 * Writes the same field as setReport, so whichever runs last decides what getReport returns.
	 */
	public void setReportLocator(String szReport) {
		m_szReport = szReport;
		}

	public void setFolderLocator(String szFolder) {
		m_szFolder = szFolder;
		}
		
	public int getColumnCount() {
		return (m_resultsPage.m_VColumnLabels.size());
	}
	
	public String getColumnLabel(int nCol) {
		return (String)m_resultsPage.m_VColumnLabels.elementAt(nCol);
	}	
	
	/**
	 * nCol indexes the current hit's values in the same order as getColumnLabel(nCol).
	 */
	public String getIndexValue(int nCol) {
		return (String)m_Hit.m_VIndexInfo.elementAt(nCol);
	}
		
	public String getCriteria() {
		return m_szSearchCriteria;
		}

	public void setCriteria(String szSet) {
		m_szSearchCriteria = szSet;
		}
 
	public int getResultsPage() {
		return m_nResultsPage;
		}

	public void setResultsPage(int nResultsPage) {
		m_nResultsPage = nResultsPage;
		}

	public int getResultsPageCount() {
		return m_nResultsPageCount;
		}

	public void setResultsPageCount(int nResultsPageCount) {
		m_nResultsPageCount = nResultsPageCount;
		}

	public void setURL(String szURL) {
		m_szURL = szURL;
		}
		
	public String getURL() {
		return m_szURL;
		}

	public int getHitsPerPage() {
		return m_nHitsPerPage;
		}
		
	public void setHitsPerPage(int nHitsPerPage) {
		m_nHitsPerPage = nHitsPerPage;
		}
	
	public Vector getIndexInfo() {
		return m_Hit.m_VIndexInfo;
		}
	
	public SearchHit getHit(int nHit) {
		return (SearchHit)m_resultsAll.m_hits.elementAt(nHit);
		}
	
	public SearchHit getHitPage(int nHit) {
		return (SearchHit)m_resultsPage.m_hits.elementAt(nHit);
		}
	
	/**
	 * Must run before urlEncrypt, which otherwise passes a null key and vector.
	 */
	public void setKeys(String szKey, String szInitVector) {
		this.baKey = TDESWrapper.HexStringToBytes(szKey);
		this.baInitVector = TDESWrapper.HexStringToBytes(szInitVector);		
		}
	
	public String urlEncrypt(String szPlain) {
		return MiscFunctions.urlTDESEncrypt(szPlain, baKey, baInitVector);
		}

	public String[] getBatchPrintValues() {return szaBatchPrintValues;}
	public void setBatchPrintValues(String[] sza) {this.szaBatchPrintValues = sza;}
	
	}
