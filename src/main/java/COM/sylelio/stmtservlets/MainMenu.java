/*
 * Builds the main menu page. The constructor creates a MainMenuBean, fills it with the command
 * list that CommandTable loads, and registers it for the JSP under "mainmenu". It then forwards to
 * the MainMenu JSP. If creating or registering the bean fails, the method prints the error and
 * returns without calling the JSP.
 */
package COM.sylelio.stmtservlets;

import java.beans.Beans;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
*
*   This Object displays the MainMenu Menu.
*/

public class MainMenu
{
	public MainMenu(HttpServletRequest request, HttpServletResponse response)
	{
		System.out.println("MainMenu Invoked");
		try
		{
			request.getSession(false);
			//
			//		Format the command string for passing to a JSP
			//
			try
			{
                MainMenuBean main;
                try
                {
                    // Beans.instantiate loads the bean through this class's class loader, so the
                    // bean class must be visible to that loader.
                    main = (MainMenuBean)Beans.instantiate(getClass().getClassLoader(), "COM.sylelio.stmtservlets.MainMenuBean");
                    CommandTable cTable = new CommandTable();
                    cTable.loadTable();
                    main.setList(cTable.vCommandTable);
                }
                catch (Exception e)
                {
                    System.out.println("Error " + e + " instantiating MainMenuBean");
                    // Returning here skips registering the bean and forwarding, so the response
                    // gets nothing from this class.
                    return;
                }
				//
				//		Instantiate the JSP with the commands
				//
				AppServerSpecific.setBeanForJSP( request, response, "mainmenu", main );
			}
			catch (Exception ex)
			{
				System.out.println("Can't create BEAN of class MainMenuBean: " + ex);
				return;
			}
			MiscFunctions.callJSP(request, response, "MainMenu");
		}
		catch(Exception e)
		{
			System.out.println("Error " + e + " displaying MainMenu.jsp");
		}
	}
}
