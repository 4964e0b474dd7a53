/*
 * A serializable set of public fields for a statistics page: the statistic list and the selected
 * one, a date range, summary values, and chart titles, series and data tables.
 */
package COM.sylelio.stmtservlets;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

public class StatsBean implements Serializable 
{
	public Vector m_vStats;
	public StatisticInfo m_stat;
	public int m_nStat;
	public Date m_dateStart;
	public Date m_dateEnd;
	public String m_szDateTitle;
	public String m_szDateSelected;
	public String m_szTimeRangeType;
	public int m_nTimeResolution;
	public String[] m_szaSummaryValues;
	public String[] m_szaChartTitles;
	public String[][] m_szaaSeriesNames;
	public String[][][] m_szaaaDataTables;
}
