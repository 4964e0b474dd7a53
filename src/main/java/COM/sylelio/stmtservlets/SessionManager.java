package COM.sylelio.stmtservlets;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Main servlet ("SM"): checks the session and dispatches the request parameter "command"
 * to the class that handles it.
 */
public class SessionManager extends HttpServlet
{
    public static String m_szDxrJavaConfigPath = null;
    public static DBManager dbManager = null;

    static CommandTable m_commandTable = new CommandTable();

    // Commands that can be run before logon
    static final String m_szaNoLogonCommands[] = {
        "Logon", "PreLogon", "Enroll", "ForgotPassword", "ForgotPwAnswer", "DISSO_Logout", "Logoff" };

    public void init() throws ServletException
    {
        m_szDxrJavaConfigPath = getInitParameter("DXRJAVA_CFG_PATH");
        if (m_szDxrJavaConfigPath != null && !m_szDxrJavaConfigPath.endsWith(File.separator))
        {
            m_szDxrJavaConfigPath += File.separator;
        }
        System.out.println("SessionManager > init() - DXRJAVA_CFG_PATH = " + m_szDxrJavaConfigPath);
        dbManager = new DBManager();
        m_commandTable.loadTable();
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        doGet(request, response);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        String szCommand = request.getParameter("command");
        System.out.println("SessionManager > doGet() - command = " + szCommand);

        // the caller of DISSO_Logout has no session of its own
        if ("DISSO_Logout".equals(szCommand))
        {
            DI_SSO.killForeignSession(request, response);
            return;
        }

        HttpSession session = request.getSession(false);
        boolean bLogonNeeded = true;
        for (int i = 0; i < m_szaNoLogonCommands.length; i++)
        {
            if (m_szaNoLogonCommands[i].equals(szCommand))
            {
                bLogonNeeded = false;
            }
        }
        if (bLogonNeeded && (session == null || session.getAttribute("logon_verified") == null))
        {
            System.out.println("SessionManager > doGet() - no logged-on session, assuming it expired");
            MiscFunctions.callJSP(request, response, "Expired");
            return;
        }
        if (session != null && session.getAttribute("logon_verified") != null && session.getAttribute("vsmanager") == null)
        {
            session.setAttribute("vsmanager", new VSManager(request, response));
        }

        try
        {
            doCommand(request, response, szCommand);
        }
        catch (Exception e)
        {
            System.out.println("SessionManager > doGet() ERROR > " + e);
            new ErrorDisplay(request, response, -900);
        }
    }

    void doCommand(HttpServletRequest request, HttpServletResponse response, String szCommand) throws Exception
    {
        if (szCommand == null || !m_commandTable.vCommandTable.contains(szCommand))
        {
            new ErrorDisplay(request, response, -100, "Unknown command " + szCommand);
        }
        else if (szCommand.equals("FileBrowser"))
        {
            new FileBrowser(request, response, null);
        }
        else if (szCommand.equals("NCPickRep") || szCommand.equals("SWSPickBroker"))
        {
            new FileBrowser(request, response, "ITB");
        }
        else if (szCommand.equals("StatementNav"))
        {
            StatementNav statementNav = new StatementNav();
            if (request.getSession(false).getAttribute("AG_CONNECT_GET_STATEMENT") != null)
            {
                statementNav.AGConnectGetStatement(request, response);
            }
            else if (statementNav.readParams(request, response))
            {
                statementNav.doNav(request, response);
            }
        }
        else if (szCommand.equals("Search"))
        {
            new IndexSearch(request, response);
        }
        else if (szCommand.equals("ResultsPage"))
        {
            new IndexSearch(request, response, Integer.parseInt(request.getParameter("page")));
        }
        else if (szCommand.equals("ContentSearch"))
        {
            new ContentSearch(request, response);
        }
        else if (szCommand.equals("ResultsCSV"))
        {
            IndexSearch.downloadResultsCSV(request, response);
        }
        else if (szCommand.equals("MainMenu"))
        {
            new MainMenu(request, response);
        }
        else if (szCommand.equals("BatchExport"))
        {
            new BatchXML().batchExportXML(request, response);
        }
        else if (szCommand.equals("BatchExportZip"))
        {
            new GHTHandyServlet().batchExportSrchResultsZip(request, response);
        }
        else if (szCommand.equals("BatchGlobEmail"))
        {
            StatementNav.batchGlobEmail(request, response, true);
        }
        else if (szCommand.equals("AddAnnotation"))
        {
            StatementNav statementNav = new StatementNav();
            if (statementNav.readParams(request, response) && statementNav.addAnnotation(request, response))
            {
                statementNav.doNav(request, response);
            }
        }
        else if (szCommand.equals("AddSticky"))
        {
            StickyNote.addSticky(request, response);
        }
        else if (szCommand.equals("GetCheck"))
        {
            new CheckArchive().getCheck(request, response);
        }
        else if (szCommand.equals("Stats"))
        {
            PluginCommand plugin = new SiteStatistics();
            plugin.execute(request, response);
        }
        else
        {
            new ErrorDisplay(request, response, -100, "Unknown command " + szCommand);
        }
    }
}
