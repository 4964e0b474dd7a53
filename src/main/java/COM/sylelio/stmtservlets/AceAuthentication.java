package COM.sylelio.stmtservlets;

/** Java interface to the native acejni library that implements Ace authentication */
public class AceAuthentication
{
   static
   {
      System.loadLibrary("acejni");
   }   
   public native int authenticate(String szUsername, String szPassword);
}
