// Stand-in for the archive server client's page annotation (COM.psiaustin.dxrweb.Annotation).
package COM.psiaustin.dxrweb;

import java.util.Date;

public class Annotation implements java.io.Serializable
{
    public Date date;
    public String szAuthor;
    public String szTitle;
    public String szBody;
}
