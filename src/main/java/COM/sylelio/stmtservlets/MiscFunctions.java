package COM.sylelio.stmtservlets;

import COM.psiaustin.dxrweb.TDESWrapper;

import cryptix.provider.key.RawSecretKey;
import cryptix.util.core.Hex;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.xerces.impl.dv.util.Base64;

import xjava.security.FeedbackCipher;


/**
 *  Common service functions
 */

public class MiscFunctions {


    static final SimpleDateFormat m_sdfLogFile = new SimpleDateFormat ("yyyyMMdd") ;
    static final SimpleDateFormat m_sdfLogTime = new SimpleDateFormat ("HH:mm:ss,") ;
    static final SimpleDateFormat m_sdfLogTimeWithMS = new SimpleDateFormat ("HH:mm:ss:SSS,") ;
    private static Cipher m_cipherIV = null ;
    private static Cipher m_cipherText = null ;

    static {
    	try {
			// Cipher for URL decryption
			m_cipherIV = Cipher.getInstance ("AES/ECB/NoPadding") ;
			m_cipherText = Cipher.getInstance ("AES/CBC/PKCS5Padding") ;
    	} catch (Exception e) {
            System.out.println ("!!! Static Init - Cipher.getInstance() AES failed!") ;
            System.out.println ("!!! Static Init > " + e) ;
    	}
    }
    /**
     *  Function for program output
     *  Stores output in a log file if the session-defined log path exists
     */
    protected static final void logPrintln (HttpServletRequest request,
            String szMsg) {

        HttpSession session = request.getSession (false) ;
        if (session == null)
            return ;

        String szLogPath = (String) session.getAttribute ("LOGPATH") ;
        if (szLogPath == null)
            return ;

        Date dateNow = new Date () ;
        String szLogfile = ((SimpleDateFormat) m_sdfLogFile.clone ()).format (dateNow) + ".log" ;

        SimpleDateFormat sdfTime ;
        // Decide if we're using "regular" log time (with no millisec) or extended log time (with millisec)
        if (session.getAttribute ("LOG_TIME_MS") != null)
            sdfTime = m_sdfLogTimeWithMS ;
        else
            sdfTime = m_sdfLogTime ;

        szMsg = ((SimpleDateFormat) sdfTime.clone ()).format (dateNow)
                + request.getRemoteAddr() + ","
                + szMsg + "\r\n" ;
        try {
            FileOutputStream foStream = new FileOutputStream (szLogPath + szLogfile, true) ;
            foStream.write (szMsg.getBytes()) ;
            foStream.close() ;
        } catch (Exception e) {
            System.out.println ("logPrintln() ERROR > " + e) ;
        }
    }



    static final SimpleDateFormat sdfProfileFile = new SimpleDateFormat ("yyyyMM") ;
    static final SimpleDateFormat sdfProfileDate = new SimpleDateFormat ("MM/dd") ;
    static final SimpleDateFormat sdfProfileTime = new SimpleDateFormat ("HH:mm:ss") ;
    /**
     *  Function for program output to the "profile log" for user action tracking
     */
    protected static final void profileLogPrintln (HttpServletRequest request,
            String szAdminUser, String szType, String szSQL) {

        HttpSession session = request.getSession (false) ;
        if (session == null)
            return ;

        String szLogPath = (String) session.getAttribute ("LOGPATH") ;
        if (szLogPath == null)
            return ;

        Date dateNow = new Date () ;
        String szLogfile = "Profile_" + ((SimpleDateFormat) sdfProfileFile.clone ()).format (dateNow) + ".log" ;
        String szDate = ((SimpleDateFormat) sdfProfileDate.clone ()).format (dateNow) ;
        String szTime = ((SimpleDateFormat) sdfProfileTime.clone ()).format (dateNow) ;
        String szEntry = szDate + "\t" + szTime + "\t" + szAdminUser + "\t" + szType + "\t" + szSQL + "\r\n" ;

        try {
            FileOutputStream foStream = new FileOutputStream (szLogPath + szLogfile, true) ;
            foStream.write (szEntry.getBytes()) ;
            foStream.close() ;
        } catch (Exception e) {
            System.out.println ("profileLogPrintln() ERROR > " + e) ;
        }
    }



    /**
     *  Redirect to the JSP szPage.jsp
     */
	protected static final void callJSP (HttpServletRequest request, HttpServletResponse response,
    										String szPage) {
        callJSP (request, response, szPage, null) ;
    }


    /**
     *  Redirect to the JSP szPage.jsp, optionally with URL parameters
     *  Will first look for a "target"-named version of the page that was passed in
     */
 	protected static final void callJSP (HttpServletRequest request, HttpServletResponse response,
    										String szPage, String szParameters) {

        HttpSession session = request.getSession (false) ;
        String szPageComplete = szPage + ".jsp" ;

        try {

        	// First, see if we need to look for a targeted version of the requested page
        	// They are named such that page1 with target X would be page1_X.jsp
        	// So it's passed in here as page1

        	if (session != null) {

                String szTarget = (String) session.getAttribute ("target") ;
                if ((szTarget != null) && (szTarget.length() > 0)) {

                	String szWarJSPPath = (String) session.getAttribute ("WarJSPPath") ;

                	// Without a physical local JSP path we can't check for the targeted page,
                	// so the default page is used
                	if (szWarJSPPath != null) {
                    	String szFile = szPage + "_" + szTarget + ".jsp" ;
                    	if (new File (szWarJSPPath, szFile).exists())
                        	szPageComplete = szFile ;
                    	else
                        	System.out.println ("callJSP() - Could not find target page "
                            	       + szFile + " - trying default") ;
                    } else {
                    	System.out.println ("callJSP() ERROR - target parameter NOT functional here.  Default JSP will be used.") ;
                    }
                }
        	}

        	if (szParameters != null)
        		szPageComplete += ("?" + szParameters) ;

            System.out.println ("callJSP() - " + szPageComplete) ;
            response.sendRedirect (szPageComplete) ;

        } catch (Exception e) {
            System.out.println ("callJSP() ERROR - calling " + szPage
                           + " - " + e) ;
        }
    }



    /**
     *  Forward to a given URL (such as a Servlet or HTML page)
     */
	protected static final void callForward (HttpServletRequest request, HttpServletResponse response,
                                String szUrl) {

        try {
            RequestDispatcher rd = request.getRequestDispatcher (szUrl) ;
            rd.forward (request, response) ;
        } catch (Exception e) {
            System.out.println ("callForward() ERROR - calling " + szUrl
                           + " - " + e) ;
        }
    }




