package COM.sylelio.stmtservlets;

import COM.psiaustin.dxrweb.DXRWEB;
import COM.psiaustin.dxrweb.SearchRequestData;
import COM.psiaustin.dxrweb.SearchResultsData;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
* JSPSupport
* Wrap DXRWEB in a class of static utility functions, for use in JSP files
* To Use: import COM.sylelio.stmtservlets.JSPSupport
* To Call: JSPSupport.[function-name]([<parameter1>, <parameter2>, ...]);
*/

public class JSPSupport {

/**
* findCommonIndexes
* Find the indexes common to all the given folders
*/

	public static final Vector findCommonIndexes(HttpSession session, String szDrawer, Vector vFolders) {
		DXRWEB dxrweb = new DXRWEB((String)(session.getAttribute("DXRJAVA_CFG_PATH")));
		String szIdentifier = (String)(session.getAttribute("SITE_IDENTIFIER"));
		if (szIdentifier != null) dxrweb.m_szIdentifier = szIdentifier + "," +
			(String)(session.getAttribute("UserName"));

		Vector vaIndexes[] = new Vector[vFolders.size()]; // Array of Vectors of Folder Indexes
		Vector vCommonIndexes = new Vector(); // Vector of Common Indexes

		// Build the Array of Vectors of Folder Indexes
		for (int f=0; f < vFolders.size(); f++) {
			dxrweb.m_iServerErrorCode = 0;
			vaIndexes[f] = dxrweb.getITB(szDrawer, (String)(vFolders.elementAt(f)));
			if (dxrweb.m_iServerErrorCode != 0 || vaIndexes[f] == null) vaIndexes[f] = new Vector();
		}

		// Find the common indexes (Traverse all Folder Index lists - skip any that don't match)
		for (int i=0; i < vaIndexes[0].size(); i++) {
			String szIndex = (String)(vaIndexes[0].elementAt(i));
			boolean bFound = true; // Assume this index will be found in all lists

			// Check the other lists for the current index
			for (int j=1; j < vaIndexes.length; j++) {
				boolean bFoundHere = false; // Assume current list doesn't have the index
				
				// Traverse the current index list to try to match the given index
				for (int k=0; k < vaIndexes[j].size(); k++) {
					// If the given index is in this list, then carry on - otherwise, move to end of outer loop
					if ( szIndex.equals((String)(vaIndexes[j].elementAt(k))) ) {
						bFoundHere = true; // Found a match
						break;
					}
				}
				// Check for a match in the current index list
				if (!bFoundHere) {
					bFound = false; // Didn't find the index in one of the lists - move on
					break; // No need to search any more index lists
				}
			}

			// If the index was found in all lists, add it to the common list
			if (bFound) vCommonIndexes.addElement(szIndex);
		} // End index matching loop

		return vCommonIndexes;
	}

/**
* findCommonReports
* Find the reports common to all the given folders
*/

	public static final Vector findCommonReports(HttpSession session, String szDrawer, Vector vFolders) {
		DXRWEB dxrweb = new DXRWEB((String)(session.getAttribute("DXRJAVA_CFG_PATH")));
		String szIdentifier = (String)(session.getAttribute("SITE_IDENTIFIER"));
		if (szIdentifier != null) dxrweb.m_szIdentifier = szIdentifier + "," +
			(String)(session.getAttribute("UserName"));

		Vector vaReports[] = new Vector[vFolders.size()]; // Array of Vectors of Folder Reports
		Vector vCommonReports = new Vector(); // Vector of Common Reports

		// Build the Array of Vectors of Folder Reports
		for (int f=0; f < vFolders.size(); f++) {
			dxrweb.m_iServerErrorCode = 0;
			vaReports[f] = dxrweb.getReports(szDrawer, (String)(vFolders.elementAt(f)));
			if (dxrweb.m_iServerErrorCode != 0 || vaReports[f] == null) vaReports[f] = new Vector();
		}

		// Find the common reports (Traverse all Folder Report lists - skip any that don't match)
		for (int i=0; i < vaReports[0].size(); i++) {
			String szReport = (String)(vaReports[0].elementAt(i));
			boolean bFound = true; // Assume this report will be found in all lists

			// Check the other lists for the current report
			for (int j=1; j < vaReports.length; j++) {
				boolean bFoundHere = false; // Assume current list doesn't have the report
				
				// Traverse the current report list to try to match the given report
				for (int k=0; k < vaReports[j].size(); k++) {
					// If the given report is in this list, then carry on - otherwise, move to end of outer loop
					if ( szReport.equals((String)(vaReports[j].elementAt(k))) ) {
						bFoundHere = true; // Found a match
						break;
					}
				}
				// Check for a match in the current report list
				if (!bFoundHere) {
					bFound = false; // Didn't find the report in one of the lists - move on
					break; // No need to search any more report lists
				}
			}

			// If the report was found in all lists, add it to the common list
			if (bFound) vCommonReports.addElement(szReport);
		} // End report matching loop

		return vCommonReports;
	}

/**
* getIndexes
*/

