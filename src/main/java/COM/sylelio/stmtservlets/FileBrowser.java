/*
 * Serves one file-browser request by choosing a subcommand and listing drawers, folders, reports
 * or the ITB index page from a DXRWEB server, then forwarding a filled FileBrowserBean to the
 * matching JSP. All the work runs in the constructor. getPassedDrawerFolderReport first copies
 * drawer, folder and report from the URL into the session. The BYPASS_ options may then rewrite
 * the subcommand, and the single matching case reads drawer, folder and report back from session
 * attributes. The private builders fill drop-down vectors from database connections taken from
 * SessionManager.dbManager and leave their lists in the session for later requests. Each failure
 * path shows an ErrorDisplay page and returns early, so no JSP is called after an error.
 */
package COM.sylelio.stmtservlets;

import COM.psiaustin.dxrweb.DXRWEB;
import COM.psiaustin.dxrweb.SearchHit;
import COM.psiaustin.dxrweb.SearchRequestData;
import COM.psiaustin.dxrweb.SearchResultsData;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Declares no fields, so an instance keeps no state of its own once its constructor returns;
 * everything that must outlive the request goes into the HttpSession.
 */
public class FileBrowser
{
  /**
   * Returns the entries of vInput allowed by vSecurity. The comparison ignores case, but the
   * input's own spelling is kept. Matches come out in the order of the security list, so input
   * [A,B,C] with security [c,a] gives [C,A], and a duplicated security entry yields a duplicated
   * match. The result is null when the security vector is null or empty, or when its first element
   * is not a String.
   */
  private Vector checkVector( Vector vInput, Vector vSecurity )
  {
    Vector vMatched = new Vector();

    try
    {
      String szContents = (String)vSecurity.elementAt( 0 );
      // Only the first element is tested for "*"; in that case the input vector itself is returned
      // rather than a new one.
      if( szContents.equals( "*" )){return vInput;}
    }
    catch( Exception e )
    {
      // The null result is passed straight on to the bean's setList by both callers.
      System.out.println("checkVector() - empty security vector.");
      return null;
    }

    // The outer loop runs over the security list, which is why the result follows the security
    // order and not the input order.
    for( int i=0;i<vSecurity.size();i++ )
    {
      String szSec = (String)vSecurity.elementAt(i);
      for( int j=0;j<vInput.size();j++ )
      {
        String szInput = (String)vInput.elementAt(j);
        if( szSec.equalsIgnoreCase(szInput) ) vMatched.addElement( szInput );
      }
    }

    return vMatched;
  }




