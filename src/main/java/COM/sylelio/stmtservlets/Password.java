package COM.sylelio.stmtservlets;

import java.beans.Beans;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.util.Random;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Class to define password logic.
 */

public class Password {

    /**
     * Changes password session data and database.
     *
     * @param request
     * @param response
     * @param bCallIndexJSP
     * true= call index.jsp on success, false= do not call if successful
     * @return
     * true on success, false on failure
     */
    static boolean changePassword(HttpServletRequest request, HttpServletResponse response, boolean bCallIndexJSP ) {

        HttpSession session = request.getSession(false);

        String szOldPW  = request.getParameter("oldpw");
        String szNewPW  = request.getParameter("newpw");
        String szConfirm= request.getParameter("confirm");
        if( ! szNewPW.equalsIgnoreCase(szConfirm) ){
            System.out.println("changePassword() - Password change failed:  Confirmation does not match new password");
            new ErrorDisplay(request, response, -1302);
            return false;
        }
        if( changePasswordDB(request, response, szOldPW, szNewPW, true, false) == 0 ){
            if( bCallIndexJSP ) {
                MiscFunctions.callJSP(request, response, "index");
            }

            String szRecipient  = (String)session.getAttribute("email");
            String szBody       = (String)session.getAttribute("USER_PW_EMAIL_BODY");
            if( szBody != null ){
                szBody = MiscFunctions.stringReplace(szBody,"<BR>","\r\n");
                System.out.println("changePassword() - Sending notification email");
                MiscFunctions.emailMessage(request, response, szRecipient, "Password Change Notification", szBody);
            }
            return true;
        }

        return false;
    }

    /**
     * Escapes single quotes in a value placed inside a quoted SQL literal.
     */
    private static String escapeSql(String szValue) {
        if( szValue == null ) {
            return null;
        }
        return szValue.replace("'", "''");
    }

    /**
     * Changes the database password of the user.
     *
     * @param request
     * @param response
     * @param szOldPW
     * @param szNewPW
     * @param bVerifyOld
     * If true, must supply the current (old) password; flase= do not need old password
     * @param bImmediateExpire
     * @return
     * 0 on success, 10 on failure
     * <p>Error Codes:
     * <br>-1301 - Password change failed:  Old Password is wrong
     * <br>-1303 - Password change failed:  Using password 'password'
     * <br>-1304 - Password change failed:  New password is same as Old Password
     */
    static int changePasswordDB(HttpServletRequest request, HttpServletResponse response, String szOldPW, String szNewPW, boolean bVerifyOld, boolean bImmediateExpire ) {
        DBConnection dbc = null;
        HttpSession session = request.getSession(false);

        try {
            dbc = SessionManager.dbManager.getDBConnection( request, response, "LGDB", true );
            if( dbc == null ) {
                System.out.println("changePasswordDB() ERROR - DBManager.openDB() returned -1");
                new ErrorDisplay(request, response, -110);
                return 10;
            }

            // Changing the Password
            String szTable = (String)session.getAttribute("LGDB_TABLE");
            if( szTable == null ){
                szTable = "SECURITY";
            }

            String szUsernameField=(String) session.getAttribute("LGDB_USERNAME_FIELD");
            if( szUsernameField == null ){
                szUsernameField = "USERNAME";
            }

            String szPasswordField=(String) session.getAttribute("LGDB_PASSWORD_FIELD");
            if( szPasswordField == null ){
                szPasswordField = "PASSWORD";
            }

            String szUsername = (String)session.getAttribute("UserName");
            String szDBPW = null;
            String szQuery = "SELECT " + szPasswordField + " FROM " + szTable + " where " + szUsernameField + "='" + escapeSql(szUsername) + "'";
            System.out.println("changePasswordDB() - Executing Query: " + szQuery);

            ResultSet rs = dbc.executeQuery( szQuery );
            if( rs.next() ) {
                szDBPW = rs.getString(szPasswordField);
            }

            if( bVerifyOld && !szOldPW.equalsIgnoreCase(szDBPW) ) {
                System.out.println("changePasswordDB() - Password change failed:  Old Password is wrong");
                new ErrorDisplay(request, response, -1301);
                return 10;
            }

            if( szNewPW.equalsIgnoreCase("password") ){
                System.out.println("changePasswordDB() - Password change failed:  \"password\" was used for password");
                new ErrorDisplay(request, response, -1303);
                return 10;
            }

            if( szNewPW.equalsIgnoreCase(szDBPW) ){
                System.out.println("changePasswordDB() - Password change failed:  New password is the same as old password");
                new ErrorDisplay(request, response, -1304);
                return 10;
            }

            String szUpdate = "UPDATE " + szTable + " set " + szPasswordField + "='" + escapeSql(szNewPW) + "'";

            // Handle password expiration
            if( session.getAttribute("PASSWORD_EXPIRY") != null ) {
                int nCurrentDay = 0;
                if( !bImmediateExpire ){
                    nCurrentDay = (int)(System.currentTimeMillis()/86400000L);
                }
                szUpdate += ",pw_last_change='" + nCurrentDay + "'";
            }

            // Handle temporary password expiration
            if(session.getAttribute("TEMP_PASSWORD_EXPIRY") != null){
                szUpdate += ",pw_temp_create='0'";
            }

            szUpdate += " where " + szUsernameField + "='" + escapeSql(szUsername) + "'";

            String szUpdateSafe = MiscFunctions.stringReplace(szUpdate, escapeSql(szNewPW), "**********");
            System.out.println("changePasswordDB() - Executing Update: " + szUpdateSafe);
            try {
                dbc.executeUpdate( szUpdate );
            }
            catch(Exception e) {
                System.out.println("changePasswordDB() ERROR - database update > " + e);
                new ErrorDisplay(request, response, -1351);
                return 10;
            }
            MiscFunctions.logPrintln(request, "DB_CHANGE_PW," + szUpdateSafe );
            Object oLogEntry[] = new Object[LogDB.COLUMNS.length];
            oLogEntry[LogDB.ACTION] = "DB Change Password";
            oLogEntry[LogDB.SQL_1] = szUpdateSafe;
            LogDB.addEntry(request, oLogEntry);

            return 0;
    	}
        catch(Exception e) {
            System.out.println("changePasswordDB() ERROR > " + e );
            new ErrorDisplay(request, response, -1350);
            return 10;
        }
        finally {
            if( dbc != null ) {
                dbc.cleanup();
            }
        }
    }

