/*
 * Administers user records in one login table over a DBConnection. It builds SQL text from request
 * parameters and shows results through JSPs. The record operations start with openConnection,
 * directly or through an overload. It checks the session's access rights and takes the table, key
 * column and field names from session attributes. On its first call per instance it caches the
 * column list and the positions of special columns, which later steps use to read form fields
 * named "val"+position. Most writes are logged to a text log, an optional profile log and LogDB,
 * and many operations end in query(), which loads rows into a GenericBean for a JSP. The two
 * static methods skip that instance state and its access check, opening their own connection and
 * checking column names against a map from getTableColumns.
 */
package COM.sylelio.stmtservlets;

import java.beans.Beans;
import java.net.URLEncoder;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The column list and the column positions are read once per instance, on the first
 * openConnection, and kept for its lifetime. m_szTable, m_szKeyColumn and m_dbc are set again on
 * every call.
 */
public class DBAdmin {

  /**
   * Connection for the current operation, set by openConnection and released by closeConnection,
   * so it is only valid between the two.
   */
  DBConnection m_dbc = null;
  String m_szTable;
  /**
   * Column names in metadata order, without replication columns; null until the first metadata
   * read. Index i here matches the form fields valI and oldI and the cells of each row vector
   * built in query().
   */
  Vector m_vColumns = null;
  /**
   * Positions in m_vColumns of the configured username and password columns; -1 while not found,
   * which makes the form field looked up "val-1".
   */
  int m_nUsernameColumn = -1;
  int m_nPasswordColumn = -1;
  String m_szKeyColumn; // defaults to username, but may be changed with DBADMIN_KEYCOLUMN session attribute
  /**
   * These stay -1 when the table lacks the column; the insert loops compare the loop index to
   * them, so -1 never matches.
   */
  int m_nEmailColumn = -1;
  int m_nLastChangeAdminColumn = -1;
  int m_nLastChangeDateColumn = -1;
  int m_nPasswordTempCreateColumn = -1;

  //----------------------------------------------------------------------------------

  public boolean openConnection(HttpServletRequest request, HttpServletResponse response) {

    // Checks access, loads configuration, opens the LGDB connection and reads the column layout.
    // Any failure shows error -1400 and returns false, so callers simply return. Requires an
    // existing session, since getSession(false) creates none.
    HttpSession session = request.getSession(false);

    // With NATCITY present only the numeric level counts, and the admin attribute is not
    // consulted.
    if (session.getAttribute("NATCITY") != null) {  // access is granted by security level instead of the admin flag

      int nSecLevel = ((Integer) session.getAttribute("NATCITY_SecLevel")).intValue();

      // Levels up to 5 are refused and 6 or higher passes; NATCITY_SecLevel must hold an Integer,
      // as it is cast and unboxed directly.
      if (nSecLevel < 6) {
        System.out.println("openConnection() Database Administration DENIED - Security level is " + nSecLevel);
        new ErrorDisplay(request, response, -1400);
        return false;
      }
    }
    else {
      if (session.getAttribute("admin")==null) {
        System.out.println("openConnection() Database Administration DENIED");
        new ErrorDisplay(request, response, -1400);
        return false;
      }
    }

    // Without the LGDB_* attributes the names fall back to USERNAME, PASSWORD and SECURITY. The
    // field names only serve to locate column positions and to default the key column.
    String szDBFieldUsername = (String)session.getAttribute("LGDB_USERNAME_FIELD");
    if (szDBFieldUsername==null) szDBFieldUsername = "USERNAME";

    String szDBFieldPassword = (String)session.getAttribute("LGDB_PASSWORD_FIELD");
    if (szDBFieldPassword==null) szDBFieldPassword = "PASSWORD";

    m_szTable = (String)session.getAttribute("LGDB_TABLE");
    if (m_szTable==null) m_szTable = "SECURITY";

    // The key column identifies the record to update or delete.
    // If DBADMIN_KEYCOLUMN isn't set, it defaults to szDBFieldUsername
    m_szKeyColumn = (String)session.getAttribute("DBADMIN_KEYCOLUMN");
    if (m_szKeyColumn==null)
      m_szKeyColumn = szDBFieldUsername;

    // A new connection is fetched on each call, so each operation pairs this with closeConnection;
    // the column cache below does not need it to stay open.
    m_dbc = SessionManager.dbManager.getDBConnection(request, response, "LGDB", true);
    if (m_dbc == null) {
      System.out.println("openConnection() ERROR - DBManager.openDB() returned -1");
      new ErrorDisplay(request, response, -1400);
      return false;
    }

    try {

      // Only the first call on an instance reads metadata, so the m_n*Column positions keep their
      // first values.
      if (m_vColumns == null) {
        m_vColumns = new Vector();

        System.out.println("openConnection() Attempting column name retrieval");

        DatabaseMetaData metaData = m_dbc.getMetaData();
        // The table name is passed as a pattern with no catalog or schema filter; column 4 of a
        // JDBC getColumns row is COLUMN_NAME.
        ResultSet rs = metaData.getColumns(null,null,m_szTable,"%");

        int nCount = 0;

        while (rs.next()) {

          String szColumn = rs.getString(4);

          boolean bReplicationField = false;
          try {
            // A name counts as replication when it starts with s_ or Gen_. A name too short for a
            // substring throws, and the catch keeps it as an ordinary column: "X" is kept, and so
            // is "ID", whose Gen_ test throws after the s_ test fails.
            bReplicationField = (szColumn.substring(0,2).equals("s_") || szColumn.substring(0,4).equals("Gen_"));
          }
          catch (Exception e) {}

          if (! bReplicationField) m_vColumns.addElement(szColumn);

          // Matches ignore case; if two columns match the same name, the later one's position
          // wins.
          if (szColumn.equalsIgnoreCase(szDBFieldUsername)) m_nUsernameColumn = nCount;
          if (szColumn.equalsIgnoreCase(szDBFieldPassword)) m_nPasswordColumn = nCount;
          if (szColumn.equalsIgnoreCase("email")) m_nEmailColumn = nCount;

          if (szColumn.equalsIgnoreCase("last_change_admin")) m_nLastChangeAdminColumn = nCount;
          if (szColumn.equalsIgnoreCase("last_change_date")) m_nLastChangeDateColumn = nCount;
          if (szColumn.equalsIgnoreCase("pw_temp_create")) m_nPasswordTempCreateColumn = nCount;

          if (! bReplicationField) nCount ++;   // the indexes are positions in m_vColumns
        }
      }
    }
    catch (Exception e) {
      // A metadata failure leaves m_vColumns as the partly filled Vector, so later calls on this
      // instance skip the read.
      System.out.println("openConnection() ERROR - database  > " + e);
      new ErrorDisplay(request, response, -1400);
      return false;
    }

    return true;
  }

  //----------------------------------------------------------------------------------

  public boolean closeConnection() {

    // Errors, including a null m_dbc before any open, are swallowed, and the result is always
    // true.
    try { m_dbc.cleanup(); } catch (Exception e) {}
    return true;
  }

  //----------------------------------------------------------------------------------