  /**
   * A non-null szSubCmd_ overrides the "subcommand" request parameter. A null subcommand is
   * resolved below to "drawers", or to "folders" under BYPASS_DRAWERS.
   */
  public FileBrowser( HttpServletRequest  request, HttpServletResponse response,
                      String szSubCmd_)
  {
    // Passing false means no session is created, so this code expects the login flow to have set
    // one up already; without it the first getAttribute call throws a NullPointerException.
    HttpSession session = request.getSession( false );

    // The configuration path comes from the session. A null m_szServerIP after construction is
    // treated as a failed read of the configuration file.
    DXRWEB dxrweb = new DXRWEB( (String)session.getAttribute("DXRJAVA_CFG_PATH") );
    if (dxrweb.m_szServerIP == null)
    {
      System.out.println("FileBrowser() ERROR - new DXRWEB() failed to read dxrjava.cfg");
      new ErrorDisplay(request, response, -113 );
      return;
    }

    // When SITE_IDENTIFIER is set, the server identifier becomes "site,user", e.g. "site1" and
    // "user7" give "site1,user7".
    String szIdentifier = (String)session.getAttribute("SITE_IDENTIFIER");
    if (szIdentifier != null)
    {
      dxrweb.m_szIdentifier = szIdentifier + "," + (String)session.getAttribute("UserName");
    }

    // Getting Parameters
    String szSubCmd;
    // The explicit argument wins, and the request parameter is only read when none was given.
    if (szSubCmd_ == null)
    {
      szSubCmd = MiscFunctions.getReqParameter( request, response, "subcommand" );
    }
    else
    {
      szSubCmd = szSubCmd_;
    }

    System.out.println("FileBrowser() - subcommand = " + szSubCmd);

    // Runs before the bypass logic because it stores any drawer, folder or report from the URL
    // into the session, and everything below reads them back from there. When it returns false it
    // has already shown the error page.
    if( getPassedDrawerFolderReport( request, response ) == false )  return;

    // Skip ShowDrawers, ShowFolders or ShowReports when the matching BYPASS_ option is set
    try
    {
      // A missing subcommand defaults to the drawer list. With BYPASS_DRAWERS set, the drawer list
      // is skipped and the option's value becomes the session drawer.
      if (szSubCmd == null)
      {
        if( session.getAttribute("BYPASS_DRAWERS") != null )
        {
          szSubCmd = "folders";
          session.setAttribute("drawer", (String)session.getAttribute("BYPASS_DRAWERS"));
        }
        else
          szSubCmd = "drawers";
      }

      // Under BYPASS_FOLDERS the folder and report pages are both skipped: the first folder of the
      // drawer and its first report are stored, and the ITB page is shown. An empty folder list
      // throws here and ends in the catch below.
      if( szSubCmd.equals("folders"))
      {
        if( session.getAttribute("BYPASS_FOLDERS") != null )
        {
          // change the subcommand to bypass both ShowDrawers and ShowFolders
          szSubCmd = "ITB";
          Vector vFolders = dxrweb.getFolders( (String)session.getAttribute("drawer"));
          String szFolder = (String) vFolders.elementAt(0);
          session.setAttribute("folder", szFolder );
          String szReport = getFirstReport( session, dxrweb, (String)session.getAttribute("drawer"), szFolder );
          session.setAttribute("report", szReport);
        }
      }

      // Under BYPASS_REPORTS the report list is skipped: the folder comes from the request, and
      // the first report of that folder is stored before going to the ITB page.
      if( szSubCmd.equals("reports"))
      {
        if( session.getAttribute("BYPASS_REPORTS") != null )
        {
          szSubCmd = "ITB";
          session.setAttribute("folder", MiscFunctions.getReqParameter( request, response, "folder" ));
          String szReport = getFirstReport( session, dxrweb, (String)session.getAttribute("drawer"), request.getParameter("folder") );
          session.setAttribute("report", szReport );
        }
      }
    }
    catch( Exception e )
    {
      // Catches any failure of the bypass steps, such as a null folder vector or an empty one, and
      // shows a single error page for all of them.
      System.out.println("FileBrowser() BYPASS_ ERROR - " + e);
      new ErrorDisplay( request, response, -302 );
      return;
    }


    // Now we go into the 1st case - Drawers list
    if( szSubCmd.equals("drawers") )
    {
      // After every DXRWEB call the code checks m_iServerErrorCode; any non-zero value ends the
      // request with an error page that includes the server info.
      Vector vDrawers = dxrweb.getDrawers();

      if( dxrweb.m_iServerErrorCode != 0 )
      {
        System.out.println( "FileBrowser() - Error getting drawers: " + dxrweb.m_iServerErrorCode );
        new ErrorDisplay( request, response, dxrweb.m_iServerErrorCode, dxrweb.getDXServerInfo() );
        return;
      }

      // A null drawer vector without an error code renders nothing: no bean is set and no JSP is
      // called.
      if( vDrawers != null )
      {
        // The presence of SORT_DRAWERS alone selects an ascending sort; its value is not read.
        if( session.getAttribute("SORT_DRAWERS") != null )
        {
          // sort in ascending order
          MiscFunctions.sortStringVector(vDrawers, 0, vDrawers.size() - 1 );
        }

        // Setting a ShowDrawers Bean
        try
        {
          // The bean is created through java.beans.Beans.instantiate with this class's loader. Any
          // failure from here to the JSP call, including setter errors, lands in the catch below.
          FileBrowserBean fileBean = (FileBrowserBean) java.beans.Beans.instantiate(this.getClass().getClassLoader(), "COM.sylelio.stmtservlets.FileBrowserBean");
          fileBean.setURL( (String)session.getAttribute("URL") );

          // mark administrators in the bean
          if( session.getAttribute("admin") != null ){ fileBean.setAdmin( true ); }

          // pass the URL encryption keys when URL parameters are encrypted
          if( session.getAttribute("ENCRYPT_URL_PARAMETERS") != null ){ fileBean.setKeys( (String)session.getAttribute("CRYPTKEY"), (String)session.getAttribute("CRYPT_INIT_VECTOR"));    }

          // checkVector below keeps only the drawers listed in sec_drawers, in that list's order.
          // The earlier sort therefore shows in the output only when sec_drawers starts with "*".
          fileBean.setUsername((String)session.getAttribute("UserName"));
          // keep only the drawers the user is allowed to see
          vDrawers = checkVector( vDrawers, (Vector)session.getAttribute("sec_drawers") );
          // If sec_drawers is missing or empty, checkVector returns null and the JSP receives a
          // null list.
          fileBean.setList( vDrawers );
          // Cookie options are copied from the session only when COOKIE_SEARCH_SELECTION is set.
          if(session.getAttribute("COOKIE_SEARCH_SELECTION") != null)
          {
             Vector vCookieOptions = (Vector)session.getAttribute("cookie_options");
             fileBean.setCookieOptions(vCookieOptions);
          }
          // The same bean is registered under two names so that JSPs using either name see
          // identical data.
          AppServerSpecific.setBeanForJSP( request, response, "FileBrowserBean", fileBean );
          AppServerSpecific.setBeanForJSP( request, response, "DrawerBean", fileBean );
          // The subcommand is never changed inside a case, so only one of the cases below can
          // match in a single request.
          MiscFunctions.callJSP( request, response, "ShowDrawers");
        }
        catch( Exception e )
        {
          System.out.println("FileBrowser() ERROR - instantiating FileBrowserBean - " + e);
          new ErrorDisplay( request, response, -303 );
          return;
        }
      }
    }

    // 2nd case - Folders List for a selected Drawer and Security
    if( szSubCmd.equals("folders"))
    {
      // The drawer is read from the session, where getPassedDrawerFolderReport or BYPASS_DRAWERS
      // stored it.
      String szDrawer = (String)session.getAttribute("drawer");
      Vector vLists = new Vector();

      // An unknown drawer is reported through the server error code rather than a null vector, and
      // is handled right below.
      Vector vFolders = dxrweb.getFolders(szDrawer);
      if( dxrweb.m_iServerErrorCode != 0 )
      {
        System.out.println("FileBrowser() - Error getting folders: " + dxrweb.m_iServerErrorCode );
        new ErrorDisplay( request, response, dxrweb.m_iServerErrorCode, dxrweb.getDXServerInfo() );
        return;
      }


      // collect the report list of every folder
      if( session.getAttribute("FOLDER_SELECTION") != null )
     	{
       // Builds vLists in step with vFolders, so element i holds the report vector of folder i. It
       // is filled before the folders are sorted and filtered, so it follows the server's original
       // folder order.
       for (int i = 0;i < vFolders.size(); i++)
       {
      		String szFolder = (String)vFolders.elementAt(i);
          // A failure for any one folder ends the whole request; the folder page is not shown with
          // partial report lists.
          Vector vReports = dxrweb.getReports( szDrawer, szFolder );
      		if( dxrweb.m_iServerErrorCode != 0 )
      		{
        		new ErrorDisplay( request, response, dxrweb.m_iServerErrorCode );
        		System.out.println("FileBrowser() - Error getting reports: " + dxrweb.m_iServerErrorCode );
        		return;
      		}

          vLists.addElement( vReports);
       }
    	}

      if( vFolders != null )
      {
        // SORT_FOLDERS equal to "D" sorts descending, and any other non-null value sorts
        // ascending.
        String szSortDir = (String)session.getAttribute("SORT_FOLDERS");
        if(szSortDir!=null)
        {
          if(szSortDir.equals("D"))
            // sort in Descending order
            MiscFunctions.sortStringVectorDescending(vFolders, 0, vFolders.size() - 1 );
          else
            // sort in ascending order
            MiscFunctions.sortStringVector(vFolders, 0, vFolders.size() - 1 );
      	}
        // Setting a ShowFolders Bean
        try
        {
          // The folder bean also carries the drawer so that the JSP can build links for the next
          // level down.
          FileBrowserBean fileBean = (FileBrowserBean) java.beans.Beans.instantiate(this.getClass().getClassLoader(), "COM.sylelio.stmtservlets.FileBrowserBean");

          fileBean.setDrawer( szDrawer );
          fileBean.setURL( (String)session.getAttribute("URL") );

          // keep only the folders the user is allowed to see
          vFolders = checkVector( vFolders, (Vector)session.getAttribute("sec_folders") );

          // The filtered and possibly reordered folder list is handed over here, while setList1
          // below still receives vLists in the server's order.
          fileBean.setList( vFolders );

          fileBean.setList1( vLists );

          if( session == null ){ System.out.println("Error getting session"); }
          // The admin flag is only ever set to true; the bean's default decides the non-admin
          // case.
          if( session.getAttribute("admin") != null ){ fileBean.setAdmin( true ); }

          // Both key values are copied only when ENCRYPT_URL_PARAMETERS is set, presumably so the
          // JSP can build encrypted links.
          if( session.getAttribute("ENCRYPT_URL_PARAMETERS") != null ){ fileBean.setKeys( (String)session.getAttribute("CRYPTKEY"), (String)session.getAttribute("CRYPT_INIT_VECTOR"));    }

          fileBean.setUsername((String)session.getAttribute("UserName"));
          if(session.getAttribute("COOKIE_SEARCH_SELECTION") != null)
          {
             Vector vCookieOptions = (Vector)session.getAttribute("cookie_options");
             fileBean.setCookieOptions(vCookieOptions);
          }

          // Registered as both FileBrowserBean and FolderBean before the ShowFolders JSP runs.
          AppServerSpecific.setBeanForJSP( request, response, "FileBrowserBean", fileBean );
          AppServerSpecific.setBeanForJSP( request, response, "FolderBean", fileBean );
          MiscFunctions.callJSP( request, response, "ShowFolders");

        }
        catch( Exception e )
        {
          System.out.println("FileBrowser() ERROR - instantiating FileBrowserBean - " + e);
          new ErrorDisplay( request, response, -304 );
          return;
        }
      }
    }

    // 3rd case - Reports List for a selected Folder and Drawer
    if( szSubCmd.equals("reports"))
    {
      // A missing drawer is only logged; getReports is still called with null and any problem
      // surfaces through the server error code.
      String szDrawer = (String)session.getAttribute("drawer");
      if (szDrawer == null) {
         System.out.println("Error getting drawer name from session");
      }
      // A folder in the request takes precedence, and the session folder is the fallback.
      String szFolder = MiscFunctions.getReqParameter( request, response, "folder" );

      if (szFolder == null)
        szFolder = (String) session.getAttribute("folder");

      // Unlike drawers and folders, reports are not filtered against a security list here.
      Vector vReports = dxrweb.getReports( szDrawer, szFolder );


      if (dxrweb.m_iServerErrorCode != 0)
      {
        System.out.println("FileBrowser() - Error getting reports: " + dxrweb.m_iServerErrorCode );
        new ErrorDisplay( request, response, dxrweb.m_iServerErrorCode,dxrweb.getDXServerInfo() );
        return;
      }

      if( vReports != null )
      {
        System.out.println("getreports success drawer=" + szDrawer + " folder=" + szFolder);
        // SORT_REPORTS follows the same rule as SORT_FOLDERS: "D" sorts descending, and anything
        // else non-null sorts ascending.
        String szSortDir = (String)session.getAttribute("SORT_REPORTS");

        if(szSortDir!=null)
        {
           if(szSortDir.equals("D"))
           // sort in Descending order
             MiscFunctions.sortStringVectorDescending(vReports, 0, vReports.size() - 1 );
           else
             // sort in ascending order
             MiscFunctions.sortStringVector(vReports, 0, vReports.size() - 1 );
        }


        try
        {
          // The report bean carries drawer and folder so that the JSP can link each report to the
          // ITB step.
          FileBrowserBean fileBean = (FileBrowserBean) java.beans.Beans.instantiate(this.getClass().getClassLoader(), "COM.sylelio.stmtservlets.FileBrowserBean");
          fileBean.setURL( (String)session.getAttribute("URL") );
          fileBean.setList( vReports );
          fileBean.setDrawer( szDrawer );
          fileBean.setFolder( szFolder );

          if( session.getAttribute("admin") != null ){ fileBean.setAdmin( true ); }
          if( session.getAttribute("ENCRYPT_URL_PARAMETERS") != null ){ fileBean.setKeys( (String)session.getAttribute("CRYPTKEY"), (String)session.getAttribute("CRYPT_INIT_VECTOR"));    }

          fileBean.setUsername((String)session.getAttribute("UserName"));

          // Registered as both FileBrowserBean and ReportBean before the ShowReports JSP runs.
          AppServerSpecific.setBeanForJSP( request, response, "FileBrowserBean", fileBean );
          AppServerSpecific.setBeanForJSP( request, response, "ReportBean", fileBean );
          MiscFunctions.callJSP( request, response, "ShowReports");

        }
        catch( Exception e )
        {
          System.out.println("FileBrowser() ERROR - instantiating FileBrowserBean - " + e);
          new ErrorDisplay( request, response, -305 );
          return;
        }
      }
    }

    // 4th case - ITB Options
    if( szSubCmd.equals("ITB"))
    {
      // Drawer and folder always come from the session at this point. Only the report can arrive
      // as a request parameter.
      String szDrawer = (String)session.getAttribute("drawer");
      String szFolder = (String)session.getAttribute("folder");
      String szReport = MiscFunctions.getReqParameter( request, response, "report" );
      // A report from the request is remembered in the session. Otherwise the session report is
      // used, and failing that the first report of the folder is fetched and stored.
      if( szReport != null ){  session.setAttribute("report", szReport );  }
      else
      {
        szReport = (String)session.getAttribute("report");
        if (szReport == null)
        {
          szReport = getFirstReport( session, dxrweb, (String)session.getAttribute("drawer"), szFolder );
          session.setAttribute("report", szReport);
        }
      }

      // Under FOLDER_SELECTION the folder read above is written back so that the session keeps it.
      if (session.getAttribute("FOLDER_SELECTION") != null)
        session.setAttribute("folder", szFolder);

      System.out.println("FileBrowser() ITB:  drawer = " + szDrawer + "  folder = " + szFolder + "  report = " + szReport);

      // if DIRECT_TO_RESULTS turned on skip indexitb page by run IndexSearch here and putting output in session
      String szDirectToResults = (String)session.getAttribute("DIRECT_TO_RESULTS");
      // DIRECT_TO_RESULTS skips the index page and hands the request to IndexSearch. Its trimmed
      // value becomes the session "output" setting, e.g. " 3 " gives "3", and a blank value gives
      // "1".
      if( szDirectToResults != null )
      {
        szDirectToResults = szDirectToResults.trim();
        if( szDirectToResults.length() > 0 )
        {
          session.setAttribute("output", szDirectToResults);
        }
        else
        {
          session.setAttribute("output", "1");
        }
        // IndexSearch writes the response itself, so this request must return at once and build no
        // bean.
        new IndexSearch( request, response );
        return;
      }

      Vector vIndexes;

      // With DISABLE_GETREPORTS the index list is a single "[DISABLED]" entry, which matches the
      // report value getFirstReport returns in the same mode.
      if( session.getAttribute("DISABLE_GETREPORTS") != null )
      {
        // getReports is disabled - use the "[DISABLED]" placeholder instead of the real index list
        vIndexes = new Vector();
        vIndexes.addElement( "[DISABLED]" );
      }
      else
      {
        // normal index retrieval
        vIndexes = dxrweb.getITB( szDrawer, szFolder, szReport );

        // getITB failures stop the request before any bean is built.
        if( dxrweb.m_iServerErrorCode != 0 )
        {
          System.out.println("FileBrowser() ERROR - Getting ITB, DxServer error code " + dxrweb.m_iServerErrorCode);
          new ErrorDisplay( request, response, dxrweb.m_iServerErrorCode, dxrweb.getDXServerInfo() );
          return;
        }
        System.out.println("FileBrowser() - getITB success");
      }

      // Strip out secure indexes contained in rep_login
      String szSecurity = (String)session.getAttribute("rep_login");
      // rep_login holds "INDEX=value" pairs. Any listed index whose value is not "*" is removed
      // from the searchable list.
      if( szSecurity != null )
      {
        // make work case insensitive
        szSecurity = szSecurity.toUpperCase();

        // Walks backwards so that removing element i does not shift the elements still to be
        // visited.
        for( int i=vIndexes.size();i-- >0; )
        {
          // Both sides are upper-cased, so "Branch" matches "BRANCH=" in the security string.
          String szIndex = ((String)vIndexes.elementAt(i)).toUpperCase();

          // if the index is found in the Security String
          int nPos = szSecurity.indexOf( szIndex );
          // indexOf finds the first occurrence of the name as a substring. The character checked
          // sits one past the name, skipping the separator. Example: with "ACCT=*,BRANCH=12",
          // "BRANCH" is found at 7, so 7+6+1=14 holds '1' and the index is removed, while "ACCT"
          // gives 0+4+1=5, which holds '*', so it is kept.
          if( nPos != -1 )
          {
            // see if it's violated
            nPos += szIndex.length()+1;
            try
            {
              if( !(szSecurity.charAt(nPos) == '*') )
              {
                vIndexes.removeElementAt(i);
              }
            }
            catch( Exception e )
            {
              // When the name ends the string, charAt throws; the error is logged and that index
              // stays in the list.
              System.out.println("FileBrowser() ERROR stripping secure indexes - security string is invalid = " + szSecurity);
            }
          }
        }
      }

      // Setting a ShowITB Bean
      try
      {
        FileBrowserBean fileBean = (FileBrowserBean) java.beans.Beans.instantiate(this.getClass().getClassLoader(), "COM.sylelio.stmtservlets.FileBrowserBean");
        fileBean.setURL( (String)session.getAttribute("URL") );
        fileBean.setList( vIndexes );
        fileBean.setDrawer( szDrawer );
        fileBean.setFolder( szFolder );
        fileBean.setReport( szReport );
        if( session.getAttribute("admin") != null ){ fileBean.setAdmin( true ); }

        // pass the output type so it can check against compression options
        String szOutputType = (String)session.getAttribute("output");
        // A missing or non-numeric output setting is ignored, and the bean keeps its own default
        // output type.
        try{ fileBean.setOutputType( Integer.parseInt( szOutputType ) ); }catch( Exception e ){}

        // collect the values of the "index=value" pairs in the Security String
        StringTokenizer tokenizer = new StringTokenizer( szSecurity == null ? "" : szSecurity, ",=");
        Vector vList = new Vector();

        System.out.println("FileBrowser() ITB - Secure search string:  " + szSecurity);

        try
        {
          while( tokenizer.hasMoreTokens() )
          {
            tokenizer.nextToken();
            vList.addElement( tokenizer.nextToken() );
          }
        }
        catch( Exception e )
        {
          System.out.println("FileBrowser() ERROR - instantiating FileBrowserBean - Secure search string appears invalid.  Possibly SECURITY_INDEX is needed and not set.");
          new ErrorDisplay( request, response, -308 );
          return;
        }
        System.out.println("FileBrowser() ITB - found " + vList.size() + " security values");

        // The values are passed in string order, with no link back to their index names.
        fileBean.setSecurityValues( vList );

        if( session.getAttribute("ENCRYPT_URL_PARAMETERS") != null ){ fileBean.setKeys( (String)session.getAttribute("CRYPTKEY"), (String)session.getAttribute("CRYPT_INIT_VECTOR"));   }

        fileBean.setUsername((String)session.getAttribute("UserName"));

              // The super-user list shown to the user is built once per session and cached under
              // DBDROPDOWNLIST_SUPER_DISPLAY. Building it also stores the matching value list
              // under DBDROPDOWNLIST_SUPER, which doDBDropDownSuper_UserSelect reads.
              Vector vDBDropDownListSuper;
        // database query for the super users drop down name list to choose from
        if( session.getAttribute("SEARCH_DROPDOWN_QUERY_SUPER") != null )
        {
          vDBDropDownListSuper = (Vector)session.getAttribute("DBDROPDOWNLIST_SUPER_DISPLAY");
          if( vDBDropDownListSuper == null )
          {
            vDBDropDownListSuper = new Vector();
            if( buildSearchQueryDBDropDown( request, response, vDBDropDownListSuper, true ) == false )
            {
              return;
            }
            session.setAttribute("DBDROPDOWNLIST_SUPER_DISPLAY", vDBDropDownListSuper );
          }
          fileBean.setDBDropDownSuper( vDBDropDownListSuper );

          // if user selected one then
          int nSuperSelect = doDBDropDownSuper_UserSelect( request, response );
          // -999 means the value list was missing from the session.
          if( nSuperSelect == -999 )
          {
            return;
          }
          fileBean.setDBDropDownSuperSelection( nSuperSelect );
        }

          // Unlike the super list, this list is rebuilt on every request, so it reflects the
          // current [QUERY_SUPER] and query_value_* settings.
          if( session.getAttribute("SEARCH_DROPDOWN_QUERY") != null)
          {
            Vector vDBDropDown = new Vector();
            if( buildSearchQueryDBDropDown( request, response, vDBDropDown, false ) == false )
            {
              return;
            }
            fileBean.setDBDropDown( vDBDropDown );
          }

        // drop down list built from the VFDB database
        if( session.getAttribute("VFDB_DROPDOWN") != null )
        {
          // VFDB_DROPDOWN, NATCITY and SWS each set the bean's drop-down and DBDROPDOWNLIST; when
          // several are set, the last block to run decides both.
          System.out.println("VFDB_DROPDOWN found");

          Vector vDBDropDown = new Vector();
          if( buildDBDropDown( request, response, vDBDropDown ) == false )
          {
            return;
          }
          fileBean.setDBDropDown( vDBDropDown );
          session.setAttribute("DBDROPDOWNLIST", vDBDropDown );
        }

        // account drop down list for the selected branch/broker
        if( session.getAttribute("NATCITY") != null )
        {
          // Builds the account list for the chosen branch/broker; a false return means an error
          // page has already been written.
          Vector vDBDropDown = new Vector();
          if( buildNatCityList( request, response, vDBDropDown ) == false )
          {
            return;
          }
          fileBean.setDBDropDown( vDBDropDown );
          session.setAttribute("DBDROPDOWNLIST", vDBDropDown );
        }

        // setup two vectors and pass thru to FileBrowser bean.  1st vector has account numbers
        // and 2nd has their short names for the users drop down choice.
        if( session.getAttribute("SWS") != null )
        {
          // The two vectors are parallel: element i of the short-name list belongs to account i.
          Vector vDBDropDown = new Vector();
          Vector vDBShortNames = new Vector();

          if( buildSWSList( request, response, vDBDropDown, vDBShortNames ) == false )
          {
            return;
          }

          fileBean.setDBDropDown( vDBDropDown );
          fileBean.setList1( vDBShortNames );
          session.setAttribute("DBDROPDOWNLIST", vDBDropDown );
        }


        // Folders are fetched again here for the folder selector. This call's server error code is
        // not checked.
        Vector vFolders = dxrweb.getFolders(szDrawer);

        // sorting the folders
        String szSortDir1 = (String)session.getAttribute("SORT_FOLDERS");
        if(szSortDir1!=null)
        {
          if(szSortDir1.equals("D"))
          // sort in Descending order
            MiscFunctions.sortStringVectorDescending(vFolders, 0, vFolders.size() -1 );
          else
            // sort in ascending order
            MiscFunctions.sortStringVector(vFolders, 0, vFolders.size() -1 );
        }

        // remove frozen folders from the folder list
        String szFreeze = (String)session.getAttribute("folder_freeze");
        // Frozen folders are removed by a case-insensitive substring test against folder_freeze.
        // With "2001,2002", folders "2001" and "200" are both removed.
        if( szFreeze != null )
        {
          szFreeze = szFreeze.toUpperCase();

          for( int i=vFolders.size();i-- >0; )
          {
            String szOneFolder = ((String)vFolders.elementAt(i)).toUpperCase();
            if( szFreeze.indexOf( szOneFolder ) != -1 )
            {
              vFolders.removeElementAt( i );
            }
          }
        }

        // The folder selector list is sorted and filtered, whereas the combined list below is
        // fetched fresh and is neither.
        fileBean.setFolderList( vFolders );

        // each combined element is "folder,report1,report2,..."
        String szFldSel = (String)session.getAttribute("FOLDER_SELECTION");
     	// Under FOLDER_SELECTION each combined element is the folder followed by its reports, e.g.
     	// "F1,R1,R2". A folder without reports gives "F1,", because the comma after the folder is
     	// always added.
     	if( szFldSel != null )
     	{
         Vector vCombined = new Vector();
         String combinedElement = new String( "" );

         vFolders = dxrweb.getFolders(szDrawer);

         String szDisable = (String)session.getAttribute("DISABLE_GETREPORTS_FOLDER_SEARCH");
         if( szDisable == null )
         {
         for(int i=0; i<vFolders.size(); i++)
       	 {
       		// This reassigns the outer szFolder. After the loop, the REPORT_SELECTION lookup below
       		// uses the last folder in this list, not the session folder.
       		szFolder = (String)vFolders.elementAt(i);
          combinedElement =  combinedElement + vFolders.elementAt(i);
          // comma after the folder for parsing on the client
          combinedElement = combinedElement + ",";

          // Report errors are not checked inside this loop, and a null report vector throws and
          // ends in the outer catch.
          Vector vReports = dxrweb.getReports( szDrawer, szFolder );

          for (int j=0; j<vReports.size(); j++)
          {

            combinedElement  = combinedElement + vReports.elementAt(j);
            // comma between reports for parsing on the client
            if( j != (vReports.size()-1) )
            {
              combinedElement = combinedElement + ",";
            }
          }
          vCombined.addElement(combinedElement);
          // Reset so that the next folder starts a fresh element.
          combinedElement = "";
        }
        }
        else
        {
          // if folder search is disabled it needs the folders in the vector only
          vCombined = vFolders;
        }

        fileBean.setCombinedList( vCombined);

          // Marks which combined elements appear, by exact equality, among the comma-separated
          // items_selected. Without a saved selection the last element is chosen, and an empty
          // list makes that index -1, which throws into the outer catch.
          boolean[] baSelected = new boolean[vCombined.size()];

          String szLastPicked = (String)session.getAttribute("items_selected");
          if( szLastPicked != null )
          {
            tokenizer = new StringTokenizer( szLastPicked, ",");
            String szItem;
            while( tokenizer.hasMoreTokens() )
            {
              szItem = tokenizer.nextToken();
              int nFound = vCombined.indexOf( szItem );
              if( nFound != -1 )
              {
                baSelected[nFound] = true;
              }
            }
          }
          else
          {
            // select last item in list by default
            baSelected[vCombined.size()-1] = true;
          }
          fileBean.setComboSelected( baSelected );

      }

      // report list (or subfolder list) selection


        String szRepSel = (String)session.getAttribute("REPORT_SELECTION");
        // REPORT_SELECTION set to "SUBFOLDERS" (any case) lists subfolders; any other non-null
        // value lists reports of the same drawer and folder.
        if( szRepSel != null )
        {
          Vector vReports;

          if( szRepSel.equalsIgnoreCase("SUBFOLDERS"))
          {
            vReports = dxrweb.getSubFolders( szDrawer, szFolder );
          }
          else
          {
            vReports = dxrweb.getReports( szDrawer, szFolder );
          }

          // The server error is shown without the extra server info used elsewhere.
          if( dxrweb.m_iServerErrorCode != 0 )
          {
            System.out.println("FileBrowser() ERROR - getReports or getSubFolders returned " + dxrweb.m_iServerErrorCode);
            new ErrorDisplay( request, response, dxrweb.m_iServerErrorCode );
            return;
          }

          // sorting the reports by name
        String szSortDir = (String)session.getAttribute("SORT_REPORTS");
        // Reports are sorted by the same SORT_REPORTS rule as on the reports page before the
        // selection flags are set, so the flag indexes refer to the sorted order.
        if(szSortDir!=null)
        {
          if(szSortDir.equals("D"))
          // sort in Descending order
            MiscFunctions.sortStringVectorDescending(vReports, 0, vReports.size() -1 );
          else
            // sort in ascending order
            MiscFunctions.sortStringVector(vReports, 0, vReports.size() -1 );
        }
          // The sorted list is also kept in the session as all_reports for later requests.
          fileBean.setReportList( vReports );

            // keep the full report list in the session
            session.setAttribute("all_reports",vReports);

          // reports_selected works like items_selected: each comma token that equals a report name
          // sets its flag, and otherwise the last report is preselected. An empty report list
          // throws into the outer catch.
          boolean[] baSelected = new boolean[vReports.size()];

          String szLastPicked = (String)session.getAttribute("reports_selected");
          if( szLastPicked != null )
          {
            tokenizer = new StringTokenizer( szLastPicked, ",");
            String szRpt;
            while( tokenizer.hasMoreTokens() )
            {
              szRpt = tokenizer.nextToken();
              int nFound = vReports.indexOf( szRpt );
              if( nFound != -1 )
              {
                baSelected[nFound] = true;
              }
            }
          }
          else
          {
            // select last item in list by default
            baSelected[vReports.size()-1] = true;
          }
          fileBean.setReportSelected( baSelected );


        }


        // Cookie options are set last, just before the bean is published.
        if(session.getAttribute("COOKIE_SEARCH_SELECTION") != null)
        {
           Vector vCookieOptions = (Vector)session.getAttribute("cookie_options");
           fileBean.setCookieOptions(vCookieOptions);
        }

        // Registered as IndexBean and FileBrowserBean before the ShowITB JSP runs.
        AppServerSpecific.setBeanForJSP( request, response, "IndexBean", fileBean );
        AppServerSpecific.setBeanForJSP( request, response, "FileBrowserBean", fileBean );

        MiscFunctions.callJSP( request, response, "ShowITB");
      }
      catch( Exception e )
      {
        // The single catch for the whole ITB bean setup includes exceptions thrown out of the
        // helper methods, such as a NumberFormatException from a bad drop-down pick.
        System.out.println("FileBrowser() ERROR - instantiating FileBrowserBean - " + e);
        new ErrorDisplay( request, response, -306 );
        return;
      }
    }
  }