    /**
     * Checks for password lockout.
     *
     * @param request
     * @param response
     * @param szUsername
     * @param nCurrentReturnVal
     * @return
     * The original return value unless there was an error during the function (return value of 10)
     *
     * <p> Error Codes:
     * <br>-106, "Account is locked out, try again later"
     */
    static int lockoutCheck(HttpServletRequest request, HttpServletResponse response, String szUsername, int nCurrentReturnVal) {
        HttpSession session = request.getSession(false);
        StringTokenizer tokenizer = new StringTokenizer( (String)session.getAttribute("PASSWORD_LOCKOUT"), "," );
        int nAttemptLimit = 5;          // Default
        try { nAttemptLimit = Integer.parseInt(tokenizer.nextToken()); } catch( Exception e ) {}
        int nTimeOutMinutes = 60;       // Default
        try { nTimeOutMinutes = Integer.parseInt(tokenizer.nextToken()); } catch( Exception e ) {}

        DBConnection dbc = null;
        try {
        // First, get the lockout status
            dbc = SessionManager.dbManager.getDBConnection( request, response, "LGDB" );
            if( dbc == null ) {
                System.out.println("passwordLockoutCheck() ERROR - DBManager.openDB() returned -1");
                new ErrorDisplay(request, response, -110);
                return 10;
            }

            boolean bAlreadyInLockout = false;
            int nTryCount = 0;
            long lLockoutTimeMS = 0L;
            String szQuery = "SELECT trycount,starttime FROM lockout WHERE username='" + escapeSql(szUsername) + "'";
            System.out.println("passwordLockoutCheck() - Executing Query: " + szQuery );
            ResultSet rs = dbc.executeQuery( szQuery );
            if( rs.next() ) {
                bAlreadyInLockout = true;
                try { nTryCount = Integer.parseInt(rs.getString("trycount").trim()); } catch( Exception e ) {}
                try { lLockoutTimeMS = Long.parseLong(rs.getString("starttime").trim()); } catch( Exception e ) {}
            }
            dbc.cleanup();
            // Now, do the update(s)
            dbc = SessionManager.dbManager.getDBConnection( request, response, "LGDB", true );
            if( dbc == null ) {
                System.out.println("passwordLockoutCheck() ERROR - DBManager.openDB() returned -1");
                new ErrorDisplay(request, response, -110);
                return 10;
            }
            if( bAlreadyInLockout ) {
                // LOCKOUT time expired yet?
                if( lLockoutTimeMS != 0L ) {
                    if( (System.currentTimeMillis()-lLockoutTimeMS) < ((long)nTimeOutMinutes * 60000L) ) {
                        dbc.cleanup();
                        System.out.println("passwordLockoutCheck() - LOCKOUT time has not expired");
                        new ErrorDisplay(request, response, -106);
                        return 10;
                    }
                    else {
                        // Clear the old attempt count and time- the user can try again!
                        szQuery = "UPDATE lockout SET trycount='0',starttime='0' WHERE username='" + escapeSql(szUsername) + "'";
                        System.out.println("passwordLockoutCheck() - Executing Update: " + szQuery );
                        dbc.executeUpdate( szQuery );
                        nTryCount = 0;
                    }
                }
                // Update the User's lockout
                if( nCurrentReturnVal == 0 ) {
                    // Clear the Try Count
                    szQuery = "DELETE FROM lockout WHERE username='" + escapeSql(szUsername) + "'";
                    System.out.println("passwordLockoutCheck() - Executing Update: " + szQuery);
                    dbc.executeUpdate( szQuery );
                }
                else {
                    // Update the Try Count
                    nTryCount++;
                    session.setAttribute("Logon tries",new Integer(nTryCount));
                    if( nTryCount >= nAttemptLimit ) {
                        // Lock out the user for a period of time
                        szQuery = "UPDATE lockout SET starttime='" + System.currentTimeMillis() + "' WHERE username='" + escapeSql(szUsername) + "'";
                        System.out.println("passwordLockoutCheck() - Executing Update: " + szQuery );
                        dbc.executeUpdate( szQuery );
                        dbc.cleanup();
                        System.out.println("passwordLockoutCheck() - The max limit of " + nAttemptLimit + " invalid login attempts has been reached -- User is LOCKED OUT for " + nTimeOutMinutes + " minutes");
                        new ErrorDisplay(request, response, -106);
                        return 10;
                    }
                    else {
                        // Increment the number of attempts
                        szQuery = "UPDATE lockout SET trycount='" + nTryCount + "' WHERE username='" + escapeSql(szUsername) + "'";
                        System.out.println("passwordLockoutCheck() - Executing Update: " + szQuery);
                        dbc.executeUpdate( szQuery );
                    }
                }
            }
            else {
                // Add new User Try Count (or do nothing if successful)
                if( nCurrentReturnVal == 1 ) {
                    szQuery = "INSERT INTO lockout (username,trycount,starttime) VALUES ('" + escapeSql(szUsername) + "','1','0')";
                    System.out.println("passwordLockoutCheck() - Executing Update: " + szQuery );
                    dbc.executeUpdate( szQuery );
                }
            }
            dbc.cleanup();
            return nCurrentReturnVal;
        }
        catch(Exception e) {
            System.out.println("passwordLockoutCheck() ERROR > " + e );
            new ErrorDisplay(request, response, "ERROR:  " + e);
            return 10;
        }
        finally {
            if( dbc != null ) {
                dbc.cleanup();
            }
        }
    }