  public boolean addRecord(HttpServletRequest request, HttpServletResponse response) {

    // Inserts one row from the fields val0 to valN-1 in column order, after an optional
    // duplicate-username check. It then logs, optionally emails the new user and shows the stored
    // row on DBQueryResults.
    HttpSession session = request.getSession(false);

    // openConnection must run first, since checkUsernamePassword and the val field names rely on
    // the positions it sets.
    if (! openConnection(request, response)) return false;

    // look for username and password parameters
    if (! checkUsernamePassword(request, response)) return false;

    String szUser = request.getParameter("val"+m_nUsernameColumn);
    if (szUser==null) {
      System.out.println("addRecord() ERROR - username not passed, or username column not determined");
      new ErrorDisplay(request, response, -1400);
      return false;
    }
    // Single quotes are doubled for the SQL literal, so O'Neil becomes O''Neil; the email step
    // later reads the raw field again.
    szUser = MiscFunctions.stringReplace(szUser,"'","''");

    if (session.getAttribute("DISABLE_DBADD_EXISTING_USER_CHECK")==null) {

      // Any existing row with this username stops the add with error -1410 before anything is
      // written; a failed query gives -1400.
      String szQueryUser = "SELECT * FROM " + m_szTable + " WHERE " + (String)m_vColumns.elementAt(m_nUsernameColumn) + " ='" + szUser + "'";
      try {   // the uniqueness check can be disabled with servlet.cfg param DISABLE_DBADD_EXISTING_USER_CHECK
        ResultSet rs = m_dbc.executeQuery(szQueryUser);
        if (rs.next()) {
          System.out.println("addRecord() ERROR - user already exists in database");
          new ErrorDisplay(request, response, -1410);
          return false;
        }
      }
      catch (Exception e) {
        System.out.println("addRecord() ERROR - database query > " + e);
        new ErrorDisplay(request, response, -1400);
        return false;
      }
    }

    // Column list and value list come from the same m_vColumns in the same order, so entry i of
    // one pairs with entry i of the other.
    String szUpdate = "INSERT INTO " + m_szTable + " (";
    for (int i=0;i<m_vColumns.size();i++) {
      if (i != 0) szUpdate += ",";
      szUpdate += (String)m_vColumns.elementAt(i);
    }
    szUpdate += ") VALUES (";

    for (int i=0;i<m_vColumns.size();i++) {
      if (i != 0) szUpdate += ",";

      // Every column's field is read; a column missing from the form yields null and is stored as
      // SQL null below.
      String szVal = request.getParameter("val"+i);

      // If we're dealing with the last_change_admin or last_change date fields, automatically populate
      //  them with the currently logged on user's name and current date.
      if (i==m_nLastChangeAdminColumn) szVal = (String)session.getAttribute("UserName");

      if (i==m_nLastChangeDateColumn)  {
        // Stored as text with a two-digit month, day and year, a 12-hour clock and an AM/PM
        // marker.
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy hh:mm:ssa");
        szVal = dateFormat.format(new Date() );
      }

      if (i==m_nPasswordTempCreateColumn) {
        // The creation time is stored as milliseconds since the epoch, in text.
        szVal = Long.toString(System.currentTimeMillis());
      }

      // Values are trimmed and quote-escaped, and an empty result is written as the bare keyword
      // null, so a blank field and a missing field both store null.
      if (szVal == null) szVal = "";
      szVal = szVal.trim();
      szVal = MiscFunctions.stringReplace(szVal,"'","''");
      if (szVal.length() == 0) szUpdate += "null";
      else                     szUpdate += "'" + szVal + "'";
    }
    szUpdate += ")";

    // the new password is masked in the console output and the logs
    String szLogUpdate = szUpdate.replace("'" + MiscFunctions.stringReplace(request.getParameter("val"+m_nPasswordColumn).trim(),"'","''") + "'", "'********'");

    // The statement shown here was masked by text replacement of the password's trimmed, escaped,
    // quoted literal. Each occurrence of that literal shows as '********', including another
    // column holding the same value. The password field is non-null here because
    // checkUsernamePassword passed.
    System.out.println("addRecord() - Attempting Update:  " + szLogUpdate);

    try {
      m_dbc.executeUpdate(szUpdate);
    }
    catch (Exception e) {
      System.out.println("addRecord() ERROR - database  > " + e);
      new ErrorDisplay(request, response, -1400);
      return false;
    }

    // All three logs get the masked statement; the LogDB row fills only ACTION and SQL_1 and
    // leaves the other slots null.
    MiscFunctions.logPrintln(request,"DB_ADD," + (String)session.getAttribute("UserName") + "," + szLogUpdate);

    if (session.getAttribute("PROFILE_LOGS")!=null)
     MiscFunctions.profileLogPrintln(request, (String)session.getAttribute("UserName"), "ADD", szLogUpdate);

    Object[] logValues = new Object[LogDB.COLUMNS.length];
    logValues[LogDB.ACTION] = "DB Add User";
    logValues[LogDB.SQL_1] = szLogUpdate;

    LogDB.addEntry(request,logValues);

    // Closed before mail and display, since query() opens its own connection.
    closeConnection();

    // Mail runs only when an email field is sent, and after the insert. A missing
    // NEW_USER_EMAIL_BODY then returns false with the row already stored.
    if (request.getParameter("email") != null) {

      // Required servlet.cfg parameters:
      //
      // NEW_USER_EMAIL_BODY=Welcome to the software!<BR><BR>You can log in now using your username of [USERNAME] and your password of [PASSWORD].<BR>

      String szBody = (String)session.getAttribute("NEW_USER_EMAIL_BODY");

      if (szBody==null) {
        System.out.println("addRecord() ERROR - required servlet.cfg parameter NEW_USER_EMAIL_BODY missing");
        new ErrorDisplay(request, response, -1400);
        return false;
      }

      // The placeholders take the raw, unescaped form values, and each <BR> becomes a CRLF line
      // break.
      szBody = MiscFunctions.stringReplace(szBody,"[USERNAME]",  request.getParameter("val"+m_nUsernameColumn));
      szBody = MiscFunctions.stringReplace(szBody,"[PASSWORD]",  request.getParameter("val"+m_nPasswordColumn));
      szBody = MiscFunctions.stringReplace(szBody,"<BR>", "\r\n");

      // The address is the email column's field; with no email column this reads val-1.
      String szEmailAddress = request.getParameter("val"+m_nEmailColumn);

      int nRetVal = MiscFunctions.emailMessage(request, response, szEmailAddress, "Welcome", szBody);
      // A nonzero result from emailMessage ends with false, and no result page is shown here.
      if (nRetVal != 0) return false;
    }

    // show result of query
    if (session.getAttribute("NATCITY") != null) {

      // In NATCITY mode the new row is looked up by a LoginName column, using the third field,
      // val2, escaped as in the insert.
      String szVal = request.getParameter("val2");
      if (szVal == null) szVal = "";
      szVal = szVal.trim();
      szVal = MiscFunctions.stringReplace(szVal,"'","''");
      String szQuery = "SELECT * FROM " + m_szTable + " WHERE LoginName ='" + szVal + "'";

      query(request, response, szQuery, "DBQueryResults");
    }
    else {
      // Otherwise the row is found again by the username column and the escaped username from
      // above.
      String szQuery = "SELECT * FROM " + m_szTable + " WHERE " + (String)m_vColumns.elementAt(m_nUsernameColumn) + " ='" + szUser + "'";
      query(request, response, szQuery, "DBQueryResults");
    }

    return true;
  }

  //----------------------------------------------------------------------------------

