/*
 * Shows an error page as a side effect of construction: each constructor passes a code, a message
 * or both to doPage, a message alone using code 0. doPage logs to the console, returns an XML
 * error through IndexSearch when the session is marked for AG Connect search, and otherwise puts
 * an ErrorBean named "error" where the JSP can read it, writes text and LogDB entries and forwards
 * to the Error JSP. Exceptions are printed, never thrown.
 */
package COM.sylelio.stmtservlets;

import java.beans.Beans;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Display a static/dynamic error message.
 */
public class ErrorDisplay
{
  public ErrorDisplay( HttpServletRequest request, HttpServletResponse response,
                       int nErrorCode, String szExtra )
  {
    doPage( request, response, nErrorCode, szExtra );
  }

  public ErrorDisplay( HttpServletRequest request, HttpServletResponse response,
                       int nErrorCode )
  {
    doPage( request, response, nErrorCode, null );
  }

  public ErrorDisplay( HttpServletRequest request, HttpServletResponse response,
                       String szError )
  {
    doPage( request, response, 0, szError );
  }

  void doPage( HttpServletRequest request, HttpServletResponse response,
               int nErrorCode, String szError )
  {
    if( szError == null )
      System.out.println( "ErrorDisplay - displaying error code " + nErrorCode );
    else
      System.out.println( "ErrorDisplay - displaying error code " + nErrorCode + " / error msg \"" + szError + "\"" );

    try
    {
      HttpSession session = request.getSession();   // made when the request has none: it holds the error bean

      // Checked before the bean is built, so XML callers get no Error JSP and no log entries from
      // this class.
      if( session.getAttribute( "AG_CONNECT_XML_SEARCH" ) != null )
      {
        // AG Connect wrapper for search (IndexSearch.java)
        IndexSearch.AGConnectReturnErrorXML( request, response, nErrorCode );
        return;
      }


      ErrorBean errorBean = (ErrorBean)Beans.instantiate( getClass().getClassLoader(), "COM.sylelio.stmtservlets.ErrorBean" );

      errorBean.setErrorCode( nErrorCode );
      errorBean.setErrorText( szError );
      // Must come before callJSP so the Error page finds the bean under "error".
      AppServerSpecific.setBeanForJSP( request, response, "error", errorBean );

      if( szError != null )
        MiscFunctions.logPrintln( request, "ERROR," + nErrorCode + "," + szError );
      else
        MiscFunctions.logPrintln( request, "ERROR," + nErrorCode );

      Object[] logValues = new Object[LogDB.COLUMNS.length];
      logValues[LogDB.ACTION] = "Error";
      // The code is stored boxed; the message column stays null when only a code was given.
      logValues[LogDB.ERROR_NUMBER] = new Integer( nErrorCode );
      logValues[LogDB.ERROR_MESSAGE] = szError;

      LogDB.addEntry( request, logValues );

      MiscFunctions.callJSP( request, response, "Error" );
    }
    catch( Exception e )
    {
      System.out.println( "ErrorDisplay() ERROR > " + e );
    }
  }
}
