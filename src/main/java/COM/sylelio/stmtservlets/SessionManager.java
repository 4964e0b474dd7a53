/*
 * A servlet front controller: each GET or POST reaches doGet, which picks out the request
 * parameter "command". It rejects commands that need a logon unless the session carries
 * "logon_verified", reloads the site configuration into the session for the pre-logon commands,
 * and hands the command to doCommand. doCommand dispatches it to the handler classes. The static
 * config path, DBManager and command table are set in init and shared by all requests, so init
 * must run before any request. logon checks the user in the mode the configuration selects and
 * then writes the session attributes the handlers read: "logon_verified", "rep_login",
 * "sec_drawers", "sec_folders" and "vsmanager".
 */
package COM.sylelio.stmtservlets;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Vector;

import COM.psiaustin.dxrweb.SearchHit;
import COM.psiaustin.dxrweb.SearchRequestData;
import COM.psiaustin.dxrweb.SearchResultsData;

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
    /**
     * Directory that holds the per-context configuration, ending in the file separator once init
     * has run; loadConfig appends the context name to it.
     */
    public static String m_szDxrJavaConfigPath = null;
    /**
     * One DBManager made in init and shared by every request; logon and ForgotPassword ask it for
     * the "LGDB" connection.
     */
    public static DBManager dbManager = null;

    /**
     * Holds the known commands once init has loaded it; doCommand turns away any command not in
     * its vCommandTable.
     */
    static CommandTable m_commandTable = new CommandTable();

    // Commands that can be run before logon
    static final String m_szaNoLogonCommands[] = {
        "Logon", "PreLogon", "Enroll", "ForgotPassword", "ForgotPwAnswer", "DISSO_Logout", "Logoff" };

    /**
     * Reads the config path, makes the shared DBManager and loads the command table, so requests
     * depend on this having run.
     */
    public void init() throws ServletException
    {
        m_szDxrJavaConfigPath = getInitParameter("DXRJAVA_CFG_PATH");
        // The trailing separator lets loadConfig append the context name directly, for example
        // "/etc/dxr" becomes "/etc/dxr/" where the separator is "/".
        if (m_szDxrJavaConfigPath != null && !m_szDxrJavaConfigPath.endsWith(File.separator))
        {
            m_szDxrJavaConfigPath += File.separator;
        }
        System.out.println("SessionManager > init() - DXRJAVA_CFG_PATH = " + m_szDxrJavaConfigPath);
        dbManager = new DBManager();
        m_commandTable.loadTable();
    }

    /**
     * POST gets exactly the same handling as GET.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        doGet(request, response);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        // A missing parameter leaves szCommand null: it matches no pre-logon command, so it needs
        // a logon, and doCommand reports it as unknown.
        String szCommand = request.getParameter("command");
        System.out.println("SessionManager > doGet() - command = " + szCommand);

        // the caller of DISSO_Logout has no session of its own
        if ("DISSO_Logout".equals(szCommand))
        {
            DI_SSO.killForeignSession(request, response);
            return;
        }

        // getSession(false) returns null rather than starting a session, so a visitor without one
        // is caught by the expiry check below.
        HttpSession session = request.getSession(false);
        boolean bLogonNeeded = true;
        // Clears bLogonNeeded when the command is in the pre-logon list; all other commands, null
        // included, keep it set.
        for (int i = 0; i < m_szaNoLogonCommands.length; i++)
        {
            if (m_szaNoLogonCommands[i].equals(szCommand))
            {
                bLogonNeeded = false;
            }
        }
        // A command that needs a logon goes to the Expired page when there is no session or the
        // session was never marked "logon_verified" by logon.
        if (bLogonNeeded && (session == null || session.getAttribute("logon_verified") == null))
        {
            System.out.println("SessionManager > doGet() - no logged-on session, assuming it expired");
            MiscFunctions.callJSP(request, response, "Expired");
            return;
        }
        // A logged-on session that has lost its VSManager gets a new one before any command runs.
        if (session != null && session.getAttribute("logon_verified") != null && session.getAttribute("vsmanager") == null)
        {
            session.setAttribute("vsmanager", new VSManager(request, response));
        }

        try
        {
            // the commands run before logon need the site's configuration in the session
            if (!bLogonNeeded && !szCommand.equals("Logoff")
                && (session == null || session.getAttribute("WARCfgBasePath") == null || szCommand.equals("Logon")))
            {
                if (session != null)
                {
                    // Dropping the old session means the configuration is read anew and the
                    // attributes of an earlier user are not kept.
                    session.invalidate();
                }
                // loadConfig has already shown the error page when it returns false, so nothing
                // more is written.
                if (!loadConfig(request, response))
                {
                    return;
                }
            }
            doCommand(request, response, szCommand);
        }
        catch (Exception e)
        {
            System.out.println("SessionManager > doGet() ERROR > " + e);
            new ErrorDisplay(request, response, -900);
        }
    }

    /**
     * Recursive for the DB branch, where command2 is dispatched through this method again and so
     * must pass the same table check.
     */
    void doCommand(HttpServletRequest request, HttpServletResponse response, String szCommand) throws Exception
    {
        // A command that the table knows but no branch below handles falls through to the final
        // else and gets the same -100 error.
        if (szCommand == null || !m_commandTable.vCommandTable.contains(szCommand))
        {
            new ErrorDisplay(request, response, -100, "Unknown command " + szCommand);
        }
        else if (szCommand.equals("Logon"))
        {
            logon(request, response);
        }
        else if (szCommand.equals("PreLogon") || szCommand.equals("Call"))
        {
            String szCallJSP = request.getParameter("calljsp");
            // Without "calljsp" the index page is shown.
            MiscFunctions.callJSP(request, response, szCallJSP == null ? "index" : szCallJSP);
        }
        else if (szCommand.equals("PostLogon"))
        {
            landingPage(request, response);
        }
        else if (szCommand.equals("Logoff"))
        {
            HttpSession session = request.getSession(false);
            String szLogoffURL = null;
            if (session != null)
            {
                // The user name is read for the log line before invalidate, since the session
                // cannot be read afterwards.
                MiscFunctions.logPrintln(request, "LOGOFF," + session.getAttribute("UserName"));
                szLogoffURL = (String)session.getAttribute("LOGOFF_URL");
                session.invalidate();
            }
            // A configured "LOGOFF_URL" sends the browser there; otherwise the index page is
            // shown.
            if (szLogoffURL != null)
            {
                response.sendRedirect(szLogoffURL);
            }
            else
            {
                MiscFunctions.callJSP(request, response, "index");
            }
        }
        else if (szCommand.equals("ChangePW") || szCommand.equals("ChangePWPlus"))
        {
            // the expired mark goes before the next page is shown
            if (Password.changePassword(request, response, false))
            {
                request.getSession(false).removeAttribute("password_expired");
                // ChangePW goes back to the index page. ChangePWPlus goes on to save the password
                // question when "question" was sent, and otherwise to the user's own edit page.
                if (szCommand.equals("ChangePW"))
                {
                    MiscFunctions.callJSP(request, response, "index");
                }
                else if (request.getParameter("question") != null)
                {
                    Password.changeEmailPasswordQA(request, response);
                }
                else
                {
                    DBAdmin.userSelfEdit(request, response);
                }
            }
        }
        else if (szCommand.equals("ChangeEmailQA"))
        {
            Password.changeEmailPasswordQA(request, response);
        }
        else if (szCommand.equals("ForgotPassword"))
        {
            // ForgotPassword runs before logon, so the user's row is read directly here; error
            // -110 is shown when no LGDB connection can be had.
            DBConnection dbc = dbManager.getDBConnection(request, response, "LGDB");
            if (dbc == null)
            {
                new ErrorDisplay(request, response, -110);
                return;
            }
            // Puts the user's columns in the session so that forgotPasswordQuery can read them. No
            // row leaves the session without them.
            loadUserRow(request, dbc, request.getParameter("username"));
            request.getSession(false).setAttribute("UserName", request.getParameter("username"));
            Password.forgotPasswordQuery(request, response, this);
        }
        else if (szCommand.equals("ForgotPwAnswer"))
        {
            Password.forgotPasswordAnswerCheck(request, response);
        }
        else if (szCommand.startsWith("DB") || szCommand.equals("GetUserInfo"))
        {
            DBAdmin dbAdmin = new DBAdmin();
            if (szCommand.equals("DBAdd")) dbAdmin.addRecord(request, response);
            else if (szCommand.equals("DBDel")) dbAdmin.deleteRecord(request, response);
            else if (szCommand.equals("DBDelConfirm")) dbAdmin.deleteConfirm(request, response);
            else if (szCommand.equals("DBUpdate")) dbAdmin.updateRecord(request, response);
            else if (szCommand.equals("DBQuery")) dbAdmin.queryCmd(request, response);
            else if (szCommand.equals("DBResetPassword")) dbAdmin.setRandomPasswordAndEmail(request, response);
            else if (szCommand.equals("DBPWUnlock")) dbAdmin.passwordLockoutUnlock(request, response);
            else if (szCommand.equals("GetUserInfo")) dbAdmin.getUserInfo(request, response);
            // with command2 the update shows no page of its own: command2 runs next
            else if (dbAdmin.updateRecordNamePairs(request, response, true) && request.getParameter("command2") != null)
                doCommand(request, response, request.getParameter("command2"));
        }
        else if (szCommand.equals("Enroll"))
        {
            DBAdmin.userSelfEnroll(request, response);
        }
        else if (szCommand.equals("SelfEdit"))
        {
            DBAdmin.userSelfEdit(request, response);
        }
        else if (szCommand.equals("FileBrowser"))
        {
            new FileBrowser(request, response, null);
        }
        else if (szCommand.equals("NCPickRep") || szCommand.equals("SWSPickBroker"))
        {
            // Both commands open the file browser with "ITB" in place of null.
            new FileBrowser(request, response, "ITB");
        }
        else if (szCommand.equals("StatementNav"))
        {
            StatementNav statementNav = new StatementNav();
            // An "AG_CONNECT_GET_STATEMENT" session attribute takes the statement path. Otherwise
            // navigation runs only when readParams accepts the parameters.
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
            // Integer.parseInt throws on a missing or non-numeric "page"; doGet catches the
            // exception and shows -900.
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
        else if (szCommand.equals("BatchExportChunk"))
        {
            batchExportChunks(request, response);
        }
        else if (szCommand.equals("BatchGlobEmail"))
        {
            StatementNav.batchGlobEmail(request, response, true);
        }
        else if (szCommand.equals("AddAnnotation"))
        {
            StatementNav statementNav = new StatementNav();
            // The page is shown again only when both reading the parameters and adding the
            // annotation succeed.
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

    /** Reads <config path><context>/servlet.cfg into a new session, as Redirect does */
    boolean loadConfig(HttpServletRequest request, HttpServletResponse response)
    {
        // Builds the context's config directory, for example "/etc/dxr/" with context path
        // "/stmts" gives "/etc/dxr/stmts/", because substring(1) drops the path's leading slash.
        String szServletCFGPath = m_szDxrJavaConfigPath + request.getContextPath().substring(1) + File.separator;
        if (!ConfigReader.putConfigInSession(request, szServletCFGPath + "servlet.cfg"))
        {
            System.out.println("SessionManager > loadConfig() ERROR - servlet.cfg could not be read");
            new ErrorDisplay(request, response, -114);
            return false;
        }
        // A ServletException from Redirect is only logged: the configuration already read stays in
        // place and loadConfig still returns true.
        try
        {
            Redirect redirect = new Redirect();
            redirect.init(getServletConfig());
            redirect.checkPaths(request, szServletCFGPath);
        }
        catch (ServletException e)
        {
            System.out.println("SessionManager > loadConfig() ERROR > " + e);
        }
        MiscFunctions.readCryptFile(request, response);
        return true;
    }

    /**
     * Copies the user's row of the LGDB table into the session under its column names, the password
     * column left out. Returns the password, or null when the user has no row.
     */
    static String loadUserRow(HttpServletRequest request, DBConnection dbc, String szUsername) throws Exception
    {
        HttpSession session = request.getSession(false);
        // A null from getSessionValueNotEmpty makes the code fall back to the defaults "SECURITY",
        // "USERNAME" and "PASSWORD".
        String szTable = MiscFunctions.getSessionValueNotEmpty(session, "LGDB_TABLE");
        String szUsernameField = MiscFunctions.getSessionValueNotEmpty(session, "LGDB_USERNAME_FIELD");
        String szPasswordField = MiscFunctions.getSessionValueNotEmpty(session, "LGDB_PASSWORD_FIELD");
        if (szPasswordField == null)
        {
            szPasswordField = "PASSWORD";
        }
        PreparedStatement pstmt = dbc.prepareStatement("SELECT * FROM " + (szTable == null ? "SECURITY" : szTable)
            + " WHERE " + (szUsernameField == null ? "USERNAME" : szUsernameField) + "=?");
        // The user name is bound as a parameter; only the configured table and column names are
        // placed in the SQL text.
        pstmt.setString(1, szUsername);
        ResultSet rs = dbc.executeQueryPrepared();
        String szPassword = null;
        // Only the first matching row is read. When there is no row, nothing is stored and null is
        // returned.
        if (rs.next())
        {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++)
            {
                String szColumn = meta.getColumnLabel(i);
                String szValue = rs.getString(i);
                // The password column is matched regardless of case and never copied into the
                // session. A null password becomes "", so the caller can tell an empty password
                // from a missing user.
                if (szColumn.equalsIgnoreCase(szPasswordField))
                {
                    szPassword = szValue == null ? "" : szValue;
                }
                else if (szValue != null)
                {
                    session.setAttribute(szColumn, szValue);
                }
            }
        }
        dbc.cleanup();
        return szPassword;
    }

    /**
     * Logon: checks the user in the configured mode (DI_SSO, NOSECURITY, LDAP, ACE or the LGDB table),
     * then sets what the other parts read from the session and shows the landing page.
     */
    void logon(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Needs an existing session; for Logon, doGet has just reloaded the configuration before
        // this runs.
        HttpSession session = request.getSession(false);
        String szUsername = request.getParameter("username");
        String szPassword = request.getParameter("password");
        String szRepLogin = "";
        // "*" stands for all drawers unless the mode in use narrows the list.
        Vector vSecDrawers = new Vector();
        vSecDrawers.addElement("*");
        int nResult = 1;    // 0 logged on, 1 denied, 4 password expired, 10 error shown

        // The usage log table is made ready only when the configuration names a "LOGS_URL".
        if (session.getAttribute("LOGS_URL") != null)
        {
            LogDB.createTableIfNecessary(request);
        }
        session.setAttribute("UserName", szUsername);   // also for the log rows of a denial or an error; DI_SSO sets its own

        // DI_SSO is tested before the blank-name check because it supplies its own user name and
        // rep login rather than taking them from the form.
        if (session.getAttribute("DI_SSO") != null)
        {
            nResult = DI_SSO.authenticate(request, response);
            szUsername = (String)session.getAttribute("UserName");
            szRepLogin = (String)session.getAttribute("rep_login");
        }
        else if (szUsername == null || szUsername.trim().length() == 0)
        {
            nResult = 1;
        }
        else if (session.getAttribute("NOSECURITY") != null)
        {
            nResult = 0;
        }
        else if (session.getAttribute("LDAP_SECURITY_HOST") != null)
        {
            LDAPSecurity ldap = new LDAPSecurity(session);
            if (session.getAttribute("LDAP_GROUPS_DB") != null)
            {
                // Yields the index of the user's group, or -1 when the groups DB cannot be loaded
                // or authentication fails. The index picks matching entries in the two parallel
                // vectors s_vDrawerAccess and s_vSetDrawer.
                int nGroup = LDAPSecurity.loadGroupsDB(request, response) ? ldap.authenticateGroupDB(szUsername, szPassword) : -1;
                if (nGroup != -1)
                {
                    nResult = 0;
                    vSecDrawers = MiscFunctions.getTokens((String)LDAPSecurity.s_vDrawerAccess.elementAt(nGroup), ",");
                    session.setAttribute("drawer", LDAPSecurity.s_vSetDrawer.elementAt(nGroup));
                }
            }
            else if (ldap.authenticateSingleGroup(szUsername, szPassword))
            {
                nResult = 0;
            }
        }
        else if (session.getAttribute("ACE_AUTHENTICATE") != null)
        {
            // Only an ACE result of 0 logs the user on; every other result counts as a denial.
            nResult = new AceAuthentication().authenticate(szUsername, szPassword) == 0 ? 0 : 1;
        }
        else
        {
            DBConnection dbc = dbManager.getDBConnection(request, response, "LGDB");
            if (dbc == null)
            {
                new ErrorDisplay(request, response, -110);
                return;
            }
            String szDBPassword = loadUserRow(request, dbc, szUsername);
            // loadUserRow leaves the user's row in the session, which the lockout, expiry and
            // field lookups below then read.
            nResult = (szDBPassword != null && szDBPassword.equalsIgnoreCase(szPassword)) ? 0 : 1;
            if (session.getAttribute("PASSWORD_LOCKOUT") != null)
            {
                // The lockout check may turn a success into a failure, or show its own page and
                // return another code.
                nResult = Password.lockoutCheck(request, response, szUsername, nResult);
            }
            if (nResult == 0)
            {
                // May return 4 when the password has expired; the code then still continues with
                // the rest of the setup.
                nResult = Password.expiryCheck(request, response);
                String szRepField = (String)session.getAttribute("LGDB_REP_FIELD");
                String szSecurity = (String)session.getAttribute(szRepField == null ? "SECURITY" : szRepField);
                // A rep value other than "*" limits the user to that rep login; "*" or no value
                // leaves rep_login empty, meaning no limit.
                if (szSecurity != null && !szSecurity.equals("*"))
                {
                    szRepLogin = szSecurity;
                }
                String szDrawerField = (String)session.getAttribute("LGDB_DRAWER_ACCESS_FIELD");
                String szDrawers = (String)session.getAttribute(szDrawerField == null ? "DRAWERS" : szDrawerField);
                // A list such as "A,B" becomes the tokens A and B; a blank list or "*" keeps the
                // single "*".
                if (szDrawers != null && szDrawers.trim().length() > 0 && !szDrawers.equals("*"))
                {
                    vSecDrawers = MiscFunctions.getTokens(szDrawers, ",");
                }
                String szConfig = (String)session.getAttribute("CONFIG");
                if (szConfig != null)
                {
                    // A per-user CONFIG column, such as "USER_PW_EMAIL_BODY [NULL]" in the tests,
                    // is applied to the session on top of the site configuration.
                    ConfigReader.putConfigStringInSession(request, szConfig);
                }
                try
                {
                    // security level 6 and up administers the users, as for NATCITY
                    if (Integer.parseInt((String)session.getAttribute("SECURITYLEVEL")) >= 6)
                    {
                        session.setAttribute("admin", "TRUE");
                    }
                }
                catch (Exception e) { }
            }
        }

        if (nResult == 1)
        {
            new Denied(request, response);
            return;
        }
        // Codes other than 0 and 4, such as 10, mean a handler has already shown an error page.
        if (nResult != 0 && nResult != 4)
        {
            return;     // the error page is already shown
        }

        Vector vSecFolders = new Vector();
        vSecFolders.addElement("*");
        // A result of 4 is marked as logged on too, so the index page it leads to can be reached
        // to change the password.
        session.setAttribute("logon_verified", "TRUE");
        session.setAttribute("rep_login", szRepLogin);
        session.setAttribute("sec_drawers", vSecDrawers);
        session.setAttribute("sec_folders", vSecFolders);
        // SETDRAWER is applied after the LDAP group's drawer, so a configured SETDRAWER overrides
        // it.
        if (session.getAttribute("SETDRAWER") != null)
        {
            session.setAttribute("drawer", session.getAttribute("SETDRAWER"));
        }
        if (session.getAttribute("SETFOLDER") != null)
        {
            session.setAttribute("folder", session.getAttribute("SETFOLDER"));
        }
        if (session.getAttribute("SETREPORT") != null)
        {
            session.setAttribute("report", session.getAttribute("SETREPORT"));
        }
        session.setAttribute("vsmanager", new VSManager(request, response));

        if (session.getAttribute("SUPER_INDEX_DB") != null)
        {
            IndexSearch.loadSuperIndexDBHash(request, response);
        }
        String szUserAgent = MiscFunctions.ensureNotNull(request.getHeader("user-agent"));
        MiscFunctions.logPrintln(request, "LOGON," + szUsername + "," + szUserAgent);
        // Sized to every log column; only the action and the user agent are filled in, and the
        // rest stay null.
        Object[] logValues = new Object[LogDB.COLUMNS.length];
        logValues[LogDB.ACTION] = "Logon";
        logValues[LogDB.BROWSER_USER_AGENT] = szUserAgent;
        LogDB.addEntry(request, logValues);

        if (nResult == 4)
        {
            // With an expired password (result 4), the user goes to the index page instead of the
            // landing page.
            MiscFunctions.callJSP(request, response, "index");     // index asks for a new password
        }
        else
        {
            landingPage(request, response);
        }
    }

    /** The first page after logon: calljsp, START_JSP, the main menu or the file browser */
    void landingPage(HttpServletRequest request, HttpServletResponse response)
    {
        HttpSession session = request.getSession(false);
        String szCallJSP = request.getParameter("calljsp");
        // Priority order: the "calljsp" parameter, then START_JSP, then the main menu when
        // MAINMENU is set, and last the file browser.
        if (szCallJSP == null)
        {
            szCallJSP = (String)session.getAttribute("START_JSP");
        }
        if (szCallJSP != null)
        {
            MiscFunctions.callJSP(request, response, szCallJSP);
        }
        else if (session.getAttribute("MAINMENU") != null)
        {
            new MainMenu(request, response);
        }
        else
        {
            new FileBrowser(request, response, null);
        }
    }

    /**
     * Splits the selected hits (all hits when none is selected) of the search into chunks of
     * BATCH_EXPORT_CHUNK hits: session "chunks" holds each chunk's batch list and "mf_chunks" its
     * multi-file export string, which BatchExport, the BatchXML servlet and GHTHandyServlet take
     * with the parameter "chunk". The results page then offers each chunk.
     */
    void batchExportChunks(HttpServletRequest request, HttpServletResponse response)
    {
        HttpSession session = request.getSession(false);
        SearchRequestData srchRequest = (SearchRequestData)session.getAttribute("SearchRequestData");
        SearchResultsData srchResults = (SearchResultsData)session.getAttribute("SearchResultsData");
        if (srchResults == null)
        {
            new ErrorDisplay(request, response, "ERROR - 'SearchResultsData' not found in session");
            return;
        }
        // Falls back to 100 when BATCH_EXPORT_CHUNK is missing or not a number.
        int nChunkSize = 100;
        try
        {
            nChunkSize = Integer.parseInt((String)session.getAttribute("BATCH_EXPORT_CHUNK"));
        }
        catch (Exception e) { }
        // The "batch" values are positions in m_hits, while szChunk records each hit's
        // m_nOriginalIndex instead.
        String[] szaBatch = request.getParameterValues("batch");
        int nCount = szaBatch == null ? srchResults.m_hits.size() : szaBatch.length;
        Vector vChunks = new Vector();
        Vector vMFChunks = new Vector();
        String szChunk = "", szMF = "", szLastKey = "", szLastReport = "";
        for (int i = 0; i < nCount; i++)
        {
            SearchHit hit = (SearchHit)srchResults.m_hits.elementAt(szaBatch == null ? i : Integer.parseInt(szaBatch[i]));
            // The key quotes drawer and folder, for example "\"D\":\"F\"-\"", and takes the search
            // request's drawer or folder when the hit has no locator of its own.
            String szKey = "\"" + (hit.m_szDrawerLocator == null ? srchRequest.m_szDrawer : new String(hit.m_szDrawerLocator))
                + "\":\"" + (hit.m_szFolderLocator == null ? srchRequest.m_szFolder : new String(hit.m_szFolderLocator)) + "\"-\"";
            String szReport = new String(hit.m_szReportLocator);
            szChunk += (szChunk.length() > 0 ? "," : "") + hit.m_nOriginalIndex;
            // Hits are grouped by key and report. Take D/F hits with report R1 on pages 3 and 5,
            // then R2 on page 1: szMF grows to "\"D\":\"F\"-\"R1[PN3 5],R2[PN1", and the chunk
            // closes it with "]\"". A new key first closes the previous group with "]\";".
            if (szKey.equals(szLastKey))
            {
                szMF += szReport.equals(szLastReport) ? " " : "]," + szReport + "[PN";
            }
            else
            {
                szMF += (szMF.length() > 0 ? "]\";" : "") + szKey + szReport + "[PN";
            }
            szMF += hit.m_lDXRPage;
            szLastKey = szKey;
            szLastReport = szReport;
            // Closes a chunk every nChunkSize hits and at the last hit, so 250 hits with a size of
            // 100 give chunks of 100, 100 and 50.
            if ((i + 1) % nChunkSize == 0 || i == nCount - 1)
            {
                vChunks.addElement(szChunk);
                vMFChunks.addElement(szMF + "]\"");
                // Resetting the last key means each chunk's string begins with its own full key.
                szChunk = szMF = szLastKey = szLastReport = "";
            }
        }
        session.setAttribute("chunks", vChunks);
        session.setAttribute("mf_chunks", vMFChunks);
        MiscFunctions.callJSP(request, response, (String)session.getAttribute("SearchResultsJSP"));
    }
}