  public boolean deleteRecord(HttpServletRequest request, HttpServletResponse response) {

    // Deletes the rows that match the key column alone when keyval is given, or all non-empty valN
    // fields joined with AND. It then logs the statement and returns to the DBQuery page.
    if (! openConnection(request, response)) return false;

    String szUpdate = "DELETE from " + m_szTable + " WHERE ";

    HttpSession session = request.getSession(false);

    // use the keyval pair to determine the key (username)
    String szKeyVal = request.getParameter("keyval");

    if (szKeyVal == null) { // use the old way

      boolean bFirst = true;
      // For example, val0=jdoe, val1 empty and val3=Sales give col0='jdoe' AND col3='Sales'.
      // Values are not trimmed here, so a field holding only spaces still takes part.
      for (int i=0;i<m_vColumns.size();i++) {

        String szVal = request.getParameter("val"+i);
        if ((szVal != null) && (! szVal.equals("")) ) {

          if (bFirst)  bFirst = false;
          else         szUpdate += " AND ";

          szVal = MiscFunctions.stringReplace(szVal,"'","''");
          szUpdate += (String)m_vColumns.elementAt(i) + "='" + szVal + "'";
        }
      }
    }
    else {
      // when keyval is specified, match on the key column only
      szKeyVal = MiscFunctions.stringReplace(szKeyVal,"'","''");
      // The key column comes from DBADMIN_KEYCOLUMN or, failing that, the configured username
      // field.
      szUpdate += m_szKeyColumn + "='" + szKeyVal + "'";
    }

    System.out.println("deleteRecord() - Attempting Update:  " + szUpdate);

    try {
      m_dbc.executeUpdate(szUpdate);
    }
    catch (Exception e) {
      System.out.println("deleteRecord() ERROR - database  > " + e);
      new ErrorDisplay(request, response, -1400);
      return false;
    }

    // Logging runs after closing, since it does not use this connection.
    closeConnection();

    MiscFunctions.logPrintln(request,"DB_DELETE," + (String)session.getAttribute("UserName") + "," + szUpdate);

    if (session.getAttribute("PROFILE_LOGS")!=null)
     MiscFunctions.profileLogPrintln(request, (String)session.getAttribute("UserName"), "DELETE", szUpdate);

    Object[] logValues = new Object[LogDB.COLUMNS.length];
    logValues[LogDB.ACTION] = "DB Delete User";
    logValues[LogDB.SQL_1] = szUpdate;

    LogDB.addEntry(request,logValues);

    // No row is shown after a delete; the DBQuery page is rendered directly.
    MiscFunctions.callJSP(request, response, "DBQuery");

    return true;
  }

  //----------------------------------------------------------------------------------

  public boolean deleteConfirm(HttpServletRequest request, HttpServletResponse response, String szKeyColumn) {
    // The key column is stored in the session, so openConnection uses it for later delete, update
    // and unlock calls in that session until it is replaced.
    HttpSession session = request.getSession(false);
    session.setAttribute("DBADMIN_KEYCOLUMN", szKeyColumn);
    return deleteConfirm(request,response);
  }

  public boolean deleteConfirm(HttpServletRequest request, HttpServletResponse response) {

    // Opens only for the access check and to load the table, key column and column list, then
    // closes; query() below opens its own connection.
    if (! openConnection(request, response)) return false;

    closeConnection();

    HttpSession session = request.getSession(false);

    // use the keyval pair to determine the key (username)
    String szKeyVal = request.getParameter("keyval");

    // Unlike deleteRecord there is no field-by-field fallback, so keyval is required.
    if (szKeyVal == null) {
      new ErrorDisplay(request, response, -1400);
      return false;
    }

    szKeyVal = MiscFunctions.stringReplace(szKeyVal,"'","''");
    // The matching rows go to DBDeleteConfirm, whose bean is also registered as
    // DBDeleteConfirmBean.
    String szQuery = "SELECT * FROM " + m_szTable + " WHERE " + m_szKeyColumn + "='" + szKeyVal + "'";

    // show result of query
    return query(request, response, szQuery, "DBDeleteConfirm");
  }

  //----------------------------------------------------------------------------------

  public boolean updateRecord(HttpServletRequest request, HttpServletResponse response) {

    // Replaces a row by deleting it and inserting a new one from the valN fields. The old row is
    // found by keyval, or by every non-empty oldN field when keyval is absent.
    if (! openConnection(request, response)) return false;

    // require username and password parameters
    if (! checkUsernamePassword(request, response)) return false;

    String szUpdateDel = "DELETE from " + m_szTable + " WHERE ";

    HttpSession session = request.getSession(false);

    // use the keyval pair to determine the key (username)
    String szKeyVal = request.getParameter("keyval");

    if (szKeyVal == null) { // use the old way

      // The oldN fields hold the values before editing and valN the edited ones, both indexed like
      // m_vColumns.
      boolean bFirst = true;
      for (int i=0;i<m_vColumns.size();i++) {

        String szVal = request.getParameter("old"+i);
        if ((szVal != null) && (! szVal.equals("")) ) {

          if (bFirst)  bFirst = false;
          else         szUpdateDel += " AND ";

          szVal = MiscFunctions.stringReplace(szVal,"'","''");
          szUpdateDel += (String)m_vColumns.elementAt(i) + "='" + szVal + "'";
        }
      }
    }
    else {
      // when keyval is specified, match on the key column only
      szKeyVal = MiscFunctions.stringReplace(szKeyVal,"'","''");
      szUpdateDel += m_szKeyColumn + "='" + szKeyVal + "'";
    }

    System.out.println("updateRecord() - Attempting Update:  " + szUpdateDel);

    // The delete must succeed before the insert is built; a failure here returns before any
    // insert.
    try { m_dbc.executeUpdate(szUpdateDel); }
    catch (Exception e) {
      System.out.println("updateRecord() ERROR - database  > " + e);
      new ErrorDisplay(request, response, -1400);
      return false;
    }

    // if no error, reinsert new record

    String szUpdate = "INSERT INTO " + m_szTable + "(";
    // Unlike addRecord, pw_temp_create is filled from the form like any other column, not with the
    // current time.
    for (int i=0;i<m_vColumns.size();i++) {
      if (i != 0) szUpdate += ",";
      szUpdate += (String)m_vColumns.elementAt(i);
    }

    szUpdate += ") VALUES (";

    for (int i=0;i<m_vColumns.size();i++) {
      if (i != 0) szUpdate += ",";

      String szVal = request.getParameter("val"+i);

      // the last_change_admin and last_change_date columns get the logged on user's name and the current date
      if (i==m_nLastChangeAdminColumn) szVal = (String)session.getAttribute("UserName");
      if (i==m_nLastChangeDateColumn)  szVal = new SimpleDateFormat("MM/dd/yy hh:mm:ssa").format(new Date());

      if (szVal == null) szVal = "";
      szVal = szVal.trim();
      szVal = MiscFunctions.stringReplace(szVal,"'","''");
      if (szVal.length() == 0) szUpdate += "null";
      else                     szUpdate += "'" + szVal + "'";
    }

    szUpdate += ")";

    // the new password is masked in the console output and the logs
    String szLogUpdate = szUpdate.replace("'" + MiscFunctions.stringReplace(request.getParameter("val"+m_nPasswordColumn).trim(),"'","''") + "'", "'********'");

    System.out.println("updateRecord() - Attempting Update:  " + szLogUpdate);

    try {
      m_dbc.executeUpdate(szUpdate);
    }
    catch (Exception e) {
      System.out.println("updateRecord() ERROR - database  > " + e);
      new ErrorDisplay(request, response, -1400);
      return false;
    }

    // The text log gets both the delete and the masked insert; the profile log and LogDB get only
    // the masked insert.
    MiscFunctions.logPrintln(request,"DB_UPDATE," + (String)session.getAttribute("UserName") + "," + szUpdateDel + "," + szLogUpdate);

    if (session.getAttribute("PROFILE_LOGS")!=null)
     MiscFunctions.profileLogPrintln(request, (String)session.getAttribute("UserName"), "UPDATE", szLogUpdate);

    Object[] logValues = new Object[LogDB.COLUMNS.length];
    logValues[LogDB.ACTION] = "DB Update User";
    logValues[LogDB.SQL_1] = szLogUpdate;

    LogDB.addEntry(request,logValues);

    closeConnection();

    // Without keyval there is no single key to look up, so the DBQuery page is rendered instead of
    // a result.
    if (szKeyVal != null) {
      String szQuery = "SELECT * FROM " + m_szTable + " WHERE " + m_szKeyColumn + " ='" + szKeyVal + "'";

      // show result of query
      query(request, response, szQuery, "DBQueryResults");
    }
    else {
      MiscFunctions.callJSP(request, response, "DBQuery");
    }

    return true;
  }