	/**
	 * Fills the SEARCH_DROPDOWN_QUERY template, or its _SUPER variant, from session values and
	 * runs it on the LGDB connection. The first column of each row goes into the value list, and
	 * all columns joined by " - " go into vDisplayList, so row ("A12","North","East") gives value
	 * "A12" and display "A12 - North - East". Returns false after an error page.
	 */
	private boolean buildSearchQueryDBDropDown( HttpServletRequest request, HttpServletResponse response, Vector vDisplayList, boolean bSuperQuery )
	{
    // Fill in the session query template, execute it, build the display list and the DBDROPDOWNLIST value vector
    String szSuperAppend = "";
    if( bSuperQuery )
    {
      szSuperAppend = "_SUPER";
    }

    HttpSession session = request.getSession( false );

    String szQuery = (String)session.getAttribute( "SEARCH_DROPDOWN_QUERY" + szSuperAppend);
    // String.valueOf turns a missing user name into the text "null". Single quotes are doubled
    // because the value is placed inside a quoted SQL literal.
    szQuery = MiscFunctions.stringReplace( szQuery, "[USERNAME]", String.valueOf(session.getAttribute("UserName")).replace("'", "''") );
    // [QUERY_SUPER] holds the quoted, comma-separated list stored earlier by
    // doDBDropDownSuper_UserSelect.
    szQuery = MiscFunctions.stringReplace( szQuery, "[QUERY_SUPER]", (String)session.getAttribute("[QUERY_SUPER]") );

    // Exactly three placeholders, [QUERY_VALUE_0] to [QUERY_VALUE_2], are filled from session
    // attributes query_value_0 to query_value_2.
    for( int q = 0; q < 3; q++ )
    {
      szQuery = MiscFunctions.stringReplace( szQuery, "[QUERY_VALUE_" + q + "]", (String)session.getAttribute( "query_value_" + q ));
    }

  	DBConnection dbc = SessionManager.dbManager.getDBConnection( request, response, "LGDB" );
    // A null connection means the database could not be opened.
    if( dbc == null )
    {
      System.out.println("buildSearchQueryDBDropDown() ERROR - DBManager.openDB() returned -1");
      new ErrorDisplay( request, response, -110 );
      return false;
    }

    Vector vValueList = new Vector();

    try
    {
      System.out.println("buildSearchQueryDBDropDown() - Executing Query: " + szQuery);

      ResultSet rs = dbc.executeQuery( szQuery );
		  ResultSetMetaData rsmd = rs.getMetaData();

		  int nCol;

		  while (rs.next())
		  {
        String szWhole = "";
        // JDBC columns are 1-based, hence nCol+1. A null column value throws on trim and ends in
        // the catch below.
        for( nCol = 0; nCol < rsmd.getColumnCount(); nCol++ )
        {
          String szCol = rs.getString(nCol+1).trim();

          if( nCol == 0 )
          {
            vValueList.addElement( szCol );
          }
          else
          {
            szWhole += " - ";
          }
          szWhole += szCol;
        }
        vDisplayList.addElement( szWhole );
		  }
      dbc.cleanup();

      // An empty result is treated as an error, so the caller never receives an empty drop-down.
      if( vDisplayList.size() == 0 )
      {
        System.out.println("buildSearchQueryDBDropDown() ERROR - drop down list is empty - Returning error -107");
        new ErrorDisplay( request, response, -107 );
        return false;
      }
    }
    catch( Exception e )
    {
      System.out.println("buildSearchQueryDBDropDown() ERROR - db connection or query  > " + e);
      new ErrorDisplay( request, response, -111 );
      return false;
    }


    System.out.println("buildSearchQueryDBDropDown() - " + vDisplayList.size() + " results");

    // The value list is stored under DBDROPDOWNLIST or DBDROPDOWNLIST_SUPER so that later picks,
    // made by index, can be turned back into values.
    session.setAttribute("DBDROPDOWNLIST" + szSuperAppend, vValueList );
    return true;
	}

