package COM.sylelio.stmtservlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** URL parameters encrypted as FileBrowserBean does and read back through MiscFunctions.getReqParameter. */
public class UrlEncryptionTest
{
    static final String KEY = "0123456789ABCDEFFEDCBA987654321000112233445566778";
    static final String IV = "1122334455667788";

    static Map keys()
    {
        Map session = new HashMap();
        session.put("ENCRYPT_URL_PARAMETERS", "1");
        session.put("CRYPTKEY", KEY.substring(0, 48));
        session.put("CRYPT_INIT_VECTOR", IV);
        return session;
    }

    @Test
    public void encryptedParameterIsDecrypted()
    {
        FileBrowserBean bean = new FileBrowserBean();
        bean.setKeys(KEY.substring(0, 48), IV);
        String szEncrypted = bean.urlEncrypt("Loans");
        assertEquals(szEncrypted.toUpperCase(), szEncrypted);
        assertEquals("Loans", MiscFunctions.getReqParameter(Fakes.request(szEncrypted, keys()), null, "folder"));
        // short values are padded to six characters and trimmed again
        assertEquals("2024", MiscFunctions.getReqParameter(Fakes.request(bean.urlEncrypt("2024"), keys()), null, "folder"));
    }

    @Test
    public void tamperedParameterIsRefused()
    {
        FileBrowserBean bean = new FileBrowserBean();
        bean.setKeys(KEY.substring(0, 48), IV);
        String szEncrypted = bean.urlEncrypt("Statements");
        String szTampered = szEncrypted.substring(0, szEncrypted.length() - 2) + (szEncrypted.endsWith("00") ? "11" : "00");
        assertNull(MiscFunctions.getReqParameter(Fakes.request(szTampered, keys()), null, "folder"));
    }
}