  //-----------------------------------------------------------------------------------------------------------

  public boolean updateRecordNamePairs(HttpServletRequest request, HttpServletResponse response, boolean bAllowSecurity) {

    // Pairs name0/value0 through name20/value20 are read, 21 in all; a missing number is skipped,
    // not an end.
    final int MAX_PAIR_INDEX = 20;

    if (! openConnection(request, response)) {
      System.out.println("updateRecordNamePairs() ERROR - openConnection failed");
      return false;
    }

    HttpSession session = request.getSession(false);

    // keyval selects the row in the WHERE clause; szQueryKeyVal starts equal to it and follows a
    // changed key.
    String szKeyVal = request.getParameter("keyval");

    if (szKeyVal == null) {
      System.out.println("updateRecordNamePairs() ERROR - keyval not found");
      new ErrorDisplay(request, response, -1400);
      return false;
    }

    szKeyVal = MiscFunctions.stringReplace(szKeyVal,"'","''");

    String szQueryKeyVal = szKeyVal;

    String szUpdate = "UPDATE " + m_szTable + " set ";

    boolean bMultiple = false;

    // For example, name0=dept and value0=Sales give set dept='Sales' when dept is in m_vColumns,
    // and unknown names are dropped. The contains test matches case exactly.
    for (int i=0; i<=MAX_PAIR_INDEX; i++) {

      String szColName = request.getParameter("name"  + i);
      String szValue   = request.getParameter("value" + i);

      if (szColName == null || szValue == null) continue;

      if (! m_vColumns.contains(szColName)) continue;   // only the table's own columns

      szValue = MiscFunctions.stringReplace(szValue,"'","''");

      // Unless bAllowSecurity is true, any column whose name holds SECURITY in any case, such as
      // SecurityLevel, is left out.
      if (! bAllowSecurity) {
        String szUpper = szColName.toUpperCase();
        if (szUpper.indexOf("SECURITY") != -1) continue;
      }

      if (bMultiple) szUpdate += ",";
      else           bMultiple = true;

      szUpdate += szColName + "='" + szValue + "'";

      // If the key column itself is changed, the result page looks the row up under its new value,
      // while the WHERE clause still uses the old keyval.
      if (szColName.equalsIgnoreCase(m_szKeyColumn))
        szQueryKeyVal=szValue;
    }

    // Both audit columns are written under fixed names whenever last_change_admin was found; the
    // date column's own position is not checked.
    if (m_nLastChangeAdminColumn!=-1) {

      String szUserName = (String)session.getAttribute("UserName");
      szUpdate += ",last_change_admin='" + MiscFunctions.stringReplace(szUserName,"'","''") + "'";

      DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy hh:mm:ssa");
      String szDate = dateFormat.format(new Date());
      szUpdate += ",last_change_date='" + szDate + "'";
    }

    // update the record identified by the key column
    szUpdate += " WHERE " + m_szKeyColumn + "='" + szKeyVal + "'";

    System.out.println("updateRecordNamePairs() - Attempting Update:  " + szUpdate);

    try {
      m_dbc.executeUpdate(szUpdate);
    }
    catch (Exception e) {
      System.out.println("updateRecordNamePairs() ERROR - database  > " + e);
      new ErrorDisplay(request, response, -1400);
      return false;
    }

    MiscFunctions.logPrintln(request,"DB_UPDATE," + (String)session.getAttribute("UserName") + "," + szUpdate);

    if (session.getAttribute("PROFILE_LOGS")!=null)
     MiscFunctions.profileLogPrintln(request, (String)session.getAttribute("UserName"), "UPDATE", szUpdate);

    Object[] logValues = new Object[LogDB.COLUMNS.length];
    logValues[LogDB.ACTION] = "DB Update User";
    logValues[LogDB.SQL_1] = szUpdate;

    LogDB.addEntry(request,logValues);

    closeConnection();

    String szCommand2 = request.getParameter("command2");  // if command2 isn't null...
    if (szCommand2!=null) return true;                     // then the calling object does the email/JSP stuff

    // doCustomEmail runs before the page is chosen, whether calljsp is given or not.
    MiscFunctions.doCustomEmail(request, response);

    // A calljsp parameter replaces the result display with the named page.
    String szCallJSP = request.getParameter("calljsp");
    if (szCallJSP != null)
      MiscFunctions.callJSP(request, response, szCallJSP);

    else {
      // show result of query
      String szQuery = "SELECT * FROM " + m_szTable + " WHERE " + m_szKeyColumn + " ='" + szQueryKeyVal + "'";

      query(request, response, szQuery, "DBQueryResults");
    }

    return true;
  }

  //----------------------------------------------------------------------------------

  public boolean updateRecordNamePairs(HttpServletRequest request, HttpServletResponse response, boolean bAllowSecurity, String szKeyColumn) {
    // The key column is stored in the session, where openConnection reads it for this and later
    // calls.
    HttpSession session = request.getSession(false);
    session.setAttribute("DBADMIN_KEYCOLUMN", szKeyColumn);
    return updateRecordNamePairs(request,response,bAllowSecurity);
  }

  //----------------------------------------------------------------------------------