	public static final Vector getIndexes(HttpSession session, String szDrawer, String szFolder) {
		DXRWEB dxrweb = new DXRWEB((String)(session.getAttribute("DXRJAVA_CFG_PATH")));
		String szIdentifier = (String)(session.getAttribute("SITE_IDENTIFIER"));
		if (szIdentifier != null) dxrweb.m_szIdentifier = szIdentifier + "," +
			(String)(session.getAttribute("UserName"));

		dxrweb.m_iServerErrorCode = 0;
		return dxrweb.getITB(szDrawer, szFolder);
	}

/**
* getIndexes (for a Report)
*/

	public static final Vector getIndexes(HttpSession session, String szDrawer, String szFolder, String szReport) {
		DXRWEB dxrweb = new DXRWEB((String)(session.getAttribute("DXRJAVA_CFG_PATH")));
		String szIdentifier = (String)(session.getAttribute("SITE_IDENTIFIER"));
		if (szIdentifier != null) dxrweb.m_szIdentifier = szIdentifier + "," +
			(String)(session.getAttribute("UserName"));

		dxrweb.m_iServerErrorCode = 0;
		return dxrweb.getITB(szDrawer, szFolder, szReport);
	}

/**
* getDrawers
*/

	public static final Vector getDrawers(HttpSession session) {
		DXRWEB dxrweb = new DXRWEB((String)(session.getAttribute("DXRJAVA_CFG_PATH")));
		String szIdentifier = (String)(session.getAttribute("SITE_IDENTIFIER"));
		if (szIdentifier != null) dxrweb.m_szIdentifier = szIdentifier + "," +
			(String)(session.getAttribute("UserName"));

		dxrweb.m_iServerErrorCode = 0;
		return dxrweb.getDrawers();
	}

/**
* getFolders
*/

	public static final Vector getFolders(HttpSession session, String szDrawer) {
		DXRWEB dxrweb = new DXRWEB((String)(session.getAttribute("DXRJAVA_CFG_PATH")));
		String szIdentifier = (String)(session.getAttribute("SITE_IDENTIFIER"));
		if (szIdentifier != null) dxrweb.m_szIdentifier = szIdentifier + "," +
			(String)(session.getAttribute("UserName"));

		if (szDrawer == null) szDrawer = (String)(session.getAttribute("SETDRAWER"));

		dxrweb.m_iServerErrorCode = 0;
		return dxrweb.getFolders(szDrawer);
	}

/**
* getReports
*/

	public static final Vector getReports(HttpSession session, String szDrawer, String szFolder) {
		DXRWEB dxrweb = new DXRWEB((String)(session.getAttribute("DXRJAVA_CFG_PATH")));
		String szIdentifier = (String)(session.getAttribute("SITE_IDENTIFIER"));
		if (szIdentifier != null) dxrweb.m_szIdentifier = szIdentifier + "," +
			(String)(session.getAttribute("UserName"));

		if (szDrawer == null) szDrawer = (String)(session.getAttribute("SETDRAWER"));
		if (szFolder == null) szFolder = (String)(session.getAttribute("SETFOLDER"));

		dxrweb.m_iServerErrorCode = 0;
		return dxrweb.getReports(szDrawer, szFolder);
	}

/**
* doSearch
*/

	public static final SearchResultsData doSearch(HttpSession session, SearchRequestData srchRequest) {
		DXRWEB dxrweb = new DXRWEB((String)(session.getAttribute("DXRJAVA_CFG_PATH")));
		String szIdentifier = (String)(session.getAttribute("SITE_IDENTIFIER"));
		if (szIdentifier != null) dxrweb.m_szIdentifier = szIdentifier + "," +
			(String)(session.getAttribute("UserName"));

		dxrweb.m_iServerErrorCode = 0;
		SearchResultsData srchResults = null;
		try {
			srchResults = dxrweb.SearchRequest(srchRequest);
		}
		catch (Exception e) {
			// No Action
		}

		return srchResults;
	}

/**
* dbQuery
*/

