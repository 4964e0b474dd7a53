/*
 * Fetches the two images of a check picked from a statement search hit and hands them to a JSP.
 * getCheck reads the earlier search from the session and derives the account from the chosen hit.
 * It then runs a second index search on the matching MCF report to get the check's fixed-width
 * info line. That line passes through buildRequestXML, wrapSOAP, doTransaction and parseOutputXML
 * in that order; each helper returns null on failure, and getCheck maps each null or missing value
 * to its own ErrorDisplay code. main runs the same four helpers from the command line and saves
 * each stage to a file.
 */
package COM.sylelio.stmtservlets;

import COM.psiaustin.dxrweb.DXRWEB;
import COM.psiaustin.dxrweb.SearchHit;
import COM.psiaustin.dxrweb.SearchRequestData;
import COM.psiaustin.dxrweb.SearchResultsData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.impl.dv.util.Base64;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Instances keep no fields, so one object can serve any number of calls; the only shared state is
 * the pair of static date formats below.
 */
public class CheckArchive
{
	/**
	 * Invoked by the stmt receiving servlet
	 */
	public boolean getCheck(HttpServletRequest request, HttpServletResponse response)
	{	
		// Returns true only after ViewCheck is called with the images. Every failure path first
		// builds an ErrorDisplay with a distinct negative code and returns false. Any exception
		// thrown below, such as from a missing session or attribute, ends in the catch with -4299.
		try
		{
			// With false no session is created; if none exists, session is null and the first
			// getAttribute call throws into the outer catch.
			HttpSession session = request.getSession(false);

			System.out.println("getCheck() - Looking for hit..");

			// srkey suffixes the session attribute names, so several stored searches can coexist;
			// with no parameter the empty suffix selects the plain names.
			String szURLKey = request.getParameter("srkey");
			if (szURLKey == null)
				szURLKey = "";

			SearchRequestData prevSrchRequest = (SearchRequestData) session.getAttribute
				("SearchRequestData" + szURLKey);
			SearchResultsData prevSrchResults = (SearchResultsData) session.getAttribute
				("SearchResultsData" + szURLKey);

			if (prevSrchResults == null)
			{
				System.out.println("getCheck() ERROR - Getting SearchResultsData" + szURLKey 
					+ " from session");
				new ErrorDisplay(request, response, -4209);
				return false;
			}

			int nHit = 0;
			// A missing or non-numeric hit parameter leaves nHit at 0.
			try
			{
				nHit = Integer.parseInt(request.getParameter("hit"));
			}
			catch (Exception e)
			{
			}

			// Clamps the index into 0..hitsReturned-1: with 5 hits, hit=9 becomes 4 and hit=-2
			// becomes 0. With zero hits the upper clamp gives -1, and elementAt throws into the
			// outer catch.
			if (nHit < 0)
				nHit = 0;
			if (nHit >= prevSrchResults.m_iHitsReturned)
				nHit = prevSrchResults.m_iHitsReturned - 1;
			
			SearchHit hit = (SearchHit) prevSrchResults.m_hits.elementAt(nHit);

			// Assumption:  The Account Index field names will be the same for MICR parse and MCF.

			String szAccountIndex = (String) session.getAttribute("ATLANTAIP_ACCOUNT_INDEX");

			// Determine the hit field value for the field "ATLANTAIP_ACCOUNT_INDEX"
			int nColumn = prevSrchResults.m_VColumnLabels.indexOf(szAccountIndex);
			// indexOf compares labels with equals, so the field name held in the session must
			// match a column label exactly.
			if (nColumn == -1)
			{
				System.out.println("getCheck() ERROR - can't find ATLANTAIP_ACCOUNT_INDEX in results: "
					+ " " + szAccountIndex);
				new ErrorDisplay(request, response, -4201);
				return false;
			}

			// The value holds a three-character prefix before the account number, which is dropped
			// next: a value XYZ12345 yields 12345, and a value shorter than three characters
			// throws.
			String szAccount = (String) hit.m_VIndexInfo.elementAt(nColumn);
			System.out.println("getCheck() - Found account/type = " + szAccount);

			// Extract the account number
			szAccount = szAccount.substring(3);
			System.out.println("getCheck() - Account = " + szAccount);

			String szMCFAccountIndex = (String) session.getAttribute("ATLANTAIP_CHECKS_MCF_ACCOUNT_INDEX");
			String szMCFCheckNoIndex = (String) session.getAttribute("ATLANTAIP_CHECKS_MCF_CHECKNO_INDEX");
			String szMCFCheckInfoIndex = (String) session.getAttribute("ATLANTAIP_CHECKS_MCF_CHECKINFO_INDEX");
				
			// checkno is taken from the request as is and used both in the MCF criteria and in the
			// debug file name below.
			String szCheckNO = request.getParameter("checkno");

			// Search MCFs for details of this check

			SearchRequestData searchRequest = new SearchRequestData();
				
			// These don't change
			searchRequest.m_szDrawer = prevSrchRequest.m_szDrawer;
			searchRequest.m_szFolder = prevSrchRequest.m_szFolder;

			// The MCF report locator is the statement report locator with its last 3 characters replaced by "MCF"
			String szRpt = new String(hit.m_szReportLocator);
			// Example: locator ABC123STM becomes ABC123MCF; a locator shorter than three
			// characters throws.
			searchRequest.m_szListReports = szRpt.substring(0, szRpt.length() - 3) + "MCF";

			// Search criteria:  account# = this account, check# = this check# (quoted, as IndexSearch quotes values)
			searchRequest.m_szSearchCriteria = szMCFAccountIndex + "=000000" + szAccount + ",";
			// The account gets six leading zeros and the terms are comma-separated. With account
			// 12345 the criteria read <account field>=00000012345,<check field>=<quoted check
			// number>,<info field>=*.
			searchRequest.m_szSearchCriteria += szMCFCheckNoIndex + "=" + IndexSearch.doQuotesProper(szCheckNO) + ",";
			searchRequest.m_szSearchCriteria += szMCFCheckInfoIndex + "=*";

			// Search!
			System.out.println("getCheck() - Searching..");
			// The search client is configured from the path stored in the session.
			DXRWEB dxrweb = new DXRWEB((String) session.getAttribute("DXRJAVA_CFG_PATH"));


			String szIdentifier = (String) session.getAttribute("SITE_IDENTIFIER");
			// The identifier is set only when the site identifier exists, and then takes the form
			// site,user.
			if (szIdentifier != null)
			{
				dxrweb.m_szIdentifier = szIdentifier + "," + (String) session.getAttribute("UserName");
			}
				
			SearchResultsData srchResults = dxrweb.SearchRequest(searchRequest);

			// Server code 11 is reported as no hits with its own error code; any other nonzero
			// code is a general search error.
			if (dxrweb.m_iServerErrorCode == 11)
			{
				System.out.println("getCheck() - Check Info search returned no hits");
				new ErrorDisplay(request, response, -4202);
				return false;
			}

			if (dxrweb.m_iServerErrorCode != 0)
			{
				System.out.println("getCheck() - Check Info search error " + dxrweb.m_iServerErrorCode);
				new ErrorDisplay(request, response, -4203);
				return false;
			}

			// Only the first hit is used; any further rows matched for this account and check are
			// ignored.
			SearchHit hitCheck = (SearchHit) srchResults.m_hits.elementAt(0);

			// Get the "Check Info" field value.  This is how we identify the check for CheckArchive.
			int nInfoColumn = srchResults.m_VColumnLabels.indexOf(szMCFCheckInfoIndex);
			if (nInfoColumn == -1)
			{
				System.out.println("getCheck() ERROR - can't find check info index in results: "
					+ " " + szMCFCheckInfoIndex);
				new ErrorDisplay(request, response, -4204);
				return false;
			}

			// This fixed-width line is what buildRequestXML slices by character position.
			String szCheckInfo = (String) hitCheck.m_VIndexInfo.elementAt(nInfoColumn);
			System.out.println("getCheck() - Preparing to call web service.  Check info = " + szCheckInfo);

			// Retrieve the 2 check images
			String szURL = (String) session.getAttribute("ATLANTAIP_CHECKS_URL");
			String szCIN = (String) session.getAttribute("ATLANTAIP_CHECKS_CIN");
			String szPrincipalID = (String) session.getAttribute("ATLANTAIP_CHECKS_PRINCIPAL_ID");
			String szPrincipalPWD = (String) session.getAttribute("ATLANTAIP_CHECKS_PRINCIPAL_PWD");
			// The principal ID, password and CIN all come from session attributes.
			byte[] baInput = buildRequestXML(szPrincipalID, szPrincipalPWD, szCIN, szCheckInfo);
			if (baInput == null)
			{
				System.out.println("getCheck() - buildRequestXML returned null");
				new ErrorDisplay(request, response, -4211);
				return false;
			}
			
			byte[] baSOAP = wrapSOAP(baInput);

			// Save the request XML for debugging, its principal password masked
			String szDebugPath = (String) session.getAttribute("WARCfgBasePath");
			String szDebugFilename = "DEBUG_CHECK_ARCHIVE_INPUT_XML_" + szAccount+ "_" + szCheckNO + "_" +
				System.currentTimeMillis() + ".xml";
			// getName drops any directory part, so the name equals itself only when the account
			// and check number add no path separator. Otherwise nothing is written and the flow
			// goes on.
			if (new File(szDebugFilename).getName().equals(szDebugFilename))
			{
				// The debug path is joined without a separator, so it must end with one. The regex
				// replaces the text from <PrincipalPWD> up to the next < with asterisks.
				writeFile(szDebugPath+szDebugFilename,
					new String(baInput).replaceAll("<PrincipalPWD>[^<]*<", "<PrincipalPWD>********<").getBytes());
			}
			else
			{
				System.out.println("getCheck() - Request XML not saved, invalid file name: " + szDebugFilename);
			}

			// The wrapped SOAP bytes are sent, not the bare request saved above.
			byte[] baOutput = doTransaction(szURL, baSOAP);
			if (baOutput == null)
			{
				System.out.println("getCheck() - doTransaction returned null");
				new ErrorDisplay(request, response, -4212);
				return false;
			}

			Vector vGifs = parseOutputXML(baOutput);
			if (vGifs == null)
			{
				System.out.println("getCheck() - parseOutputXML returned null");
				new ErrorDisplay(request, response, -4213);
				return false;
			}

			// Pass the images to ViewCheck.jsp through the session
			String szIbuf = "CHECK-" + System.currentTimeMillis() + "-";
			// The millisecond prefix makes the names distinct per call. Only the prefix goes to
			// ViewCheck as ibuf; the two attributes are named by appending 1 and 2.
			session.setAttribute(szIbuf+"1", (byte[]) vGifs.elementAt(0));
			session.setAttribute(szIbuf+"2", (byte[]) vGifs.elementAt(1));

			MiscFunctions.callJSP(request, response, "ViewCheck", "ibuf=" + szIbuf);
			
			return true;
		}
		catch (Exception e)
		{
			System.out.println("getCheck() ERROR > " + e);
			new ErrorDisplay(request, response, -4299);
			return false;
		}
	}