    /**
     *  Compute 8-bit checksum on string
     *  Returns CRC value
     */
    public static final byte computeCRC (String szString)
    {
        byte[] baString = szString.getBytes() ;
        int nCRC = 0 ;
        for (int i = 0; i < baString.length; i++)
            nCRC += baString[i] ;
        return (byte) nCRC ;
    }


    /**
     *  Decrypt function
     *  In: encrypted hex (or Base64) string
     *  Out:  decrypted string (original pre-encryption)
     *
     *  If URL_TOKEN_PREPEND_IV is set, its value (default 16) is the number of IV bytes prepended
     *  to the encoded message.  They are pulled off the message and used as the Initialization Vector,
     *  and CRYPT_INIT_VECTOR is not used.  The remaining bytes are then decrypted.
     *
     *  If CRYPT_TYPE is AES256, will use Base64 encoding for bytes and 256-bit key
     */
    protected static final String decrypt (HttpServletRequest request, String szEncrypted) {

    	HttpSession session = request.getSession (false) ;
    	String szEncryptionKey = (String) session.getAttribute("CRYPTKEY") ;
        if (szEncryptionKey == null) {
            System.out.println ("decrypt() ERROR - CRYPTKEY = null") ;
            return null ;
        }
        String szDecrypted = null ;
        String szCryptType = (String) session.getAttribute ("CRYPT_TYPE") ;
        if (szCryptType == null)
            szCryptType = "TDES" ;

        String szInitVector = null ;
        String szPrependIVBytes = (String) session.getAttribute ("URL_TOKEN_PREPEND_IV") ;
        if (szPrependIVBytes != null) {
            // Pull the prepended IV bytes off the encoded string
            int nPrependIVBytes = 16 ;
            try {
                nPrependIVBytes = Integer.parseInt (szPrependIVBytes) ;
            } catch (Exception nfe) {}
            if (szEncrypted.length() < nPrependIVBytes*2) {
                System.out.println ("decrypt() ERROR - encrypted string shorter than its prepended IV") ;
                return null ;
            }
            szInitVector = szEncrypted.substring (0, nPrependIVBytes*2) ;
            szEncrypted = szEncrypted.substring (nPrependIVBytes*2) ;
        } else {
            // Pull IV for decrypt off servlet config
            szInitVector = (String) session.getAttribute ("CRYPT_INIT_VECTOR") ;
        }


        if (szCryptType.equals ("XOR"))
            szDecrypted = XORCrypt.XORDecrypt (szEncrypted, szEncryptionKey) ;


        // 3DES (Standard Java)
        if (szCryptType.equals ("TDES")) {

            if (szInitVector == null) {
                System.out.println ("decrypt() TDES ERROR - CRYPT_INIT_VECTOR = null") ;
                return null ;
            }
            byte[] baEncrypted = Hex.fromString (szEncrypted) ;
            if (baEncrypted == null)
                System.out.println ("decrypt() TDES ERROR - Reading hex string from cookie "
                                + "- szEncrypted = " + szEncrypted) ;
            byte[] baKey = Hex.fromString (szEncryptionKey) ;
            if (baKey == null)
                System.out.println ("decrypt() TDES ERROR - Decoding Encryption Key hex string failed") ;
            if (baKey.length < 24)
                System.out.println ("decrypt() TDES ERROR - Encryption Key length < 24 bytes    = "
                                + baKey.length) ;
            byte[] baInitVector = Hex.fromString (szInitVector) ;
            if (baInitVector == null)
                System.out.println ("decrypt() TDES ERROR - Decoding Init Vector hex string  = "
                                + szInitVector) ;
            if (baInitVector.length < 8)
                System.out.println ("decrypt() TDES ERROR - Init Vector length < 8 bytes    = "
                                + baInitVector.length) ;
            byte[] baDecrypted = TDESWrapper.decrypt (baEncrypted, baKey, baInitVector) ;
            if (baDecrypted == null) {
                System.out.println ("decrypt() TDES ERROR - Decryption failed.") ;
                System.out.println ("decrypt() TDES ERROR - szEncrypted = " + szEncrypted) ;
                System.out.println ("decrypt() TDES ERROR - szInitVector = " + szInitVector) ;
                return null ;
            }
            // Each byte in baDecrypted stands for one character
            szDecrypted = new String (baDecrypted) ;
        }


        // RIJNDAEL (AES) - using Cryptix implementation, 128-bit block, 128-bit key
        if ( (szCryptType.equals ("RIJNDAEL")) || (szCryptType.equals ("AES")) ) {

            if (szInitVector == null) {
                System.out.println ("decrypt() RIJNDAEL ERROR - Init Vector = null") ;
                return null ;
            }

            byte[] baEncrypted = Hex.fromString (szEncrypted) ;
            if (baEncrypted == null)
                System.out.println ("decrypt() RIJNDAEL ERROR - Reading hex string from cookie/token "
                                + "- szEncrypted = " + szEncrypted) ;
            byte[] baKey = Hex.fromString (szEncryptionKey) ;
            if (baKey == null)
                System.out.println ("decrypt() RIJNDAEL ERROR - Decoding Encryption Key hex string failed") ;
            if (baKey.length < 16)
                System.out.println ("decrypt() RIJNDAEL ERROR - Encryption Key length < 16 bytes (128-bit)    = "
                                + baKey.length) ;
            byte[] baInitVector = Hex.fromString (szInitVector) ;
            if (baInitVector == null)
                System.out.println ("decrypt() RIJNDAEL ERROR - Decoding Init Vector hex string  = "
                                + szInitVector) ;

            byte[] baDecrypted = null ;
            try {

                RawSecretKey key = new RawSecretKey ("Rijndael", baKey);
                xjava.security.Cipher cipher = xjava.security.Cipher.getInstance ("Rijndael/CBC/OneAndZeroes", "Cryptix");
                ((FeedbackCipher) cipher).setInitializationVector (baInitVector);
                cipher.initDecrypt (key);
                baDecrypted = cipher.crypt (baEncrypted);
                System.out.println ("decrypt() RIJNDAEL - " + baDecrypted.length + " bytes decrypted");
            } catch (Exception e) {
                System.out.println ("decrypt() RIJNDAEL ERROR > " + e) ;
            }
            if (baDecrypted == null) {
                System.out.println ("decrypt() RIJNDAEL ERROR - Decryption failed.") ;
                System.out.println ("decrypt() RIJNDAEL ERROR - szEncrypted = " + szEncrypted) ;
                System.out.println ("decrypt() RIJNDAEL ERROR - szInitVector = " + szInitVector) ;
                return null ;
            }
            // Each byte in baDecrypted stands for one character
            szDecrypted = new String (baDecrypted) ;
        }



        // RIJNDAEL/AES (AES256) - using Java implementation, 128-bit block, 256-bit key, Base64 encoded
        if (szCryptType.equals ("AES256")) {

            byte[] baEncrypted = Base64.decode (szEncrypted) ;
            if (baEncrypted == null)
                System.out.println ("decrypt() AES256 ERROR - Reading base64 string from cookie/token "
                                + "- szEncrypted = " + szEncrypted) ;
            byte[] baKey = Base64.decode (szEncryptionKey) ;
            if (baKey == null)
                System.out.println ("decrypt() AES256 ERROR - Decoding Encryption Key base64 string failed") ;
            if (baKey.length < 32)
                System.out.println ("decrypt() AES256 ERROR - Encryption Key length < 32 bytes (256-bit)    = "
                                + baKey.length) ;

            byte[] baDecrypted = null;
            try {

                SecretKeySpec keySpec = new SecretKeySpec (baKey, "AES") ;

                // The first 16 bytes hold the encrypted IV; the shared ciphers serve one request at a time
                synchronized (m_cipherText) {
                    m_cipherIV.init (Cipher.DECRYPT_MODE, keySpec) ;
                    byte[] baInitVector = m_cipherIV.doFinal (baEncrypted, 0, 16) ;
                    IvParameterSpec ivSpec = new IvParameterSpec (baInitVector) ;

                    m_cipherText.init (Cipher.DECRYPT_MODE, keySpec, ivSpec) ;
                    baDecrypted = m_cipherText.doFinal (baEncrypted, 16, baEncrypted.length-16) ;
                }

     		     // Each byte in baDecrypted stands for one character
                szDecrypted = new String (baDecrypted) ;

                System.out.println ("decrypt() AES256 - " + baDecrypted.length + " bytes decrypted");
            } catch (Exception e) {
                System.out.println ("decrypt() AES256 ERROR > " + e) ;
            }

            if (baDecrypted == null) {
                System.out.println ("decrypt() AES256 ERROR - Decryption failed.") ;
                System.out.println ("decrypt() AES256 ERROR - szEncrypted = " + szEncrypted) ;
                return null ;
            }
        }


        return szDecrypted ;
    }