    /**
     * Checks for password expiry.
     *
     * @param request
     * @param response
     * @return
     * 4           if expired (has not been updated  in X number of days)
     * 0           if password has NOT expired
     */
    static int expiryCheck(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        String szExpiryDays = (String)session.getAttribute("PASSWORD_EXPIRY");
        if( szExpiryDays == null ) return 0;        // no expiry date set
        int nExpiryDays = 90;
        try { nExpiryDays = Integer.parseInt(szExpiryDays); } catch( Exception e ) {}
        int nCurrentDay = (int)(System.currentTimeMillis()/86400000L);
        String szLastChangeDay = (String)session.getAttribute("pw_last_change");
        int nLastChangeDay = 0;
        try { nLastChangeDay = Integer.parseInt(szLastChangeDay); } catch( Exception e ) {}

        if((nCurrentDay-nLastChangeDay) >= nExpiryDays)
        {
            session.setAttribute("password_expired","Y");
            return 4;
        }
        return 0;
    }

    /**
     * Displays a Forgot Password Query screen to the client.
     *
     * @param request
     * @param response
     * @param sessionManager
     * @return
     * 0            if successful
     * 10           if an error occurred
     * <p>Error Codes:
     * <br>-1320, "NO EMAIL QUESTION is set- cannot complete password change request"
     */
    static int forgotPasswordQuery(HttpServletRequest request, HttpServletResponse response, SessionManager sessionManager) {

        HttpSession session = request.getSession(false);
        String szDBEmailQuestion=(String)session.getAttribute("pw_email_question");
        if( szDBEmailQuestion == null || szDBEmailQuestion.equals("") ) {
            // User has not set the email question to be asked
            System.out.println("forgotPasswordQuery() ERROR - pw_email_question database field is null or empty");
            new ErrorDisplay(request, response, -1320);
            return 10;
        }

        try {
            GenericBean gbean = (GenericBean)Beans.instantiate(sessionManager.getClass().getClassLoader(), "COM.sylelio.stmtservlets.GenericBean");
            gbean.setString(0, szDBEmailQuestion );
            AppServerSpecific.setBeanForJSP(request, response, "GenericBean", gbean);
            AppServerSpecific.setBeanForJSP(request, response, "ForgotPwQueryBean", gbean);
        }
        catch( Exception e ) {
            System.out.println("forgotPasswordQuery() ERROR > " + e );
            new ErrorDisplay(request, response, "Could not instantiate bean for ForgotPwQuery JSP");
            return 10;
        }

        MiscFunctions.callJSP(request, response, "ForgotPwQuery");
        return 0;
    }

