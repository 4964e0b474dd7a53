/*
 * Serializable bean holding an error code, error text and a URL, filled by ErrorDisplay and handed
 * to the Error JSP as "error"; encode URL-encodes a string for that page.
 */
package COM.sylelio.stmtservlets;

import java.io.Serializable;
import java.net.URLEncoder;

//------------------------ Description -----------------------------------------
//
//		Java Bean for Error Web Screen
//
//------------------------------------------------------------------------------

public class ErrorBean implements Serializable
{
    //-----------------------------------------------------------------
    private int nErrorCode;
		private String szError;
		private String m_szURL;

    public ErrorBean()
    {
    }

    //-----------------------------------------------------------------
    public void setErrorCode( int nError )
    {
        nErrorCode = nError;
    }

    //-----------------------------------------------------------------
    public int getErrorCode()
    {
        return nErrorCode;
    }

		public String getCurrentErrorText()
		{
			return szError;
		}

		public String getErrorText( int nError )
		{
			// Ignores nError and returns the text set by setErrorText, the same as
			// getCurrentErrorText.
			return szError;
		}

		public void setErrorText( String szNewError )
		{
			szError = szNewError;
		}

		public String encode( String szInstring )
		{
			// The one-argument URLEncoder.encode uses the platform default charset; a space
			// becomes "+".
			return URLEncoder.encode( szInstring );
		}

		public void setURL( String szURL )
		{
			m_szURL = szURL;
		}

		public String getURL()
		{
			return m_szURL;
		}
}