	/**
	 * Turns the "dbdropdown_super" pick into a quoted, comma-separated list and stores it as
	 * [QUERY_SUPER]. It returns the parsed first pick, or -999 when the value list is missing. A
	 * missing or non-numeric pick parses to 0, so the first entry is used.
	 */
	final int doDBDropDownSuper_UserSelect( HttpServletRequest  request, HttpServletResponse response )
	{
	  HttpSession session = request.getSession( false );

	  // Build the quoted, comma separated value list that replaces [QUERY_SUPER]
  	int nDropPickValue = 0;

  	String szDropPick = request.getParameter("dbdropdown_super");

  	try{nDropPickValue=Integer.parseInt(szDropPick);}catch( Exception e ){}
  	System.out.println("doDBDropDownSuper_UserSelect() - dbdropdownsuper value = " + nDropPickValue);

  	Vector vList = (Vector)session.getAttribute("DBDROPDOWNLIST_SUPER");
  	if( vList == null )
  	{
  	  return -999;
  	}

    String szSuperQueryPick = "";

    // -1 selects all entries, capped at 64. For list ["u1","a'b"] the result is "'u1','a''b'".
    if( nDropPickValue == -1 )
    {
      // select all was picked
      int nCount = vList.size();
      if( nCount > 64 ){ nCount = 64; }
      // get all values
      for( int nID=0;nID<nCount;nID++ )
      {
        if( szSuperQueryPick.length() != 0 ){ szSuperQueryPick += ","; }
        szSuperQueryPick += quoteSqlString( (String)vList.elementAt(nID) );
  	  }
  	}
  	else if( nDropPickValue == -3 )
    {
      // search on the user logged in itself
      szSuperQueryPick = quoteSqlString( (String)session.getAttribute("UserName") );
    }
    else
    {
      // loop for multiselect support
      String[] szaPicks = request.getParameterValues("dbdropdown_super");

      // Every submitted value is parsed as an index into the list. A non-numeric or out-of-range
      // value throws to the caller.
      if( szaPicks != null )
      {
        System.out.println("doDBDropDownSuper_UserSelect() - form passed " + szaPicks.length + " dbdropdown_super params");

        int nPick;

        for( int i=0;i<szaPicks.length;i++ )
        {
          if( szSuperQueryPick.length() != 0 ){ szSuperQueryPick += ","; }
    			nPick = Integer.parseInt(szaPicks[i]);
    			szSuperQueryPick += quoteSqlString( (String)vList.elementAt(nPick) );
        }
      }
      else
      {
    		// Reached only when the request has no dbdropdown_super parameter, so nDropPickValue
    		// is 0 here and the first entry is used.
    		szSuperQueryPick = quoteSqlString( (String)vList.elementAt(nDropPickValue) );
      }
    }

    System.out.println("doDBDropDownSuper_UserSelect() - [QUERY_SUPER] = " + szSuperQueryPick);
  	session.setAttribute("[QUERY_SUPER]", szSuperQueryPick );

    return nDropPickValue;
	}