	public static final Vector dbQuery(HttpServletRequest request, HttpServletResponse response, String szKeywordPrefix,
			String szQuery) {
		DBConnection dbc = SessionManager.dbManager.getDBConnection(request, response, szKeywordPrefix);
		if (dbc == null) {
			System.out.println("dbQuery() ERROR - dbManager.getDBConnection() returned null");
			return null;
		}

		Vector vResults = new Vector();
		try {
			System.out.println("dbQuery() - Executing Query: " + szQuery);
			ResultSet rs = dbc.executeQuery(szQuery);
			while (rs.next()) vResults.addElement(rs.getString(1)); // Assume one column of results in table
		}
		catch (Exception e) {
			System.out.println("dbQuery() ERROR - during Vector build > " + e);
			return null;
		}
		finally {
			dbc.cleanup();
		}

		return vResults;
	}

/**
* dbQueryMultiColumn
*/

	public static final Vector[] dbQueryMultiColumn(HttpServletRequest request, HttpServletResponse response, String szKeywordPrefix,
			String szQuery) {
		DBConnection dbc = SessionManager.dbManager.getDBConnection(request, response, szKeywordPrefix);
		if (dbc == null) {
			System.out.println("dbQueryMultiColumn() ERROR - dbManager.getDBConnection() returned null");
			return null;
		}

		Vector[] vaResults = null;
		try {
			System.out.println("dbQueryMultiColumn() - Executing Query: " + szQuery);
			ResultSet rs = dbc.executeQuery(szQuery);
			ResultSetMetaData rsmd = rs.getMetaData();
			int nColCount = rsmd.getColumnCount(); // Assume ONE or MORE columns of results in table
			vaResults = new Vector[nColCount];
			for (int i=0; i < nColCount; i++) vaResults[i] = new Vector();
			while (rs.next()) for (int i=0; i < nColCount; i++) {
				vaResults[i].addElement(rs.getString(i+1));
			}
		}
		catch (Exception e) {
			System.out.println("dbQueryMultiColumn() ERROR - during Vector[] build > " + e);
			return null;
		}
		finally {
			dbc.cleanup();
		}

		return vaResults;
	}

/**
* dbQueryMakeCSV
*/

	public static final String dbQueryMakeCSV(HttpServletRequest request, HttpServletResponse response,
			String szKeywordPrefix, String szQuery, String szDelimiter, String szLineDelimiter,
			boolean bUseQuotes, boolean bIncludeColumnNames) {
		DBConnection dbc = SessionManager.dbManager.getDBConnection(request, response, szKeywordPrefix);
		if (dbc == null) {
			System.out.println("dbQueryMakeCSV() ERROR - dbManager.getDBConnection() returned null");
			return null;
		}

		StringBuffer sbReturn = new StringBuffer();
		try {
			System.out.println("dbQueryMakeCSV() - Executing Query: " + szQuery);
			ResultSet rs = dbc.executeQuery(szQuery);
			ResultSetMetaData rsmd = rs.getMetaData();
			int nColCount = rsmd.getColumnCount();
			if (bIncludeColumnNames) {
				for (int i=0; i < nColCount; i++) {
					if (bUseQuotes) sbReturn.append('"');
					sbReturn.append(rsmd.getColumnName(i+1));
					if (bUseQuotes) sbReturn.append('"');
					if (i < (nColCount-1)) sbReturn.append(szDelimiter);
				}
				sbReturn.append(szLineDelimiter);
			}
			while (rs.next()) {
				for (int i=0; i < nColCount; i++) {
					if (bUseQuotes) sbReturn.append('"');
					sbReturn.append(rs.getString(i+1));
					if (bUseQuotes) sbReturn.append('"');
					if (i < (nColCount-1)) sbReturn.append(szDelimiter);
				}
				sbReturn.append(szLineDelimiter);
			}
		}
		catch (Exception e) {
			System.out.println("dbQueryMakeCSV() ERROR - during CSV build > " + e);
			return null;
		}
		finally {
			dbc.cleanup();
		}

		return sbReturn.toString();
	}

/**
* dbUpdate
*/

