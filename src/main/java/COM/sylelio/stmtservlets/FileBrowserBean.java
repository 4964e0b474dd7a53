/*
 * Holds the per-request state a page reads from: a string list walked by a shared cursor, a list
 * of vectors walked by a second cursor, database dropdown lists, folder, report and combined lists
 * with their selection flags, and user, URL, security and cookie values. The usual order is
 * setList (or setList1), then resetCounter, then repeated getNextItem or getNextEncodedItem calls
 * until the end marker comes back. SerializeString and DeSerializeString convert a string to and
 * from Java object-stream bytes. setKeys stores key and IV bytes that urlEncrypt then uses.
 */
package COM.sylelio.stmtservlets;

import COM.psiaustin.dxrweb.TDESWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Vector;

@SuppressWarnings({"unchecked", "rawtypes"})
public class FileBrowserBean implements java.io.Serializable {

    // Every element is read back as a String, and the cursor and size methods call m_vList.size(),
    // so setList has to come before them or they throw NullPointerException.
    Vector m_vList;
    // Cursor into m_vList, shared by getNextItem, getNextEncodedItem and getCurrentItem. Only
    // resetCounter rewinds it.
    int m_nIndex = 0;
    // Cursor into m_vList1, rewound by resetCounter too.
    int m_nIndex1 = 0;

    // TableView Beans
    String m_szDrawer;
    String m_szFolder;
    String m_szReport;

    Vector m_vDBDropDown;       // dropdown of database filenames and
    // a display type flag ("*")
    Vector m_vDBDropDownSuper;  // dropdown of user defined supername and
    // db filename information
    int m_nDBDropDownSuperSelection = 0;
    Vector m_vFolderList;
    Vector m_vCombinedList;
    Vector m_vReportList;
    // Flags for report and combined-list rows; the getters substitute a 100-element all-false
    // array while these are null.
    boolean[] m_baReportSelected;
    boolean[] m_baComboSelected;

    // PDF Tree beans
    String m_szURL;
    boolean m_bAdmin = false;
    int m_nOutputType = 1;

    // Elements are cast to Vector by getNextItem1, so each entry is itself a row of values.
    Vector m_vList1;
    // Both stay null until setKeys runs, and urlEncrypt passes them on as they are.
    byte[] baKey = null;
    byte[] baInitVector = null;
    // Read by position through getSecurityValue.
    Vector m_vSecurityValues;
    String m_szUsername;
    Vector m_vCookieOptions;

    /**
     * @param szInput
     * @return serialized form of the string, or null on failure
     */
    public byte[] SerializeString(String szInput) {
        // Writes the string through an ObjectOutputStream, so the bytes carry the stream header
        // and DeSerializeString can read them back; any exception gives null.
        try {
            ByteArrayOutputStream baStream = new ByteArrayOutputStream();
            java.io.ObjectOutputStream Oarray = new java.io.ObjectOutputStream(baStream);
            Oarray.writeObject(szInput);
            Oarray.flush();
            return baStream.toByteArray();
        } catch (Exception e) {
            System.out.println("Error converting string to object stream in SerializeString.");
            return null;
        }
    }

    public String DeSerializeString(byte[] baInput) {
        // Reads one object and casts it to String; a null array, bytes not written by an
        // ObjectOutputStream, or an object that is not a String all end in the catch and return
        // null.
        try {
            ByteArrayInputStream baStream = new ByteArrayInputStream(baInput);
            java.io.ObjectInputStream Oarray = new java.io.ObjectInputStream(baStream);
            String szReturn = (String) Oarray.readObject();
            return szReturn;
        } catch (Exception e) {
            System.out.println("Error converting string to object stream in DeSerializeString.");
            return null;
        }
    }

    public byte[] writeVectorData() {
        // Serializes the whole m_vList with its elements in one object stream, independent of the
        // cursor position; null on any exception.
        try {
            ByteArrayOutputStream baStream = new ByteArrayOutputStream();
            java.io.ObjectOutputStream Oarray = new java.io.ObjectOutputStream(baStream);
            Oarray.writeObject(m_vList);
            Oarray.flush();
            return baStream.toByteArray();
        } catch (Exception e) {
            System.out.println("Error writing drawer output object");
            return null;
        }
    }