  public boolean queryCmd(HttpServletRequest request, HttpServletResponse response) {

    // Builds a search over the table from the valN fields or reuses the previous one. It keeps the
    // search in the session and shows the rows on DBQueryResults.
    HttpSession session = request.getSession(false);

    // Opened only for the access check and column list; query() reconnects.
    if (! openConnection(request, response)) return false;

    closeConnection();

    String szQuery = new String();

    String szLastQueryOption = request.getParameter("last_query_option");
    // last_query_option switches to reusing last_user_query, which must already be in the session,
    // because its length is read below.
    if (szLastQueryOption==null) {

      // add query parameter only if a non-empty value is specified on the HTM page
      for (int i=0;i<m_vColumns.size();i++) {
        String szVal = request.getParameter("val"+i);

        if (szVal != null) {

          szVal = szVal.trim();
          // A field that is empty after trimming or exactly * adds no condition, so an all-blank
          // form lists every row.
          if (! (szVal.equals("*") || szVal.length()==0) ) {

            szVal = MiscFunctions.stringReplace(szVal,"'","''");

            if (szQuery.length() > 0) szQuery += " AND ";

            // '*' is a wildcard
            if (szVal.indexOf('*') != -1) {

              // For example, Sm*th becomes LIKE 'Sm%th' and *son becomes LIKE '%son'; quotes were
              // already doubled above.
              szVal = szVal.replace('*','%');
              szQuery += (String)m_vColumns.elementAt(i) + " LIKE '" + szVal + "'";
            }
            else
              szQuery += (String)m_vColumns.elementAt(i) + "='" + szVal + "'";
          }
        }
      }
    }
    else {
      // refresh option is checked, restore the last user query from the session object

      szQuery = (String)session.getAttribute("last_user_query");
    }

    String szOrder = request.getParameter("order");
    if (szQuery.length() > 0) {

      // Only the condition is saved, without SELECT or ORDER BY, so a refresh rebuilds the
      // statement around it with the current table and order.
      session.setAttribute("last_user_query", szQuery);

      szQuery = "SELECT * FROM " + m_szTable + " WHERE " + szQuery;
    }
    else {
      szQuery = "SELECT * FROM " + m_szTable;
      session.setAttribute("last_user_query", "");
    }

    if (szOrder != null && m_vColumns.contains(szOrder)) {   // only a column of the table
      szQuery += " ORDER BY " + szOrder;
    }

    // show result of query
    return query(request, response, szQuery, "DBQueryResults");
  }

  //----------------------------------------------------------------------------------

  private boolean query(HttpServletRequest request, HttpServletResponse response, String szQuery, String szJSP) {

    // Runs szQuery and copies each row into a Vector of Strings in m_vColumns order, then passes
    // names and rows to szJSP through a GenericBean. The reconnect reads no metadata, since the
    // column list is cached.
    if (! openConnection(request, response)) return false;

    System.out.println("query() - Attempting query:  " + szQuery);

    ResultSet rs;

    try {
      rs = m_dbc.executeQuery(szQuery);
    }
    catch (Exception e) {
      System.out.println("query() ERROR - database query > " + e);
      new ErrorDisplay(request, response, -1400);
      return false;
    }

    Vector vResults = new Vector();

    try {
      while (rs.next()) {

        Vector vRow = new Vector();

        // Every listed column must be in the result, since each is fetched by name.
        for (int j=0; j<m_vColumns.size(); j++) {

          String szValue = rs.getString((String)m_vColumns.elementAt(j));   // by name: SELECT * also returns the skipped replication columns
          // SQL null becomes an empty string, so the page gets no null cells.
          if (szValue == null) szValue = "";

          vRow.addElement(szValue);
        }

        vResults.addElement(vRow);
      }
    }
    catch (Exception e) {
      System.out.println("query() ERROR - database ResultSet > " + e);
      new ErrorDisplay(request, response, -1400);
      return false;
    }

    closeConnection();

    System.out.println("query() - " + vResults.size() + " matching records found.");

    try {
      // Vector 0 holds the column names and vector 1 the rows. Both bean names refer to the same
      // object, such as GenericBean and DBQueryResultsBean.
      GenericBean gbean = (GenericBean) Beans.instantiate(this.getClass().getClassLoader(), "COM.sylelio.stmtservlets.GenericBean");

      gbean.setVector(0, m_vColumns);
      gbean.setVector(1, vResults);

      AppServerSpecific.setBeanForJSP(request, response, "GenericBean",      gbean);
      AppServerSpecific.setBeanForJSP(request, response,  szJSP + "Bean",    gbean);
    }
    catch (Exception e) {
      System.out.println("query() ERROR > " + e);
      new ErrorDisplay(request, response, -1400);
      return false;
    }

    // The page renders only after the connection was closed above.
    MiscFunctions.callJSP(request, response, szJSP);

    return true;
  }

  //----------------------------------------------------------------------------------

  private boolean checkUsernamePassword(HttpServletRequest request, HttpServletResponse response) {

    // If username and password fields are null or empty, return false
    String szUsername = request.getParameter("val"+m_nUsernameColumn);
    // Relies on openConnection having set the positions; with the username column not found this
    // reads val-1, so the check fails unless a form sends that field.
    if (szUsername==null)
      szUsername = "";
    szUsername = szUsername.trim();

    if (szUsername.length() == 0) {
      System.out.println("checkUsernamePassword() ERROR - Username field is null or empty");
      new ErrorDisplay(request, response, -1400);
      return false;
    }

    // If password is null or empty, return false
    String szPassword = request.getParameter("val"+m_nPasswordColumn);
    if (szPassword==null)
      szPassword = "";
    szPassword = szPassword.trim();

    if (szPassword.length() == 0) {
      System.out.println("checkUsernamePassword() ERROR - Password field is null or empty");
      new ErrorDisplay(request, response, -1400);
      return false;
    }

    return true;
  }

  //-----------------------------------------------------------------------------------------------------------

  public boolean setRandomPasswordAndEmail(HttpServletRequest request, HttpServletResponse response) {

    // Gives the user named in the user field a password from Password.makeRandomPassword(8),
    // emails it and shows DBNewPWSent with a reference number. Column names here are fixed as
    // username, password, email, pw_last_change and pw_temp_create, not the LGDB_* fields.
    HttpSession session = request.getSession(false);

    if (! openConnection(request, response)) {
      System.out.println("setRandomPasswordAndEmail() ERROR - openConnection failed");
      return false;
    }

    String szUsername = request.getParameter("user");
    if (szUsername==null || szUsername.equals("")) {
      System.out.println("setRandomPasswordAndEmail() ERROR - missing parameter user");
      new ErrorDisplay(request, response, -1400);
      return false;
    }

    szUsername = MiscFunctions.stringReplace(szUsername,"'","''");

    String szPassword = Password.makeRandomPassword( 8 );

    String szUpdate = "UPDATE " + m_szTable + " set password='" + szPassword + "'";

    // PASSWORD_EXPIRY writes '0' to pw_last_change, and TEMP_PASSWORD_EXPIRY stamps pw_temp_create
    // with milliseconds since the epoch.
    if (session.getAttribute("PASSWORD_EXPIRY") != null)
      szUpdate += ",pw_last_change='0'";

    if (session.getAttribute("TEMP_PASSWORD_EXPIRY") != null)
      szUpdate += ",pw_temp_create='" + System.currentTimeMillis() + "'";

    szUpdate += " WHERE username='" + szUsername + "'";

    // the new password is masked in the console output
    System.out.println("setRandomPasswordAndEmail() - Attempting Update:  " + szUpdate.replace("password='" + szPassword + "'", "password='********'"));

    try {
      m_dbc.executeUpdate(szUpdate);
    }
    catch (Exception e) {
      System.out.println("setRandomPasswordAndEmail() ERROR - database update > " + e);
      new ErrorDisplay(request, response, -1400);
      return false;
    }

    // Stays empty when the query returns no row, and that empty address is passed to emailMessage.
    String szRecipient = "";

    // get user's email address
    String szQuery = "SELECT email FROM " + m_szTable + " WHERE username='" + szUsername + "'";

    System.out.println("setRandomPasswordAndEmail() - Attempting query:  " + szQuery);

    try {
      ResultSet rs = m_dbc.executeQuery(szQuery);

      if (rs.next())
        szRecipient = rs.getString("email");
    }
    catch (Exception e) {
      System.out.println("setRandomPasswordAndEmail() ERROR - database query > " + e);
      new ErrorDisplay(request, response, -1400);
      return false;
    }

    String szBody = (String)session.getAttribute("PW_EMAIL_BODY");

    if (szBody==null) {
      System.out.println("setRandomPasswordAndEmail() ERROR - required servlet.cfg parameter PW_EMAIL_BODY missing");
      new ErrorDisplay(request, response, -1400);
      return false;
    }

    // PW_EMAIL_BODY must be set; [PASSWORD] takes the new password and each <BR> becomes CRLF.
    szBody = MiscFunctions.stringReplace(szBody,"[PASSWORD]",  szPassword);
    szBody = MiscFunctions.stringReplace(szBody,"<BR>", "\r\n");

    // generate a 5 digit reference ID number
    Random rnd = new Random();
    int nReferenceID = rnd.nextInt(90000) + 10000; // makes the number range from 10000 to 99999

    // The same number goes into the mail at [REFERENCE ID] and into the page parameters; it is not
    // written to the database.
    String szReferenceID = Integer.toString(nReferenceID);

    szBody = MiscFunctions.stringReplace(szBody,"[REFERENCE ID]", szReferenceID);

    // email new password to user
    int nRetVal = MiscFunctions.emailMessage(request, response, szRecipient, "Password", szBody);

    // The page gets ref, user and email as a query string; user is the quote-escaped name, and no
    // value is URL-encoded.
    if (nRetVal==0)
      MiscFunctions.callJSP(request, response, "DBNewPWSent","ref="+szReferenceID+"&user="+szUsername+"&email="+szRecipient);

    if (nRetVal==0) return true;
    else return false;
  }

