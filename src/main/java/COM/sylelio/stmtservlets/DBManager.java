/*
 * Keeps one shared JDBC connection per distinct database URL, held in four parallel Vectors whose
 * entries at the same index describe one connection; that index is the connection's ID.
 * getDBConnection builds the URL, driver and credentials from session attributes named by a
 * caller's prefix, finds or opens the matching connection, and wraps it with its ID in a
 * DBConnection. A reused connection first passes through checkConnection, which calls reconnect
 * when the connection has been idle over two hours, is null or is closed. Lookup, append and
 * reconnect all run under this object's lock, which keeps the four Vectors aligned.
 */
package COM.sylelio.stmtservlets;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

//------------------------ Description --------------------------------------
//
//      Maintains data necessary to use multiple database connections
//
//---------------------------------------------------------------------------
public class DBManager
{
  /**
   * Milliseconds that reconnect sleeps before replacing a connection; the caller holds the
   * manager's lock meanwhile, so other getDBConnection calls wait too.
   */
  static final int EXCEPTION_RECONNECT_PAUSE_MS = 1000;

  // Use a new database connection if the old one has not been used in
  // the past 2 hours
  static final int FORCE_RECONNECT_TIME = 7200000; // 1000*60*60*2


  /**
   * Index i of m_vURLs, m_vProperties, m_vConnections and m_vLastUseTimes belongs to connection ID
   * i; this class only appends or replaces entries, so an ID it hands out keeps pointing at the
   * same URL.
   */
  Vector m_vURLs;
  Vector m_vProperties;
  Vector m_vConnections;
  Vector m_vLastUseTimes;


  //=========================================================================
  public DBManager()
  {
    m_vURLs = new Vector();
    m_vProperties = new Vector();
    m_vConnections = new Vector();
    m_vLastUseTimes = new Vector();
  }

  //
  Connection getConnection( int nID )
  {
    // Returns whatever connection is stored for the ID now, so a holder of the ID sees the
    // replacement made by reconnect; an ID outside the Vector throws
    // ArrayIndexOutOfBoundsException.
    return ((Connection)m_vConnections.elementAt( nID ));
  }


  //=========================================================================
  public DBConnection getDBConnection( HttpServletRequest request, HttpServletResponse response, String szKeywordPrefix )
  {
    // Read-only form: bUpdate is false, so master URL and master credentials are ignored.
    return( getDBConnection( request, response, szKeywordPrefix, false ) );
  }

  //=========================================================================
  public synchronized DBConnection getDBConnection( HttpServletRequest request, HttpServletResponse response, String szKeywordPrefix, boolean bUpdate )
  {
    HttpSession session = request.getSession(false);

    int nID = -1;
    DBConnection dbc = null;
    Connection connection = null;

    try {
      String szUrl = null;
      // The URL comes from <prefix>_URL, or failing that is "jdbc:odbc:" plus <prefix>_NAME; with
      // prefix "DB" that reads DB_URL, then DB_NAME.
      szUrl = (String)session.getAttribute( szKeywordPrefix + "_URL" );
      if( szUrl == null )
      {
        String szName = (String)session.getAttribute( szKeywordPrefix + "_NAME" );
        szUrl = "jdbc:odbc:" + szName;
      }
      if( bUpdate )
      {
        // In update mode the master settings win, and the URL one is checked last: with both
        // DB_MASTER_NAME and DB_MASTER_URL set, the URL ends as DB_MASTER_URL.
        String szMasterName = (String)session.getAttribute( szKeywordPrefix + "_MASTER_NAME" );
        if( szMasterName != null )
          szUrl = "jdbc:odbc:" + szMasterName;

        String szMasterUrl = (String)session.getAttribute( szKeywordPrefix + "_MASTER_URL" );
        if( szMasterUrl != null )
          szUrl = szMasterUrl;
      }

      String szDriver = (String)session.getAttribute( szKeywordPrefix + "_DRIVER" );
      // A missing driver returns null before any lookup or connection attempt, and nothing is
      // added to the Vectors.
      if( (szUrl == null) || (szDriver == null) )
      {
        System.out.println( "DBManager.openDB() ERROR - URL = " + szUrl + "  DRIVER = " + szDriver );
        return( null );
      }

      // See if stored-username is needed to connect to database
      String szDBUsername = (String)session.getAttribute( szKeywordPrefix + "_USERNAME" );
      String szDBPassword = (String)session.getAttribute( szKeywordPrefix + "_PASSWORD" );
      // If in update-mode, see if a master username needs to be used for this update-query
      if( bUpdate )
      {
        // Master username and master password override separately, so a master username can be
        // paired with the ordinary password.
        String szMasterDBUsername = (String)session.getAttribute( szKeywordPrefix + "_MASTER_USERNAME" );
        if( szMasterDBUsername != null )
          szDBUsername = szMasterDBUsername;

        String szMasterDBPassword = (String)session.getAttribute( szKeywordPrefix + "_MASTER_PASSWORD" );
        if( szMasterDBPassword != null )
          szDBPassword = szMasterDBPassword;
      }

      // See if a database connection using this URL has already been established
      for( int i=0; i<m_vURLs.size(); i++ )
      {
        // Matching is by exact URL only; a later call with the same URL but other credentials
        // reuses the first connection and the Properties stored with it.
        if( ((String)m_vURLs.elementAt( i )).equals( szUrl ) )
        {
          nID = i;
          break;
        }
      } // end for( int i=0; i<m_vURLs.size(); i++ )


      if( nID == -1 )
      {
        System.out.println( "DBManager.getDBConnection() - New database connection ***" );

        // If no existing database connection is using the given URL, establish it
        System.out.println( "DBManager.getDBConnection() - URL = " + szUrl + "  DRIVER = " + szDriver );
        if( szDBUsername != null )
          System.out.println( "DBManager.getDBConnection() - using USERNAME/PASSWORD to connect to database" );
        Properties properties = new Properties();
        // Credentials are passed only when both are present; otherwise the driver gets empty
        // Properties.
        if( (szDBUsername != null) && (szDBPassword != null) )
        {
          properties.setProperty( "user", szDBUsername );
          properties.setProperty( "password", szDBPassword );
        }

        // Loading the driver class lets it register itself with DriverManager before getConnection
        // looks for a driver for the URL.
        Class.forName(szDriver).newInstance();

        connection = DriverManager.getConnection( szUrl, properties );
        if( connection == null )
        {
          System.out.println( "DBManager.DBManager() ERROR - DriverManager.getConnection() returned null" );
          new ErrorDisplay( request, response, "Error accessing " + szKeywordPrefix + " database" );
          return( null );
        }

        // All four Vectors grow together so the new entry shares one index, and size minus one
        // below is that entry's ID in every Vector.
        m_vURLs.addElement( szUrl );
        m_vProperties.addElement( properties );
        m_vConnections.addElement( connection );
        m_vLastUseTimes.addElement( new Long( System.currentTimeMillis() ) );
        nID = m_vURLs.size() - 1;
      }

      else
      {
        // A database connection for the given URL already exists - check it out
        checkConnection( nID );
        // Read only after checkConnection, since reconnect may have stored a new connection at
        // this ID; checkConnection measures idle time against the previous use time, which is
        // refreshed just below.
        connection = (Connection)m_vConnections.elementAt( nID );

        // Update the connection's LastUseTime
        m_vLastUseTimes.setElementAt( new Long( System.currentTimeMillis() ), nID );
      } // end else
    } // end try

    catch( Exception e )
    {
      // Any failure, including driver loading, DriverManager errors and the exception rethrown by
      // checkConnection, ends with null and no error page.
      System.out.println( "DBManager.getDBConnection() ERROR - database > " + e );
      return( null );
    }

    // The wrapper carries this manager and the ID, so it can reach the connection stored at that
    // index.
    dbc = new DBConnection( this, connection, nID );
    System.out.println( "DBManager.getDBConnection() - returning new DBConnection wrapper using database ID "+nID );
    return( dbc );
  }