    /**
     * @return java.lang.String
     */
    public String getDrawer() {
        return m_szDrawer;
    }

    /**
     * @return java.lang.String
     */
    public String getFolder() {
        return m_szFolder;
    }

    /**
     * @return java.lang.String
     */
    public String getReport() {
        return m_szReport;
    }

    /**
     * @param szNewDrawer
     */
    public void setDrawer(String szNewDrawer) {
        m_szDrawer = szNewDrawer;
    }

    /**
     * @param szNewFolder
     */
    public void setFolder(String szNewFolder) {
        m_szFolder = szNewFolder;
    }

    /**
     * @param szNewReport
     */
    public void setReport(String szNewReport) {
        m_szReport = szNewReport;
    }

    public void resetCounter() {
        // Rewinds both cursors together, so restarting one list also restarts the other.
        m_nIndex = 0;
        m_nIndex1 = 0;
    }

    /**
     * @return java.lang.String
     */
    public String getNextItem() {
        // Returns the element at the cursor, then advances it; with two items the calls return
        // item 0, item 1, then "no more items" while the cursor stays at 2.
        if (m_nIndex < m_vList.size()) {
            String szItem = (String) m_vList.elementAt(m_nIndex);
            m_nIndex++;
            return szItem;
        } else
            return "no more items";

    }

    /**
     * @return java.util.Vector
     */
    public Vector getNextItem1() {
        // Same pattern as getNextItem, but the end is signalled by null instead of a marker
        // string.
        if (m_nIndex1 < m_vList1.size()) {
            Vector vItem = (Vector) m_vList1.elementAt(m_nIndex1);
            m_nIndex1++;
            return vItem;
        } else
            return null;

    }

    /**
     * @return java.lang.String
     */
    public String getNextEncodedItem() {
        // Shares m_nIndex with getNextItem, so mixing the two skips items; a null list or a
        // non-String element throws inside the try and gives "error reading items".
        try {
            if (m_nIndex < m_vList.size()) {
                String szItem = (String) m_vList.elementAt(m_nIndex);
                m_nIndex++;
                return URLEncoder.encode(szItem);
            } else
                return "no more items";
        } catch (Exception e) {
            return "error reading items";
        }
    }

    /**
     * @return java.lang.String
     */
    public String getCurrentItem() {
        // Peeks at the cursor element without advancing it.
        if (m_nIndex < m_vList.size())
            return (String) m_vList.elementAt(m_nIndex);
        else
            return "no more items";
    }

    /**
     * @param nIndex
     * @return java.lang.String
     */
    public String getItem(int nIndex) {
        // Random access that ignores and leaves the cursor; only indexes at or past the end get
        // "invalid item".
        if (nIndex < m_vList.size())
            return (String) m_vList.elementAt(nIndex);
        else
            return "invalid item";
    }

    /**
     * @return int
     */
    public int getMaxItems() {
        return m_vList.size();
    }

    /**
     * @return int
     */
    public int getMaxItems1() {
        return m_vList1.size();
    }

    /**
     * @param vList
     */
    public void setList(Vector vList) {
        m_vList = vList;
    }

    /**
     * @return java.util.Vector
     */
    public Vector getList() {
        return m_vList;
    }

    /**
     * @param vList
     */
    public void setList1(Vector vList) {
        m_vList1 = vList;
    }

    /**
     * @return java.util.Vector
     */
    public Vector getList1() {
        return m_vList1;
    }

    /**
     * @param szInstring
     * @return java.lang.String
     */
    public String encode(String szInstring) {
        // Single-argument URLEncoder.encode uses the platform default charset; a space becomes
        // "+", so "a b" returns "a+b".
        return URLEncoder.encode(szInstring);
    }

    /**
     * @param vList
     */
    public void setDBDropDown(Vector vList) {
        m_vDBDropDown = vList;
    }

    /**
     * @return java.util.Vector
     */
    public Vector getDBDropDownList() {
        return m_vDBDropDown;
    }