    /**
     *  Read a file that holds the decryption key
     *  Sources its contents to the session attribute named CRYPTKEY
     *  Fails if file isn't accessible - whole page session is compromised as a result
     */
 	protected static final void readCryptFile (HttpServletRequest request, HttpServletResponse response)
    {

    	HttpSession session = request.getSession (false) ;
    	String szCryptFile = (String) session.getAttribute ("CRYPT_FILE") ;
        if (szCryptFile == null)
            return ;	// Be forgiving - they may be testing and forgot to set it up - other errors should tell issue

        try {
            BufferedReader br = new BufferedReader (new FileReader (szCryptFile)) ;

            String szLine = "" ;
            String szWhole = "" ;
            while (szLine != null) {
                szLine = szLine.trim () ;
                szWhole += szLine ;
                szLine = br.readLine () ;
                }

            String szCryptType = (String) session.getAttribute ("CRYPT_TYPE") ;
            if (szCryptType == null || szCryptType.equalsIgnoreCase ("TDES")) {	// decrypt() defaults to TDES

                if (szWhole.length() < 64) {
                    System.out.println ("readCryptFile() ERROR - File contents too small for TDES") ;
                    return ;
                }

                // First 24 bytes (48 hex chars) are key
                String szKey = szWhole.substring (0, 48) ;
                // Next 8 bytes are init vector
                String szInitV = szWhole.substring (48, 64) ;

                session.setAttribute ("CRYPTKEY", szKey) ;
                session.setAttribute ("CRYPT_INIT_VECTOR", szInitV) ;

            } else {
                // Source whole contents as key
                session.setAttribute ("CRYPTKEY", szWhole) ;
            }

        } catch (Exception e) {
            System.out.println ("readCryptFile() ERROR > " + e) ;
            new ErrorDisplay (request, response, "ERROR:  " + e);
        }
    }



    /**
     *  Get request parameter if not encrypted
     *  Decrypt if it is encrypted
     *  Return it
     */
 	protected static final String getReqParameter (HttpServletRequest request, HttpServletResponse response,
                                    String szParam) {

    	HttpSession session = request.getSession (false) ;
    	if ((session == null) || (session.getAttribute ("ENCRYPT_URL_PARAMETERS") == null)) {

    		// Not encrypting - return as-is
    		return request.getParameter (szParam) ;
    	}


    	// Get entire parameter contents
   		String szEncrypted = request.getParameter (szParam) ;
   		if (szEncrypted == null)
   			return null ;

   		// Decrypt it
        String szDecrypted = decrypt (request, szEncrypted) ;
        if ((szDecrypted == null) || (szDecrypted.length() < 2)) {
            new ErrorDisplay (request, response, -103);
            return null ;
        }

        // Check the first two characters to see they contain a valid hex checksum value
        char cCrc0 = szDecrypted.charAt (0) ;
        char cCrc1 = szDecrypted.charAt (1) ;
        if ((cCrc0 < '0') || (cCrc0 > '9' && cCrc0 < 'A') || (cCrc0 > 'F')) {
            new ErrorDisplay (request, response, -103) ;
            return null ;
        }
        if ((cCrc1 < '0') || (cCrc1 > '9' && cCrc1 < 'A') || (cCrc1 > 'F')) {
            new ErrorDisplay (request, response, -103) ;
            return null ;
        }

        byte[] baCRC = TDESWrapper.HexStringToBytes(szDecrypted.substring (0,2)) ;

        // Truncate off the CRC characters
        szDecrypted = szDecrypted.substring (2) ;

        // Compare it to what CRC we computed
        byte bCRCCheck = computeCRC (szDecrypted) ;

        if ((baCRC == null) || (baCRC.length < 1) || (baCRC[0] != bCRCCheck)) {
            new ErrorDisplay (request, response, -103) ;
            return null ;
        }

        // Values shorter than 6 characters are padded with spaces when encrypted
        if (szDecrypted.length() == 6)
        	szDecrypted = szDecrypted.trim() ;

        return szDecrypted ;
    }



