/*
 * Handles a denied logon: forwards to the JSP named by the session's calljsp with the stored logon
 * status when both attributes exist, otherwise to the "denied" page with the try count. It then
 * writes the text log and a LogDB "User Denied" entry with the browser's user-agent, and
 * invalidates the session last so the log calls can still read it. Any exception is only printed.
 */
package COM.sylelio.stmtservlets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

//--------------------------- Description --------------------------------------
//
//		Access Denied
//
//------------------------------------------------------------------------------

public class Denied
{
		//-----------------------------------------------------------------------------
		public Denied( HttpServletRequest request, HttpServletResponse response )
		{
			try
			{
				// get session object (made when the request has none)
				HttpSession session = request.getSession();

				System.out.println( "denied calljsp > " + session.getAttribute( "calljsp" ) );
				// see if we were able to obtain the user's reason for being denied access
				if( session.getAttribute( "ATLANTAIP_STORED_PROC_LOGON_STATUS" ) != null && 
						session.getAttribute( "calljsp" ) != null )
				{
					String szCallJSP = (String)session.getAttribute( "calljsp" );
					MiscFunctions.callJSP( request, response, szCallJSP, 
						"logon_status=" + session.getAttribute( "ATLANTAIP_STORED_PROC_LOGON_STATUS" ) ); 
				}
				else
				{
					MiscFunctions.callJSP( request, response, "denied", 
						"count=" + session.getAttribute( "Logon tries" ) ); 
				}
				MiscFunctions.logPrintln( request, "USER DENIED" );

				// Sized to LogDB.COLUMNS so each named index is in range; columns not set stay
				// null.
				Object[] logValues = new Object[LogDB.COLUMNS.length];
				logValues[LogDB.ACTION] = "User Denied";
				logValues[LogDB.BROWSER_USER_AGENT] = request.getHeader( "user-agent" );
				LogDB.addEntry( request, logValues );

				if( session != null )
					session.invalidate();
			}
			catch( Exception e )
			{
				System.out.println( "Denied() - ERROR - " + e );
			}
		}
}