    /**
     * @return int
     */
    public int getMaxDBDropDownItems() {
        return m_vDBDropDown.size();
    }

    /**
     * @param nIndex
     * @return java.lang.String
     */
    public String getDBDropDownItem(int nIndex) {
        // No range check, so an index outside the vector throws ArrayIndexOutOfBoundsException.
        return (String) m_vDBDropDown.elementAt(nIndex);
    }

    public void setDBDropDownSuper(Vector vList) {
        m_vDBDropDownSuper = vList;
    }

    public Vector getDBDropDownSuperList() {
        return m_vDBDropDownSuper;
    }

    public void setDBDropDownSuperSelection(int nSel) {
        // Stored as given, without checking it against the size of m_vDBDropDownSuper.
        m_nDBDropDownSuperSelection = nSel;
    }

    public int getDBDropDownSuperSelection() {
        return m_nDBDropDownSuperSelection;
    }

    /**
     * @param vList
     */
    public void setFolderList(Vector vList) {
        m_vFolderList = vList;
    }

    public Vector getFolderList() {
        return m_vFolderList;
    }

    /**
     * @param vList
     */
    public void setReportList(Vector vList) {
        m_vReportList = vList;
    }

    /**
     * @param vList
     */
    public void setCombinedList(Vector vList) {
        m_vCombinedList = vList;
    }

    public Vector getCombinedList() {
        return m_vCombinedList;
    }

    public Vector getReportList() {
        // When unset, a fresh empty Vector is returned each call and not stored, so additions to
        // it are lost.
        if (m_vReportList != null)
            return m_vReportList;
        else
            return new Vector();
    }

    /**
     * @param baList
     */
    public void setReportSelected(boolean[] baList) {
        m_baReportSelected = baList;
    }

    public boolean[] getReportSelected() {
        // When unset, a new 100-element all-false array is built on each call and not kept, so
        // writes to it do not persist.
        if (m_baReportSelected != null)
            return m_baReportSelected;
        else
            return new boolean[100];
    }

    /**
     * @param baList
     */
    public void setComboSelected(boolean[] baList) {
        m_baComboSelected = baList;
    }

    public boolean[] getComboSelected() {
        // Same fallback as getReportSelected: a new 100-element all-false array each call while
        // unset.
        if (m_baComboSelected != null)
            return m_baComboSelected;
        else
            return new boolean[100];
    }

    public void setURL(String szURL) {
        m_szURL = szURL;
    }

    public String getURL() {
        return m_szURL;
    }

    public void setAdmin(boolean bSet) {
        m_bAdmin = bSet;
    }

    public boolean isAdmin() {
        return m_bAdmin;
    }

    public void setOutputType(int nOutput) {
        m_nOutputType = nOutput;
    }

    public int getOutputType() {
        return m_nOutputType;
    }

    public void setUsername(String szUsername) {
        m_szUsername = szUsername;
    }

    public String getUsername() {
        return m_szUsername;
    }

    public void setKeys(String szKey, String szInitVector) {
        // Both hex strings are converted to byte arrays by TDESWrapper and kept for later
        // urlEncrypt calls.
        baKey = TDESWrapper.HexStringToBytes(szKey);
        baInitVector = TDESWrapper.HexStringToBytes(szInitVector);
    }

    public String urlEncrypt(String szPlain) {
        // Encrypts with the key and IV bytes stored by setKeys; before setKeys both arguments are
        // null.
        return MiscFunctions.urlTDESEncrypt(szPlain, baKey, baInitVector);
    }

    public void setSecurityValues(Vector vList) {
        m_vSecurityValues = vList;
    }

    public String getSecurityValue(int nIndex) {
        // Stays null when the vector is unset or the index is out of range, because those
        // exceptions are caught and ignored.
        String szValue = null;
        try {
            szValue = (String) m_vSecurityValues.elementAt(nIndex);
        } catch (Exception e) {
        }
        return szValue;
    }

    public void setCookieOptions(Vector vList) {
        m_vCookieOptions = vList;
    }

    public Vector getCookieOptions() {
        return m_vCookieOptions;
    }
}