	/**
	 * Builds the inquiry document from fixed character positions of the info line and returns it
	 * serialized with no XML declaration. Any exception, including a line shorter than 146
	 * characters, gives null.
	 */
	byte[] buildRequestXML(String szPrincipalID, String szPrincipalPWD, String szCIN, String szConcatIndex)
	{
		try
		{
			System.out.println("buildRequestXML() - Parsing " + szConcatIndex);

			// Positions are zero-based and end-exclusive: date 138-145 (8 chars), account 19-35
			// (17), serial 36-50 (15), amount 51-62 (12), routing 63-71 (9), transaction code
			// 72-77 (6).
			String szCYC = szConcatIndex.substring(138, 146);
			// Eight digits YYYYMMDD become YYYY-MM-DD, the form sent in the Date element.
			String szFormattedCYC = szCYC.substring(0,4) + '-' + szCYC.substring(4,6) + '-' + szCYC.substring(6,8);
			String szF_B = "FB";
			String szSEQ = "0";
			String szAMT = szConcatIndex.substring(51, 63);
			String szTRN = szConcatIndex.substring(72, 78);
			String szACC = szConcatIndex.substring(19, 36);
			String szRTN = szConcatIndex.substring(63, 72);
			String szSER = szConcatIndex.substring(36, 51);

			// Generate unique request ID
			String szUniqueID = "VENDORCO-"+System.currentTimeMillis();

			// Generate ISO8601-formatted date and time
			String szDateTime = formatDateTimeISO8601(new Date());

			System.out.println("buildRequestXML() - Building DocumentInquiry XML..");

			// Begin building DOM XML
			Document doc = new DocumentImpl();

			// <fiAPI>
			Element elFiAPI = doc.createElement("fiAPI");
			// The namespace declarations are set as plain attributes on a non-namespace DOM, so
			// the serializer writes them as given.
			elFiAPI.setAttribute("xmlns", "http://integration.fiapi.com");
			elFiAPI.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			elFiAPI.setAttribute("xmlns:xenc", "http://www.w3.org/2001/04/xmlenc#");
			elFiAPI.setAttribute("xsi:schemaLocation", "http://integration.fiapi.com fiDocumentInquiry.xsd");
			doc.appendChild(elFiAPI);

				// <fiHeader>
				Element elFiHeader = doc.createElement("fiHeader");
				elFiHeader.setAttribute("Version", "2.0");
				elFiAPI.appendChild(elFiHeader);

					// <Service>
					Element elService = doc.createElement("Service");
					elService.setAttribute("Version", "1.0");
					elService.setAttribute("Name", "FiservArchiveAccessAPI");
					elFiHeader.appendChild(elService);
	
						// <DateTime>
						Element item = doc.createElement("DateTime");
						item.appendChild(doc.createTextNode(szDateTime));
						elService.appendChild(item);

						// <UUID>
						item = doc.createElement("UUID");
						// The same millisecond-based ID fills UUID here and SessionID and
						// RequestID below.
						item.appendChild(doc.createTextNode(szUniqueID));
						elService.appendChild(item);

					// <Security>
					Element elSecurity = doc.createElement("Security");
					elFiHeader.appendChild(elSecurity);
						
						// <AuthenticationMaterial>
						Element elAuthenticationMaterial = doc.createElement("AuthenticationMaterial");
						elSecurity.appendChild(elAuthenticationMaterial);

							// <PrincipalPWD>
							item = doc.createElement("PrincipalPWD");
							// The password goes in as plain text; getCheck masks it only in its
							// debug copy.
							item.appendChild(doc.createTextNode(szPrincipalPWD));
							elAuthenticationMaterial.appendChild(item);

						// <PrincipalID>
						item = doc.createElement("PrincipalID");
						item.appendChild(doc.createTextNode(szPrincipalID));
						elSecurity.appendChild(item);
				
					// <Client>
					Element elClient = doc.createElement("Client");
					elClient.setAttribute("Version", "1.0");
					elFiHeader.appendChild(elClient);
	
						// <VendorID>
						item = doc.createElement("VendorID");
						item.appendChild(doc.createTextNode("VENDORCO"));
						elClient.appendChild(item);

						// <AppID>
						item = doc.createElement("AppID");
						item.appendChild(doc.createTextNode("CWS"));
						elClient.appendChild(item);

						// <OrgID>
						item = doc.createElement("OrgID");
						item.appendChild(doc.createTextNode(szCIN));
						elClient.appendChild(item);

						// <SessionID>
						item = doc.createElement("SessionID");
						item.appendChild(doc.createTextNode(szUniqueID));
						elClient.appendChild(item);

					// <DataSource>
					Element elDataSource = doc.createElement("DataSource");
					elFiHeader.appendChild(elDataSource);

						// <URI>
						Element elURI = doc.createElement("URI");
						// URI is left empty.
						elDataSource.appendChild(elURI);

				// <Request>
				Element elRequest = doc.createElement("Request");
				elRequest.setAttribute("TypeOfRequest", "DocumentInquiryRq");
				elRequest.setAttribute("RequestID", szUniqueID);
				elRequest.setAttribute("Echo", "0");
				elFiAPI.appendChild(elRequest);

					// <Date>
					item = doc.createElement("Date");
					item.appendChild(doc.createTextNode(szFormattedCYC));
					elRequest.appendChild(item);

					// <Class>
					item = doc.createElement("Class");
					item.appendChild(doc.createTextNode("Check"));
					elRequest.appendChild(item);

					// <Type>
					item = doc.createElement("Type");
					item.appendChild(doc.createTextNode("GetImage"));
					elRequest.appendChild(item);

					// Each makeCondition call adds an EQ condition. The sequence number is always
					// 0, and the other values are the raw substrings, with any padding kept.
					elRequest.appendChild(makeCondition(doc, "ItemSeqNum", szSEQ));

					elRequest.appendChild(makeCondition(doc, "CheckAmt", szAMT));

					elRequest.appendChild(makeCondition(doc, "TransCode", szTRN));

					elRequest.appendChild(makeCondition(doc, "AccountNum", szACC));

					elRequest.appendChild(makeCondition(doc, "TrRoutNum", szRTN));
				
					elRequest.appendChild(makeCondition(doc, "SerialNum", szSER));

					// <RequestData>
					Element elRequestData = doc.createElement("RequestData");
					elRequestData.setAttribute("ID", "1");
					elRequestData.setAttribute("Name", "1");
					elRequestData.setAttribute("Date", "1");
					elRequestData.setAttribute("Class", "1");
					elRequestData.setAttribute("Type", "1");
					elRequest.appendChild(elRequestData);

						// <Page>
						item = doc.createElement("Page");
						// Asks for page 1 in gif format with view FB; parseOutputXML expects the
						// reply to hold exactly two Page elements.
						item.setAttribute("View", "FB");
						item.setAttribute("Format", "gif");
						item.appendChild(doc.createTextNode("1"));
						elRequestData.appendChild(item);

					// <RequestMetaData>
					Element elRequestMetaData = doc.createElement("RequestMetaData");
					elRequest.appendChild(elRequestMetaData);

			System.out.println("buildRequestXML() - Serializing XML..");

			// Now "serialize" the XML
			OutputFormat format = new OutputFormat(doc);
			format.setIndenting(true);
			format.setIndent(2);
			// No declaration is written because wrapSOAP embeds this result as text inside its
			// envelope.
			format.setOmitXMLDeclaration(true);

			// Create an OutputStream for the XMLSerializer to write to.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Now create the actual serializer & serialize!
			XMLSerializer serializer = new XMLSerializer(baos, format);
			serializer.asDOMSerializer();
			serializer.serialize(doc.getDocumentElement());
	
			return baos.toByteArray();

		} // try
		catch (Exception e)
		{
			System.out.println("buildRequestXML() ERROR > " + e);
			return null;
		}
	} // buildRequestXML()