	/**
	 * Builds the VFDB drop-down for the current user from VFDB_TABLE, using the login and query
	 * field names from the session. The configuration and user-name checks return false with only
	 * a log message. The query is chosen by VFDB_DROPDOWN, and a type matching neither known value
	 * runs no query and ends in the empty-list error.
	 */
	private boolean buildDBDropDown( HttpServletRequest request, HttpServletResponse response, Vector vList )
	{
	  HttpSession session = request.getSession( false );

  	String szTable = (String)session.getAttribute("VFDB_TABLE");
  	String szLoginField = (String)session.getAttribute("VFDB_LOGIN_FIELD");
  	String szQueryField = (String)session.getAttribute("VFDB_QUERY_FIELD");

  	if( szTable == null || szLoginField == null || szQueryField == null )
  	{
  	  System.out.println("buildDBDropDown() ERROR - VFDB_TABLE = " + szTable + "  VFDB_LOGIN_FIELD = " + szLoginField + "  VFDB_QUERY_FIELD = " + szQueryField);
  	  return false;
  	}

  	String szUsername = (String)session.getAttribute("UserName");
  	if( szUsername == null )
  	{
  	  System.out.println("buildDBDropDown() ERROR - Session Username = null");
  	  return false;
  	}

  	DBConnection dbc = SessionManager.dbManager.getDBConnection( request, response, "VFDB" );
    if( dbc == null )
    {
      System.out.println("buildDBDropDown() ERROR - DBManager.openDB() returned -1");
      new ErrorDisplay( request, response, -110 );
      return false;
    }

    try
    {
      String szType = (String)session.getAttribute("VFDB_DROPDOWN");
      if( szType.equalsIgnoreCase("fnic") )
      {
    	  // Table and field names are concatenated from session values; only the user name is
    	  // quoted, with its single quotes doubled.
    	  String szQuery = "select " + szQueryField + ", TYPE, NAME from " + szTable + " where " + szLoginField + "='" + szUsername.replace("'", "''") + "'";

    	  System.out.println("buildDBDropDown() - Executing Query: " + szQuery);

        ResultSet rs = dbc.executeQuery( szQuery );

        Vector vSubordList = new Vector();

        int nPersonalRepIDCount = 0;

    	  while (rs.next())
          {
    		  String szQRep = rs.getString(1);
    		  String szQType = rs.getString(2);
    		  String szQName = rs.getString(3);

    		  if( szQRep != null )
    		  {
    		    szQRep = szQRep.trim();
            if (szQRep.length() > 0)
            {
              // Rows of type "P" go straight into vList in row order and stay ahead of all other
              // entries. A null type throws and ends in the catch.
              if( szQType.equals("P") )
              {
      		      // keep the personal id always on top
      		      vList.addElement( szQRep  );
      		      nPersonalRepIDCount++;
      		    }
      		    else
      		    {
                // Other rows are shown as "NAME - ID" and sorted by that text before being
                // appended.
                vSubordList.addElement( szQName +" - "+ szQRep );
              }
            }
    		  }
          }

          // sort list by name
          MiscFunctions.sortStringVector( vSubordList, 0, vSubordList.size()-1 );

          // add these into the main vector
          for( int nAdd=0;nAdd<vSubordList.size();nAdd++ )
          {
            vList.addElement( vSubordList.elementAt( nAdd ) );
          }

          // Stores how many entries at the top of the list are type "P", so that the list can be
          // split again later.
          session.setAttribute("fnic_personal_id_count", new Integer( nPersonalRepIDCount ));
      }

      if( szType.equalsIgnoreCase("transamerica") )
      {
    	  String szQuery = "select " + szQueryField + " from " + szTable + " where " + szLoginField + "='" + szUsername.replace("'", "''") + "'";

    	  System.out.println("buildDBDropDown() - Executing Query: " + szQuery);

        ResultSet rs = dbc.executeQuery( szQuery );

        Vector vSubordList = new Vector();

        int nPersonalRepIDCount = 0;

	    while (rs.next())
        {
		  String szQRep = rs.getString(1);
		  if( szQRep != null )
		  {
		    szQRep = szQRep.trim();
          if (szQRep.length() > 0)
          {
            vList.addElement(szQRep) ;
          }
		  }
        }

		// This type always stores a count of 1, whatever the number of rows.
		session.setAttribute("fnic_personal_id_count", new Integer( 1 ));
	  }

      dbc.cleanup();

      // An empty list after either query, or after no query at all, shows an error page and
      // returns false.
      if( vList.size() == 0 )
      {
        System.out.println("buildDBDropDown() ERROR - drop down list is empty - Returning error -101");
        new ErrorDisplay( request, response, -101 );
        return false;
      }
    }
    catch( Exception e )
    {
      System.out.println("buildDBDropDown() ERROR - db connection or query  > " + e);
      new ErrorDisplay( request, response, -111 );
      return false;
    }
    return true;

	}