    /**
     *  Verify suspected decrypted data for corruption
     *  Checks that every character is printable ASCII, from Space (32/0x20) to ~ (126/0x7e)
     *
     *  Data failing decrypt all tend to have random binary output.
     */
    protected static final boolean verifyDecrypted (String szDecrypted) {

        // If this passes, it seems likely the data is correct and not random bits
        int i = szDecrypted.length() ;
        while (i-- > 0) {
            if (szDecrypted.charAt(i) < ' ')
                return false ;
            if (szDecrypted.charAt(i) > '~')
                return false ;
        }
        return true ;
    }




    /**
     *  Helper function to do 3DES encryption
     *  Can be used to create encoded values for URL parameters
     */
    protected static final String urlTDESEncrypt (String szPlain, byte[] baKey, byte[] baInitVector)
    {
    	// Ensure at least 6 characters
        while (szPlain.length() < 6)
        	szPlain += " " ;

    	if ((baKey == null) || (baInitVector == null))
    		return null ;

    	// Insert CRC character(s)
    	byte[] baCRC = new byte[1] ;
    	baCRC[0] = MiscFunctions.computeCRC (szPlain) ;
    	szPlain = TDESWrapper.BytesToHexString(baCRC) + szPlain ;

    	byte[] baPlain = szPlain.getBytes () ;

        // Encrypt 'em
        String szEncrypted = TDESWrapper.BytesToHexString (
        								TDESWrapper.encrypt (baPlain, baKey, baInitVector)) ;
    	return szEncrypted ;
    }


    /**
     *  Helper function to do 3DES encryption
     *  Can be used to create encoded values for URL parameters
     */
    protected static final String urlTDESEncrypt (String szPlain, String szKey, String szInitVector)
    {
    	byte[] baKey = TDESWrapper.HexStringToBytes (szKey) ;

    	byte[] baInitVector = TDESWrapper.HexStringToBytes (szInitVector) ;

    	return urlTDESEncrypt (szPlain, baKey, baInitVector) ;
    }



    /**
     *  Simple string replacement -  replaces all occurances of szOld with szNew
     */
    public static final String stringReplace (String szSource, String szOld, String szNew) {

        StringBuffer sbReturn = new StringBuffer() ;

        int nPos = 0 ;
        int nFound ;
        boolean bAnyFound = false ;

        // An empty szOld would be found at the same place forever
        if (szOld.length() == 0)
            return szSource ;

        while (true) {

            if ((nFound = szSource.indexOf (szOld, nPos)) == -1) {

                if (bAnyFound) {
                    sbReturn.append (szSource.substring (nPos)) ;
                    return sbReturn.toString() ;
                } else {
                    return szSource ;
                }
            }

            // Append string up to replaced portion
            sbReturn.append (szSource.substring (nPos, nFound)) ;
            // Append string to replace it
            sbReturn.append (szNew) ;
            // Set up for next search
            nPos = nFound + szOld.length() ;

            bAnyFound = true ;
        }
    }



    /**
     *  Remove all instances of a given character from a given string
     */
    public static final String stripChars (String szSource, char c) {

        StringBuffer sbReturn = new StringBuffer() ;

        int nPos = 0 ;
        int nFound ;
        boolean bAnyFound = false ;

        while (true) {

            if ((nFound = szSource.indexOf (c, nPos)) == -1) {

                if (bAnyFound) {
                    sbReturn.append (szSource.substring (nPos)) ;
                    return sbReturn.toString() ;
                } else {
                    return szSource ;
                }
            }

            // Append string up to removed portion
            sbReturn.append (szSource.substring (nPos, nFound)) ;
            // Set up for next search
            nPos = nFound + 1 ;

            bAnyFound = true ;
        }
    }



    /**
     *  Remove all instances of a set of given characters from a given string
     */
    public static final String stripChars (String szSource, String szChars) {

        StringBuffer sbReturn = new StringBuffer() ;

        // Remember we started a substring
        int nSubStrStart = -1 ;
        boolean bAnyFound = false ;

        for (int nPos = 0; nPos < szSource.length(); ++nPos) {

            if (szChars.indexOf (szSource.charAt(nPos)) != -1) {

                bAnyFound = true ;

                if (nSubStrStart != -1) {
                    // We need to finish the current substring with stuff leading up to removed char
                    sbReturn.append (szSource.substring (nSubStrStart, nPos)) ;
                    nSubStrStart = -1 ;
                }

            } else {

                // This is not one of the characters to remove
                if (nSubStrStart == -1) {
                    nSubStrStart = nPos ;
                }
            }
        }

        if (bAnyFound) {
            if (nSubStrStart != -1) {
                sbReturn.append (szSource.substring (nSubStrStart)) ;
            }
            return sbReturn.toString() ;
        } else {
            return szSource ;
        }
    }



    /**
     *  Boolean test, does szString contain any of the characters in szChars
     */
    public static final boolean stringContains (String szString, String szChars) {

        char c ;
        for (int i = 0; i < szChars.length(); ++i) {
            c = szChars.charAt (i) ;
            if (szString.indexOf(c) != -1)
                return true ;
        }
        return false ;
    }



    /**
     *  Boolean test for just alphanumeric characters in string (not space, not dash)
     */
    public static final boolean isStringAlphaNumeric (String szString) {

        szString = szString.toUpperCase() ;

        int i ;
        char c ;
        for (i = 0; i < szString.length(); ++i) {
            c = szString.charAt (i) ;
            // Check for test failure
            if (((c >= 'A') && (c <= 'Z')) ||
                ((c >= '0') && (c <= '9'))) {
                    continue ;
            } else {
                return false ;
            }
        }
        // If we get here, everything has passed
        return true ;
    }




    /**
     *  Boolean test for just alphanumeric characters in string, plus the given extra characters
     */
    public static final boolean isStringAlphaNumeric (String szString, String szExtraChars) {

        szString = szString.toUpperCase() ;

        int i ;
        char c ;
        for (i = 0; i < szString.length(); ++i) {
            c = szString.charAt (i) ;
            // Check for test failure
            if (((c >= 'A') && (c <= 'Z')) ||
                ((c >= '0') && (c <= '9'))) {
                    continue ;
            } else if (szExtraChars.indexOf (c) != -1) {
                    continue ;
            } else {
                return false ;
            }
        }
        // If we get here, everything has passed
        return true ;
    }



    /*  Dynamic formatter - formats data eliminating low-precision characters
     *  Will print as much precision as it can with a maximum of three decimal places and a minimum of none
     */
    static DecimalFormat[] DF_DYNAMIC = {
                new DecimalFormat ("#"),
                new DecimalFormat ("#.0"),
                new DecimalFormat ("#.00"),
                new DecimalFormat ("#.000")
                    } ;