	/**
	 * Embeds the request XML as escaped text in a SOAP envelope around a SubmitRequest call and
	 * returns the serialized envelope, or null on any exception.
	 */
	byte[] wrapSOAP(byte[] baRequestXML)
	{
		try
		{
			System.out.println("wrapSOAP()");

			// Escape <, > as &lt;, &gt;
			String szEscapedXML = new String(baRequestXML);
			// Escaping is done by hand because FiAPIRequest is listed as non-escaping below, so
			// the serializer writes its text unchanged; for example, <Date> is sent as
			// &lt;Date&gt;.
			szEscapedXML = MiscFunctions.stringReplace(szEscapedXML, "<", "&lt;");
			szEscapedXML = MiscFunctions.stringReplace(szEscapedXML, ">", "&gt;");

			String[] szaNonEscapingElements = { "FiAPIRequest" };

			Document doc = new DocumentImpl();

			// <soap:Envelope>
			Element elSoapEnv = doc.createElement("soap:Envelope");
			elSoapEnv.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			elSoapEnv.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
			elSoapEnv.setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
			doc.appendChild(elSoapEnv);

				// <soap:Body>
				Element elSoapBody = doc.createElement("soap:Body");
				elSoapEnv.appendChild(elSoapBody);

					// <SubmitRequest>
					Element elSubmitRequest = doc.createElement("SubmitRequest");
					// The urn here is the prefix of the SOAPAction header that doTransaction
					// sends.
					elSubmitRequest.setAttribute("xmlns", "urn:Fiserv.CWS");
					elSoapBody.appendChild(elSubmitRequest);

						// <FiAPIRequest>
						Element elFiAPIRequest = doc.createElement("FiAPIRequest");
						// Insert escaped request XML!
						elFiAPIRequest.appendChild(doc.createTextNode(szEscapedXML));
						elSubmitRequest.appendChild(elFiAPIRequest);

			System.out.println("wrapSOAP() - Serializing XML..");

			// Now "serialize" the XML
			OutputFormat format = new OutputFormat(doc);
			format.setIndenting(true);
			format.setIndent(2);
			// Unlike buildRequestXML, the XML declaration is kept here, so the envelope begins
			// with one.
			format.setNonEscapingElements(szaNonEscapingElements);

			// Create an OutputStream for the XMLSerializer to write to.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Now create the actual serializer & serialize!
			XMLSerializer serializer = new XMLSerializer(baos, format);
			serializer.asDOMSerializer();
			serializer.serialize(doc.getDocumentElement());
	
			return baos.toByteArray();
	
		} // try
		catch (Exception e)
		{
			System.out.println("wrapSOAP() ERROR > " + e);
			return null;
		}
	} // wrapSOAP()