	/**
	 * Builds an account list for one branch/broker value. The value comes from a pick in the
	 * session list NATCITY_List, then from branch and rep request parameters for security level 4
	 * and above, and finally from the session. The pick parsing and the security level read are
	 * outside the try block, so failures there propagate to the caller's catch.
	 */
	private boolean buildNatCityList( HttpServletRequest request, HttpServletResponse response, Vector vAccountList )
	{
    Vector       vWCList = new Vector();
	  HttpSession  session = request.getSession( false );

	  String szBranchBroker = new String("");

    // NATCITY_SecLevel must be an Integer in the session; otherwise the cast or unboxing throws.
    int nSecLevel = ((Integer)session.getAttribute("NATCITY_SecLevel")).intValue();

    String szPick = MiscFunctions.getReqParameter( request, response, "list" );
    if( szPick != null )
    {
      vWCList = (Vector)session.getAttribute("NATCITY_List");
      // "ALL" keeps the whole session list for an IN query below. Any other value is parsed as an
      // index into that list.
      if( szPick.equals("ALL") == false )
      {
        int nPick = Integer.parseInt(szPick);
        szBranchBroker = (String)vWCList.elementAt(nPick);
      }
    }

    if( nSecLevel >= 4 )
    {
  	  String szBranch = MiscFunctions.getReqParameter( request, response, "branch" );
  	  if( szBranch != null)
  	  {
  	    // A branch must be exactly 2 characters, and it replaces any value picked from the list.
  	    if( szBranch.length() != 2 )
  		{
  	      new ErrorDisplay( request, response, "<b>" + StickyNote.htmlEscape(szBranch) + "</b> is an invalid branch.<br> Please hit the back button on your browser");
  		  return false;
  		}
  	    else
  		{
  	      szBranchBroker = szBranch;
  		}
  	  }

  	  String szRep = MiscFunctions.getReqParameter( request, response, "rep" );
  	  if( szRep != null)
  	  {
  		// A 1-character rep is left-padded with "0" before being appended, so branch "12" with rep
  		// "5" gives "1205".
  		if( szRep.length() == 1 ){ szRep = "0"+szRep; }
  	    szBranchBroker += szRep;
  	  }
  	}

    // An empty result falls back to the value remembered in the session, and a new non-empty value
    // replaces it.
    if( szBranchBroker.equals("") )
    {
      szBranchBroker = (String)session.getAttribute("NATCITY_BranchBroker");
    }
    else
    {
      session.setAttribute("NATCITY_BranchBroker", szBranchBroker);
    }

    String szTable = (String)session.getAttribute("NCDB_TABLE");

  	DBConnection dbc = SessionManager.dbManager.getDBConnection( request, response, "NCDB" );
    if( dbc == null )
    {
      System.out.println("buildNatCityList() ERROR - DBManager.openDB() returned -1");
      new ErrorDisplay( request, response, -110 );
      return false;
    }

    try
    {
      String szQuery = "SELECT Account FROM " + szTable;

      // The query form depends on the input: "ALL" gives BranchBroker IN the quoted session list;
      // a 2-character value gives a LIKE prefix match on the branch; anything else gives an exact
      // match.
      if( szPick != null && szPick.equals("ALL") )
      {
        szQuery += " where BranchBroker in (";
        for( int i=0;i<vWCList.size();i++ )
        {
          if( i != 0 )
          {
            szQuery += ",";
          }
          szQuery += quoteSqlString( (String)vWCList.elementAt(i) );
        }
        szQuery += ")";
      }
      else if( szBranchBroker.length() == 2 )
      {
        szQuery += (" where BranchBroker like '"+szBranchBroker.replace("'", "''")+"%'");
      }
      else
      {
        szQuery += (" where BranchBroker='"+szBranchBroker.replace("'", "''")+"'");
      }

      System.out.println("buildNatCityList() - Executing Query: " + szQuery);

      ResultSet rs = dbc.executeQuery( szQuery );

      while( rs.next() )
      {
        // Only non-null, non-blank account values are kept, trimmed.
        String szAccount = rs.getString("Account");
        if( szAccount != null )
        {
          szAccount = szAccount.trim();
          if( szAccount.length() > 0 )
          {
            vAccountList.addElement( szAccount );
          }
        }
      }
      dbc.cleanup();
    }
    catch( Exception e )
    {
      // The connection is cleaned up on both the normal and the exception path of this method.
      dbc.cleanup();
      System.out.println("buildNatCityList() ERROR - NatCity Account database  > " + e);
      new ErrorDisplay( request, response, -111 );
      return false;
    }

    // finally check if there were any results
    if( vAccountList.size() > 0 )
    {
      return true;
    }

    // The message wording depends on whether only a 2-character branch or a full branch/broker
    // value was searched.
    if( szBranchBroker.length() == 2 )
    {
  	  new ErrorDisplay( request, response, "No Statements of Activity found for Branch <b>" + StickyNote.htmlEscape(szBranchBroker) + "</b>.<br> Please hit the back button on your browser");
  	}
    else
    {
  	  new ErrorDisplay( request, response, "No Statements of Activity found for Branch/Broker <b>" + StickyNote.htmlEscape(szBranchBroker) + "</b>.<br> Please hit the back button on your browser");
  	}
    return false;
	}