    /**
     *  Dynamic decimal format for doubles
     */
    public static final String dynamicDecimalFormat (double d) {

    	if (d == 0.0) {
    		return "0" ;
    	} else {

        	double dAbs = Math.abs(d) ;

        	if (dAbs > 100)
            	return DF_DYNAMIC[0].format (d) ;
        	else if (dAbs > 10)
            	return DF_DYNAMIC[1].format (d) ;
        	else if (dAbs > 1)
            	return DF_DYNAMIC[2].format (d) ;
        	else
            	return DF_DYNAMIC[3].format (d) ;
		}
    }



    /**
     *  Format string using given format.  Format may contain # signs to hold place in original
     *  Characters of the original beyond the format are appended as-is
     */
    public static final String formatString (String szString, String szFormat) {

        String szReturn = "" ;
        try {
            int nOrigPos = 0 ;
            for (int i = 0; i < szFormat.length(); ++i) {
                char c = szFormat.charAt(i) ;
                if (c == '#') {
                    try {
                        szReturn += szString.charAt (nOrigPos) ;
                    } catch (Exception e) {} ;
                    ++nOrigPos ;
                } else {
                    szReturn += c ;
                }
            }
            if (nOrigPos < szString.length()) {
                szReturn += szString.substring (nOrigPos) ;
            }
            return szReturn ;
        } catch (Exception e) {
            return szString ;
        }
    }



    /**
     *  Format string using given format until the string runs out
     *  Format may contain # signs to hold place in original
     */
    public static final String formatString2 (String szString, String szFormat) {

        String szReturn = "" ;
        try {
            int nOrigPos = 0 ;
    outerloop:
            for (int i = 0; i < szFormat.length(); ++i) {
                char c = szFormat.charAt(i) ;
                if (c == '#') {

                    // If we run out of real data, abort
                    try {
                        szReturn += szString.charAt (nOrigPos) ;
                    } catch (Exception e){
                        break outerloop ;
                    }

                    ++nOrigPos ;
                    if (nOrigPos >= szString.length())
                    	break outerloop ;
                } else {
                    szReturn += c ;
                }
            }
            if (nOrigPos < szString.length()) {
                szReturn += szString.substring (nOrigPos) ;
            }
            return szReturn ;
        } catch (Exception e) {
            return szString ;
        }
    }


    /**
     *  Return the last nLen characters of a given string.
     *  If you specify a length longer than the string length, you'll get back null.
     */
    public static final String endOfString (String szSrc, int nLen) {

        int nStrLen = szSrc.length() ;

        if (nLen > nStrLen)
            return null ;

        if (nLen == nStrLen)
            return szSrc ;

        return szSrc.substring (nStrLen - nLen, nStrLen) ;
    }



    /**
     *  Returns Trim'd string value if not null or empty, otherwise null
     */
    public static final String ensureNotEmpty (String szVal) {

        if (szVal != null) {
            szVal = szVal.trim() ;
            if (szVal.length() == 0)
                szVal = null ;
        }
        return szVal ;
    }


    /**
     *  Returns string value if not null, otherwise ""
     */
    public static final String ensureNotNull (String szVal) {

        if (szVal == null)
            szVal = "" ;
        return szVal ;
    }



    /**
     *  Search a Vector of Strings for one matching string, ignoring case
     *  Returns index if found, -1 if not
     */
    public static final int stringVectorFindIgnoreCase (Vector v, String szFind) {

        String szVectVal ;
        for (int i = 0; i < v.size(); ++i) {
            szVectVal = (String) v.elementAt(i) ;
            if (szFind.equalsIgnoreCase(szVectVal))
                return i ;
        }

        return -1 ;
    }



    /**
     *  Sort a String Vector using quicksort
     */
    public static final void sortStringVector (Vector v, int left, int right) {

        if (left >= right)
            return ;

        swap (v, left, (left + right) / 2) ;
        int last = left ;
        for (int i = left + 1; i <= right; ++i)
            if ( ((String) v.elementAt(i)).compareTo((String) v.elementAt(left)) < 0)
                swap (v, ++last, i) ;
        swap (v, last, left) ;
        sortStringVector (v, left, last - 1) ;
        sortStringVector (v, last + 1, right) ;
    }



    /**
     *  Sort a String Vector using quicksort, descending
     */
    public static final void sortStringVectorDescending (Vector v, int left, int right) {

        if (left >= right)
            return ;

        swap (v, left, (left + right) / 2) ;
        int last = left ;
        for (int i = left + 1; i <= right; ++i)
            if ( ((String) v.elementAt(i)).compareTo((String) v.elementAt(left)) > 0)
                swap (v, ++last, i) ;
        swap (v, last, left) ;
        sortStringVectorDescending (v, left, last - 1) ;
        sortStringVectorDescending (v, last + 1, right) ;
    }




    /**
     *  Sort a String Vector using quicksort
     *  This version keeps a parallel vector together with the sorted vector (for reference)
     */
    public static final void sortStringVector (Vector v, int left, int right, Vector v2) {

        if (left >= right)
            return ;

        swap (v, left, (left + right) / 2) ;
        swap (v2, left, (left + right) / 2) ;
        int last = left ;
        for (int i = left + 1; i <= right; ++i) {
            if ( ((String) v.elementAt(i)).compareTo((String) v.elementAt(left)) < 0) {
                ++last ;
                swap (v, last, i) ;
                swap (v2, last, i) ;
            }
        }
        swap (v, last, left) ;
        swap (v2, last, left) ;
        sortStringVector (v, left, last - 1, v2) ;
        sortStringVector (v, last + 1, right, v2) ;
    }




    /**
     *  Sort a String Vector using quicksort, descending
     *  This version keeps a parallel vector together with the sorted vector (for reference)
     */
    public static final void sortStringVectorDescending (Vector v, int left, int right, Vector v2) {

        if (left >= right)
            return ;

        swap (v, left, (left + right) / 2) ;
        swap (v2, left, (left + right) / 2) ;
        int last = left ;
        for (int i = left + 1; i <= right; ++i) {
            if ( ((String) v.elementAt(i)).compareTo((String) v.elementAt(left)) > 0) {
                ++last ;
                swap (v, last, i) ;
                swap (v2, last, i) ;
            }
        }
        swap (v, last, left) ;
        swap (v2, last, left) ;
        sortStringVectorDescending (v, left, last - 1, v2) ;
        sortStringVectorDescending (v, last + 1, right, v2) ;
    }




