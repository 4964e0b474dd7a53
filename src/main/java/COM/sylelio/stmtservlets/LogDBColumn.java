/*
 * Describes one log column: its name, a type code that indexes MYSQL_TYPES and selects LogDB's
 * setter, and a length where 0 means none.
 */
package COM.sylelio.stmtservlets;

public class LogDBColumn
{
	final static int STRING = 0;    // varchar
	final static int TEXT   = 1;    // text
	final static int INT    = 2;    // int
	final static int DATE   = 3;    // date
	final static int TIME   = 4;    // time
	
	final static String[] MYSQL_TYPES = { "VARCHAR", "TEXT", "INT", "DATE", "TIME" };
	
	
	String m_szColumn;
	int m_nType;
	int m_nLength = 0;
	
	LogDBColumn(String szColumn, int nType, int nLength)
	{
		m_szColumn = szColumn;
		m_nType = nType;
		m_nLength = nLength;
	}
	
	LogDBColumn(String szColumn, int nType)
	{
		m_szColumn = szColumn;
		m_nType = nType;
	}

}
