/*
 * Handles a user's entry request. It checks that the global DxrJava config path is known and that
 * command, drawer and username are present. It then either reuses an already verified session for
 * the same user, or loads the context's servlet.cfg into the session, derives paths in checkPaths
 * and logs a LOGON line. Both paths end in setSessionObjects, which stores the drawer, folder and
 * report (defaults come from DXRWEB's folder and report lists) and redirects to SM with the same
 * parameters. Failures are shown through ErrorDisplay with a negative code.
 */
package COM.sylelio.stmtservlets;

import COM.psiaustin.dxrweb.DXRWEB;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This servlet does the following things:
 * <ul>
 *	<li>
 *	Reads the configuration file "servlet.cfg" of the current context and stores its fields into the Session
 *	<li>
 *	Figures out the WAR, config and log paths
 *	<li>
 *	Stores the user, drawer/gaveta, folder/pasta and report/relatorio (given or default) in the Session
 *	<li>
 *	Redirects the user to "SM" with the same query string
 */
public class Redirect extends HttpServlet
{
    
    protected void doGet(HttpServletRequest 	request, 
		 		 HttpServletResponse 	response) 
    {
	try
	{
            System.out.println("Redirect > doGet() - Versao: 1.000.011   Data Compilacao: 2012-12-23   " +
			   "Hora Atual: " + new Date());
	    // A null global config path is treated as an expired session: the Expired page is shown
	    // and nothing else runs.
	    if (SessionManager.m_szDxrJavaConfigPath == null)
	    {
             	System.out.println("Redirect > doGet() - DxrJavaConfigPath nulo, assumindo sessao expirada");
	           	MiscFunctions.callJSP(request, response, "Expired");
	           	return;
            }
            

            String szParametro;
            for (Enumeration enumParamNames = request.getParameterNames(); enumParamNames.hasMoreElements(); )
            {
                szParametro = (String)enumParamNames.nextElement();
                System.out.println("Redirect > doGet() - " + szParametro + " = " + request.getParameter(szParametro));
            }

            // If any required parameter is missing, the request ends with only a log line, and no
            // page or error is written to the response.
            if(request.getParameter("command") == null || request.getParameter("drawer") == null || request.getParameter("username") == null)
            {
                System.out.println("Redirect > doGet() - Parametro obrigatorio na URL nulo");
                return;
            }
            
            HttpSession session = request.getSession(false);
	    	// A session is reused only if it existed before this request, was marked by
	    	// setSessionObjects with logon_verified, and belongs to the same username. In that
	    	// case servlet.cfg is not reread and no LOGON line is logged.
	    	if (session != null && !session.isNew() && session.getAttribute("logon_verified") != null && ((String)session.getAttribute("UserName")).equals(request.getParameter("username")))
	    	{
                    System.out.println("Redirect > doGet() - Sessao ja estabelecida." );
                    setSessionObjects(request, response, session);
                    return;
            }
            

	    String szServletCFGPath = "";
	    String szServletCFGFile;
	    try
	    {
	        // The context path without its leading slash names the config subdirectory, e.g.
	        // context "/stmt" gives the config path plus "stmt/" on a Unix host. A root context
	        // has an empty path, so substring throws and the request ends in error -1002.
	        String szContextName = request.getContextPath().substring(1);
	        szServletCFGPath = SessionManager.m_szDxrJavaConfigPath + szContextName + File.separator;
	        szServletCFGFile = szServletCFGPath + "servlet.cfg";
            }
	    catch (Exception e)
	    {
	        System.out.println("Redirect > doGet() ERROR - Could not figure out WAR/servlet cfg file name > " + e);
	        new ErrorDisplay(request, response, -1002);
	        return;
	    }
	    System.out.println("Redirect > doGet() - ConfigFile = " + szServletCFGFile);

	    if (!ConfigReader.putConfigInSession(request, szServletCFGFile))
	    {

	        System.out.println("Redirect > doGet() ERROR - servlet.cfg could not be read");
	        new ErrorDisplay(request, response, -114);
	        return;
	    }
	    // getSession(false) is dereferenced here, so this relies on putConfigInSession leaving a
	    // session on the request.
	    System.out.println("Redirect > doGet() - Nova sessao: " + request.getSession(false).getId());
	    System.out.println("Redirect > doGet() - servlet.cfg colocado na sessao.");
            // checkPaths must run after the config is in the session, because it reads LOGPATH and
            // LOGS_SERVER_NAME from it.
            checkPaths(request, szServletCFGPath);
            String szReferer = request.getHeader("Referer");
	    System.out.println("Redirect > doGet() - Referrer = " + szReferer);
	    String szUserAgent = request.getHeader("user-agent");
            // An absent user-agent becomes empty, so the LOGON line ends in a comma instead of the
            // word null.
            if (szUserAgent == null)
            {
                szUserAgent = "";
            }

	    System.out.println("Redirect > doGet() - user-agent = " + szUserAgent);
	    MiscFunctions.logPrintln(request, "LOGON," + request.getParameter("username") + "," + szUserAgent);

	    System.out.println("Redirect > doGet() - Adicionada informacao de LOGON no log.");
	    // getSession() returns the session that holds the loaded config, or creates one if none
	    // exists.
	    setSessionObjects(request, response, request.getSession());
        }
	catch (Exception e)
	{
	    System.out.println("doGet() ERROR > " + e);
	    new ErrorDisplay(request, response, -900);
	}

    }

