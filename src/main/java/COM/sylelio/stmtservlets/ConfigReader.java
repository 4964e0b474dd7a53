package COM.sylelio.stmtservlets;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ConfigReader {
	// Config keywords copied into the session; a # in a keyword stands for a digit 0-9
	static final String m_szaValidKeywords[] = {
		"JSPROOT",
		"WEB_ROOT",
		"DXRJAVA_CFG_PATH",
		"LOGPATH",
		"LOGPATH_PROCESSING",
		"LOG_INDEXES_ON_EXPORT",
		"LOG_TIME_MS",
		"PROFILE_LOGS",
		"LOGS_URL",
		"LOGS_DRIVER",
		"LOGS_TABLE",
		"LOGS_USERNAME",
		"LOGS_PASSWORD",
		"LOGS_MASTER_URL",
		"LOGS_MASTER_USERNAME", 
		"LOGS_MASTER_PASSWORD", 
		"LOGS_SERVER_NAME",
		"NO_DXRPAGE",
		"NOSECURITY",
		"SIMPLE_SECURITY",
		"LDAP_SECURITY_HOST",
		"LDAP_SECURITY_PORT",
		"LDAP_SECURITY_SEARCHBASE",
		"LDAP_SECURITY_GROUP",
		"LDAP_GROUPS_DB",
		"LDAP_LOGIN_DN",
		"LDAP_LOGIN_PASSWORD",
		"LDAP_UID_SEARCH_FILTER",
		"LDAP_GROUP_SEARCH_FILTER",
		"SETDRAWER",
		"SETFOLDER",
		"SETREPORT",
		"SORT_DRAWERS",
		"SORT_FOLDERS",
		"SORT_REPORTS",
		"BYPASS_DRAWERS", 
		"BYPASS_FOLDERS",					
		"BYPASS_REPORTS",
		"BYPASS_SEARCH_RESULTS",
		"DRAWER_ACCESS",  
		"FOLDER_ACCESS",
		"START_JSP",
		"LGDB_NAME",
		"LGDB_URL",
		"LGDB_POOL",
		"LGDB_DRIVER",
		"LGDB_TABLE",
		"LGDB_USERNAME",
		"LGDB_PASSWORD",
		"LGDB_USERNAME_FIELD",
		"LGDB_PASSWORD_FIELD",
		"LGDB_DRAWER_ACCESS_FIELD",
		"LGDB_MASTER_NAME",
		"LGDB_MASTER_URL",
		"LGDB_MASTER_USERNAME",
		"LGDB_MASTER_PASSWORD",
		"LGDB_REP_FIELD",
		"LGDB_THIRD_LOGON_VERIFY_COLUMN",
		"SECURITY_INDEX",
		"DYNAMIC_SECURITY_INDEX",
		"SECURITY_INDEX_COLUMN",
		"SECURITY_INDEX_2",
		"SECURITY_INDEX_COLUMN_2",
		"SECURITY_INDEX_DISABLE_FLAG",
		"NO_COOKIE",
		"DBADMIN_KEYCOLUMN",
		"PASSWORD_LOCKOUT",
		"PASSWORD_EXPIRY",
		"TEMP_PASSWORD_EXPIRY",
		"ALLOW_NONALPHANUMERIC_USERPASS",
		"DISABLE_DBADD_EXISTING_USER_CHECK",
		"SLDB_NAME",
		"SLDB_URL",
		"SLDB_POOL",
		"SLDB_DRIVER",
		"SLDB_TABLE",
		"SLDB_USERNAME",
		"SLDB_PASSWORD",
		"VFDB_NAME",
		"VFDB_URL",
		"VFDB_POOL",
		"VFDB_DRIVER",
		"VFDB_TABLE",
		"VFDB_USERNAME",
		"VFDB_PASSWORD",
		"VFDB_LOGIN_FIELD",
		"VFDB_QUERY_FIELD",
		"VFDB_QUERY_FIELD_LEN",
		"VFDB_DXR_QUERY_MATCH",
		"VFDB_DROPDOWN",
		"VFDB_MASTER_NAME",
		"VFDB_MASTER_URL",
		"VFDB_MASTER_USERNAME",
		"VFDB_MASTER_PASSWORD",
		"NATCITY",
		"NCDB_NAME",
		"NCDB_POOL",
		"NCDB_DRIVER",
		"NCDB_TABLE",
		"NCDB_USERNAME",
		"NCDB_PASSWORD",
		"DI_SSO",
		"DB_URL",
		"DB_DRIVER",
		"DB_USERNAME",
		"DB_PASSWORD",
		"DB_MASTER_URL",
		"DB_MASTER_USERNAME",
		"DB_MASTER_PASSWORD",
		"DB2_URL",
		"DB2_DRIVER",
		"DB2_USERNAME",
		"DB2_PASSWORD",
		"DB2_MASTER_URL",
		"DB2_MASTER_USERNAME",
		"DB2_MASTER_PASSWORD",
		"DIRECT_TO_STATEMENT_INDEX",
		"DIRECT_TO_STATEMENT_OUTPUT",
		"FOLDER_SELECTION",
		"REPORT_SELECTION",
		"HIGHLIGHT_KEYWORDS",
		"ADVANCED_HIGHLIGHT",
		"HIGHLIGHT_COLOR",
		"ALL_PAGES", 
		"MAINMENU", 
		"PHL_COOKIE",
		"URL",
		"NOTES",
		"SEARCH_HIT_NAV",
		"SRESULTS_HITS_PER_PAGE",
		"SRESULTS_MAX_HITS",
		"SRESULTS_FIRST_STMT_PAGE_ONLY",
		"SRESULTS_COLUMN_ORDER",
		"SRESULTS_LINE_ONLY",
		"SORTORDER",
		"SORTDIRECTION",
		"SFILTER_DB_FIELD",
		"SFILTER_DB_VALUE",
		"SFILTER_INDEX",
		"SFILTER_VALUE",
		"SEARCH_FAILOVER_FOLDER1",
		"SEARCH_FAILOVER_FOLDER2",
		"SEARCH_CRITERIA_GET_WHOLE_REPORT",
		"TRY_STATEMENT_FROM_SAME_SERVER_AS_SEARCH",
		"FORCEINDEX",
		"DATE_FORMAT_SWAP",
		"INDEX_FUDGE",
		"REFINE_SEARCH",
		"DIRECT_TO_RESULTS",
		"CORRECTION_INDEX",
		"CORRECTION_DATE_INDEX",
		"CORRECTION_COMPARE_INDEX", 
		"RUN_DATE_CORRECTION",
		"RUN_DATE_CORRECTION_INVERSE",
		"SUPER_INDEX",
		"SUPER_ONLY",
		"SUPER_INDEX_DB",
		"VERIFY_SECURITY_INDEX",
		"VERIFY_SECURITY_FORMAT",
		"VERIFY_SECURITY_DISABLE_FLAG",
		"VERIFY_SECURITY_DISABLE_VALUE",
		"VERIFY_SECURITY_FIRST_PAGE_ONLY",
		"SESSION_LOOKUP_VS",
		"VERIFY_SECURITY_DRAWER_FOLDER_0#",
		"VERIFY_SECURITY_DRAWER_FOLDER_1#",
		"VERIFY_SECURITY_DRAWER_FOLDER_2#",
		"VERIFY_SECURITY_DRAWER_FOLDER_3#",
		"VERIFY_SECURITY_DRAWER_FOLDER_4#",
		"VERIFY_SECURITY_DRAWER_FOLDER_5#",
		"VERIFY_SECURITY_DRAWER_FOLDER_6#",
		"VERIFY_SECURITY_DRAWER_FOLDER_7#",
		"VERIFY_SECURITY_DRAWER_FOLDER_8#",
		"VERIFY_SECURITY_DRAWER_FOLDER_9#",
		"ALTERNATE_KEYWORD_DB_INDEX",
		"SWS",
		"DROPDOWNINDEX",
		"SWS_REP_INDEX",
		"SWS_AE_REP_INDEX",
		"SWS_AE_REP_OVERRIDE_FOLDERS",
		"SWS_ACCOUNT_MAX_HITS",
		"CRYPT_TYPE",
		"CRYPTKEY",
		"CRYPT_INIT_VECTOR",
		"CRYPT_FILE",
		"COOKIE_VERIFY",
		"REP_LOGIN_COOKIE_NAME",
		"COOKIE_KILL",
		"COOKIE_IDENTIFIER",
		"COOKIE_NO_SECURITY_VALUE",
		"COOKIE_TIME_STAMP",
		"COOKIE_TIME_STAMP_TOLERANCE",
		"COOKIE_DRAWER",
		"COOKIE_FOLDER",
		"COOKIE_REPORT",
		"COOKIE_SEARCH_SELECTION",
		"COOKIE_DRAWER_INDEX_NAME",
		"COOKIE_FOLDER_INDEX_NAME",
		"COOKIE_REPORT_INDEX_NAME",
		"COOKIE_EXCLUDE_INDEX_NAMES",
		"COOKIE_INCLUDE_INDEX_NAMES",
		"URL_TOKEN",
		"URL_TOKEN_REP_USERNAME",
		"URL_TOKEN_PREPEND_IV",
		"SPIDERURL",
		"XSLPATH",
		"XSL_DEFAULT",
		"ENCRYPT_URL_PARAMETERS",
		"REFERRER_RESTRICTION", 
		"HOST_RESTRICTION",
		"ADDRESS_RESTRICTION",
		"LOGON_BOUNCE",
		"SEARCH_DROPDOWN_QUERY",
		"SEARCH_DROPDOWN_INDEX",
		"SEARCH_DROPDOWN_QUERY_SUPER",
		"ACE_AUTHENTICATE",
		"VERIFY_COMBINE",
		"LOGOFF_URL",
		"EMAIL_SMTP_HOST",
		"EMAIL_FROM",
		"PW_EMAIL_FROM",
		"PW_EMAIL_BODY",
		"USER_PW_EMAIL_BODY",
		"NEW_USER_EMAIL_BODY",
		"EMAIL_SMTP_FROM",
		"ENROLL_VERIFY_QUERY",
		"ENROLL_EMAIL_BODY",
		"ENROLL_SET_SECURITYLEVEL",
		"ENROLL_EMAIL_SUBJECT",
		"CUSTOM_EMAIL#_BODY",
		"CUSTOM_EMAIL#_SUBJECT",
		"DYNAMIC_CONFIG#",
		"DYNAMIC_WEB_FILES_PATH",
		"AG_CONNECT_XML_SEARCH",
		"AG_CONNECT_URL_PREFIX",
		"AG_CONNECT_GET_STATEMENT",
		"AG_CONNECT_CRYPT_KEY",
		"AG_CONNECT_CRYPT_INIT_VECTOR",
		"QC_DRAWERS",
		"INACTIVE_USER_DISABLE",
		"DISABLE_GETREPORTS",
		"DISABLE_GETREPORTS_FOLDER_SEARCH",
		"DXSERVER_SEARCH_MAX_TIME",
		"PING_FRONTEND_URL",
		"PING_FRONTEND_TOKEN_APPEND",
		"ANNOTATIONS",
		"STICKY_NOTES",
		"BATCH_DSAEZ",
		"BATCH_MULTIPAGE",
		"BATCH_EXPORT_ZIP",
		"BATCH_EXPORT_CHUNK",
		"BATCH_EXPORT_MF",
		"ATLANTAIP_STORED_PROC_LOGON",
		"ATLANTAIP_ACCOUNT_INDEX",
		"ATLANTAIP_CYCLE_DATE_INDEX",
		"ATLANTAIP_CHECKS_MCF_ACCOUNT_INDEX",
		"ATLANTAIP_CHECKS_MCF_CHECKNO_INDEX",
		"ATLANTAIP_CHECKS_MCF_CHECKINFO_INDEX",
		"ATLANTAIP_CHECKS_URL",
		"ATLANTAIP_CHECKS_PRINCIPAL_ID",
		"ATLANTAIP_CHECKS_PRINCIPAL_PWD",
		"ATLANTAIP_CHECKS_CIN",
		"SESSION_LOOKUP_SECURITY_INDEX",
		"SESSION_LOOKUP_SECURITY_VALUE",
		"SESSION_LOOKUP_CS_FOLDERS",
		"SESSION_LOOKUP_FOLDER",
		"STREAM_FILE_NON_IE_CONTENT_DISPOSITION",
		"GENERIC_KEYWORD#",
		"DOWNLOAD_MAX_PAGES",
		"SEGMENTED_KEYWORD_SEARCH_MAX",	
		"SITE_IDENTIFIER",
		"DXEV_DRAWERS",
		"DXEV_DRAWERS_DISPLAY",
		"DXEV_DRAWERS_OUTPUT_TYPE",
		"DXEV_DRAWERS_SEARCH_RESULTS_FORMAT",
		"DXEV_MAX_FOLDERS_SELECTED",
		"DXEV_MAX_REPORTS_SEARCH",
		"DXEV_REPORT_FORMAT",
		"DXEV_REPORT_FORMAT_FULL",
		"DXEV_REPORT_DISPLAY_FORMAT",
                "DXEV_DRAWERS_LABEL",
                "DXEV_FOLDERS_LABEL",
                "DXEV_REPORTS_LABEL",
                "DXEV_TOP_FRAME_HEIGHT",
		"DXEV_DRAWERS_SIZE",
		"DXEV_FOLDERS_SIZE",
		"DXEV_REPORTS_SIZE",
		"DXEV_CHUNK_SIZE",
		"DXEV_USER_ADMIN",
		"DXEV_USER_ADMIN_LABEL",
		"DXEV_EMAIL_ALERT_MANAGEMENT",
		"DXEV_EMAIL_ALERT_MANAGEMENT_LABEL",
		"DXEV_PROCESSING_LOGS",
		"DXEV_PROCESSING_LOGS_LABEL",
		"DXEV_USAGE_LOGS",
		"DXEV_USAGE_LOGS_LABEL",
		"DXEV_DISPLAY_DB_LOGS",
		"DXEV_SERVER_STATISTICS",
		"DXEV_SERVER_STATISTICS_LABEL",
		"DXEV_ADMIN_LABEL",
		"DXEV_DOCUMENT_ACCESS_LABEL",
		"DXEV_SEARCH_RESULTS_LABEL",
		"DXEV_DOCUMENT_LABEL",
		"DXEV_INITIAL_MAX_RESULTS",
		"DXEV_DEMO_MODE",
		"DXEV_USERNAME_LENGTH_MIN",
		"DXEV_PASSWORD_LENGTH_MIN",
		"DXEV_SECURITY_LEVELS",
		"DXEV_SECURITY_LEVEL_KEYS",
		"DXEV_GENERIC_SEARCH",
		"DXEV_ID_INDEX_LIST",
		"DXEV_DOC_PRINT",
		"DXEV_DOC_NEW_WINDOW",
		"DXEV_DOC_DOWNLOAD_CSV",
		"DXEV_DOC_NOTES",
		"DXEV_GREENBAR",
		"DXEV_WINDOW_TITLE",
		"DXEV_DOWNLOAD",
		"DXEV_MAX_FOLDERS_DOWNLOAD",
		"DXEV_MAX_REPORTS_DOWNLOAD",
		"DXEV_RESULTS_DOWNLOAD_CSV",
		"DXEV_AND_OR",
		"DXEV_DOCUMENT_TOOLBAR_FRAME_HEIGHT",
		"DXEV_DOCUMENT_TOOLBAR_NEW_WINDOW_FRAME_HEIGHT",
		"DXEV_DOWNLOAD_WINDOW_WIDTH", 
		"DXEV_DOWNLOAD_WINDOW_HEIGHT",
		"DXEV_PRINT_WINDOW_WIDTH", 
		"DXEV_PRINT_WINDOW_HEIGHT",
		"DXEV_HIDE_INDEXES",
		"DXEV_REPORT_HIDE_SUFFIX_LENGTH",
		"DXEV_REPORT_HIDE_PREFIX_LENGTH",
		"DXEV_HTML_BUTTONS",
		"DXEV_REPORTS_SORT_ORDER",
		"DXEV_LOG_LOGON_COLUMNS",
		"DXEV_LOG_SEARCH_COLUMNS",
		"DXEV_LOG_STATEMENT_COLUMNS",
		"DXEV_LOG_ERROR_COLUMNS",
		"DXEV_USER_ADMIN_COLUMNS",
		"DXEV_USER_ADMIN_COLUMN_NAMES",
		"DXEV_USER_ADMIN_COLUMNS_SL",
		"DXEV_USER_ADMIN_COLUMNS_REQ",
		"DXEV_USER_ADMIN_COLUMNS_SEARCH",
		"DXEV_TWO_LINE_TOOLBAR",
		"DXEV_DRAWERS_TOP",
		"DXEV_DRAWERS_LEFT",
		"DXEV_FOLDERS_TOP",
		"DXEV_FOLDERS_LEFT",
		"DXEV_REPORTS_TOP",
		"DXEV_REPORTS_LEFT",
		"DXEV_SEARCH_TOP",
		"DXEV_SEARCH_LEFT",
		"DXEV_VIEW_DOC_BUTTON_TOP",
		"DXEV_VIEW_DOC_BUTTON_LEFT",
		"DXEV_DOWNLOAD_BUTTON_TOP",
		"DXEV_DOWNLOAD_BUTTON_LEFT",
		"DXEV_HIDE_DRAWERS",
		"DXEV_HIDE_FOLDERS",
		"ACCOUNTS_TABLE",
		"AUTHENTICATE_TABLE",
		"IDENTIFIERS_TABLE",
		"STICKY_NOTES_TABLE",
		"LOGS_DISPLAY_TABLE",
		"GENERAL_TABLE",
		"DATA_TABLE",
		"FEATURES_TABLE",
		"LIMITS_TABLE",
		"DISPLAY_TABLE",
		"FILES_TABLE",
		"PROJECTS_TABLE",
		"DXALERT_SUPPORT",
		"LGDB_TABLE_KEYCOL",
		"LGDB_TABLE_EMAILCOL",
		"DXALERT_EMAILRECORDTABLE",
		"DXALERT_EMAILRECORDCOLS",
		"DXALERT_EMAILCUSTOMHEADERS" };

	protected final static boolean putConfigInSession(HttpServletRequest request, String szFilename) {
		try (FileInputStream FIStream = new FileInputStream(szFilename)) {
			InputStreamReader ISReader = new InputStreamReader(FIStream);

			Hashtable hashtable = makeConfigHashtable(ISReader);
			putConfigInSession(request, hashtable);
		}
		catch(Exception e) {
			System.out.println("putConfigInSession() ERROR > " + e);
			return false;
		}

		return true;
	}

	// this config string uses | and ~ characters as line breaks
	protected final static boolean putConfigStringInSession(HttpServletRequest request, String szDBString) {
		szDBString = szDBString.replace('|', '\n');
		szDBString = szDBString.replace('~', '\n');
		try {
			StringReader stringReader = new StringReader(szDBString);
			Hashtable hashtable = makeConfigHashtable(stringReader);
			putConfigInSession(request, hashtable);
		}
		catch(Exception e) {
			System.out.println("putConfigInSession() ERROR > " + e);
			return false;
		}

		return true;
	}
				
	protected final static void putConfigInSession(HttpServletRequest request, Hashtable hashtable) {
		String sValue;

		HttpSession session = request.getSession(true);

		// save off the initial value
		if(session.getAttribute("DXRJAVA_CFG_PATH") == null) {
			if(SessionManager.m_szDxrJavaConfigPath != null) {
				session.setAttribute("DXRJAVA_CFG_PATH", SessionManager.m_szDxrJavaConfigPath);
			}
		}

		if(session != null) {
			String szNumberedKey; // Keyword with its # replaced by a digit
			String szDigits="0123456789";  // base for #

			for(int i=0; i<m_szaValidKeywords.length; i++) {

				int nPoundSign = m_szaValidKeywords[i].indexOf('#');
				// The keyword contains a # character
				if(nPoundSign != -1) {
					// try each digit 0-9 in place of the #
					for(int n=0;n<10;n++){
						szNumberedKey = m_szaValidKeywords[i].replace('#', szDigits.charAt(n));
						sValue = (String)hashtable.get(szNumberedKey);
						if(sValue != null) {
							session.setAttribute(szNumberedKey, sValue);
						}
					}
				}

				// Write out the plain config keyword as it comes; [NULL] removes it
				sValue = (String)hashtable.get(m_szaValidKeywords[i]);
				if(sValue != null) {
					if(sValue.equalsIgnoreCase("[NULL]")) {
						session.removeAttribute(m_szaValidKeywords[i]);
					}
					else {
						session.setAttribute(m_szaValidKeywords[i], sValue);
					}
				}
			}

			sValue = (String)session.getAttribute("DXRJAVA_CFG_PATH");
			if(sValue != null && sValue.endsWith(File.separator) == false) {
				sValue = sValue + File.separator;
				session.setAttribute("DXRJAVA_CFG_PATH", sValue);
				System.out.println("putConfigInSession() - DXRJAVA config path = " + sValue);
			}
		}
		else {
			System.out.println("putConfigInSession() ERROR - request.getSession() returning null");
		}
	}
		
	protected final static Hashtable makeConfigHashtable(Reader reader) {
		try {
			Hashtable hashtable = new Hashtable();
			StreamTokenizer tokenizer = new StreamTokenizer(reader);

			tokenizer.resetSyntax();
			tokenizer.wordChars('!', '\u00ff');
			tokenizer.whitespaceChars('\u0000', ' ');
			tokenizer.eolIsSignificant(true);

			while(tokenizer.ttype != StreamTokenizer.TT_EOF) {
				// get keyword
				tokenizer.nextToken();
				if(tokenizer.sval != null && tokenizer.ttype != StreamTokenizer.TT_EOL) {
					String sKey = tokenizer.sval.toUpperCase();
	
					// rest of line becomes value
					tokenizer.nextToken();
						
					String sValue = new String();
		
					boolean bFirst = true;
					while(tokenizer.ttype != StreamTokenizer.TT_EOL && tokenizer.ttype != StreamTokenizer.TT_EOF) {
						// setup spacing between multi-token values.
						if(bFirst) {
							bFirst = false;
						}
						else {
							sValue += " ";
						}
	
						sValue += tokenizer.sval;
						tokenizer.nextToken();	// get next token from line
					}
	
					hashtable.put(sKey, sValue);
				}
			}	
	
			return hashtable;
		}
		catch(Exception e) {
			System.out.println("ReadConfigFile() ERROR > " + e);
			return null;
		}
	}
}
