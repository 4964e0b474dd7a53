/*
 * Bundles a result object with a status code and, for errors, an error code and an optional
 * message. The status constants and constructors are package-private, so instances are built only
 * by code in this package.
 */
package COM.sylelio.stmtservlets;

/**
 * Carries a result object back to the caller together with
 * a status and, on error, an error code and message.
 */
public class ReturnObject 
{
    /**
     * Status values for m_nStatus. Code in this class sets only RETURN_OK, RETURN_ERROR_HANDLED
     * and RETURN_ERROR.
     */
    static final int RETURN_OK            = 0;
    static final int RETURN_EXPIRE        = 3;
    static final int RETURN_OTHER         = 4;
    static final int RETURN_DENY          = 1;
    static final int RETURN_ERROR_HANDLED = 10;
    static final int RETURN_ERROR         = 11;


    public Object  m_object;
    public int     m_nStatus;
    /**
     * No constructor sets m_object2, so it stays null unless a caller assigns it.
     */
    public Object  m_object2;
    public int     m_nErrorCode;
    public String  m_szErrorMsg     = null;


    ReturnObject(Object object, int nStatus, int nErrorCode, String szErrorMsg)
    {
        m_object        = object;
        m_nStatus       = nStatus;
        m_nErrorCode    = nErrorCode;
        m_szErrorMsg    = szErrorMsg;
    }
    
    /**
     * m_szErrorMsg stays null in every constructor except the four-argument one.
     */
    ReturnObject(Object object, int nStatus, int nErrorCode)
    {
        m_object        = object;  
        m_nStatus       = nStatus;
        m_nErrorCode    = nErrorCode;
    }

    /**
     * The error code defaults to 0 when not given.
     */
    ReturnObject(Object object, int nStatus)
    {
        m_object        = object;  
        m_nStatus       = nStatus;
        m_nErrorCode    = 0;
    }

    ReturnObject(Object object)
    {
        m_object        = object;  
        m_nStatus       = RETURN_OK;
        m_nErrorCode    = 0;
    }

    /**
     * Handled and plain errors differ only in status, 10 versus 11, and both carry a null object.
     */
    static ReturnObject newErrorHandled()
    {
        return new ReturnObject(null, RETURN_ERROR_HANDLED);
    }
    static ReturnObject newErrorHandled(int nErrorCode)
    {
        return new ReturnObject(null, RETURN_ERROR_HANDLED, nErrorCode);
    }
   static ReturnObject newError(int nErrorCode)
    {
        return new ReturnObject(null, RETURN_ERROR, nErrorCode);
    }
    static ReturnObject newError(int nErrorCode, String szErrorMsg)
    {
        return new ReturnObject(null, RETURN_ERROR, nErrorCode, szErrorMsg);
    }
    public int getStatus()
    {
        return m_nStatus;
    }
    public int getErrorCode()
    {
        return m_nErrorCode;
    } 
    public String getErrorMsg()
    {
        return m_szErrorMsg;
    } 
    public Object getObject()
    {
        return m_object;
    } 
    /**
     * Casts without checking, so a non-String object throws ClassCastException, while a null
     * object returns null.
     */
    public String getString()
    {
        return (String) m_object;
    } 

}
