/*
 * Builds a chart of log-row counts per time slot as a ChartBase subclass, supplying the SQL
 * pieces, per-point processing, bar styling and summary figures. getSQLTimeCriteriaArray gives one
 * date condition per graph point. Each COUNT(*) result for a point and series goes to processData,
 * which adds it to the series and updates a running total and maximum. subInit resets those two
 * values, and getSummaryValues derives its averages from them, so they describe only the data
 * processed since the last reset.
 */
package COM.sylelio.stmtservlets;

import java.awt.Color;
import java.sql.ResultSet;
import java.util.Date;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.ClusteredXYBarRenderer;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

class CountChart extends ChartBase
{
	/**
	 * Holds the sum of every count seen, across all series and points.
	 */
	long m_lTotalCount;
	/**
	 * Holds the largest single count for any point or series.
	 */
	long m_lMax;

	void subInit()
	{
		m_lTotalCount = 0;
		m_lMax = 0;
	}

	String getTitle()
	{
		return m_stat.m_szName;
	}

	String getSQLSelectFields()
	{
		return "COUNT(*)";
	}
	String getSQLAfterCriteria()
	{
		return "";
	}

	String[] getSeriesNames()
	{
		// Gives one series per sub-criterion name, or a single "Count" series when there are none.
		if(m_stat.m_szaSubCriteriaNames != null)
			return m_stat.m_szaSubCriteriaNames;
		else
		{
			String[] sz = new String[1];
			sz[0] = "Count";
			return sz;
		}
	}

	String[] getSQLTimeCriteriaArray()
	{
		String szDateH = null;
		String szDate = null;
		// One condition per graph point, starting at m_rtpStart and stepping with next(). Hourly
		// matches the day exactly plus a LIKE prefix on log_time, and monthly uses a LIKE prefix
		// on log_date. Any other resolution leaves the slot null.
		String[] szaTimeCriteria = new String[m_nGraphPoints];
		Date date;
		RegularTimePeriod rtp = m_rtpStart;
		for(int i = 0; i < m_nGraphPoints; i++)
		{
			date = rtp.getStart();
			switch( m_nTimeResolution )
			{
			case SiteStatistics.RES_DAILY:	//days
				szaTimeCriteria[i] = "log_date='" + SDF_DB_DAY.format(date) + "' ";
				break;
			case SiteStatistics.RES_HOURLY:	//hours
				szDateH = SDF_DB_DAY.format(date);
				szaTimeCriteria[i] = "log_date='" + szDateH + "' ";

				szDateH = SDF_DB_HOUR.format(date);
				szaTimeCriteria[i] = szaTimeCriteria[i] + "AND log_time LIKE '" + szDateH + "%' ";
				break;
			case SiteStatistics.RES_MONTHLY:	//months
				szDate = SDF_DB_MONTH.format(date);
				szaTimeCriteria[i] = "log_date LIKE '" + szDate + "%' ";
				break;
			}
			rtp = rtp.next();
		}

		return szaTimeCriteria;
	}

	void processData(ResultSet rs, TimeSeries[] aSeries, RegularTimePeriod rtp, String[] szaDataRow, int nQueryIndex) throws Exception
	{
		// Only the first query for a point writes the label column, and each series count goes to
		// column nQueryIndex+1.
		if( nQueryIndex == 0 )
		{
			szaDataRow[0] = rtp.toString();
		}

		if(rs.next())
		{
			long lValue = rs.getLong(1);
			// Zero counts are left out of the series but still written to the row. If the result
			// set is empty, both the row cell and the totals stay untouched.
			if(lValue != 0) aSeries[nQueryIndex].add(rtp, lValue);
			szaDataRow[nQueryIndex+1] = Long.toString(lValue);

			m_lTotalCount += lValue;
			if(lValue > m_lMax) m_lMax = lValue;
		}


		return;
	}

	JFreeChart createChart(TimeSeriesCollection tscDataset)
	{
		//create chart
		JFreeChart chart = ChartFactory.createXYBarChart(null, null, true, null, tscDataset, PlotOrientation.VERTICAL, true, true, false);

		//setup YAxis
		XYPlot plot = chart.getXYPlot();
		NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
		// Integer tick units are used because every value is a count.
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

		//setup Bars
		ClusteredXYBarRenderer renderer = new ClusteredXYBarRenderer(0.2, true);
		plot.setRenderer(renderer);
		// The third series (index 2) is drawn in green.
		renderer.setSeriesPaint(2, new Color(0, 128, 0));
		plot.setForegroundAlpha(0.8f);

		return chart;
	}

	public String[] getSummaryValues()
	{
		String[] szaSummary = null;
		// Averages per graph point. For example, 700 rows over 7 daily points gives 100 per day,
		// 4.17 per hour and 700 per week.
		double dAvg = m_lTotalCount / (double)m_nGraphPoints;

		switch(m_nTimeResolution)
		{
		case SiteStatistics.RES_HOURLY:	//hours
			szaSummary = new String[6];

			szaSummary[2] = "Hourly Average";
			szaSummary[3] = MiscFunctions.dynamicDecimalFormat(dAvg);
			szaSummary[4] = "Hourly Max";
			szaSummary[5] = Long.toString(m_lMax);
			break;
		case SiteStatistics.RES_DAILY:	//days
			szaSummary = new String[10];

			szaSummary[2] = "Hourly Average";
			szaSummary[3] = MiscFunctions.dynamicDecimalFormat(dAvg / 24d);
			szaSummary[4] = "Daily Average";
			szaSummary[5] = MiscFunctions.dynamicDecimalFormat(dAvg);
			szaSummary[6] = "Weekly Average";
			szaSummary[7] = MiscFunctions.dynamicDecimalFormat(dAvg * 7d);
			szaSummary[8] = "Daily Max";
			szaSummary[9] = Long.toString(m_lMax);
			break;
		case SiteStatistics.RES_MONTHLY:	//months
			szaSummary = new String[10];
			// The daily figure divides by 365 whatever the number of monthly points. For example,
			// 3650 over 12 months gives 10 per day, 70 per week and 304.17 per month.
			double dDailyAvg = m_lTotalCount / 365d;

			szaSummary[2] = "Daily Average";
			szaSummary[3] = MiscFunctions.dynamicDecimalFormat(dDailyAvg);
			szaSummary[4] = "Weekly Average";
			szaSummary[5] = MiscFunctions.dynamicDecimalFormat(dDailyAvg * 7d);
			szaSummary[6] = "Montly Average";
			szaSummary[7] = MiscFunctions.dynamicDecimalFormat(dAvg);
			szaSummary[8] = "Montly Max";
			szaSummary[9] = Long.toString(m_lMax);
			break;
		}

		// For the three handled resolutions, slots 0 and 1 hold the total, and the rest alternate
		// label and value.
		szaSummary[0] = "Total";
		szaSummary[1] = Long.toString(m_lTotalCount);

		return szaSummary;
	}
}
