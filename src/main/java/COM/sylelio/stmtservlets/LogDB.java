/*
 * Records one audit row per servlet action in a database table, and appends the row to a daily CSV
 * file when the insert fails. The value array is indexed by the column constants: addEntry() fills
 * the first eight slots itself and callers fill the rest. COLUMNS fixes the column order for the
 * prepared INSERT, the CSV fields and the CREATE TABLE statement alike. Nothing is logged while
 * the session has no LOGS_URL attribute. createTableIfNecessary() checks the table through
 * database metadata and builds it from the same column list.
 */
package COM.sylelio.stmtservlets;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class LogDB
{
	/**
	 * Configuration prefix handed to the connection manager; the table name has its own default
	 * below.
	 */
	private static final String DATABASE_CFG_KEYWORDS_PREFIX = "LOGS";
	private static final String DEFAULT_TABLE_NAME = "LOGS";
	
	/**
	 * Each constant must equal its column's position in COLUMNS. The private ones are filled by
	 * addEntry(); callers fill the public ones.
	 */
	private final static int LOG_DATE                = 0;
	private final static int LOG_TIME                = 1;
	private final static int LOG_TIME_MS             = 2;
	private final static int CLIENT_IP               = 3;
	private final static int SERVER_NAME             = 4;
	private final static int SESSION_ID              = 5;
	private final static int USERNAME                = 6;
	private final static int ACK                     = 7;
	public final static int ACTION = 8;
	public final static int BROWSER_USER_AGENT = 9;
	public final static int COOKIE_TOKEN_CONTENTS = 10;
	public final static int DRAWER = 11;
	public final static int FOLDER = 12;
	public final static int REPORTS = 13;
	public final static int SEARCH_CRITERIA = 14;
	public final static int KEYWORD_CRITERIA = 15;
	public final static int SEARCH_HITS_RETURNED = 16;
	public final static int SEARCH_HITS_TOTAL = 17;
	public final static int OUTPUT_TYPE = 18;
	public final static int STMT_START = 19;
	public final static int STMT_SIZE = 20;
	public final static int STMT_PAGE = 21;
	public final static int PAGE_COUNT = 22;
	public final static int DXSERVER_TIME = 23;
	public final static int DOWNLOAD_TIME = 24;
	public final static int TOTAL_TIME = 25;
	public final static int BUFFER_SIZE = 26;
	public final static int STMT_INDEXES = 27;
	public final static int ERROR_NUMBER = 28;
	public final static int ERROR_MESSAGE = 29;
	public final static int SQL_1 = 30;
	public final static int SQL_2 = 31;
	
	/**
	 * Adding a column means adding a matching index constant; caller arrays must be at least
	 * COLUMNS.length long.
	 */
	final static LogDBColumn[] COLUMNS =
	{
		new LogDBColumn("log_date",LogDBColumn.DATE),               // 0
		new LogDBColumn("log_time",LogDBColumn.TIME),               // 1
		new LogDBColumn("log_time_ms",LogDBColumn.INT),             // 2
		new LogDBColumn("client_ip",LogDBColumn.STRING,15),         // 3
		new LogDBColumn("server_name",LogDBColumn.STRING,5),        // 4
		new LogDBColumn("session_id",LogDBColumn.STRING,40),        // 5
		new LogDBColumn("username",LogDBColumn.STRING,25),          // 6
		new LogDBColumn("ack",LogDBColumn.STRING,1),                // 7
		new LogDBColumn("action",LogDBColumn.STRING,20),            // 8
		new LogDBColumn("browser_user_agent",LogDBColumn.TEXT),     // 9
		new LogDBColumn("cookie_token_contents",LogDBColumn.TEXT),  // 10
		new LogDBColumn("drawer",LogDBColumn.STRING,40),            // 11
		new LogDBColumn("folder",LogDBColumn.STRING,40),            // 12
		new LogDBColumn("reports",LogDBColumn.TEXT),                // 13
		new LogDBColumn("search_criteria",LogDBColumn.TEXT),        // 14
		new LogDBColumn("keyword_criteria",LogDBColumn.TEXT),       // 15
		new LogDBColumn("search_hits_returned",LogDBColumn.INT),    // 16
		new LogDBColumn("search_hits_total",LogDBColumn.INT),       // 17
		new LogDBColumn("output_type",LogDBColumn.STRING,10),       // 18
		new LogDBColumn("stmt_start",LogDBColumn.INT),              // 19
		new LogDBColumn("stmt_size",LogDBColumn.INT),               // 20
		new LogDBColumn("stmt_page",LogDBColumn.INT),               // 21
		new LogDBColumn("page_count",LogDBColumn.INT),              // 22
		new LogDBColumn("dxserver_time",LogDBColumn.INT),           // 23
		new LogDBColumn("download_time",LogDBColumn.INT),           // 24
		new LogDBColumn("total_time",LogDBColumn.INT),              // 25
		new LogDBColumn("buffer_size",LogDBColumn.INT),             // 26
		new LogDBColumn("stmt_indexes",LogDBColumn.TEXT),           // 27
		new LogDBColumn("error_number",LogDBColumn.INT),            // 28
		new LogDBColumn("error_message",LogDBColumn.TEXT),          // 29
		new LogDBColumn("sql_1",LogDBColumn.TEXT),                  // 30
		new LogDBColumn("sql_2",LogDBColumn.TEXT)                   // 31
	};
	
	/**
	 * Columns 0 through 7 (ACK is 7) get NOT NULL in createTable().
	 */
	final static int NOT_NULL_COLUMN_COUNT = ACK + 1;
	
	/**
	 * COLUMNS is declared earlier, so it is initialized before this static block runs. The block
	 * builds " (log_date, log_time, ..., sql_2) VALUES (?, ?, ..., ?)". It starts with one "?" and
	 * adds ", ?" for each later column, giving 32 placeholders for 32 columns.
	 */
	static String m_szPreparedInsertCriteria = " (";
	static
	{
		String szQuestionMarks = "?";
		for (int i=0;i<COLUMNS.length;i++)
		{
			if (i != 0)
			{
				m_szPreparedInsertCriteria += ", ";
				szQuestionMarks += ", ?";
			}
			m_szPreparedInsertCriteria += COLUMNS[i].m_szColumn;
		}
		m_szPreparedInsertCriteria += ") VALUES (" + szQuestionMarks + ")";
	}
	
	// SimpleDateFormat is not thread-safe: each use formats with a clone of these
	final static SimpleDateFormat m_sdfCSVFailoverFileDate = new SimpleDateFormat("yyyyMMdd");
	final static SimpleDateFormat m_sdfCSVFailoverFieldDate = new SimpleDateFormat("yyyy-MM-dd");
	final static SimpleDateFormat m_sdfCSVFailoverFieldTime = new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * Expects an existing session. It overwrites slots 0 to 7 of the caller's array before
	 * writing.
	 */
	public final static boolean addEntry(HttpServletRequest request, Object[] oaValues)
	{
		HttpSession session = request.getSession(false);
		
		if (session.getAttribute("LOGS_URL") == null)
			return true;
		
		long lCurrentTime = System.currentTimeMillis();
		Date dateNow = new Date(lCurrentTime);
		Time timeNow = new Time(lCurrentTime);
		
		oaValues[LOG_DATE] = dateNow;
		oaValues[LOG_TIME] = timeNow;
		// Milliseconds within the second, stored in their own column: a timestamp ending in ...123
		// gives 123.
		oaValues[LOG_TIME_MS] = new Integer( (int)(lCurrentTime % 1000) );
		oaValues[CLIENT_IP] = request.getRemoteAddr();
		
		oaValues[SERVER_NAME] = session.getAttribute("LOGS_SERVER_NAME");
		oaValues[SESSION_ID] = session.getId();
		oaValues[USERNAME] = session.getAttribute("UserName");
		oaValues[ACK] = "-";
		
		DBConnection dbc = null;
		try
		{
			dbc = SessionManager.dbManager.getDBConnection(request,null,DATABASE_CFG_KEYWORDS_PREFIX,true);
			if (dbc == null)
			{
				System.out.println("LogDB.addEntry() ERROR - DBManager.openDB() returned -1");
				return false;
			}
		
			// A table name cannot be bound as a parameter, so it is joined into the SQL text.
			String szTable = (String)session.getAttribute("LOGS_TABLE");
			if (szTable == null)
				szTable = DEFAULT_TABLE_NAME;
			PreparedStatement pstmt = dbc.prepareStatement("INSERT INTO " + szTable + m_szPreparedInsertCriteria);
			// JDBC parameters are 1-based, hence i+1. The column type picks the setter, so a value
			// of the wrong class throws ClassCastException, which leads to the CSV fallback.
			for (int i=0;i<COLUMNS.length;i++)
			{
				if (oaValues[i] != null)
				{
					switch (COLUMNS[i].m_nType)
					{
						case (LogDBColumn.STRING):
						{
							String szString = (String)oaValues[i];
							pstmt.setString(i+1,szString);
							break;
						}
						case (LogDBColumn.TEXT):
						{
							String szText = (String)oaValues[i];
							// TEXT values go in as an ASCII stream whose length is the byte count
							// of the default-charset encoding.
							byte[] baText = szText.getBytes();
							pstmt.setAsciiStream(i+1,new ByteArrayInputStream(baText),baText.length);
							break;
						}
						case (LogDBColumn.INT):
						{
							Integer integer = (Integer)oaValues[i];
							pstmt.setInt(i+1,integer.intValue());
							break;
						}
						case (LogDBColumn.DATE):
						{
							pstmt.setDate(i+1,(Date)oaValues[i]);
							break;
						}
						case (LogDBColumn.TIME):
						{
							pstmt.setTime(i+1,(Time)oaValues[i]);
							break;
						}
					}
				}
				else
				{
					pstmt.setNull(i+1,java.sql.Types.NULL);
				}
			}
			dbc.executeUpdatePrepared();
		}
		catch (Exception e)
		{
			// Any failure in preparing, binding or executing writes the CSV line instead. The
			// method still returns false even if that write succeeds.
			System.out.println("LogDB.addEntry() ERROR > " + e);
			addEntryCSVFailover(request, oaValues);
			return false;
		}
		finally
		{
			if (dbc != null)
				dbc.cleanup();
		}
		
		// A null ACTION prints as "null".
		System.out.println("LogDB.addEntry() - Success: " + (String)oaValues[ACTION]);
		return true;
	}
	
	/**
	 * Writes one CSV line per call. The file name is appended to WARCfgBasePath with no separator
	 * added, so that value needs its trailing one.
	 */
	public final static boolean addEntryCSVFailover(HttpServletRequest request, Object[] oaValues)
	{
		HttpSession session = request.getSession(false);
		try
		{
			String szCfgPath = (String)session.getAttribute("WARCfgBasePath");
			
			java.util.Date dateNow = new java.util.Date();
			// One file per calendar day: DB_FAILOVER_ followed by the yyyyMMdd date and .csv.
			String szFileDate = ((SimpleDateFormat)m_sdfCSVFailoverFileDate.clone()).format(dateNow);
			
			String szFile = szCfgPath + "DB_FAILOVER_" + szFileDate + ".csv";
			StringBuffer sbEntry = new StringBuffer();
			
			// Every field is quoted and fields are comma-separated. A null value becomes "", and
			// the line ends with '\n'.
			for (int i=0;i<COLUMNS.length;i++)
			{
				if (i != 0)
					sbEntry.append( ',' );
				
				sbEntry.append( '"' );
				if (oaValues[i] != null)
				{
					switch (COLUMNS[i].m_nType)
					{
						case (LogDBColumn.STRING):
						case (LogDBColumn.TEXT):
						{
							String szString = (String)oaValues[i];
							// double embedded quotes so the field stays intact
							sbEntry.append(szString.replace("\"", "\"\""));
							break;
						}
						case (LogDBColumn.INT):
						{
							Integer integer = (Integer)oaValues[i];
							sbEntry.append(integer);
							break;
						}
						case (LogDBColumn.DATE):
						{
							Date date = (Date)oaValues[i];
							sbEntry.append(((SimpleDateFormat)m_sdfCSVFailoverFieldDate.clone()).format(date));
							break;
						}
						case (LogDBColumn.TIME):
						{
							sbEntry.append(((SimpleDateFormat)m_sdfCSVFailoverFieldTime.clone()).format((Time)oaValues[i]));
							break;
						}
					}
				}
				sbEntry.append( '"' );
			}
			sbEntry.append( '\n' );
			
			// Opened in append mode, creating the file if absent, so each call adds one line to
			// the day's file.
			FileOutputStream foStream = new FileOutputStream(szFile,true);
			try
			{
				foStream.write(sbEntry.toString().getBytes());
			}
			finally
			{
				foStream.close();
			}
		}
		catch (Exception e)
		{
			System.out.println("LogDB.addEntryCSVFailover() ERROR > " + e);
			return false;
		}
		
		System.out.println("LogDB.addEntryCSVFailover() - Success: " + (String)oaValues[ACTION]);
		return true;
	}
	
	public final static boolean createTableIfNecessary(HttpServletRequest request)
	{
		HttpSession session = request.getSession(false);
		try
		{
			String szTable = (String)session.getAttribute("LOGS_TABLE");
			if (szTable == null)
				szTable = DEFAULT_TABLE_NAME;
			
			DBConnection dbc = SessionManager.dbManager.getDBConnection(request,null,DATABASE_CFG_KEYWORDS_PREFIX,true);
			if (dbc == null)
			{
				System.out.println("LogDB.createTableIfNecessary() ERROR - DBManager.openDB() returned -1");
				return false;
			}
			
			DatabaseMetaData metaData = dbc.getMetaData();
			
			// The table name is passed as a JDBC name pattern, so '%' or '_' in it act as
			// wildcards. No matching row means the table is missing.
			ResultSet rsTables = metaData.getTables(null, null, szTable, null);
			if (!rsTables.next())
			{
				// createTable() opens its own connection rather than reusing this one.
				createTable(request);
			}
			else
			{
				System.out.println("LogDB.createTableIfNecessary() - table exists");
			}
			dbc.cleanup();
			
		}
		catch (Exception e)
		{
			System.out.println("LogDB.createTableIfNecessary() ERROR > " + e);
			return false;
		}
		return true;
	}
	
	
	
	/**
	 * Builds the DDL from COLUMNS: index 3 gives "client_ip VARCHAR(15) NOT NULL" and index 9
	 * gives "browser_user_agent TEXT". A length of 0 omits the parentheses, and MYSQL_TYPES is
	 * indexed by the type code.
	 */
	final static boolean createTable(HttpServletRequest request)
	{
		HttpSession session = request.getSession(false);
		
		String szTable = (String)session.getAttribute("LOGS_TABLE");
		if (szTable == null)
			szTable = DEFAULT_TABLE_NAME;
		
		String szCreate = "CREATE TABLE " + szTable + " (";
		
		for (int i=0;i<COLUMNS.length;i++)
		{
			if (i != 0)
				szCreate += ", ";
			szCreate += COLUMNS[i].m_szColumn + " ";
			szCreate += LogDBColumn.MYSQL_TYPES[COLUMNS[i].m_nType];
			if (COLUMNS[i].m_nLength != 0)
				szCreate += "(" + COLUMNS[i].m_nLength + ")";
			if (i < NOT_NULL_COLUMN_COUNT)
				szCreate += " NOT NULL";
		}
		szCreate += ")";
		
		try
		{
			DBConnection dbc = SessionManager.dbManager.getDBConnection(request,null,DATABASE_CFG_KEYWORDS_PREFIX,true);
			if (dbc == null)
			{
				System.out.println("LogDB.addEntry() ERROR - DBManager.openDB() returned -1");
				return false;
			}
		
			dbc.executeUpdate(szCreate);
		
			dbc.cleanup();
		}
		catch (Exception e)
		{
			System.out.println("LogDB.createTable() ERROR > " + e);
			return false;
		}
		
		System.out.println("LogDB.createTable() - Success.");
		return true;
	}
	
}