  //-----------------------------------------------------------------------------------------------------------

  public boolean getUserInfo(HttpServletRequest request, HttpServletResponse response) {

    // Loads chosen columns of the logged-on user's own row into UserInfoBean; at most 20 names,
    // name0 to name19, are read.
    final int MAX_COLUMNS = 20;

    HttpSession session = request.getSession(false);

    if (! openConnection(request, response)) {
      System.out.println("getUserInfo() ERROR - openConnection failed");
      return false;
    }

    String szDBFieldUsername = (String)session.getAttribute("LGDB_USERNAME_FIELD");
    if (szDBFieldUsername==null) szDBFieldUsername = "USERNAME";

    // The row is matched on the configured username field with the session's UserName, not on
    // m_szKeyColumn.
    String szUsername = (String)session.getAttribute("UserName");
    szUsername = MiscFunctions.stringReplace(szUsername,"'","''");

    // find all of the neccessary column names
    String szColumns = "";
    Vector vColumns = new Vector();
    // The first missing nameN ends the scan, so numbering must run without gaps. Names not in
    // m_vColumns are skipped while later ones still count, and with none valid every column is
    // selected.
    for (int c = 0; c<MAX_COLUMNS; c++) {
      String szCol = request.getParameter("name" + c);
      if (szCol == null) break;
      if (! m_vColumns.contains(szCol)) continue;   // only the table's own columns
      if (szColumns.length() > 0)
        szColumns += ',';
      szColumns += szCol;
      vColumns.addElement(szCol);
    }
    if (szColumns.length() == 0)
      szColumns = "*";
    if (vColumns.size() == 0)
      vColumns = m_vColumns;

    String szQuery = "SELECT " + szColumns + " FROM " + m_szTable + " WHERE " + szDBFieldUsername + "='" + szUsername + "'";

    try {

      // create a vector of column values
      Vector vValues = new Vector();

      ResultSet rs = m_dbc.executeQuery(szQuery);

      // Only the first row is read. With no row the values vector stays empty while the names
      // vector is full, and SQL nulls stay null, unlike in query().
      if (rs.next()) {
        for (int i=0;i<vColumns.size();i++)
          vValues.addElement(rs.getString((String)vColumns.elementAt(i)));
      }

      GenericBean gbean = (GenericBean) Beans.instantiate(this.getClass().getClassLoader(), "COM.sylelio.stmtservlets.GenericBean");
      gbean.setVector(0, vColumns);
      gbean.setVector(1, vValues);

      AppServerSpecific.setBeanForJSP(request, response, "GenericBean",    gbean);
      AppServerSpecific.setBeanForJSP(request, response, "UserInfoBean",   gbean);

      // Without calljsp the beans are set but this method renders no page.
      String szCallJSP = request.getParameter("calljsp");

      if (szCallJSP != null)
        MiscFunctions.callJSP(request, response, szCallJSP);

      return true;
    }

    catch (Exception e) {
      System.out.println("getUserInfo() ERROR - database query > " + e);
      new ErrorDisplay(request, response, -1400);
    }

    return false;
  }

  //----------------------------------------------------------------------------------

  public boolean passwordLockoutUnlock(HttpServletRequest request, HttpServletResponse response) {

    // Deletes the lockout rows for the username given in keyval, logs it, and shows that user's
    // record from the main table.
    if (! openConnection(request, response)) {
      System.out.println("passwordLockoutUnlock() ERROR - openConnection failed");
      return false;
    }

    HttpSession session = request.getSession(false);

    String szKeyVal = request.getParameter("keyval");

    if (szKeyVal == null) {
      System.out.println("passwordLockoutUnlock() ERROR - keyval not found");
      new ErrorDisplay(request, response, -1400);
      return false;
    }

    szKeyVal = MiscFunctions.stringReplace(szKeyVal,"'","''");

    // The lockout table and its username column are fixed names; the display below looks the same
    // value up in the key column of LGDB_TABLE.
    String szUpdate = "DELETE FROM lockout WHERE username='" + szKeyVal + "'";

    System.out.println("passwordLockoutUnlock() - Executing Update: " + szUpdate);

    try {
      m_dbc.executeUpdate(szUpdate);
    }
    catch (Exception e) {
      System.out.println("passwordLockoutUnlock() ERROR - database update > " + e);
      new ErrorDisplay(request, response, -1400);
      return false;
    }

    MiscFunctions.logPrintln(request,"DB_PW_UNLOCK," + (String)session.getAttribute("UserName") + "," + szUpdate);

    if (session.getAttribute("PROFILE_LOGS")!=null)
     MiscFunctions.profileLogPrintln(request, (String)session.getAttribute("UserName"), "UNLOCK", szUpdate);

    Object[] logValues = new Object[LogDB.COLUMNS.length];
    logValues[LogDB.ACTION] = "DB Password Unlock";
    logValues[LogDB.SQL_1] = szUpdate;

    LogDB.addEntry(request,logValues);

    closeConnection();

    // The custom email runs after the connection is closed and before the page is chosen.
    MiscFunctions.doCustomEmail(request, response);

    String szCallJSP = request.getParameter("calljsp");
    if (szCallJSP != null)
      MiscFunctions.callJSP(request, response, szCallJSP);

    else {
      // show result of query
      String szQuery = "SELECT * FROM " + m_szTable + " WHERE " + m_szKeyColumn + " ='" + szKeyVal + "'";

      query(request, response, szQuery, "DBQueryResults");
    }

    return true;
  }