    protected void doPost(HttpServletRequest    request, 
	                  HttpServletResponse   response) 
    throws ServletException, IOException 
    { 
	// POST requests go through the same flow, and setSessionObjects rebuilds the query string from
	// the body parameters.
	doGet(request, response);
    }
    
    /**
     * Normalises the log and path attributes of the current session, which must already exist
     * because getSession(false) is used without a null check.
     */
    public final void checkPaths(HttpServletRequest request, String szServletCFGPath)
    {
        System.out.println("Redirect > checkPaths()");
        HttpSession session = request.getSession(false);
        String szLogPath = (String)session.getAttribute("LOGPATH");
        // A LOGPATH of NONE switches the log path off: at the end the attribute is removed instead
        // of rewritten.
        boolean bLogPathNone = false;
        if (szLogPath != null)
        {
            bLogPathNone = szLogPath.equals("NONE");
        }
        String szLogsServerName = (String)session.getAttribute("LOGS_SERVER_NAME");
        if (szLogsServerName == null)
        {
            try
            {
                // last part of the local host address, starting at the final '.'
                String szHostAddress = InetAddress.getLocalHost().getHostAddress();
                szLogsServerName = szHostAddress.substring(szHostAddress.lastIndexOf('.'));
            }
	    catch (Exception e)
	    {
	        szLogsServerName = "?";
	    }
            session.setAttribute("LOGS_SERVER_NAME", szLogsServerName);
        }

	// With no LOGPATH configured, the log path falls back to the directory holding servlet.cfg.
	if(szLogPath == null || szLogPath.equals(""))
	{
	    szLogPath = szServletCFGPath;
	}
	session.setAttribute("WARCfgBasePath", szServletCFGPath);
	String szWarJSPPath = null;
	try
	{
	    // getRealPath can return null when the web application is not unpacked on the file system,
	    // and WarJSPPath is then left unset.
	    szWarJSPPath = getServletConfig().getServletContext().getRealPath("/");
	}
	catch (Exception e) { }

	if(szWarJSPPath != null)
	{
	    session.setAttribute("WarJSPPath", szWarJSPPath);
	}
	System.out.println("Redirect > checkPaths() - WarJSPPath = " + szWarJSPPath);
	// Adds a trailing separator, e.g. /var/log becomes /var/log/ on a Unix host. A NONE value also
	// gets one, but it is removed below.
	if(!szLogPath.endsWith(File.separator))
	{
	    szLogPath = szLogPath + File.separator;
	}
        if (bLogPathNone)
        {
            session.removeAttribute("LOGPATH");
        }
        else
        {
            System.out.println("Redirect > checkPaths() - LOGPATH = " + szLogPath);
            session.setAttribute("LOGPATH", szLogPath);
        }
    }