	/**
	 * Builds parallel account and short-name lists for the current user. Rep ids come from the
	 * "rep" request parameters for BRANCH logins, or from rep_table otherwise. Their accounts are
	 * read from customer_accounts, and a DXRWEB search then chooses which of those accounts are
	 * kept and in what order. Short names are always empty strings.
	 */
	private boolean buildSWSList( HttpServletRequest request, HttpServletResponse response, Vector vAccountList, Vector vShortNameList )
	{
	  HttpSession session = request.getSession( false);

  	DBConnection dbc = SessionManager.dbManager.getDBConnection( request, response, "LGDB" );
    if( dbc == null )
    {
      System.out.println("buildSWSList() ERROR - DBManager.openDB() returned -1");
      new ErrorDisplay( request, response, -110 );
      return false;
    }

    try
    {
      String szLoginType = (String)session.getAttribute("SWS_LoginType");
      String szUsername = (String)session.getAttribute("UserName");
      String szQuery;

      // comma separated list of rep numbers, used to build the queries and search criteria
      String szReps = "";

      // A BRANCH login takes every submitted "rep" value, quoted and comma-joined. With no rep
      // parameters, szaReps is null and the NullPointerException ends in the catch.
      if( szLoginType.equals("BRANCH"))
      {
        szReps = MiscFunctions.getReqParameter( request, response, "rep" );
        szReps = "";

        String[] szaReps = request.getParameterValues("rep");

        System.out.println("buildSWSList() - form passed " + szaReps.length + " rep params");

        for( int i=0;i<szaReps.length;i++ )
        {
          if( szReps.length() != 0 ){ szReps += ","; }
          szReps += quoteSqlString( szaReps[i] );
        }
      }
      else
      {
        szQuery = "SELECT prsn_id FROM rep_table WHERE lgn_id='" + String.valueOf(szUsername).replace("'", "''") + "'";
        System.out.println("buildSWSList() - szQuery = " + szQuery);

        ResultSet rs = dbc.executeQuery( szQuery );
        // Only the first prsn_id row is used.
        if( rs.next() )
        {
          szReps = quoteSqlString( rs.getString("prsn_id") );
        }
      }

      // account numbers under each rep - the short names are left empty
      szQuery = "SELECT acc_id FROM customer_accounts WHERE prsn_id in (" + szReps + ") ORDER by acc_id";

      // These vectors hold every account of the reps in acc_id order; the DXRWEB search below
      // picks from them.
      Vector vAllAccountList = new Vector();
      Vector vAllShortNameList = new Vector();

      System.out.println("buildSWSList() - szQuery = " + szQuery);

      int nDBCount = 0;

      ResultSet rs = dbc.executeQuery( szQuery );
      while( rs.next() )
      {
        vAllAccountList.addElement( rs.getString("acc_id"));
        vAllShortNameList.addElement( "" );
        nDBCount++;
      }

      System.out.println("buildSWSList() - " + nDBCount + " records returned from query");

      if( vAllAccountList.size() == 0 )
      {
        System.out.println("buildSWSList() - No accounts found.");
        new ErrorDisplay( request, response, "No accounts found.<br>Please hit the back button on your browser" );
        return false;
      }

      //--- Now, do DxServer query to grab all accounts to be displayed for this session
      String szDDIndex   = (String) session.getAttribute("DROPDOWNINDEX");
      String szRepIndex   = (String) session.getAttribute("SWS_REP_INDEX");

      // use SWS_AE_REP_INDEX if the folder is >= 200104 or listed in SWS_AE_REP_OVERRIDE_FOLDERS,
      // otherwise use SWS_REP_INDEX

      String szAERepIndex = (String) session.getAttribute("SWS_AE_REP_INDEX");
      String szFolder = (String) session.getAttribute("folder");

      boolean bUseAERep = false;

      // The folder is compared as a string, so "200203" is at least "200104" and selects the AE
      // index. A null folder throws, is swallowed, and leaves false.
      try{ bUseAERep = szFolder.compareTo( "200104" ) >= 0 ; }catch( Exception e ){}

      String szAERepOverride = (String) session.getAttribute("SWS_AE_REP_OVERRIDE_FOLDERS");
      // The override is a substring test of the folder name within SWS_AE_REP_OVERRIDE_FOLDERS.
      if( szAERepOverride != null && szAERepOverride.indexOf( szFolder ) != -1 )
      {
        bUseAERep = true;
      }

      String szCriteria;

      // The tokenizer splits on comma, quote and space, which strips the SQL quoting, so
      // "'R1','R2'" becomes "AE=R1,AE=R2" when AE is the index name. An empty rep list makes the
      // first nextToken throw. Either branch then gets ",DROPDOWNINDEX=*" appended.
      if( bUseAERep )
      {
        // use AE repnum index
        StringTokenizer tokenizer = new StringTokenizer( szReps, ",\' ");

        // Add rep number
        szCriteria=szAERepIndex+"="+tokenizer.nextToken();

        while( tokenizer.hasMoreTokens() )
        {
          szCriteria += (","+szAERepIndex+"="+tokenizer.nextToken());
        }
      }
      else
      {
        // use c_s_s_repnum and put each into separate index OR logic
        szCriteria = "";

        szQuery = "SELECT c_s_s_rep_nbr FROM prsn_lku WHERE prsn_id in (" + szReps + ")";
        System.out.println("buildSWSList() - szQuery = " + szQuery);

        // Each c_s_s_rep_nbr row adds one "index=value" term, separated by commas.
        rs = dbc.executeQuery( szQuery );

        int nCSSRepCount = 0;

        while( rs.next() )
        {
          // Add rep number
          nCSSRepCount++;

          if( nCSSRepCount > 1 )
          {
            szCriteria += ",";
          }

          szCriteria += (szRepIndex+"="+rs.getString("c_s_s_rep_nbr"));
        }
        // More than 63 terms are only logged as a warning; the search is still sent.
        if( nCSSRepCount > 63 )
        {
          System.out.println("buildSWSList() - WARNING - " + nCSSRepCount + " reps (>63), DxServer search will be limited");
        }
      }

      // Add DDIndex Wildcard
      szCriteria += (","+szDDIndex+"=*");


      // DxServer Query
      DXRWEB dxrweb = new DXRWEB( (String)session.getAttribute("DXRJAVA_CFG_PATH") );
      // A separate DXRWEB is built here because this method has no access to the constructor's
      // instance.
      if (dxrweb.m_szServerIP == null)
      {
        dbc.cleanup();
        System.out.println("buildSWSList() ERROR - new DXRWEB() failed to read dxrjava.cfg");
        new ErrorDisplay( request, response, -113 );
        return false;
      }

      String szIdentifier = (String)session.getAttribute("SITE_IDENTIFIER");
      if( szIdentifier != null )
      {
        dxrweb.m_szIdentifier = szIdentifier + "," + (String)session.getAttribute("UserName");
      }

      SearchRequestData srchreq = new SearchRequestData();
      srchreq.m_szDrawer        = (String)session.getAttribute("drawer");
      srchreq.m_szFolder        = (String)session.getAttribute("folder");

      // SWS_ACCOUNT_MAX_HITS sets the max hits to return on account
      int nSWSAccountMaxHits = 1000;
      try
      {
        // SWS_ACCOUNT_MAX_HITS must be a numeric string; anything else keeps the default of 1000.
        nSWSAccountMaxHits = Integer.parseInt((String)session.getAttribute("SWS_ACCOUNT_MAX_HITS"));
      }catch( Exception e ){}


      srchreq.m_iMaxHits        = nSWSAccountMaxHits;
      srchreq.m_szSearchCriteria= szCriteria;
      // Hits are sorted on the drop-down index, which fixes the order of the final account list.
      srchreq.m_szIndexSortOrder= szDDIndex;

      SearchResultsData srchresults = dxrweb.SearchRequest(srchreq);
      // A null result is reported with the server error code alone.
      if (srchresults == null)
      {
        dbc.cleanup();
        System.out.println("buildSWSList() - Rep Number search - NO matching hits found");
        new ErrorDisplay( request, response, dxrweb.m_iServerErrorCode);
        return false;
      }
      System.out.println("buildSWSList() - Rep Number search - " + srchresults.m_iTotalHits + " matching hits found");

      for( int x=0;x<srchresults.m_iHitsReturned;x++ )
      {
        SearchHit hit = (SearchHit)srchresults.m_hits.elementAt(x);
        // The first index value of each hit is taken as the account number.
        String szAccNum = (String)hit.m_VIndexInfo.elementAt(0);

        try
        {
          // keep only the first 9 characters of the account number
          szAccNum = szAccNum.substring( 0, 9 );
        }
        catch( Exception e )
        {
        }

        // Only hits whose account appears in the database list are kept. The same account in
        // several hits is added several times.
        int nFound = vAllAccountList.indexOf( szAccNum );
        if( nFound != -1 )
        {
          vAccountList.addElement( vAllAccountList.elementAt( nFound )) ;
          vShortNameList.addElement( vAllShortNameList.elementAt( nFound ));
        }
        else
        {
          System.out.println("buildSWSList() ERROR - Account " + szAccNum + " from DxServer search not found in SWS db query results");
        }

      }
      dbc.cleanup();
    }
    catch( Exception e )
    {
      System.out.println("buildSWSList() ERROR > " + e);
      new ErrorDisplay( request, response, -111 );
      return false;
    }

    // Checked again because every hit may have been dropped by the matching above.
    if( vAccountList.size() == 0 )
    {
      System.out.println("buildSWSList() - No accounts found.");
      new ErrorDisplay( request, response, "No accounts found.<br>Please hit the back button on your browser" );
      return false;
    }
    return true;
	}

