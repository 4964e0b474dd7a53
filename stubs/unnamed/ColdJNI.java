// Stand-in for the MQ entitlement JNI bridge (unnamed.ColdJNI) used by IndexSearch.checkPHLCookie.
// No MQ call is made: getData() answers "Y" (return code 0) when a contract number and producer
// or agency data were set, otherwise "N" with an error message.
package unnamed;

public class ColdJNI
{
    String m_szContractNum, m_szProfAgentData, m_szProfAgencyData, m_szAcID;
    String m_szResult = "N", m_szErrorMsg = "";
    int m_nReturnCode;

    public void setContractNum(String s) { m_szContractNum = s; }
    public void setProfAgentData(String s) { m_szProfAgentData = s; }
    public void setProfAgencyData(String s) { m_szProfAgencyData = s; }
    public void setAcID(String s) { m_szAcID = s; }

    public void initializeMQ()
    {
        m_nReturnCode = 0;
    }

    public void getData()
    {
        boolean bOk = m_szContractNum != null && m_szContractNum.trim().length() > 0
                && (m_szProfAgentData != null || m_szProfAgencyData != null);
        m_szResult = bOk ? "Y" : "N";
        m_szErrorMsg = bOk ? "" : "no entitlement for contract " + m_szContractNum;
    }

    public int getReturnCode() { return m_nReturnCode; }
    public String getResult() { return m_szResult; }
    public String getErrorMsg() { return m_szErrorMsg; }
}