  //---------------------------------------------------------------------------------------------------------------------

  public static boolean userSelfEnroll(HttpServletRequest request, HttpServletResponse response) {

    // Static, so it has no openConnection access check or column cache. It checks the submitted
    // details with a configured query, inserts a row from name/value pairs, logs it and sends a
    // welcome mail. It then forwards to a direct logon or shows a page. MAX_PAIR_INDEX of 20 gives
    // 21 pairs.
    final int MAX_PAIR_INDEX = 20;
    // Used with <=, so verify0 to verify5 are read, six in all.
    final int MAX_ENROLL_VERIFY_PARAMS = 5;

    HttpSession session = request.getSession(false);

    try {
      String szTable = (String)session.getAttribute("LGDB_TABLE");
      if (szTable==null) szTable = "SECURITY";

      DBConnection dbc = SessionManager.dbManager.getDBConnection(request, response, "LGDB", true);
      if (dbc == null) {
        System.out.println("userSelfEnroll() ERROR - DBManager.openDB() returned -1");
        new ErrorDisplay(request, response, -110);
        return false;
      }

      // Each [VERIFYn] in the template is replaced by the quote-escaped verifyN field, unquoted,
      // so the template must supply quotes around them.
      String szVerifyQuery = (String)session.getAttribute("ENROLL_VERIFY_QUERY");

      for (int e=0; e<=MAX_ENROLL_VERIFY_PARAMS; e++) {
        String szParam = request.getParameter("verify"+e);
        if (szParam != null) szParam = MiscFunctions.stringReplace(szParam,"'","''");
        szVerifyQuery = MiscFunctions.stringReplace(szVerifyQuery, "[VERIFY"+e+"]", szParam);
      }

      System.out.println("userSelfEnroll() - verifying:  " + szVerifyQuery);

      ResultSet rs = dbc.executeQuery(szVerifyQuery);

      // At least one row must come back, or the enrollment stops with -1510 before the table is
      // written.
      if (! rs.next()) {
        System.out.println("userSelfEnroll() ERROR - User info not verified!");
        new ErrorDisplay(request, response, -1510);
        return false;
      }

      Hashtable htTableColumns = getTableColumns(dbc, szTable);

      String szEmailAddy = null;
      String szFirstName = "";
      String szLastName = "";

      String szUsername = "";
      String szPassword = "";

      String szColumns = "";
      String szValues = "'";  // note the initial single quote

      boolean bMultiple = false;

      for (int i=0; i<=MAX_PAIR_INDEX; i++) {

        String szColName = request.getParameter("name"  + i);
        String szValue   = request.getParameter("value" + i);

        if (szColName == null || szValue == null) continue;

        szColName = szColName.trim();
        szValue = szValue.trim();

        String szColUpper = szColName.toUpperCase();
        // These three columns cannot be set by the enrollee in any case spelling; the level comes
        // only from ENROLL_SET_SECURITYLEVEL below.
        if (szColUpper.equals("SECURITYLEVEL") ||
            szColUpper.equals("CONFIG") ||
            szColUpper.equals("DRAWERS"))
           continue;

        if (! htTableColumns.containsKey(szColUpper))   // only the table's own columns
          continue;

        // A SECURITY value must be non-empty and hold none of *, ? or %; otherwise the whole
        // enrollment stops with -1503.
        if (szColUpper.equals("SECURITY")) {
          if (szValue.length()<1 ||
              szValue.indexOf('*')!=-1 ||
              szValue.indexOf('?')!=-1 ||
              szValue.indexOf('%')!=-1) {

            System.out.println("userSelfEnroll() ERROR - attempted security column violation (blank or contains a wildcard)");
            new ErrorDisplay(request, response, -1503);
            return false;
          }
        }

        // The raw trimmed values are kept for the mail and direct logon before escaping, and a
        // later pair for the same column overwrites them. szEmailAddy stays null without an EMAIL
        // pair.
        if (szColUpper.equals("EMAIL")) szEmailAddy = szValue;

        if (szColUpper.equals("FIRSTNAME")) szFirstName = szValue;
        if (szColUpper.equals("LASTNAME"))  szLastName = szValue;

        if (szColUpper.equals("USERNAME"))  szUsername = szValue;
        if (szColUpper.equals("PASSWORD"))  szPassword = szValue;

        System.out.println("userSelfEnroll() enroll_username = " + session.getAttribute("ENROLL_USERNAME"));

        szValue = MiscFunctions.stringReplace(szValue,"'","''");

        // Values are joined with ',' inside the quotes, so values a then b build 'a','b' once the
        // closing quote is added.
        if (bMultiple) {
          szColumns += ",";
          szValues  += "','";
        }

        // The column name goes in as sent, trimmed, not in the table's own spelling.
        szColumns += szColName;
        szValues  += szValue;

        bMultiple = true;
      }

      szValues += "'";  // note the closing single quote

      // automatically populate the pw_last_change field
      // if password expiry is enabled
      if (session.getAttribute("PASSWORD_EXPIRY") != null) {

        // Whole days since the epoch: 1000*60*60*24 is 86,400,000 ms per day, so 172,800,000 ms
        // gives day 2; it is stored as text.
        int nCurrentDay = (int)(System.currentTimeMillis()/(1000*60*60*24));
        szColumns += ",pw_last_change";
        szValues  += ",'" + nCurrentDay + "'";
      }

      // set the user's security level
      String szSecLevel = (String)session.getAttribute("ENROLL_SET_SECURITYLEVEL");
      // Appended after the pairs, this is the only way a securitylevel value reaches the insert.
      if (szSecLevel != null) {
        szColumns += ",securitylevel";
        szValues += ",'" + szSecLevel + "'";
      }

      String szUpdate = "INSERT INTO " + szTable + " (" + szColumns + ") VALUES (" + szValues + ")";

      // the password is masked in the console output and the logs
      String szLogUpdate = szPassword.length() == 0 ? szUpdate : szUpdate.replace("'" + MiscFunctions.stringReplace(szPassword,"'","''") + "'", "'********'");

      // An empty password is left unmasked, because the target would be '' and would mask every
      // empty value.
      System.out.println("userSelfEnroll() - Attempting Update:  " + szLogUpdate);

      try {
        dbc.executeUpdate(szUpdate);
      }
      catch (Exception e) {
        System.out.println("userSelfEnroll() ERROR - database update > " + e);
        new ErrorDisplay(request, response, -1501);
        return false;
      }

      MiscFunctions.logPrintln(request,"DB_ENROLL," + szLogUpdate);

      if (session.getAttribute("PROFILE_LOGS")!=null)
       MiscFunctions.profileLogPrintln(request, "-", "ENROLL", szLogUpdate);

      Object[] logValues = new Object[LogDB.COLUMNS.length];
      logValues[LogDB.ACTION] = "DB Enroll";
      logValues[LogDB.SQL_1] = szLogUpdate;

      LogDB.addEntry(request,logValues);

      // The connection is released before mailing, as the rest of the flow needs no database.
      dbc.cleanup();

      try {
        // send welcome email to new user
        String szBody = (String)session.getAttribute("ENROLL_EMAIL_BODY");
        // Errors in this block give -1502 instead of the outer -1500, and the inserted row stays
        // either way.
        szBody = MiscFunctions.stringReplace(szBody,"<BR>", "\r\n");
        szBody = MiscFunctions.stringReplace(szBody,"[FIRSTNAME]", szFirstName);
        szBody = MiscFunctions.stringReplace(szBody,"[LASTNAME]", szLastName);

        String szSubject = (String)session.getAttribute("ENROLL_EMAIL_SUBJECT");
        if (szSubject==null) szSubject = "Welcome";

        int nRetVal = MiscFunctions.emailMessage(request, response, szEmailAddy, szSubject, szBody);
        if (nRetVal != 0)
          return false;
      }
      catch (Exception e) {
        System.out.println("userSelfEnroll() emailing - ERROR > " + e);
        new ErrorDisplay(request, response, -1502);
        return false;
      }

      String szCallJSP = request.getParameter("calljsp");
      // Without calljsp the flow ends on the index page.
      if (szCallJSP==null) szCallJSP = "index";

      String szDirectLogon = request.getParameter("directlogon");

      if (szDirectLogon != null) {  // log the newly enrolled user on directly

        // the username and password are URL-encoded, so that a '+', '&' or '%' in them comes through
        String szUrl = "SM?command=Logon&username=" + URLEncoder.encode(szUsername, "UTF-8") + "&password=" + URLEncoder.encode(szPassword, "UTF-8")
                       + "&directlogon=" + szDirectLogon + "&calljsp=" + szCallJSP;

        // the password is masked in the console output
        System.out.println("userSelfEnroll() szUrl > " + szUrl.replace("&password=" + URLEncoder.encode(szPassword, "UTF-8") + "&", "&password=********&"));

        // The request is forwarded to the logon command URL; directlogon and calljsp are appended
        // as given.
        MiscFunctions.callForward(request, response, szUrl);
      }
      else
        MiscFunctions.callJSP(request, response, szCallJSP);
    }
    catch (Exception e) {
      System.out.println("userSelfEnroll() ERROR > " + e);
      // Connection, verify-query and other failures outside the inner blocks end here with -1500.
      new ErrorDisplay(request, response, -1500);
      return false;
    }

    return true;
  }