	/**
	 * Shorthand for an equality condition.
	 */
	Element makeCondition(Document doc, String szDetail, String szValue)
	{
		return makeCondition(doc, szDetail, szValue, null);
	}
	/**
	 * Builds a Condition with Detail, Operator and Value children in that order, and a null
	 * operator becomes EQ. The element is created by doc but not attached; the caller appends it.
	 */
	Element makeCondition(Document doc, String szDetail, String szValue, String szOperator)
	{
		if (szOperator == null)
			szOperator = "EQ";
		// <Condition>
		Element elCondition = doc.createElement("Condition");

		// <Detail>
		Element item = doc.createElement("Detail");
		item.appendChild(doc.createTextNode(szDetail));
		elCondition.appendChild(item);

		// <Operator>
		item = doc.createElement("Operator");
		item.appendChild(doc.createTextNode(szOperator));
		elCondition.appendChild(item);

		// <Value>
		item = doc.createElement("Value");
		item.appendChild(doc.createTextNode(szValue));
		elCondition.appendChild(item);

		return elCondition;
	}

	// No time zone is set on these formats. They are shared, so they are used only under the class lock.
	//     <yyyy>-<MM>-<dd>T<HH>:<mm>:<ss><zzz>
	final static SimpleDateFormat m_sdfDateISO8601 = new SimpleDateFormat("yyyy-MM-dd");
	final static SimpleDateFormat m_sdfTimeISO8601 = new SimpleDateFormat("HH:mm:ssZ");
	/**
	 * The lock is the class itself, so all callers share it; output follows the JVM default zone.
	 */
	public final static synchronized String formatDateTimeISO8601(Date date) throws Exception
	{
		// Java's Z provides +-hhmm - must be hh:mm - fixed below
		String szDateTime = m_sdfDateISO8601.format(date)+"T"+m_sdfTimeISO8601.format(date);
		// The joined string is 24 characters for four-digit years (10 date, T, 8 time, 5 offset).
		// Characters 0-21 keep everything up to the sign and hour digits, and 22-23 are the
		// minutes, so an offset of -0600 becomes -06:00.
		String szPatched = szDateTime.substring(0, 22) + ':' + szDateTime.substring(22, 24);

		return szPatched;
	}

