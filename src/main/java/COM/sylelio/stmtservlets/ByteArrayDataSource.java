package COM.sylelio.stmtservlets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.activation.DataSource;

// data source for a byte [] attachment.
class ByteArrayDataSource implements DataSource {
    private byte[] m_baData;  // our data
    private String m_szType;  // its MIME type
    private String m_szName;
    ByteArrayDataSource(byte[] baData, String szType, String szFilename) {
        m_baData = baData;
        m_szType = szType;
        m_szName = szFilename;
    }

  // data source for a String attachment
    ByteArrayDataSource(String szData, String szType, String szFilename) {
        try{
            m_baData = szData.getBytes("iso-8859-1");
        }catch(UnsupportedEncodingException e){
            // this should never get triggered
        }
        m_szType = szType;
        m_szName = szFilename;
    }

    //------------------ public members -----------------------------------
    // return an InputStream from our saved byte array
    public InputStream getInputStream() throws IOException
    {
        if(m_baData == null)
            throw new IOException("no data exception in ByteArrayDataSource");
        return new ByteArrayInputStream(m_baData);
    }

    //---------------------------------------------------------------------------------------
    // Returning an OutputStream in a DataSource is illegal.
    public OutputStream getOutputStream() throws IOException
    {
        throw new IOException("illegal operation in ByteArrayDataSource");
    }

    //---------------------------------------------------------------------------------------
    // return the unparsed MIME type we were created with
    public String getContentType() { return m_szType; }
    public String getName() { return m_szName; }
}
