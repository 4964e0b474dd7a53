/*
 * Describes one statistic, either a count or an average. The constructor is private, so instances
 * come only from the two factory methods, and each factory fills just the fields its kind needs.
 */
package COM.sylelio.stmtservlets;

import java.io.Serializable;

public class StatisticInfo implements Serializable 
{
	/**
	 * Type codes stored in m_nType.
	 */
	final static int COUNT = 1;
	final static int AVG = 2;

	public String m_szName;
	public int m_nType;
	public String m_szField;
	public String m_szCriteria;
	public String[] m_szaSubCriteriaNames;
	public String[] m_szaSubCriteria;
	public String m_szUnits;
	public double m_dMultiplier;

	private StatisticInfo(String szName, int nType)
	{
		m_szName = szName;
		m_nType = nType;
	}

	/**
	 * Keeps the criteria plus parallel arrays of sub-criteria names and values; m_szField stays
	 * null.
	 */
	public static StatisticInfo createCountStat(String szName, String szCriteria, String[] szaSubCriteriaNames, String[] szaSubCriteria)
	{
		StatisticInfo stat = new StatisticInfo(szName, COUNT);
		stat.m_szCriteria = szCriteria;
		stat.m_szaSubCriteriaNames = szaSubCriteriaNames;
		stat.m_szaSubCriteria = szaSubCriteria;
		return stat;
	}

	/**
	 * Keeps the averaged field and the criteria. The factories never set m_szUnits or
	 * m_dMultiplier, which stay null and 0.0 unless assigned directly.
	 */
	public static StatisticInfo createAverageStat(String szName, String szField, String szCriteria)
	{
		StatisticInfo stat = new StatisticInfo(szName, AVG);
		stat.m_szField = szField;
		stat.m_szCriteria = szCriteria;
		return stat;
	}
}