	/**
	 * Posts the bytes to the URL and returns the whole response body. It returns null on any
	 * exception, including an error status, for which getInputStream throws.
	 */
	byte[] doTransaction(String szURL, byte[] baInput)
	{
		try
		{
			System.out.println("doTransaction() - Connecting to " + szURL);

			URL url = new URL(szURL);

			HttpURLConnection urlconnection =(HttpURLConnection) url.openConnection();

			urlconnection.setDoInput(true);
			// Enabling output makes HttpURLConnection send a POST.
			urlconnection.setDoOutput(true);
			urlconnection.setUseCaches(false);
			urlconnection.setRequestProperty("content-length", "" + baInput.length);
			urlconnection.setRequestProperty("content-type", "text/xml; charset=utf-8");
			// The action value is sent with its surrounding double quotes.
			urlconnection.setRequestProperty("SOAPAction", "\"urn:Fiserv.CWS/SubmitRequest\"");


			// Send input
			System.out.println("doTransaction() - Sending input..");
			OutputStream out = urlconnection.getOutputStream();
			out.write(baInput);
			out.flush();
			// Closing the stream finishes the request body before the response is read.
			out.close();

			// Timing starts after the request is sent, so it covers the wait for the reply and its
			// reading.
			System.out.println("doTransaction() - Getting output..");

			// Time the response
			long lStartTime = System.currentTimeMillis();

			// Get output

			InputStream is = urlconnection.getInputStream();

			// The length is only logged; the read below does not use it.
			int nResponseLen = urlconnection.getContentLength();
			System.out.println("doTransaction() - Response content length:  " + nResponseLen);

			// Read to the end: the length is -1 when the server sends none (chunked transfer)
			byte[] baOutput = is.readAllBytes();

			long lTime = System.currentTimeMillis() - lStartTime;
			long lSecs = lTime / 1000;
			// Adding 50 rounds to the nearest tenth: 1234 ms gives 1 second and (1284/100)%10 = 2
			// tenths, printed as 1.2.
			long lTenths = ((lTime + 50)/100) % 10;
			System.out.println("doTransaction() - Response time:  " +	lSecs + "." + lTenths + " seconds");

			return baOutput;
			
		} // try
		catch (Exception e)
		{
			System.out.println("doTransaction() ERROR > " + e);
			return null;
		}
	} // doTransaction()

