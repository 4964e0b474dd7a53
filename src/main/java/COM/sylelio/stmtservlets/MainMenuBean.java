/*
 * Carries the command list from the servlet to the JSP. setList must be called first. getCommands
 * joins every entry and stores their count. Until getCommands has run, nMaxCommands is zero and
 * getNextCommand returns only "No More Commands".
 */
package COM.sylelio.stmtservlets;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Vector;

/**
*       This JavaBean provides the values from the servlet to the JSP
*/

public class MainMenuBean implements Serializable
{
    private int nErrorCode;
    private int nMaxCommands;
    private int nCurrentCommand;
    private Vector vList;
	public MainMenuBean()
	{
	}

	public void setList(Vector vNewList)
	{
		vList = vNewList;
	}

	public void setErrorCode(int nError)
	{
		nErrorCode = nError;
	}

	public int getErrorCode()
	{
		return(nErrorCode);
	}

	public String getCommands()
	{
		System.out.println("Attempting to create string of commands");
		String szCommands = "";
        int i = 0;
		for (i = 0; i < vList.size();i++)
		{
			szCommands += vList.elementAt(i);
		}
        // After the loop, i equals the list size, so a list of three entries sets nMaxCommands to
        // 3.
        nMaxCommands = i;
		return(szCommands);
	}

    public int getCommandMax()
    {
        return(nMaxCommands);
    }

    public String getNextCommand()
    {
    	if (nCurrentCommand < nMaxCommands)
        {
            System.out.println("Attempting to create string of commands");
            // Each list element must be a String, or this cast fails.
            String szCommands = (String)vList.elementAt(nCurrentCommand);
            nCurrentCommand++;
            return(szCommands);
        }
        return "No More Commands";
    }

    public String encode(String szInstring)
	{
		// The one-argument URLEncoder.encode uses the platform's default character encoding.
		return URLEncoder.encode(szInstring);
	}

}