    /**
     * Compares the answer submitted (in the request) with the answer in the STMT database.
     * If correct, the password is reset in the DB and is emailed to the user who requested the
     * reset.
     *
     * @param request
     * @param response
     * @return
     * 0            if successful
     * 10           if failed (details in error message)
     *
     * <p>Error Codes:
     * <br>-1325, "NO SECRET ANSWER is set- cannot complete password change request"
     * <br>-1371, "parameter PW_EMAIL_BODY missing from servlet.cfg file"
     * <br>-1370, "NO EMAIL ADDRESS is set- cannot complete password change request"
     * <br>-1330, "INCORRECT ANSWER- cannot complete password change request"
     */
    static int forgotPasswordAnswerCheck(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        String szDBEmailAnswer=(String)session.getAttribute("pw_email_answer");

        // Make sure the DB has a secret answer
        if( szDBEmailAnswer == null || szDBEmailAnswer.equals("") ) {
            // User has not set the email answer to be asked in db->pw_email_answer
            System.out.println("forgotPasswordAnswerCheck() ERROR - pw_email_answer database field is null or empty");
            new ErrorDisplay(request, response, -1325);
            return 10;
        }

        // Make sure the submitted value is correct
        String szAnswer = request.getParameter("answer");
        if( szAnswer == null || ! szDBEmailAnswer.equalsIgnoreCase(szAnswer) ) {
            System.out.println("forgotPasswordAnswerCheck() ERROR - submitted answer does not match database field!");
            new ErrorDisplay(request, response, -1330);
            return 10;
        }

        // Check for Email Hint
        String szHint = (String)session.getAttribute("pw_hint");
        if( szHint != null && szHint.trim().length() > 0 ) {
            MiscFunctions.callJSP(request, response, "ShowPwHint");
            return 0;
        }

        // Otherwise, send them an email (the questions and answers are correct)
        String szRecipient = (String)session.getAttribute("email");
        if( szRecipient == null || szRecipient.equals("") ) {
            System.out.println("forgotPasswordAnswerCheck() ERROR - email database field is null or empty");
            new ErrorDisplay(request, response, -1370);
            return 10;
        }
        String szBody = (String)session.getAttribute("PW_EMAIL_BODY");
        if( szBody == null ) {
            System.out.println("forgotPasswordAnswerCheck() ERROR - required servlet.cfg parameter PW_EMAIL_BODY missing");
            new ErrorDisplay(request, response, -1371);
            return 10;
        }
        // The mail can be sent: set a new random password in the DB, then send it
        String szPassword = makeRandomPassword(8);
        int nRetVal = changePasswordDB(request, response, null, szPassword, false, true);
        szBody = MiscFunctions.stringReplace(szBody,"[PASSWORD]",szPassword);
        szBody = MiscFunctions.stringReplace(szBody,"<BR>","\r\n");
        if( nRetVal == 0 )
            nRetVal = MiscFunctions.emailMessage(request, response, szRecipient, "Password", szBody);

        if( nRetVal == 0 )
            MiscFunctions.callJSP(request, response, "EmailSent");

        return nRetVal;
    }