    /**
     *  Swap two elements in a vector (used in sorts)
     */
    private static final void swap (Vector v, int n1, int n2) {
        Object oTmp = v.elementAt(n1) ;
        v.setElementAt(v.elementAt(n2), n1) ;
        v.setElementAt(oTmp, n2) ;
    }



    /**
     *  Convenience routine to get a session string value with ensureNotEmpty()
     *  Retrieve a string from the session, and return it if non-null and not blank, otherwise return null
     */
    public static final String getSessionValueNotEmpty (HttpSession session, String szKey) {
        return ensureNotEmpty ((String) session.getAttribute (szKey)) ;
    }



    /**
     *  Convenience routine to get a session string value with ensureNotNull()
     *  Retrieve a string from the session, and return it if non-null, otherwise return ""
     */
    public static final String getSessionValueNotNull (HttpSession session, String szKey) {
        return ensureNotNull ((String) session.getAttribute (szKey)) ;
    }



    /**
     *  Check for boolean parameters
     *  Tolerant of lots of values - return true if it starts with 1, y or t, otherwise false
     *  (So for 0-no, 1-yes, it will work, also for false, f, true, t, y, n, yes, no, etc...)
     */
	protected static final boolean checkBooleanParameter (HttpServletRequest request, String szParam)
    {
        String szValue = request.getParameter (szParam) ;

        if (szValue == null)
            return false ;

        if (szValue.length() < 1)
            return false ;

        char cFirst = szValue.charAt(0) ;
        if ((cFirst != '1') && (cFirst != 'y') && (cFirst != 'Y') &&
            (cFirst != 't') && (cFirst != 'T'))
            return false ;

        return true ;
    }


    /**
     *  Get a given URL string parameter if passed, and cache it in the session, or if its not passed,
     *	get it from the session if its cached, or return the passed default value
     */
    protected static final String getRequestOrCachedSessionString (HttpServletRequest request, String szURLParam,
                 String szSessionKey, String szDefault) {

    	HttpSession session = request.getSession (false) ;
    	String szValue = request.getParameter (szURLParam) ;

    	if (szValue != null)
    		session.setAttribute (szSessionKey, szValue) ;
    	else {
    		szValue = (String) session.getAttribute (szSessionKey) ;
    		if (szValue == null)
    			szValue = szDefault ;
    	}

    	return szValue ;
    }



    /**
     *  Get a given URL integer parameter if passed, and cache it in the session, or if its not passed,
     *	get it from the session if its cached, or return the passed default value
     */
    protected static final int getRequestOrCachedSessionInt (HttpServletRequest request, String szURLParam,
                 String szSessionKey, int nDefault)
    {
    	boolean bSet = false ;
    	int nValue = 0 ;

    	HttpSession session = request.getSession (false) ;

    	String szPassed = request.getParameter (szURLParam) ;
		if (szPassed != null) {
			try {
				nValue = Integer.parseInt (szPassed) ;
				bSet = true ;
				session.setAttribute (szSessionKey, new Integer (nValue)) ;
			} catch (Exception nfe) {	}
		}

    	if (!bSet) {
    		Integer integerValue = (Integer) session.getAttribute (szSessionKey) ;
    		if (integerValue != null)
    			nValue = integerValue ;
    		else
    			nValue = nDefault ;
    	}

    	return nValue ;
    }


    /**
     *  Get a given URL string parameter.
     *	If it is blank or empty, return null
     */
	protected static final String getRequestParameterNotBlank (HttpServletRequest request, String szURLParam)
    {
    	String szValue = request.getParameter (szURLParam) ;
    	if (szValue != null && szValue.trim().length() == 0)
			szValue = null ;

    	return szValue ;
    }




    /**
     *	Converts a hex color string (like in HTML) to a Color
     */
    protected static final Color makeColor (String szHexColor)
    {
    	try {
    		szHexColor = MiscFunctions.endOfString (szHexColor, 6) ;
    		int nColorVals = Integer.parseInt (szHexColor, 16) ;
    		return new Color (nColorVals) ;

    	} catch (Exception e) {
    	}

    	return Color.BLACK ;
    }





    /**
     *  emailMessage:  simplified method signature without attachments
     */
    protected static final int emailMessage (HttpServletRequest request,
    						HttpServletResponse response,
                           	String szRecipient,
                           	String szSubject,
                           	String szBody)
    {
        return emailMessage (request, response, szRecipient, szSubject, szBody, null) ;
    }


