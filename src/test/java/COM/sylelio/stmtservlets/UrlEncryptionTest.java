/*
 * Encrypts URL parameter values as FileBrowserBean does, or builds an AES-256 token by hand, and
 * checks that MiscFunctions reads them back, refuses a changed one and fills the session keys from
 * a key file. It runs without the web server: Fakes.request wraps a value and a session map.
 * keys() gives that session the same key and IV that are set on the bean.
 */
package COM.sylelio.stmtservlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** URL parameters encrypted as FileBrowserBean does and read back through MiscFunctions.getReqParameter. */
public class UrlEncryptionTest
{
    /**
     * Only prefixes are used: the first 48 characters as the TDES key and the first 32 bytes as
     * the AES-256 key; IV gives 16 bytes.
     */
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
        // urlEncrypt's output is all upper case.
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
        // Replaces the last two characters with 11 when they are 00, else with 00, so the
        // ciphertext always changes and must read back as null.
        String szTampered = szEncrypted.substring(0, szEncrypted.length() - 2) + (szEncrypted.endsWith("00") ? "11" : "00");
        assertNull(MiscFunctions.getReqParameter(Fakes.request(szTampered, keys()), null, "folder"));
    }

    @Test
    public void keyFileIsReadAsTDESWhenNoCryptTypeIsSet() throws Exception
    {
        File file = File.createTempFile("crypt", ".key");
        // The key file holds the 48-character key followed directly by the 16-character IV.
        Files.write(file.toPath(), (KEY.substring(0, 48) + IV).getBytes());
        Map session = new HashMap();
        session.put("CRYPT_FILE", file.getPath());
        MiscFunctions.readCryptFile(Fakes.request(null, session), null);
        file.delete();
        assertEquals(KEY.substring(0, 48), session.get("CRYPTKEY"));
        assertEquals(IV, session.get("CRYPT_INIT_VECTOR"));
    }

    @Test
    public void aes256ParameterIsDecryptedWithoutLoggingIt() throws Exception
    {
        SecretKeySpec key = new SecretKeySpec(KEY.substring(0, 32).getBytes(), "AES");
        byte[] baIV = IV.substring(0, 16).getBytes();
        // The token is the IV encrypted alone with AES/ECB, one 16-byte block so no padding is
        // needed, followed by the CBC ciphertext under that IV. Loans-2024 (10 bytes) pads to 16,
        // so the token is 32 bytes.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        ByteArrayOutputStream token = new ByteArrayOutputStream();
        token.write(cipher.doFinal(baIV));
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(baIV));
        token.write(cipher.doFinal("Loans-2024".getBytes()));
        Map session = new HashMap();
        session.put("CRYPT_TYPE", "AES256");
        session.put("CRYPTKEY", Base64.getEncoder().encodeToString(key.getEncoded()));

        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.out is captured while decrypting and restored in finally; the plaintext must not
        // appear in what it prints.
        System.setOut(new PrintStream(log));
        try
        {
            assertEquals("Loans-2024", MiscFunctions.decrypt(Fakes.request(null, session), Base64.getEncoder().encodeToString(token.toByteArray())));
        }
        finally
        {
            System.setOut(out);
        }
        assertFalse(log.toString(), log.toString().contains("Loans-2024"));
    }
}
