package COM.sylelio.stmtservlets;

import com.keypoint.PngEncoder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Month;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

abstract class ChartBase
{
	static final long MS_HOUR = 3600000;	// 3600000ms in 1 hour
	static final long MS_DAY = 86400000;	// 86400000ms in 1 day

	// These formats are shared by all charts, so they are used only under the ChartBase class lock:
	// the DB ones in getSQLTimeCriteriaArray, the title ones in initDateStuff.
	static final SimpleDateFormat SDF_DB_DAY = new SimpleDateFormat("yyyy-MM-dd");
	static final SimpleDateFormat SDF_DB_HOUR = new SimpleDateFormat("HH:");
	static final SimpleDateFormat SDF_DB_MONTH = new SimpleDateFormat("yyyy-MM-");

	static final SimpleDateFormat SDF_TITLE_YEAR = new SimpleDateFormat("yyyy");
	static final SimpleDateFormat SDF_TITLE_MONTH = new SimpleDateFormat("MMMMM yyyy");
	static final SimpleDateFormat SDF_TITLE_DAY = new SimpleDateFormat("EEEE MMMMM d yyyy");
	static final SimpleDateFormat SDF_TITLE_HOUR = new SimpleDateFormat("HH:mm EEEE MMMMM d yyyy");

	StatisticInfo m_stat;

	int m_nTimeResolution;				// Hourly, Daily or Monthly
	long m_lTimeResolutionMS;			// 3600000ms, 86400000ms or ~2628000000ms

	private int m_nTimeRangeType;		// Daily, Weekly, Monthly, Custom, Accumulative

	Date m_dateStart;
	Date m_dateEnd;

	Date m_dateChartStart;			// Start time for Chart D axis (X axis of TimeSeries)
	Date m_dateChartEnd;			// End time for Chart D axis

	private String m_szDateTitle;	// Used for Chart Title; i.e. "Wednesday January 7 2004"

	int m_nGraphPoints;				// Number of points/bars on the chart
	int m_nTimeIntervals;			// Number of hours, days or months to generate

	RegularTimePeriod m_rtpStart;	// Hour, Day or Month instance for Start date/time

	private DBConnection m_dbc;		// Set in createPNG()
	private TimeSeriesCollection m_tscDataset;
	private String[][] m_szaaDataTable;	// set in produceDataset()

	private Color m_colorBackground = Color.white;
	private int m_nChartWidth = 1000;
	private int m_nChartHeight = 400;

	public void setBackgroundColor(Color color)
	{
		m_colorBackground = color;
	}

	/**
	 * The width is clamped to the range 100 to 2000.
	 */
	public void setChartWidth(int nWidth)
	{
		if (nWidth < 100) nWidth = 100;
		if (nWidth > 2000) nWidth = 2000;

		m_nChartWidth = nWidth;
	}

	/**
	 * The height is clamped to the range 50 to 1000.
	 */
	public void setChartHeight(int nHeight)
	{
		if (nHeight < 50) nHeight = 50;
		if (nHeight > 1000) nHeight = 1000;

		m_nChartHeight = nHeight;
	}

	public final void init(StatisticInfo stat, int nTimeResolution, int nTimeRangeType, Date dateStart, Date dateEnd)
	{
		m_stat = stat;
		m_nTimeResolution = nTimeResolution;

		m_dateStart = dateStart;
		m_dateEnd = dateEnd;

		m_nTimeRangeType = nTimeRangeType;

		// Dates are computed before subInit() so subclasses can use the start period, the interval
		// count and the chart range.
		synchronized (ChartBase.class)
		{
			initDateStuff();
		}

		subInit();

		System.out.println("Chart.init() - " + this.getClass().getName() + " - " + m_szDateTitle);
	}