	/**
	 * Returns the two base64-decoded Page images in document order. It returns null when
	 * StatusCode is not 0 or the Page count is not two, and also when an element or text node is
	 * missing, since that throws and is caught.
	 */
	Vector parseOutputXML(byte[] baOutput)
	{
		try
		{
			System.out.println("parseOutputXML()");

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// Do not resolve external entities in the service response
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();

			System.out.println("parseOutputXML() - Parsing");

			Document doc = db.parse(new ByteArrayInputStream(baOutput));

			// Reads the text of the first StatusCode element anywhere in the document; it is
			// compared as a string, so 00 would not count as success.
			String szStatus = doc.getElementsByTagName("StatusCode").item(0).getFirstChild().getNodeValue();
			System.out.println("parseOutputXML() - StatusCode = " + szStatus);

			if (!szStatus.equals("0"))
			{
				return null;
			}

			// Should see 2 <Page> nodes
			NodeList nlPages = doc.getElementsByTagName("Page");

			if (nlPages.getLength() != 2)
			{
				System.out.println("parseOutputXML() ERROR - Less than 2 Page nodes found!");
				return null;
			}

			// Retrieve image 1
			Element elPage1 = (Element) nlPages.item(0);
			// Only the first Value under each Page is read, taking the text of its first child.
			String szGif1 = elPage1.getElementsByTagName("Value").item(0).getFirstChild().getNodeValue();

			byte[] baGif1 = Base64.decode(szGif1);

			// Retrieve image 2
			Element elPage2 = (Element) nlPages.item(1);
			String szGif2 = elPage2.getElementsByTagName("Value").item(0).getFirstChild().getNodeValue();

			byte[] baGif2 = Base64.decode(szGif2);

			Vector vGifs = new Vector();
			// Order matters: getCheck and main treat element 0 as the first image and element 1 as
			// the second.
			vGifs.addElement(baGif1);
			vGifs.addElement(baGif2);

			return vGifs;
		} // try
		catch (Exception e)
		{
			System.out.println("parseOutputXML() ERROR > " + e);
			return null;
		}
	}