	public static final boolean dbUpdate(HttpServletRequest request, HttpServletResponse response, String szKeywordPrefix,
			String szUpdate) {
		DBConnection dbc = SessionManager.dbManager.getDBConnection(request, response, szKeywordPrefix, true);
		if (dbc == null) {
			System.out.println("dbUpdate() ERROR - dbManager.getDBConnection() returned null");
			return false;
		}

		boolean bSuccess = true;
		try {
			System.out.println("dbUpdate() - Executing Update: " + szUpdate);
			dbc.executeUpdate(szUpdate);
		}
		catch (Exception e) {
			bSuccess = false;
		}

		dbc.cleanup();

		// Log the DB Update To The LogFile
		HttpSession session = request.getSession(false);
		MiscFunctions.logPrintln(request, "DB_JSP_UPDATE," + (String)(session.getAttribute("UserName")) + "," + szUpdate);

		// Log the DB Update To The DB
		Object[] logValues = new Object[LogDB.COLUMNS.length];
		logValues[LogDB.ACTION] = "DB Update JSPSupport";
		logValues[LogDB.SQL_1] = szUpdate;
		LogDB.addEntry(request, logValues);

		return bSuccess;
	}

/**
* dbGetColumns
*/

	public static final Vector dbGetColumns(HttpServletRequest request, HttpServletResponse response, String szKeywordPrefix,
			String szTable) {
		DBConnection dbc = SessionManager.dbManager.getDBConnection(request, response, szKeywordPrefix);
		if (dbc == null) {
			System.out.println("dbQuery() ERROR - dbManager.getDBConnection() returned null");
			return null;
		}

		Vector vResults = new Vector();
		String szQuery = "show columns from " + szTable;
		try {
			System.out.println("dbGetColumns() - Executing Query: " + szQuery);
			ResultSet rs = dbc.executeQuery(szQuery);
			while (rs.next()) vResults.addElement(rs.getString(1)); // Column names are in the first column
		}
		catch (Exception e) {
			System.out.println("dbGetColumns() ERROR - during Vector build > " + e);
			return null;
		}
		finally {
			dbc.cleanup();
		}

		return vResults;
	}

/**
* getCookieValue
*/

	public static final String getCookieValue(HttpServletRequest request, String szName) {
		Cookie cookies[] = request.getCookies();
		if (cookies == null) return null;

		for (int i=0; i < cookies.length; i++) {
			String szCookieName = cookies[i].getName();
			if (szCookieName.equals(szName)) return cookies[i].getValue();
		}

		return null;
	}

/**
* emailMessage
*/

	public static final boolean emailMessage(HttpServletRequest request, String szRecipient, String szSubject,
			String szBody) {
		HttpSession session = request.getSession(false);
		String szSender = null;
		if (szRecipient == null) szRecipient = (String)(session.getAttribute("email"));

		int nResult = MiscFunctions.emailMessage(request, null, szRecipient, szSubject, szBody);
		if (nResult == 0) return true;
		return false;
	}

/**
* callErrorPage
*/

	public static final void callErrorPage(HttpServletRequest request, HttpServletResponse response, int nErrorCode) {
		new ErrorDisplay(request, response, nErrorCode);
	}

/**
* getServerStatistic
*/

	public static final String getServerStatistic(HttpServletRequest request,
			HttpServletResponse response, String szStatistic)
	{
		HttpSession session = request.getSession(false);
		DXRWEB dxrweb = new DXRWEB((String)(session.getAttribute("DXRJAVA_CFG_PATH")));
		String szIdentifier = (String)(session.getAttribute("SITE_IDENTIFIER"));
		if (szIdentifier != null) dxrweb.m_szIdentifier = szIdentifier + "," +
			(String)(session.getAttribute("UserName"));

		String szCommandString = "/ST" + szStatistic;
		byte baBuffer[] = dxrweb.sendCommandDirect(szCommandString);
		String szBuffer = "";
		if (dxrweb.m_iServerErrorCode != 0) {
			System.out.println("getServerStatistic() ERROR - DXServer returned an error");
			// Display an Error Page
			new ErrorDisplay(request, response, dxrweb.m_iServerErrorCode);
			return null;
		}
		else szBuffer = new String(baBuffer);

		return szBuffer;
	}

} // Close class JSPSupport
