/*
 * Holds ten string, ten int and ten Vector slots, each read and written by index, so one bean can
 * carry assorted page values.
 */
package COM.sylelio.stmtservlets;

import java.util.Vector;

@SuppressWarnings({"unchecked", "rawtypes"})
public class GenericBean implements java.io.Serializable {
    // Valid slot indexes are 0 to 9; any other index throws ArrayIndexOutOfBoundsException.
    static final int ARRAY_SIZE = 10;
    private String m_szaStrings[] = new String[ARRAY_SIZE];
    private int m_naInts[] = new int[ARRAY_SIZE];
    private Vector m_vaVectors[] = new Vector[ARRAY_SIZE];

    public void setString(int nIndex, String szValue) {
        m_szaStrings[nIndex] = szValue;
    }

    public String getString(int nIndex) {
        return m_szaStrings[nIndex];
    }

    public void setInt(int nIndex, int nValue) {
        m_naInts[nIndex] = nValue;
    }

    public int getInt(int nIndex) {
        return m_naInts[nIndex];
    }

    public void setVector(int nIndex, Vector v) {
        m_vaVectors[nIndex] = v;
    }

    public Vector getVector(int nIndex) {
        return m_vaVectors[nIndex];
    }
}
