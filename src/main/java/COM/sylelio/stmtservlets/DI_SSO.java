/*
 * Logs a user on from a one-time KEY request parameter whose row sits in the Validated table.
 * authenticate loads the KEY's row, rejects it when its time_millis is in the future or more than
 * five minutes old or the KEY is already in m_hashSessions, then copies institution, email and
 * account values into the session, deletes the row and marks the session verified. Each KEY that
 * logs on is recorded with its session so killForeignSession can later invalidate that session by
 * KEY, and cleanupHashtable drops entries whose sessions are already invalidated. doAccountTable
 * inserts or updates an accounts row keyed by secure value.
 */
package COM.sylelio.stmtservlets;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

//------------------------ Description ------------------------------------
//
//		DI Single Sign On
//
//---------------------------------------------------------------------------


public class DI_SSO
{
  /**
   * Maps each KEY to the HttpSession it logged on; static, so shared by all requests, with each
   * single Hashtable call synchronized.
   */
  static Hashtable m_hashSessions = new Hashtable();

  /**
   * Five minutes is 300,000 ms.
   */
  protected static final long FIVE_MINUTES_MILLIS = 1000*60*5;

  static final int authenticate( HttpServletRequest request, HttpServletResponse response )
  {
    HttpSession session = request.getSession(false);

		String szKeyToken = request.getParameter( "KEY" );
		// Result codes: 0 logged on, 10 rejected or failed with an error page shown, and this
		// starting 1 kept when no Validated row matches the KEY, in which case no error page is
		// shown.
		int nReturnVal = 1;

    // Default logon status in case of never actually running a query
    session.setAttribute( "UserName", "SSO failed" );

    DBConnection dbConnection = null;
    try
    {
      // Prefix "DB" makes DBManager read DB_URL, DB_DRIVER and related session attributes, in
      // read-only mode.
      dbConnection = SessionManager.dbManager.getDBConnection( request, response, "DB" );
      if( dbConnection == null )
      {
        System.out.println( "DI_SSO.authenticate() ERROR - DBManager.getDBConnection() returned -1" );
        new ErrorDisplay( request, response, -110 );
        return( 10 );
      }

      String szQuery = "SELECT * FROM Validated WHERE key_token=?";
      PreparedStatement pstmt = dbConnection.prepareStatement( szQuery );
      pstmt.setString( 1, szKeyToken );

      ResultSet rs = dbConnection.executeQueryPrepared();
      if( rs.next() )
      {
        // Make sure five minutes haven't passed since the handshake was performed
        long lTimeWritten = rs.getLong( "time_millis" );
        long lTimeDiff = System.currentTimeMillis() - lTimeWritten;
        // Example: time_millis 1,000,000 and now 1,400,000 give 400,000, above 300,000, so the KEY
        // is rejected; a row stamped ahead of this server's clock gives a negative difference and
        // is rejected too.
        if( (lTimeDiff < 0) || (lTimeDiff > FIVE_MINUTES_MILLIS) )
        {
          System.out.println( "DI_SSO.authenticate() ERROR - more than five minutes have passed since this KEY was handshook: " + lTimeDiff );
          new ErrorDisplay( request, response, -1710 );
          nReturnVal = 10;
        }
        // Make sure this KEY has not already been used to log in
        else
        {
          // Only KEYs recorded by this class in this running process are seen here; the row delete
          // further down is what stops a second logon through another request.
          Object oCheck = m_hashSessions.get( szKeyToken );
          if( oCheck != null )
          {
            System.out.println( "DI_SSO.authenticate() ERROR - this KEY has already been used for authentication!" );
            new ErrorDisplay( request, response, -1711 );
            nReturnVal = 10;
          }
          else
          {
		        // Account/enterprise numbers
		        String szSecureIndex = (String)session.getAttribute( "SECURITY_INDEX" );

            String szFI_Number = MiscFunctions.ensureNotEmpty( rs.getString( "institution_id" ) );
            if( szFI_Number != null )
              session.setAttribute( "DI_SSO institution_id", szFI_Number );
            String szEmail = MiscFunctions.ensureNotEmpty( rs.getString( "email" ) );
            if( szEmail != null )
              session.setAttribute( "email", szEmail );

            // Single account/ent_number
            String szSecureValue = rs.getString( "secure_value" );
            // With SECURITY_INDEX "acct" and secure_value "42", rep_login becomes "acct=42" and
            // UserName "DI_SSO-42"; an empty or null value leaves these unset.
            if( (szSecureValue != null) && (szSecureValue.length() > 0) )
            {
              String szSecurity = szSecureIndex + "=" + szSecureValue;
			        session.setAttribute( "rep_login", szSecurity );
              session.setAttribute( "UserName", "DI_SSO-" + szSecureValue );
              session.setAttribute( "DI_SSO user_fi_number", szSecureValue );
            }

            // Multiple account/type
            String szAcctTypeList = rs.getString( "multi_acct_types" );
            String szAcctNumberList = rs.getString( "multi_acct_numbers" );
            // Multiple accounts override the single-account rep_login with an empty string; types
            // "A,B" and numbers "1,2" give UserName "DI_SSO-A-1/2". The number list is split
            // without a null check, so a null list throws into the catch and returns 10.
            if( (szAcctTypeList != null) && (szAcctTypeList.length() > 0) )
            {
              String szaAcctTypes[] = szAcctTypeList.split( "," );
              session.setAttribute( "DI_SSO multi_acct_types", szaAcctTypes );
              String szaAcctNumbers[] = szAcctNumberList.split( "," );
              session.setAttribute( "DI_SSO multi_acct_numbers", szaAcctNumbers );
              session.setAttribute( "rep_login", "" );

              session.setAttribute( "UserName", "DI_SSO-" + szaAcctTypes[0] + "-" + szaAcctNumbers[0] + "/" + szaAcctTypes.length );
            }

            // The KEY logs on once: only the request that deletes its row is let in
            PreparedStatement pstmtDelete = dbConnection.prepareStatement( "DELETE FROM Validated WHERE key_token=?" );
            pstmtDelete.setString( 1, szKeyToken );
            // A count other than 1 means another request deleted the row first; the session
            // attributes set above remain, but logon_verified is not set.
            if( pstmtDelete.executeUpdate() != 1 )
            {
              System.out.println( "DI_SSO.authenticate() ERROR - this KEY has already been used for authentication!" );
              new ErrorDisplay( request, response, -1711 );
              return( 10 );
            }

            session.setAttribute( "logon_verified", "TRUE" );
		        nReturnVal = 0;

            // Purging before adding keeps the map from holding sessions that were invalidated
            // elsewhere.
            cleanupHashtable();
            m_hashSessions.put( szKeyToken, session );
          }
        }
      }
    } // end try

    catch( Exception e )
    {
		  System.out.println( "DI_SSO.authenticate() ERROR - database > " + e );
      new ErrorDisplay( request, response, -1780 );
		  return( 10 );
    }
    finally
    {
      // Runs on every exit after a connection was obtained, including the early returns inside the
      // try.
      if( dbConnection != null )
        dbConnection.cleanup();
    }

		return( nReturnVal );
  }

