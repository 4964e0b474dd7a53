package COM.sylelio.stmtservlets;

import COM.psiaustin.dxrweb.TDESWrapper;

/** 
 * Simple XOR obfuscation used when compiling and configuring. The data is
 * XORed with the repeated key; applying the same key again restores the data.
 */

public class XORCrypt {
    // Constructor
	public XORCrypt()
	{
	}

	/**
	 * Input is hex. Byte i is XORed with key byte i % keyLength; with a 3-byte key, byte 4 uses
	 * key byte 1. The key must be non-empty, or the modulo throws ArithmeticException.
	 */
	public static String XORDecrypt(String szInput,String szKey) {
        //  Decode the hex string into binary
        byte[] baInput = TDESWrapper.HexStringToBytes(szInput);
        byte[] baKey= szKey.getBytes();
        int nKeyLen = baKey.length;
        for (int i = 0; i<baInput.length; i++) {
            baInput[i] ^= baKey[i%nKeyLen];
        }
        return new String(baInput);
	}

	/**
	 * Same XOR as XORDecrypt but returns hex. Both directions use the default charset.
	 */
	public static String XOREncrypt(String szInput,String szKey) {
        byte[] baInput = szInput.getBytes();
        byte[] baKey = szKey.getBytes();
        int nKeyLen = baKey.length;
        for (int i = 0; i<baInput.length; i++) {
            baInput[i] ^= baKey[i%nKeyLen];
        }
        return TDESWrapper.BytesToHexString(baInput);
	}
	
	public static void main(String szArgs[]) {
		if(szArgs.length < 3) {
			System.out.println("java COM.sylelio.stmtservlets.XORCrypt e/d value key");
			System.out.println("   Don't forgot quotes if necessary");
			System.exit(0);		
		}
		
		// Only "d" (any case) decrypts; every other first argument encrypts.
		if(szArgs[0].equalsIgnoreCase("d"))
			{
			System.out.println("decrypt:  "+XORDecrypt(szArgs[1],szArgs[2]));
		}
		else
		{
			System.out.println("encrypt:  "+XOREncrypt(szArgs[1],szArgs[2]));
		}
		System.exit(0);
	}
}