    /**
     * Generates a random password of a given length and returns that generated password.
     *
     * @param nLength
     * Length of the password to generate.
     * @return
     * String containing the randomly generated password.
     */
    public static String makeRandomPassword(int nLength) {
        final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz01234567890123456789";
        String szRandomPassword = "";
        Random random = new SecureRandom();
        int nMod = RANDOM_CHARS.length();
        for( int i=0; i<nLength; i++ ){
            szRandomPassword += RANDOM_CHARS.charAt(random.nextInt(nMod));
        }
        return szRandomPassword;
    }

    /**
     * Changes the Question and Secret Answer in the STMT database.
     *
     * @param request
     * The Security Question, and the answer, are assumed to be in the servlet request.
     * The following key/value pairs must be in the request:
     * <br>question         ==> new Security Question which will be assigned to the user
     * <br>answer           ==> Answer to the new Security Question
     * <br>calljsp          ==> Name of the next JSP to call in sequence
     * @param response
     * @return
     * 0                if successful
     * 10               if Database error
     * <p>Error Codes:
     * <br>-1360, "Database error saving Password Question and Answer"
     * <br>-1361, "Database statement error saving Password Question and Answer"
     */
    static int changeEmailPasswordQA(HttpServletRequest request, HttpServletResponse response) {
        DBConnection dbc = null;
        HttpSession session = request.getSession(false);
        String szQuestion = request.getParameter("question");
        String szAnswer = request.getParameter("answer");

        try {
            dbc = SessionManager.dbManager.getDBConnection( request, response, "LGDB", true );
            if( dbc == null ) {
                System.out.println("changeEmailPasswordQA() ERROR - DBManager.openDB() returned -1");
                new ErrorDisplay(request, response, -110);
                return 10;
            }

            // Changing the Question and Answer
            String szTable = (String)session.getAttribute("LGDB_TABLE");
            if( szTable == null ){
                szTable = "SECURITY";
            }

            String szUsernameField=(String) session.getAttribute("LGDB_USERNAME_FIELD");
            if( szUsernameField == null ){
                szUsernameField = "USERNAME";
            }

            String szUsername = (String)session.getAttribute("UserName");
            String szUpdate = "UPDATE " + szTable + " set pw_email_question='" + escapeSql(szQuestion) + "'"
                            + ",pw_email_answer='" + escapeSql(szAnswer) + "'"
                            + " where " + szUsernameField + "='" + escapeSql(szUsername) + "'";

            // The secret answer is not written to the logs
            String szUpdateSafe = MiscFunctions.stringReplace(szUpdate, ",pw_email_answer='" + escapeSql(szAnswer) + "'", ",pw_email_answer='**********'");
            System.out.println("changeEmailPasswordQA() - Executing Update: " + szUpdateSafe);
            try {
                dbc.executeUpdate( szUpdate );
            }
            catch(Exception e) {
                System.out.println("changeEmailPasswordQA() ERROR - database update > " + e);
                new ErrorDisplay(request, response, -1361);
                return 10;
            }
            MiscFunctions.logPrintln(request, "DB_CHANGE_PW_QA," + szUpdateSafe );
            Object oLogEntry[] = new Object[LogDB.COLUMNS.length];
            oLogEntry[LogDB.ACTION] = "DB Change PW Q+A";
            oLogEntry[LogDB.SQL_1] = szUpdateSafe;
            LogDB.addEntry(request, oLogEntry);
        }
        catch(Exception e) {
            System.out.println("changeEmailPasswordQA() ERROR > " + e );
            new ErrorDisplay(request, response, -1360);
            return 10;
        }
        finally {
            if( dbc != null ) {
                dbc.cleanup();
            }
        }

        // Next, Send an Email
        String szRecipient = (String)session.getAttribute("email");
        String szBody = (String)session.getAttribute("USER_PW_EMAIL_BODY");
        if( szBody != null ) {
            szBody = MiscFunctions.stringReplace(szBody,"<BR>","\r\n");
            System.out.println("changeEmailPasswordQA() - Sending notification email");
            MiscFunctions.emailMessage(request, response, szRecipient, "Password Change Notification", szBody);
        }

        // Finally, send the JSP back (index by default)
        String szCallJSP = request.getParameter("calljsp");
        if( szCallJSP == null )
            szCallJSP = "index";
        MiscFunctions.callJSP(request, response, szCallJSP);
        return 0;
    }
}