  //=========================================================================
  void checkConnection( int nID )
      throws Exception
  {
    try
    {
      System.out.println( "DBManager.checkConnection() - attempting use of previous connection" );

      Connection connection = (Connection)m_vConnections.elementAt( nID );

      // Example: last use stored at 1,000,000 ms and now 8,300,000 ms gives 7,300,000, above
      // 7,200,000, so the connection is replaced.
      long lTimeDifference = System.currentTimeMillis() - ((Long)(m_vLastUseTimes.elementAt( nID ))).longValue();
      System.out.println( "DBManager.checkConnection() - Time since last use:  " + lTimeDifference + " ms" );

      // The idle test comes first, so a connection that is stale but still open is replaced even
      // though isClosed would pass.
      if( lTimeDifference > FORCE_RECONNECT_TIME )
      {
        System.out.println( "DBManager.checkConnection() - Exceeds FORCE_RECONNECT_TIME of " + FORCE_RECONNECT_TIME + " ms - reconnecting to database" );
        reconnect( nID );
      }

      // Do the standard connection-check
      else if( (connection == null) || (connection.isClosed()) )
      {
        System.out.println( "DBManager.checkConnection() - NULL or closed - reconnecting to database" );
        reconnect( nID );
      }
    } // end try

    catch( Exception e )
    {
      System.out.println( "DBManager.checkConnection() ERROR - database > " + e );
      throw e;   // the connection can't be used: getDBConnection returns null
    } // end catch
  }


  //=========================================================================
  public synchronized void reconnect( int nID )
      throws Exception
  {
    System.out.println( "DBManager.reconnect()" );
    System.out.println( "DBManager.reconnect() - Pausing " + EXCEPTION_RECONNECT_PAUSE_MS + " ms.." );
    // The sleep happens while the lock is held, so the pause delays every caller of this manager.
    Thread.sleep( EXCEPTION_RECONNECT_PAUSE_MS );

    Connection connection = (Connection)m_vConnections.elementAt( nID );

    // Try to close the connection before trying to re-create it
    try {
      // A close failure is only logged, so the replacement is still attempted.
      connection.close();
    }
    catch( Exception e )
    {
      System.out.println( "DBManager.reconnect() - attempt to close old connection failed > " + e );
    }

    String szUrl = (String)m_vURLs.elementAt( nID );
    Properties properties = (Properties)m_vProperties.elementAt( nID );
    // Reopens with the URL and Properties stored when the ID was created; if this throws, the old
    // connection stays in the Vector and the exception goes to the caller. The last-use time is
    // not changed here.
    connection = DriverManager.getConnection( szUrl, properties );
    m_vConnections.setElementAt( connection, nID );
  } // end reconnect()
}