  //---------------------------------------------------------------------------------------------------------------------

  public static boolean userSelfEdit(HttpServletRequest request, HttpServletResponse response) {

    // Used with <, so pairs 0 to 19 are read here, one fewer than in userSelfEnroll.
    final int MAX_PAIR_INDEX = 20;

    // Updates the logged-on user's own row from name/value pairs; PASSWORD, SECURITYLEVEL, CONFIG
    // and DRAWERS cannot be changed this way.
    HttpSession session = request.getSession(false);

    try {
      String szTable = (String)session.getAttribute("LGDB_TABLE");
      if (szTable==null) szTable = "SECURITY";

      DBConnection dbc = SessionManager.dbManager.getDBConnection(request, response, "LGDB", true);
      if (dbc == null) {
        System.out.println("userSelfEdit() ERROR - DBManager.openDB() returned -1");
        new ErrorDisplay(request, response, -110);
        return false;
      }

      // Column names are checked against a fresh map for each call, ignoring case.
      Hashtable htTableColumns = getTableColumns(dbc, szTable);

      String szSet = "";
      boolean bMultiple = false;

      for (int i=0; i<MAX_PAIR_INDEX; i++) {

        String szColName = request.getParameter("name"  + i);
        String szValue   = request.getParameter("value" + i);

        if (szColName == null || szValue == null) continue;

        szColName = szColName.trim();
        szValue = szValue.trim();

        String szColUpper = szColName.toUpperCase();
        if (szColUpper.equals("SECURITYLEVEL") ||
            szColUpper.equals("CONFIG") ||
            szColUpper.equals("DRAWERS") ||
            szColUpper.equals("PASSWORD"))
          continue;

        if (! htTableColumns.containsKey(szColUpper))
          continue;
        szColName = (String)htTableColumns.get(szColUpper);   // the table's own spelling, as the logon put it in the session

        // The same SECURITY rule as in enrollment applies, with error -1523.
        if (szColUpper.equals("SECURITY")) {
          if (szValue.length()<1 ||
              szValue.indexOf('*')!=-1 ||
              szValue.indexOf('?')!=-1 ||
              szValue.indexOf('%')!=-1) {

            System.out.println("userSelfEdit() ERROR - attempted security column violation (blank or contains a wildcard)");
            new ErrorDisplay(request, response, -1523);
            return false;
          }
        }

        // keep the session attribute of the same name in step with the edited column
        session.setAttribute(szColName,szValue);

        // Escaping comes after the session copy, so the session keeps the unescaped value.
        szValue = MiscFunctions.stringReplace(szValue,"'","''");

        if (bMultiple) szSet += ',';
        else           bMultiple = true;

        // For example, pairs dept=Sales and city=Rome give dept='Sales',city='Rome' in the table's
        // spelling.
        szSet += szColName + "='" + szValue + "'";
      }

      String szUsername  = MiscFunctions.stringReplace((String)session.getAttribute("UserName"),"'","''");
      // The WHERE column is the fixed name username, not LGDB_USERNAME_FIELD.
      String szUpdate = "UPDATE " + szTable + " SET " + szSet + " WHERE username='" + szUsername + "'";

      System.out.println("userSelfEdit() - Attempting Update:  " + szUpdate);

      try {
        dbc.executeUpdate(szUpdate);
      }
      catch (Exception e) {
        System.out.println("userSelfEdit() ERROR - database update > " + e);
        new ErrorDisplay(request, response, -1521);
        return false;
      }

      // The statement is logged in full; it holds no password, since PASSWORD pairs are skipped.
      MiscFunctions.logPrintln(request,"DB_SELF_EDIT," + szUpdate);

      if (session.getAttribute("PROFILE_LOGS")!=null)
       MiscFunctions.profileLogPrintln(request, (String)session.getAttribute("UserName"), "SELF_EDIT", szUpdate);

      Object[] logValues = new Object[LogDB.COLUMNS.length];
      logValues[LogDB.ACTION] = "DB User Self Edit";
      logValues[LogDB.SQL_1] = szUpdate;

      LogDB.addEntry(request,logValues);

      // Released before the custom email and the page, which need no database.
      dbc.cleanup();

      MiscFunctions.doCustomEmail(request, response);

      String szCallJSP = request.getParameter("calljsp");
      if (szCallJSP == null) szCallJSP = "index";

      MiscFunctions.callJSP(request, response, szCallJSP);
    }
    catch (Exception e) {
      System.out.println("userSelfEdit() ERROR > " + e);
      new ErrorDisplay(request, response, -1520);
      return false;
    }

    return true;
  }

  //---------------------------------------------------------------------------------------------------------------------

  // the table's columns: their own spelling, by their upper-case names
  private static Hashtable getTableColumns(DBConnection dbc, String szTable) throws Exception {
    // Keys are upper case, so lookups ignore case while the value keeps the table's spelling; of
    // two names differing only in case, the later one stays. Null names are skipped.
    Hashtable htColumns = new Hashtable();
    ResultSet rs = dbc.getMetaData().getColumns(null, null, szTable, "%");
    while (rs.next()) {
      String szColumn = rs.getString(4);
      if (szColumn != null) htColumns.put(szColumn.toUpperCase(), szColumn);
    }
    return htColumns;
  }

} // class