    /**
     * Writes the access and navigation attributes for the requested drawer, then redirects. Any
     * exception other than the redirect's IOException shows error -900.
     */
    public void setSessionObjects(HttpServletRequest request, HttpServletResponse response, HttpSession session)
    {
	System.out.println("Redirect > setSessionObjects()");
        System.out.println("Redirect > setSessionObjects() - sessao: " + session.getId());
	try
	{
	    String szRepLogin = "";
	    String szDrawer = request.getParameter("drawer");
	    String szFolder = request.getParameter("folder");
            String szUltimo_ano_archive = "";

	    String szReport = request.getParameter("report");
	    String szDadosLog = request.getParameter("dados_log");
	    // Access is limited to the one requested drawer, with "*" as the only folder entry.
	    Vector vSecDrawers = new Vector();
	    Vector vSecFolders = new Vector();
	    vSecDrawers.addElement(szDrawer);
	    vSecFolders.addElement("*");
	    // dados_log is cleared first, so a value from an earlier request does not survive when the
	    // parameter is absent.
	    session.removeAttribute("dados_log");
            if (szDadosLog != null)
            {
	        session.setAttribute("dados_log", szDadosLog);
            }
	    session.setAttribute("logon_verified", "TRUE");
	    session.setAttribute("rep_login", szRepLogin);
            session.setAttribute("sec_drawers", vSecDrawers);
	    session.setAttribute("sec_folders", vSecFolders);
	    session.setAttribute("UserName", request.getParameter("username"));
            
            
            // indexOf > 0 matches "Corrente" only after the first character, so a drawer name that
            // starts with it does not take this branch.
            if( szDrawer.indexOf("Corrente") > 0 || szDrawer.equals("Extrato Itau") || szDrawer.equals("Extrato Poupanca Itau") || szDrawer.equals("ExtratoCCCiti") )
            {
                DXRWEB            dxrweb;
                dxrweb = new DXRWEB((String)session.getAttribute("DXRJAVA_CFG_PATH"));
                Vector            vFolders = dxrweb.getFolders(szDrawer);
                // Reverse natural order puts the greatest folder name first, e.g. 2010, 2012, 2011
                // sorts to 2012, 2011, 2010 and 2012 is stored. An empty folder list makes
                // elementAt(0) throw, which ends in error -900.
                Collections.sort(vFolders, Collections.reverseOrder());
                szUltimo_ano_archive = (String)vFolders.elementAt(0);
                
                session.setAttribute("szUltimo_ano_archive", szUltimo_ano_archive);
                String szTipoVisualizacao = request.getParameter("tipo_visualizacao");                
                if( szTipoVisualizacao != null )
                {
                    session.setAttribute("tipo_visualizacao", szTipoVisualizacao);
                }
                else
                {
                    session.removeAttribute("tipo_visualizacao");
                }
                System.out.println("Redirect > setSessionObjects() - Gaveta Extrato de C/C. Ultimo ano disponivel: " + szUltimo_ano_archive);
            }
            
	    // A missing folder defaults to the greatest folder name. The report defaults to the first
	    // one DXRWEB lists only in that case, so a request with a folder but no report leaves
	    // report null.
	    if (szFolder == null)
	    {
                DXRWEB            dxrweb;
                dxrweb = new DXRWEB((String)session.getAttribute("DXRJAVA_CFG_PATH"));
                Vector            vFolders = dxrweb.getFolders(szDrawer);
	        Collections.sort(vFolders, Collections.reverseOrder());
	        szFolder = (String)vFolders.elementAt(0);

	        if (szReport == null)
                {
                    Vector vReports = dxrweb.getReports(szDrawer, szFolder);
	            szReport = (String)vReports.elementAt(0);
                }
            }
	    // Under the Servlet API, setting a null value removes the attribute, so a null report
	    // clears any earlier one.
	    session.setAttribute("drawer",   szDrawer);
	    session.setAttribute("folder",   szFolder);
            session.setAttribute("report",   szReport);
	    System.out.println("Redirect > setSessionObjects() - Objetos colocados na sessao");
	    String szQuery = request.getQueryString();
	    if (szQuery == null)	// parameters posted in the body
	    {
	        // Rebuilds name=value pairs joined by &, both URL-encoded as UTF-8, keeping only the
	        // first value of each parameter.
	        StringBuilder sbQuery = new StringBuilder();
	        for (Enumeration enumNames = request.getParameterNames(); enumNames.hasMoreElements(); )
	        {
	            String szName = (String)enumNames.nextElement();
	            sbQuery.append(sbQuery.length() == 0 ? "" : "&").append(URLEncoder.encode(szName, "UTF-8")).append("=").append(URLEncoder.encode(request.getParameter(szName), "UTF-8"));
	        }
	        szQuery = sbQuery.toString();
	    }
	    System.out.println("Redirect > setSessionObjects() - Redirecionando usuario de sessao '" + session.getId() + "' para a URL: SM?" + szQuery);
	    // SM is a relative URL, so it resolves against this servlet's own path.
	    response.sendRedirect("SM?" + szQuery);
        }
	catch (IOException ioexcep)
	{
	    // A failed redirect is only logged, and no error page is attempted.
	    System.out.println("Redirect > setSessionObjects() - ERRO ao redirecionar para SM");
	}
	catch (Exception e)
	{
	    System.out.println("Redirect > setSessionObjects() - ERRO " + e);
	    new ErrorDisplay(request, response, -900);
	}
    }

}