	private final void initDateStuff()
	{
		long lStart = m_dateStart.getTime();

		// Set Start RTP, Chart View Start/End and Number of Time Intervals
		//
		switch (m_nTimeResolution)
		{
			case SiteStatistics.RES_HOURLY:		// Hourly
				m_rtpStart = new Hour(m_dateStart);
				m_lTimeResolutionMS = MS_HOUR;
				break;
			case SiteStatistics.RES_DAILY:		// Daily
				m_rtpStart = new Day(m_dateStart);
				m_lTimeResolutionMS = MS_DAY;
				break;
			case SiteStatistics.RES_MONTHLY:		// Monthly
				m_rtpStart = new Month(m_dateStart);
				// This is a fixed approximation of a month (730 hours, about 30.4 days), so
				// month-based end and axis dates are only approximate.
				m_lTimeResolutionMS = 2628000000L;
				break;
		}

		switch (m_nTimeRangeType)
		{
			case SiteStatistics.RANGE_DAY:		// Daily
				m_nTimeIntervals = 24;
				m_szDateTitle = SDF_TITLE_DAY.format(m_dateStart);
				break;
			case SiteStatistics.RANGE_WEEK:		// Weekly
				m_nTimeIntervals = 7;
				m_szDateTitle = "Week of " + SDF_TITLE_DAY.format(m_dateStart);
				break;
			case SiteStatistics.RANGE_MONTH:		// Monthly
				m_nTimeIntervals = SiteStatistics.daysInMonth(m_dateStart);
				m_szDateTitle = SDF_TITLE_MONTH.format(m_dateStart);
				break;
			case SiteStatistics.RANGE_YEAR:		// Annual
				m_nTimeIntervals = 12;
				m_szDateTitle = SDF_TITLE_YEAR.format(m_dateStart);
				break;
			default:	// Custom and ACCUMULATIVE
				long lEnd = m_dateEnd.getTime();
				// Count both ends: 00:00 to 05:00 at Hourly gives 5 + 1 = 6 intervals. A partial
				// final step is dropped by the integer division.
				m_nTimeIntervals = (int)((lEnd - lStart) / m_lTimeResolutionMS) + 1;

				if (m_nTimeResolution == SiteStatistics.RES_DAILY)
				{
					m_szDateTitle = SDF_TITLE_DAY.format(m_dateStart) + " to " +
						SDF_TITLE_DAY.format(m_dateEnd);
				}
				else	// Hourly
				{
					m_szDateTitle = SDF_TITLE_HOUR.format(m_dateStart) +
						" to " + SDF_TITLE_HOUR.format(m_dateEnd);
				}
		}

		// The end date is rebuilt from the interval count, so it lands on the last plotted period.
		// For example, Daily range with Hourly resolution gives 24 intervals and an end of start +
		// 23 h.
		m_dateEnd = new Date(lStart + ((m_nTimeIntervals - 1) * m_lTimeResolutionMS));

		// The axis is padded by one period on each side so the first and last points or bars are
		// not drawn on the chart edge. For Hourly with 24 intervals it runs from start - 1 h to
		// start + 24 h.
		m_dateChartStart = new Date(lStart - m_lTimeResolutionMS);
		m_dateChartEnd = new Date(lStart + (m_nTimeIntervals * m_lTimeResolutionMS));

		m_nGraphPoints = m_nTimeIntervals;
	}

	public final byte[] createPNG(HttpServletRequest request, HttpServletResponse response, int nDB)
	{
		HttpSession session = request.getSession(false);

		// Set up database and get table
		//
		String szDBPrefix = "LOGS";

		if (nDB > 1)
		{
			szDBPrefix += Integer.toString(nDB);
		}

		m_dbc = SessionManager.dbManager.getDBConnection(request, response, szDBPrefix, true);
		if (m_dbc == null)
		{
			System.out.println("Stats.createPNG() ERROR - DBManager.openDB() returned -1");
			return null;
		}

		// The table is named by the prefix's _TABLE keyword (LOGS_TABLE, LOGS2_TABLE, ...), as LogDB
		// reads it. Without that attribute the table "LOGS".
		String szTable = (String)session.getAttribute(szDBPrefix + "_TABLE");
		if (szTable == null) szTable = "LOGS";

		// Establish base SQL query
		//
		String szQueryBase = "SELECT " + this.getSQLSelectFields() + " FROM " + szTable +
			" WHERE ";

		if (m_stat.m_szCriteria != null)
		{
			szQueryBase += m_stat.m_szCriteria + " AND ";
		}

		String[] szaQueries = null;

		// Each sub-criterion gets its own query. A null entry runs the base query unchanged, and
		// its index reaches processData() as nQueryNum.
		if (m_stat.m_szaSubCriteria != null)
		{
			szaQueries = new String[m_stat.m_szaSubCriteria.length];

			for (int i = 0; i < m_stat.m_szaSubCriteria.length; i++)
			{
				szaQueries[i] = szQueryBase;

				if (m_stat.m_szaSubCriteria[i] != null)
				{
					szaQueries[i] += m_stat.m_szaSubCriteria[i] + " AND ";
				}
			}
		}
		else
		{
			szaQueries = new String[1];
			szaQueries[0] = szQueryBase;
		}

		byte[] byPNG = null;

		try
		{
			m_tscDataset = produceDataset(szaQueries);

			// The dataset is null when the first series received no items.
			if (m_tscDataset == null)
			{
				System.out.println("Stats.createPNG() - produceDataset() returned with Empty status");
				return null;
			}

			JFreeChart chart = this.createChart(m_tscDataset);
			chart.setBackgroundPaint(m_colorBackground);

	        XYPlot plot = chart.getXYPlot();
	        plot.setBackgroundPaint(new Color(232, 232, 232));	// Set plot background to a light gray

	        plot.setDomainGridlinesVisible(true);
	        plot.setDomainGridlinePaint(java.awt.Color.black);

	        plot.setRangeGridlinesVisible(true);
	        plot.setRangeGridlinePaint(java.awt.Color.black);

	        // createChart() must return an XYPlot whose domain axis is a DateAxis, or these casts
	        // throw and null is returned.
	        DateAxis axis = (DateAxis)plot.getDomainAxis();
	        axis.setMinimumDate(m_dateChartStart);
	        axis.setMaximumDate(m_dateChartEnd);

			BufferedImage image = chart.createBufferedImage(m_nChartWidth, m_nChartHeight);
			// No alpha channel, filter 0, compression level 9.
			PngEncoder encoder = new PngEncoder(image, false, 0, 9);
			byPNG = encoder.pngEncode();
		}
		catch (Exception e)
		{
			System.out.println("Chart.createPNG() - ERROR > " + e);
		}
		finally
		{
			m_dbc.cleanup();
		}

		return byPNG;
	}

