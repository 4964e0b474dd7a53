/*
 * Builds a per-session lookup table from session attributes. The VERIFY_SECURITY_INDEX and
 * VERIFY_SECURITY_FORMAT attributes become the defaults, and numbered
 * VERIFY_SECURITY_DRAWER_FOLDER entries are parsed into a list. Both lookups scan that list in
 * order and return the first match, or the default when nothing matches.
 */
package COM.sylelio.stmtservlets;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** 
 * This class holds the verify-security index and format settings per drawer
 * and folder. Data is read from the session once when the object is instantiated.
 */
public class VSManager 
{
	/**
	 * One parsed entry: drawer and folder are upper-cased, and format is null when the fourth
	 * token is absent.
	 */
	class VSInfo
	{
		protected String szDrawer;
		protected String szFolder;
		protected String szIndex;
		protected String szFormat;
	}

	String szDefaultIndex;
	String szDefaultFormat;

	Vector m_vInfoList;
	
	// Constructor
	public VSManager(HttpServletRequest request, HttpServletResponse response)
	{
		// Requires an existing session.
		HttpSession session = request.getSession(false);

		VSInfo vsi;
		Vector vInfoList = new Vector();
		StringTokenizer st;
		String szParam;

		String szVSIndex =(String) session.getAttribute("VERIFY_SECURITY_INDEX");
		if (szVSIndex != null)
			szDefaultIndex = szVSIndex;
		String szVSFormat =(String) session.getAttribute("VERIFY_SECURITY_FORMAT");
		if (szVSFormat != null)
			szDefaultFormat = szVSFormat;
		boolean bEnd = false;
		// Keys run from _00, _01 through _99, with i and j concatenated. Reading stops at the
		// first missing key, so with _00, _01 and _03 only the first two are read.
		for (int i=0;i<10;i++)
		{
			for (int j=0;j<10;j++)
			{
				szParam =(String) session.getAttribute("VERIFY_SECURITY_DRAWER_FOLDER_"+i+j);
				if (szParam == null)
				{
					bEnd = true;
					break;
				}

				vsi = new VSInfo();
				st = new StringTokenizer(szParam,",");
				// StringTokenizer skips empty tokens, so "A,,B" counts as two. Such an entry is
				// passed to ErrorDisplay with -1850 and skipped, and the scan goes on.
				if (st.countTokens() < 3)
				{
					System.out.println("VSManager -- The VERIFY_SECURITY_DRAWER_FOLDER keyword(s) "+
						"must have at least three parameters in the following format:  "+
						"drawer,folder,index with format being an optional fourth parameter");
					new ErrorDisplay(request, response, -1850);
					continue;
				}

				vsi.szDrawer = st.nextToken().toUpperCase();
				vsi.szFolder = st.nextToken().toUpperCase();
				vsi.szIndex = st.nextToken();
				if (st.hasMoreTokens())
					vsi.szFormat = st.nextToken();
				else
					vsi.szFormat = null;

				vInfoList.addElement(vsi);
			}

			if (bEnd)
				break;
		} 
		
		m_vInfoList = vInfoList;
	}

	// Method to get index set based upon drawer and folder
	String getVSIndex(String szDrawer, String szFolder)
	{
		for (int i=0;i<m_vInfoList.size();i++)
		{
			VSInfo vsi = (VSInfo) m_vInfoList.elementAt(i);
			// Matches by substring containment against the upper-cased arguments, so a stored
			// "PAYROLL" matches a drawer of "pay"; the earliest entry wins.
			if(vsi.szDrawer.indexOf(szDrawer.toUpperCase())!=- 1 && vsi.szFolder.indexOf(szFolder.toUpperCase())!=- 1)
				return(vsi.szIndex);
		}
		// Null if VERIFY_SECURITY_INDEX was not in the session.
		return(szDefaultIndex);
	}

   //Method to get format set based upon drawer and folder
	String getVSFormat(String szDrawer, String szFolder)
	{
		for (int i=0;i<m_vInfoList.size();i++)
		{
			VSInfo vsi = (VSInfo) m_vInfoList.elementAt(i);
			// A matched entry with no format returns null rather than falling back to the default.
			if(vsi.szDrawer.indexOf(szDrawer.toUpperCase())!=- 1 && vsi.szFolder.indexOf(szFolder.toUpperCase())!=- 1)
				return(vsi.szFormat);
		}
		return(szDefaultFormat);
	}
}
