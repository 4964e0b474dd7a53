package COM.sylelio.stmtservlets;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Wraps one Connection owned by a DBManager and holds at most one open statement and result set.
 * Most calls run cleanup first, so a ResultSet returned earlier is closed by the next such call.
 */
public class DBConnection
{
	/**
	 * Three tries means the first attempt plus at most two reconnects.
	 */
	static final int EXCEPTION_RECONNECT_MAX_TRIES = 3;	//maximum number of times to attempt reconnecting after an Exception

	private DBManager m_manager;
	private int m_nManagerID;
	private Connection m_connection;

	private Statement m_stmt;
	private PreparedStatement m_pstmt;
	private CallableStatement m_cstmt;
	private ResultSet m_rs;

	public DBConnection(DBManager manager, Connection connection, int nManagerID)
	{
		m_manager = manager;
		m_connection = connection;
		m_nManagerID = nManagerID;

		m_stmt = null;
		m_pstmt = null;
		m_cstmt = null;
		m_rs = null;
	}

	/**
	 * Close errors are ignored, and the fields are nulled so a second call does nothing.
	 */
	public void cleanup()
	{
		if(m_rs != null)
		{
			try { m_rs.close(); } catch(Exception e) {}
			m_rs = null;
		}
		if(m_stmt != null)
		{
			try { m_stmt.close(); } catch(Exception e) {}
			m_stmt = null;
		}
		if(m_pstmt != null)
		{
			try { m_pstmt.close(); } catch(Exception e) {}
			m_pstmt = null;
		}
		if(m_cstmt != null)
		{
			try { m_cstmt.close(); } catch(Exception e) {}
			m_cstmt = null;
		}
	}

