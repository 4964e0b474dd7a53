package COM.sylelio.stmtservlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/** URL parameters encrypted as FileBrowserBean does and read back through MiscFunctions.getReqParameter. */
public class UrlEncryptionTest
{
    static final String KEY = "0123456789ABCDEFFEDCBA987654321000112233445566778";
    static final String IV = "1122334455667788";

    static HttpServletRequest request(final String szParam, final Map session)
    {
        final HttpSession httpSession = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
            new Class[] { HttpSession.class }, (proxy, method, args) ->
                method.getName().equals("getAttribute") ? session.get(args[0]) : null);
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class[] { HttpServletRequest.class }, (proxy, method, args) ->
                method.getName().equals("getSession") ? httpSession
                : method.getName().equals("getParameter") ? szParam : null);
    }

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
        assertEquals("Loans", MiscFunctions.getReqParameter(request(szEncrypted, keys()), null, "folder"));
        // short values are padded to six characters and trimmed again
        assertEquals("2024", MiscFunctions.getReqParameter(request(bean.urlEncrypt("2024"), keys()), null, "folder"));
    }

    @Test
    public void tamperedParameterIsRefused()
    {
        FileBrowserBean bean = new FileBrowserBean();
        bean.setKeys(KEY.substring(0, 48), IV);
        String szEncrypted = bean.urlEncrypt("Statements");
        String szTampered = szEncrypted.substring(0, szEncrypted.length() - 2) + (szEncrypted.endsWith("00") ? "11" : "00");
        assertNull(MiscFunctions.getReqParameter(request(szTampered, keys()), null, "folder"));
    }
}