    /**
     *  Email function
     *
     *     Required servlet.cfg parameters:
     *        EMAIL_SMTP_HOST
     *        EMAIL_FROM
     *
     *  Optional servlet.cfg parameter (overrides EMAIL_FROM):
     *        PW_EMAIL_FROM
     *
     *  Returns 0 on success, 10 on failure
     */
    protected static final int emailMessage (HttpServletRequest request,
    										HttpServletResponse response,
                                			String szRecipient,
                                			String szSubject,
                                			String szBody,
                                			MimeBodyPart[] mbpAttachments )
    {
    	HttpSession session = request.getSession (false) ;

        String szFrom = (String) session.getAttribute ("PW_EMAIL_FROM") ;
        if (szFrom == null)
            szFrom = (String) session.getAttribute ("EMAIL_FROM") ;

        String szHost = (String) session.getAttribute ("EMAIL_SMTP_HOST") ;

        if ((szRecipient == null) || (szFrom == null) || (szHost == null)) {

            if (response != null) {
                System.out.println("emailMessage() ERROR - required servlet.cfg parameter(s) missing") ;
                new ErrorDisplay (request, response, -1371) ;
            }
            return 10 ;
        }

        try {
            System.out.println ("emailMessage() - Mailing to "
                           + szRecipient + " using SMTP host " + szHost) ;

            Properties mailProps = new Properties() ;
            mailProps.put ("mail.transport.protocol", "smtp") ;
            mailProps.put ("mail.smtp.host", szHost) ;

            // Envelope sender address, if configured
            String szSMTPFrom = (String) session.getAttribute ("EMAIL_SMTP_FROM") ;
            System.out.println ("szSMTPFrom " + szSMTPFrom) ;
            if (szSMTPFrom != null)
                mailProps.put ("mail.smtp.from", szSMTPFrom) ;

            Session mailSession = Session.getInstance (mailProps) ;
            MimeMessage message = new MimeMessage (mailSession) ;

            // Set To
            message.setRecipient (Message.RecipientType.TO, new InternetAddress (szRecipient)) ;
            // Set From
            message.setFrom (new InternetAddress (szFrom)) ;

            if( session.getAttribute("DXALERT_SUPPORT")!=null)
            {
    	    	System.out.println("DXALERT_SUPPORT") ;
    	    	//record email sent in table
            	String szSeqNumber = recordEmail (request, response, szRecipient, szSubject);
            	//if record id is obtained, set it as session variable so it can be used as a custom header
            	if(!szSeqNumber.equals(""))
            	{
            		session.setAttribute("Sequence-Number",szSeqNumber);
            	}

            	//read emailcustomheader config parameter
            	String sz_CustomHeaderCols =(String) session.getAttribute("DXALERT_EMAILCUSTOMHEADERS");
            	if(sz_CustomHeaderCols!=null && !sz_CustomHeaderCols.equals(""))
            	{
        			//split header cols; each header value comes from the session attribute of the same name
        			String sz_CustomHeaders[] =sz_CustomHeaderCols.split(",");

        			for(int i=0;i<sz_CustomHeaders.length;i++)
        				message.setHeader(sz_CustomHeaders[i],(String)session.getAttribute(sz_CustomHeaders[i]));

            	}
            }

            // Set extra headers
            Hashtable hashHeaders = (Hashtable) session.getAttribute ("EMAIL_SMTP_HEADER_HASH") ;
            if (hashHeaders != null) {
                for (Enumeration e = hashHeaders.keys() ; e.hasMoreElements() ; ) {
                    String szHeaderName = (String) e.nextElement() ;
                    String szHeaderValue = (String) hashHeaders.get (szHeaderName) ;
                    message.setHeader(szHeaderName,szHeaderValue);
                }
            }

            // Set Subject
            message.setSubject (szSubject) ;

            // Set Mime Multipart
            Multipart multipart = new MimeMultipart();

            // Set text
            MimeBodyPart mainBodyPart = new MimeBodyPart();

    		mainBodyPart.setContent (szBody, "text/html") ;
            multipart.addBodyPart (mainBodyPart);

            if (mbpAttachments != null) {
                // Add attachments after the main body part
	            for (int i = 0; i < mbpAttachments.length; ++i)
	                multipart.addBodyPart (mbpAttachments[i]);
			}

            // Set Content (include Subject & attachments)
            message.setContent (multipart);

            // Send it
            mailSession.getTransport () ;

            Transport.send (message) ;

        } catch (Exception e) {
            if (response != null) {
                System.out.println("emailMessage() ERROR - Exception sending message > " + e) ;
                new ErrorDisplay (request, response, -1372) ;
            }
            return 10 ;
        }

        return 0 ;
    }


    /**
     *  Wraps data in a MIME body part usable as an email attachment
     */
    protected static final MimeBodyPart makeMimeBodyPart (byte[] baData, String szMimeType, String szFilename)
    {
    	try {
    		MimeBodyPart mimeBodyPart = new MimeBodyPart() ;

    		DataSource source = new ByteArrayDataSource (baData, szMimeType, szFilename) ;
            mimeBodyPart.setDataHandler(new DataHandler(source)) ;

            mimeBodyPart.setFileName (szFilename) ;

            return mimeBodyPart ;

    	} catch (Exception e) {
    	}

    	return null ;
    }



    /**
     *	Performs custom emails selected by the "cemail" request parameter
     */
    protected static final boolean doCustomEmail (HttpServletRequest request,
    										HttpServletResponse response)
    {
     	HttpSession session = request.getSession (false) ;
 		String szCustomIndex = request.getParameter ("cemail") ;
        if (szCustomIndex != null) {
            try {
                int nCustomIndex = Integer.parseInt (szCustomIndex) ;

                String szEmailAddy = (String) session.getAttribute ("email") ;

                String szBody = (String) session.getAttribute ("CUSTOM_EMAIL" + nCustomIndex + "_BODY") ;
                szBody = MiscFunctions.stringReplace (szBody, "<BR>", "\r\n") ;
                szBody = MiscFunctions.stringReplace (szBody, "[FIRSTNAME]", (String) session.getAttribute ("firstname")) ;
                szBody = MiscFunctions.stringReplace (szBody, "[LASTNAME]", (String) session.getAttribute ("lastname")) ;

                String szSubject = (String) session.getAttribute ("CUSTOM_EMAIL" + nCustomIndex + "_SUBJECT") ;

                int nRetVal = emailMessage (request, response, szEmailAddy, szSubject, szBody) ;

                if (nRetVal != 0)
                    return false ;

            } catch (Exception e) {
                System.out.println("doCustomEmail() emailing - ERROR > " + e) ;
                return false ;
            }
        }
        return true ;
    }

    /**
     *  Doubles single quotes so a value can be placed inside a quoted SQL literal
     */
    private static final String escapeSqlLiteral (String szValue)
    {
        if (szValue == null)
            return null ;
        return stringReplace (szValue, "'", "''") ;
    }

    protected static String recordEmail (HttpServletRequest request, HttpServletResponse response, String szRecipient, String szSubject)
    {
    	String sz_keyValue="";
        try
        {
        	HttpSession session = request.getSession(false);

        	String sz_eSenttime=getDate("yyyy-MM-dd hh:mm:ss");
        	//read query necessary to fetch key value of recipient from user table
        	String szKeyCol=(String) session.getAttribute("LGDB_TABLE_KEYCOL");
        	String szEmailCol=(String) session.getAttribute("LGDB_TABLE_EMAILCOL");
        	String szQuery="";
        	if(szKeyCol!=null && szEmailCol!=null)
         		szQuery = "Select " +szKeyCol + " from " + session.getAttribute("LGDB_TABLE") + " where " +szEmailCol+ "='"+escapeSqlLiteral(szRecipient)+"'";
         	else
         	 	szQuery = "Select id from " + session.getAttribute("LGDB_TABLE") + " where email='"+escapeSqlLiteral(szRecipient)+"'";

        	 System.out.println("id szQuery=="+szQuery);
        	 Vector v_keyValue = JSPSupport.dbQuery (request, response, "LGDB", szQuery) ;

        	 if(v_keyValue!=null)
        		 	sz_keyValue =(String) v_keyValue.elementAt(0);

        	//read recorder table, table's columns (to which values are to be entered) and values from properties
        	//update (insert) query formed using the table, columns and values above
	        String szEmailTbl=(String) session.getAttribute("DXALERT_EMAILRECORDTABLE");
	        String szEmailTblCols=(String) session.getAttribute("DXALERT_EMAILRECORDCOLS");
        	String szEmailTblColVals="";
        	String szUpdateQuery="";

        	if(szEmailTbl!=null && szEmailTblCols!=null )
        	{
	        	String[] szEmailTblColVal =szEmailTblCols.split(",");

	        	for(int i=0;i<szEmailTblColVal.length;i++)
	        	{
	        		if(i==0 || i==szEmailTblColVal.length)
	        			szEmailTblColVals= (String) session.getAttribute(szEmailTblColVal[i]);
	        		else
	        			szEmailTblColVals=szEmailTblColVals+","+(String)session.getAttribute(szEmailTblColVal[i]);
	        	}
        	}
        	else  //if nothing mentioned in properties
        	{
	        	//Update query
	        	szEmailTbl="dxalert_recordemail";
	        	szEmailTblCols="email_address, keyvalue, email_type, esent_time";
	        	szEmailTblColVals= "'"+escapeSqlLiteral(szRecipient)+"','"+escapeSqlLiteral(sz_keyValue)+"','"+escapeSqlLiteral(szSubject)+"','"+sz_eSenttime+"'";
        	}

         	szUpdateQuery = "insert into " + szEmailTbl + " ("
    											   +szEmailTblCols+ ") values ("
    											   +szEmailTblColVals+ ")";
         	System.out.println("szUpdateQuery=="+szUpdateQuery);
     	 	JSPSupport.dbUpdate (request, response, "LGDB", szUpdateQuery) ;
        }
        catch (Exception e)
        {
         	System.out.println("Record Email - ERROR > " + e) ;
        }
    	return sz_keyValue;
    }