	private final TimeSeriesCollection produceDataset(String[] szaQueries) throws Exception
	{
		System.out.println("Chart.produceDataset() - " + m_rtpStart+ " - " +
			"Interval Count: " + m_nTimeIntervals + " - Graph Points: " + m_nGraphPoints);

		String[] szaSeriesNames = this.getSeriesNames();
		String[] szaTimeCriteria;
		synchronized (ChartBase.class)
		{
			szaTimeCriteria = this.getSQLTimeCriteriaArray();
		}
		String szAfterCriteria;

		TimeSeriesCollection tscDataset = new TimeSeriesCollection();
		int nSeriesCount = szaSeriesNames.length;

		TimeSeries[] aSeries = new TimeSeries[nSeriesCount];

		// Create all time series in Collection - first is the most important; i.e. Total accum
		//
		for (int s = 0; s < nSeriesCount; s++)
		{
			// Every series is keyed to the class of the start period, so processData() must add
			// periods of that same class.
			aSeries[s] = new TimeSeries(szaSeriesNames[s], m_rtpStart.getClass());
			tscDataset.addSeries(aSeries[s]);
		}

		// Specific class implementation of the criteria that follows the time criteria
		//
		szAfterCriteria = this.getSQLAfterCriteria();

		if (szAfterCriteria == null) szAfterCriteria = "";

		RegularTimePeriod rtp = m_rtpStart;

		// Row i holds the results for time criterion i and for period start + i. Each row has one
		// more column than there are series.
		m_szaaDataTable = new String[szaTimeCriteria.length][];

		// Enter loop of time criteria and execute queries
		//
		for (int i = 0; i < szaTimeCriteria.length; i++)
		{
			m_szaaDataTable[i] = new String[nSeriesCount+1];

			for (int q = 0; q < szaQueries.length; q++)
			{
				String szQuery = szaQueries[q] + szaTimeCriteria[i] + szAfterCriteria;

				System.out.println("Chart[SQL]  " + szQuery);

				ResultSet rs = m_dbc.executeQuery(szQuery);

				processData(rs, aSeries, rtp, m_szaaDataTable[i], q);
			}

			// The period advances once per time criterion, not once per query.
			rtp = rtp.next();
		}

		if (aSeries[0].getItemCount() == 0)
		{
			tscDataset = null;
		}

		return tscDataset;
	}

	public final String getDateTitle()
	{
		return m_szDateTitle;
	}

	public final TimeSeriesCollection getTimeSeriesCollection()
	{
		return m_tscDataset;
	}

	public final String[][] getDataTable()
	{
		return m_szaaDataTable;
	}

	/*******************************************************
     * Methods implemented by derived classes
	************************************************/

	// Allow derived class to do special init stuff
	//
	void subInit()
	{
	}

	// Get the Chart Title
	//
	abstract String getTitle();

	// Get the SQL select fields/columns (after the "SELECT" part and before "FROM");
	abstract String getSQLSelectFields();

	// Get the SQL critera that follows the time criteria (ie. the order by or group by stuff);
	//
	abstract String getSQLAfterCriteria();

	// Get the SQL critera for each time criteria (ie. "ts > 'xx' AND ts < 'yy'... etc);
	//
	abstract String[] getSQLTimeCriteriaArray();

	// Get the Series Descriptions; ie. ["DOs with Logins", "DOs with Modules", "DO Logins"]
	//
	abstract String[] getSeriesNames();

	// Process the data in rs, and add to the series
	//
	abstract void processData(ResultSet rs, TimeSeries[] aSeries, RegularTimePeriod rtp, String[] szaRowData, int nQueryNum) throws Exception;

	// Create the chart
	//
	abstract JFreeChart createChart(TimeSeriesCollection tscDataset);

	// Generate a summary for the stats and return in string array
	public String[] getSummaryValues()
	{
		return null;
	}
}