  /**
   * Inserts an accounts row for szSecureValue when none exists; otherwise changes its email only
   * when both stored and new emails are non-empty and differ ignoring case, so a row with an empty
   * email is left as is. Any exception is swallowed, so callers cannot tell whether anything was
   * written.
   */
  static final void doAccountTable( DBConnection conn, String szSecureValue, String szEmail )
  {
    try
    {
      boolean bExists = false;
      String szCurrentEmail = null;
      String szQuery = "SELECT email FROM accounts WHERE user_fi_number=?";
      PreparedStatement pstmtQuery = conn.prepareStatement( szQuery );
      pstmtQuery.setString( 1, String.valueOf( szSecureValue ) );
      ResultSet rs = conn.executeQueryPrepared();
      if( rs.next() )
      {
        bExists = true;
        szCurrentEmail = MiscFunctions.ensureNotEmpty( rs.getString( "email" ) );
      }

      // If the email address is new, update the table
      if( bExists )
      {
        if( (szCurrentEmail != null) && (szEmail != null) && (szCurrentEmail.equalsIgnoreCase( szEmail ) == false) )
        {
          String szUpdate = "UPDATE accounts SET email=? WHERE user_fi_number=?";
          PreparedStatement pstmtUpdate = conn.prepareStatement( szUpdate );
          pstmtUpdate.setString( 1, szEmail );
          pstmtUpdate.setString( 2, String.valueOf( szSecureValue ) );
          pstmtUpdate.executeUpdate();
        }
      }
      // If the account isn't in the accounts table yet, add it
      else
      {
        String szInsert = "INSERT INTO accounts (user_fi_number, email) VALUES (?,?)";
        PreparedStatement pstmtInsert = conn.prepareStatement( szInsert );
        pstmtInsert.setString( 1, String.valueOf( szSecureValue ) );
        pstmtInsert.setString( 2, String.valueOf( szEmail ) );
        pstmtInsert.executeUpdate();
      }
    }
    catch( Exception e ) {}
  }

  /**
   * Looks the KEY up in m_hashSessions; if found, invalidates that session, drops the entry and
   * writes "STATUS=OK" as the response body, otherwise writes "STATUS=NOT FOUND". Write failures
   * are ignored.
   */
  static final void killForeignSession( HttpServletRequest request, HttpServletResponse response )
  {
		String szKeyToken = request.getParameter( "KEY" );
    System.out.println( "DI_SSO.killForeignSession() - KEY=" + szKeyToken );

    HttpSession sessionForeign = (HttpSession)(m_hashSessions.get( szKeyToken ));
    if( sessionForeign != null )
    {
      sessionForeign.invalidate();
      m_hashSessions.remove( szKeyToken );
      try
      {
        PrintWriter pWriter = response.getWriter();
        pWriter.print( "STATUS=OK" );
        System.out.println( "DI_SSO.killForeignSession() - STATUS=OK" );
      }
      catch( Exception e ) {}
    }
    else
    {
      try
      {
        PrintWriter pWriter = response.getWriter();
        pWriter.print( "STATUS=NOT FOUND" );
        System.out.println( "DI_SSO.killForeignSession() - STATUS=NOT FOUND" );
      }
      catch( Exception e ) {}
    }
  }


  // Go through the HashTable looking for sessions that were closed but never
  //  had their KEY removed from the keylist
  static final void cleanupHashtable()
  {
    int nCount = 0;
    Enumeration eKeys = m_hashSessions.keys();
    while( eKeys.hasMoreElements() )
    {
      String szKeyToken = (String)(eKeys.nextElement());
      HttpSession sessionForeign = (HttpSession)(m_hashSessions.get( szKeyToken ));
      try
      {
        // Throws if the session has already been invalidated
        sessionForeign.getAttribute( "logon_verified" );
      }
      catch( Exception e )
      {
        // The servlet API throws IllegalStateException from getAttribute on an invalidated
        // session, so reaching here means the entry is dead; nCount tallies the removals for the
        // log line.
        m_hashSessions.remove( szKeyToken );
        nCount++;
      }
    }
    System.out.println( "DI_SSO.cleanupHashtable() - " + nCount + " old sessions removed" );
  }
}
