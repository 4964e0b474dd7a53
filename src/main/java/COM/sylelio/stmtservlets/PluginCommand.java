package COM.sylelio.stmtservlets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * STMT plugin command classes must implement this interface.
 * Each custom/plugin class will have its own method called execute()
 * that exists in this general PluginCommand Class. The arguments passed to the
 * execute() method are the request and response objects.
 */
public interface PluginCommand {
	/**
	 * Method called when executing a plugin
	 * 
	 * @param request
	 * The HTTP servlet request.
	 * @param response
	 * The HTTP servlet response.
	 */
  	public void execute (HttpServletRequest request, HttpServletResponse response);
}