    /**
     * Returns the first report of the given drawer and folder, "[DISABLED]" when
     * getReports is disabled, or "[ERROR]" when no report could be read.
     */

 final String getFirstReport( HttpSession session, DXRWEB dxrweb, String szDrawer, String szFolder)
 {
   // if session 'DISABLE_GETREPORTS' is NOT NULL then don't call getReports and just
   // return '[DISABLED]'

   String szReturn;

   if( session.getAttribute("DISABLE_GETREPORTS") != null )
   {
     szReturn = "[DISABLED]";
   }
   else
   {
 	   Vector vReports = dxrweb.getReports( szDrawer, szFolder );
 	   szReturn ="[ERROR]";
 	   // The result depends only on whether element 0 can be read. A null vector or an empty one
 	   // gives "[ERROR]", and the server error code is not consulted.
 	   try{szReturn=(String)vReports.elementAt(0);} catch(Exception e){}
 	 }
   return szReturn;
 }

 // Takes drawer, folder and report passed on the URL and stores them in the session
 static final boolean getPassedDrawerFolderReport( HttpServletRequest request, HttpServletResponse response)
 {
    // drawer and folder are checked against the secure drawer and folder lists
 	  HttpSession session = request.getSession( false );

 		// The drawer parameter is trimmed and must pass isViolated against sec_drawers. On a
 		// violation nothing more is stored and false is returned after the error page.
 		String szParam = request.getParameter("drawer");
      if( szParam != null )
      {
        szParam = szParam.trim();

 	     // check against security
 	     if( isViolated( szParam, (Vector)session.getAttribute("sec_drawers") ))
 	     {
 	       System.out.println("getPassedDrawerFolder() ERROR - Attempted violation of secure drawer list");
 	       new ErrorDisplay( request, response, -301 );
 	       return false;
 	     }

 	      session.setAttribute( "drawer", szParam );
      }

 	    szParam = request.getParameter( "folder" );
      if( szParam != null )
      {
        szParam = szParam.trim();

 	     // check against security
 	     if( isViolated( szParam, (Vector)session.getAttribute("sec_folders") ))
 	     {
 	       System.out.println("getPassedDrawerFolder() ERROR - Attempted violation of secure folder list");
 	       new ErrorDisplay( request, response, -307 );
 	       return false;
 	     }

 	     session.setAttribute( "folder", szParam );
         // Setting a folder clears the session report, so the ITB step falls back to the first
         // report of the new folder unless a report parameter follows.
         session.removeAttribute("report");
      }

 	    // SESSION_LOOKUP_FOLDER names another session attribute holding a folder Vector;
 	    // sl_folder, or else sl_cs_folders, gives the index into it.
 	    String szFolderLookup = (String)session.getAttribute("SESSION_LOOKUP_FOLDER");
 	    if( szFolderLookup != null )
 	    {
 	      // The folder is removed first, so a missing index, a non-numeric value, a missing vector
 	      // or an out-of-range index all leave no folder in the session, even one just set from
 	      // the request.
 	      session.removeAttribute("folder");

 	      try
 	      {
 			int nFolder;

 	        String szFolderIndex = request.getParameter("sl_folder");
 	        if( szFolderIndex == null )
 	        {
 	          // also support sl_cs (custom sort) with multiple lists
 	          szFolderIndex = request.getParameter("sl_cs_folders");
 	        }

 	        nFolder = Integer.parseInt(szFolderIndex);

 	        Vector vSessionFolders = (Vector)session.getAttribute( szFolderLookup );

 	        String szFolder = (String)vSessionFolders.elementAt( nFolder );
 	        session.setAttribute( "folder", szFolder );
            session.removeAttribute("report");
 	      }
 	      catch( Exception e )
 	      {
 	      }
 	    }

 		// The report is handled last, so an explicit report survives the report removal done for a
 		// new folder.
 		szParam = request.getParameter( "report" );
      if( szParam != null )
      {
        szParam = szParam.trim();
 	     session.setAttribute( "report", szParam );
 	   }

   return true;
 }

 // Returns the value as a quoted SQL string literal with embedded quotes doubled
 private static String quoteSqlString( String szValue )
 {
   // String.valueOf turns null into the literal 'null'. Doubling quotes turns "a'b" into "'a''b'".
   return "'" + String.valueOf(szValue).replace("'", "''") + "'";
 }

 // Returns true when szInput is not in the security vector. A "*" first entry allows everything,
 // an empty or missing security vector counts as violated.
 static final boolean isViolated( String szInput, Vector vSecurity )
 {
    try
 	{
 	   // A null vector, an empty one, or a non-String first element throws here and counts as
 	   // violated.
 	   String szContents = (String)vSecurity.elementAt( 0 );
 	   if( szContents.equals( "*" )){return false;}
    }
    catch( Exception e )
    {
 	    System.out.println("isViolated() - empty security vector.");
 	    return true;
 	}

    for( int i=0;i<vSecurity.size();i++ )
    {
      String szSec = (String)vSecurity.elementAt(i);

      // Matching ignores case. A null input never matches, so it counts as violated unless the
      // list starts with "*".
      if( szSec.equalsIgnoreCase(szInput) )
 	     {
 	       return false;
 	     }
    }
    return true;
 }

}