	/**
	 * The connection is shared by other requests: the manager replaces it only when it is closed and no
	 * other request has replaced it already. The connection is fetched again after that; statements
	 * created on the old connection are not rebuilt.
	 */
	public void reconnect() throws Exception
	{
		try
		{
			synchronized(m_manager)
			{
				if(m_connection.isClosed() && m_manager.getConnection(m_nManagerID) == m_connection)
					m_manager.reconnect(m_nManagerID);
				//get the Connection that the manager re-established
				m_connection = m_manager.getConnection(m_nManagerID);
			}
		}
		catch(Exception e)
		{
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String szStmt) throws Exception
	{
		boolean bSuccess = false;
		int nTryMax = EXCEPTION_RECONNECT_MAX_TRIES;

		while(bSuccess == false && nTryMax > 0)
		{
			try
			{
				cleanup();
				m_pstmt = m_connection.prepareStatement(szStmt);
				if(m_pstmt == null)
					throw new Exception("Connection.prepareStatement() returned null!");

				//we got the PreparedStatement successfully
				bSuccess = true;
				System.out.println("prepareStatement() - Success");
			}
			catch(Exception e)
			{
				System.out.println("prepareStatement() - failed > " + e);

				//the connection may have closed or timed out, reconnect and try again
				nTryMax--;
				if(nTryMax > 0)
				{
					System.out.println("prepareStatement() - Will attempt to re-establish connection (max " + nTryMax + " more times)");

					try
					{
						// If reconnecting fails, retrying stops and the reconnect exception is
						// thrown instead of the original one.
						reconnect();
					}
					catch( Exception e2 )
					{
						throw e2;
					}
				}
				else	//we have tried the max times so throw the exception
					throw e;
			}
		}

		return m_pstmt;
	}

	/**
	 * Unlike the other calls, this skips cleanup and runs the m_pstmt object the caller prepared and
	 * filled, so it retries only on the connection m_pstmt belongs to: after a reconnect it throws.
	 */
	public ResultSet executeQueryPrepared() throws Exception
	{
		boolean bSuccess = false;
		int nTryMax = EXCEPTION_RECONNECT_MAX_TRIES;

		while(bSuccess == false && nTryMax > 0)
		{
			try
			{
				m_rs = m_pstmt.executeQuery();
				if(m_rs == null)
					throw new Exception("PreparedStatement.executeQuery() returned null!");

				//we successfully queried and got results back
				bSuccess = true;
				System.out.println("executeQueryPrepared() - Success");
			}
			catch(Exception e)
			{
				System.out.println("executeQueryPrepared() - Query to DB failed > " + e);

				//the connection may have closed or timed out, reconnect and try again
				nTryMax--;
				if(nTryMax > 0)
				{
					System.out.println("executeQueryPrepared() - Will attempt to re-establish connection (max " + nTryMax + " more times)");

					try
					{
						Connection connection = m_connection;
						reconnect();
						// the statement and the caller's parameters belong to the old connection
						if(m_connection != connection)
							throw e;
					}
					catch( Exception e2 )
					{
						throw e2;
					}
				}
				else	//we have tried the max times so throw the exception
					throw e;
			}
		}

		return m_rs;
	}

	/**
	 * The update count is discarded, and the returned value is whatever result set this object
	 * already held, possibly null.
	 */
	public ResultSet executeUpdatePrepared() throws Exception
	{
		boolean bSuccess = false;
		int nTryMax = EXCEPTION_RECONNECT_MAX_TRIES;

		while(bSuccess == false && nTryMax > 0)
		{
			try
			{
				m_pstmt.executeUpdate();
				//we successfully updated the DB
				bSuccess = true;
				System.out.println("executeUpdatePrepared() - Success");
			}
			catch(Exception e)
			{
				System.out.println("executeUpdatePrepared() - Update to DB failed > " + e);

				//the connection may have closed or timed out, reconnect and try again
				nTryMax--;
				if(nTryMax > 0)
				{
					System.out.println("executeUpdatePrepared() - Will attempt to re-establish connection (max " + nTryMax + " more times)");

					try
					{
						Connection connection = m_connection;
						reconnect();
						// the statement and the caller's parameters belong to the old connection
						if(m_connection != connection)
							throw e;
					}
					catch( Exception e2 )
					{
						throw e2;
					}
				}
				else	//we have tried the max times so throw the exception
					throw e;
			}
		}

		return m_rs;
	}

	public ResultSet executeQuery(String szQuery) throws Exception
	{
		boolean bSuccess = false;
		int nTryMax = EXCEPTION_RECONNECT_MAX_TRIES;

		while(bSuccess == false && nTryMax > 0)
		{
			try
			{
				cleanup();
				m_stmt = m_connection.createStatement();
				m_rs = m_stmt.executeQuery(szQuery);
				if(m_rs == null)
					throw new Exception("Statement.executeQuery() returned null!");
				//we successfully queried and got results back
				bSuccess = true;
				System.out.println("executeQuery() - Success");
			}
			catch(Exception e)
			{
				System.out.println("executeQuery() - Query to DB failed > " + e);

				//the connection may have closed or timed out, reconnect and try again
				nTryMax--;
				if(nTryMax > 0)
				{
					System.out.println("executeQuery() - Will attempt to re-establish connection (max " + nTryMax + " more times)");

					try
					{
						reconnect();
					}
					catch( Exception e2 )
					{
						throw e2;
					}
				}
				else	//we have tried the max times so throw the exception
					throw e;
			}
		}

		return m_rs;
	}

	/**
	 * Each try closes the previous statement and creates a new one on the current connection.
	 */
	public void executeUpdate(String szUpdate) throws Exception
	{
		boolean bSuccess = false;
		int nTryMax = EXCEPTION_RECONNECT_MAX_TRIES;

		while(bSuccess == false && nTryMax > 0)
		{
			try
			{
				cleanup();
				m_stmt = m_connection.createStatement();
				m_stmt.executeUpdate(szUpdate);
				//we successfully updated the DB
				bSuccess = true;
				System.out.println("executeUpdate() - Success");
			}
			catch(Exception e)
			{
				System.out.println("executeUpdate() - Update to DB failed > " + e);

				//the connection may have closed or timed out, reconnect and try again
				nTryMax--;
				if(nTryMax > 0)
				{
					System.out.println("executeUpdate() - Will attempt to re-establish connection (max " + nTryMax + " more times)");

					try
					{
						reconnect();
					}
					catch( Exception e2 )
					{
						throw e2;
					}
				}
				else	//we have tried the max times so throw the exception
					throw e;
			}
		}
	}

	public CallableStatement prepareCall(String szCall) throws Exception
	{
		boolean bSuccess = false;
		int nTryMax = EXCEPTION_RECONNECT_MAX_TRIES;

		while(bSuccess == false && nTryMax > 0)
		{
			try
			{
				cleanup();
				m_cstmt = m_connection.prepareCall(szCall);
				if(m_cstmt == null)
					throw new Exception("Connection.prepareCall() returned null!");

				//we got the CallableStatement successfully
				bSuccess = true;
				System.out.println("prepareCall() - Success");
			}
			catch(Exception e)
			{
				System.out.println("prepareCall() - failed > " + e);

				//the connection may have closed or timed out, reconnect and try again
				nTryMax--;
				if(nTryMax > 0)
				{
					System.out.println("prepareCall() - Will attempt to re-establish connection (max " + nTryMax + " more times)");

					try
					{
						reconnect();
					}
					catch( Exception e2 )
					{
						throw e2;
					}
				}
				else	//we have tried the max times so throw the exception
					throw e;
			}
		}

		return m_cstmt;
	}

	/**
	 * No retry; it uses whichever connection is current.
	 */
	public DatabaseMetaData getMetaData() throws Exception
	{
		return m_connection.getMetaData();
	}
}
