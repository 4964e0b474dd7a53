// Stand-in for the archive server client's Triple-DES helper (COM.psiaustin.dxrweb.TDESWrapper):
// DESede/CBC/PKCS5Padding through javax.crypto, plus hex conversion (upper case).
package COM.psiaustin.dxrweb;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TDESWrapper
{
    // Returns null on failure. The key must be 24 bytes; the first 8 bytes of baIV are used.
    public static byte[] encrypt(byte[] baData, byte[] baKey, byte[] baIV)
    {
        return crypt(Cipher.ENCRYPT_MODE, baData, baKey, baIV);
    }

    public static byte[] decrypt(byte[] baData, byte[] baKey, byte[] baIV)
    {
        return crypt(Cipher.DECRYPT_MODE, baData, baKey, baIV);
    }

    static byte[] crypt(int nMode, byte[] baData, byte[] baKey, byte[] baIV)
    {
        try
        {
            Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            c.init(nMode, new SecretKeySpec(baKey, 0, 24, "DESede"), new IvParameterSpec(baIV, 0, 8));
            return c.doFinal(baData);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // Returns null for null input or input that is not hex.
    public static byte[] HexStringToBytes(String szHex)
    {
        if (szHex == null || szHex.length() % 2 != 0) return null;
        byte[] ba = new byte[szHex.length() / 2];
        for (int i = 0; i < ba.length; i++)
        {
            int hi = Character.digit(szHex.charAt(2 * i), 16), lo = Character.digit(szHex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) return null;
            ba[i] = (byte) (hi * 16 + lo);
        }
        return ba;
    }

    public static String BytesToHexString(byte[] ba)
    {
        if (ba == null) return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : ba)
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 15, 16)))
              .append(Character.toUpperCase(Character.forDigit(b & 15, 16)));
        return sb.toString();
    }
}