	/**
	 * Creates or overwrites the file with the whole array; a null array throws from write.
	 */
	public static void writeFile(String szName, byte[] baData) throws Exception
	{
		File fileOut = new File(szName);
		FileOutputStream fos = new FileOutputStream(fileOut);
		fos.write(baData);
		fos.close();
	}

	/**
	 * Runs the pipeline without a servlet or session. The arguments are URL, principal ID,
	 * password, CIN and the info line, and each stage is written to a fixed file name in the
	 * working directory.
	 */
	public static void main(String[] szaArgs)
	{
		System.out.println();
		if (szaArgs.length < 5)
		{
			System.out.println("USAGE:  java COM.sylelio.stmtservlets.CheckArchive URL PrincipalID PrincipalPWD CIN# MCFCheckInfoLine");
			System.out.println();
			return;
		}

		try
		{
			CheckArchive ca = new CheckArchive();

			byte[] baInput = ca.buildRequestXML(szaArgs[1], szaArgs[2], szaArgs[3], szaArgs[4]);

			// A null from any helper makes the next writeFile or elementAt throw; the catch prints
			// it and later stages are skipped.
			writeFile("CheckArchive_INPUT.xml", baInput);

			byte[] baSOAP = ca.wrapSOAP(baInput);
			writeFile("CheckArchive_INPUT_SOAP.xml", baSOAP);

			byte[] baOutput = ca.doTransaction(szaArgs[0], baSOAP);
			writeFile("CheckArchive_OUTPUT.xml", baOutput);

			Vector vGifs = ca.parseOutputXML(baOutput);
			writeFile("CheckArchive_IMAGE_1.gif", (byte[]) vGifs.elementAt(0));
			writeFile("CheckArchive_IMAGE_2.gif", (byte[]) vGifs.elementAt(1));

			System.out.println("Done.");
			System.out.println();
		}
		catch (Exception e)
		{
			System.out.println("ERROR > " + e);
		}		
	}
}