    protected static String getDate(String sz_format)
    {
    	 String sz_datestring=null;

    	 try
    	 {
    		 System.out.println("date format =="+sz_format);

	        // Create an instance of SimpleDateFormat used for formatting
	        // the string representation of date in the given format
    		 SimpleDateFormat formatter= new SimpleDateFormat( sz_format);

	        // Get the current date and time
	        Date currentTime = new Date();
	        sz_datestring = formatter.format(currentTime);

	        System.out.println("date =="+sz_datestring);
    	 }
    	 catch (Exception e)
    	 {
    		 System.out.println("Get Date - ERROR > " + e) ;
    	 }
    	return sz_datestring;
    }

    /**
     * Gets tokens in a string as each token and stores it as a vector
     */
    public static final Vector getTokens(String sz, String szDelimiter) {

		StringTokenizer st = new StringTokenizer (sz , szDelimiter) ;
		Vector v = new Vector() ;

		while (st.hasMoreTokens())
			 v.addElement(st.nextToken()) ;

		return v;
	}

    protected static final String[] saveBatchHits (HttpServletRequest request,
                                                    HttpServletResponse response,
                                                    int nPage, String[] szaBatchHitsPerPage, SearchResultsBean prvbean) {



      String[] szaNewSaveBatchHits =  null;


        try {
            HttpSession session = request.getSession (false) ;

            String[] szaBatchPerPage =   request.getParameterValues("batch");
            if(szaBatchPerPage == null)
           	 	szaBatchPerPage = new String[0];

           if(szaBatchPerPage !=null){
		   Vector vbatchsPerPage = new Vector(Arrays.asList (szaBatchPerPage));
			if(session.getAttribute ("BATCH_MULTIPAGESAVE")!=null)
		   {
		   		String[] szaSavedBatchHits = (String[]) session.getAttribute ("BATCH_MULTIPAGESAVE");
		   		Vector vsaveBatchHits = new Vector(Arrays.asList (szaSavedBatchHits));
		   		System.out.println("batchperpagevec element "+vbatchsPerPage.toString());
		   		System.out.println("savevec element  "+vsaveBatchHits.toString());

		   		for(int i=0;i<szaBatchPerPage.length;i++)
		   			if(!vsaveBatchHits.contains(szaBatchPerPage[i]))
		   				vsaveBatchHits.add(szaBatchPerPage[i]);

		   		int nFirstHit = prvbean.getResultsPage() * prvbean.getHitsPerPage() ;
		   		int nEndHit   = nFirstHit + prvbean.getHitsPerPage() ;
		   		System.out.println("nFirstHit = "+nFirstHit+" prvbean.getHitsReturned()"+prvbean.getHitsReturned()+" nEndHit="+nEndHit);


		   		// Remove saved hits of the current page that are no longer selected
		   		for(int i=nFirstHit;i<nEndHit;i++)
		   		{
		   			if(!vbatchsPerPage.contains(Integer.toString(i)) && vsaveBatchHits.contains(Integer.toString(i)) )
		   				{
		   					System.out.println("removing = "+i);
		   					vsaveBatchHits.remove(Integer.toString(i));
		   				}

		   		}

		   		System.out.println("vsaveBatchHits "+vsaveBatchHits.toString());

		   		szaNewSaveBatchHits = new String[vsaveBatchHits.size()];

		   		for(int i =0 ;i <vsaveBatchHits.size();i++)
		   			szaNewSaveBatchHits[i]=(String)vsaveBatchHits.get(i);

		   		session.setAttribute ("BATCH_MULTIPAGESAVE",szaNewSaveBatchHits);
		   		return 	szaNewSaveBatchHits;

		   }else
		   {
		   		szaNewSaveBatchHits = szaBatchPerPage;
		   		session.setAttribute ("BATCH_MULTIPAGESAVE",szaBatchPerPage);
		   }

	   }else
	   {

	   	System.out.println("session.getAttribute(BATCH_MULTIPAGESAVE)=="+ session.getAttribute ("BATCH_MULTIPAGESAVE"));
		szaNewSaveBatchHits = (String[]) session.getAttribute ("BATCH_MULTIPAGESAVE") ;
	   }

 	}catch(Exception e){
 		      System.out.println("saveBatchHits - ERROR > " + e) ;
          }
          return szaNewSaveBatchHits;
	}


    public static void main (String[] szArgs)
    {
    	System.out.println (stripChars ("abcdefghijklmnopqrstuvwxyz", "!@#$%")) ;
    	System.out.println (stripChars ("#abcdefg##hijklmno####pqrs#tuv#wxyz", "!@#$%")) ;
    	System.out.println (stripChars ("abc###defghijklmnop#qrstuvwxyz######", "!@#$%")) ;
    	System.out.println (stripChars ("#abcdefghijklmnopqrstuvwxyz#", "!@#$%")) ;
    	System.out.println (stripChars ("abc#de############fghijklmnopq#rstuvw#xyz", "!@#$%")) ;
    	System.exit (0) ;
    }
}
