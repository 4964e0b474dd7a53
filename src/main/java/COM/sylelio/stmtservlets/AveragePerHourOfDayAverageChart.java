/*
 * Recasts the average chart as a 24-point profile over the hours of the day. Each hour gets its
 * own query spanning every day in the date range, and the results are plotted on the hours of the
 * start day. subInit sets up the hourly periods and the x-axis window, and getSQLTimeCriteriaArray
 * builds one criterion per hour. processData reuses the parent's row handling, then relabels each
 * table row with its hour.
 */
package COM.sylelio.stmtservlets;

import java.sql.ResultSet;
import java.util.Date;

import org.jfree.data.time.Hour;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;

class AveragePerHourOfDayAverageChart extends AverageChart
{
    //---------------------------------------
    String getTitle()
    {
        return m_stat.m_szName + " - Average per Hour of Day";
    }

    //---------------------------------------
    void subInit()
    {
        // Overrides the parent's subInit without calling it, and fixes 24 one-hour points starting
        // at the hour of m_dateStart.
        m_nGraphPoints = 24;
        m_lTimeResolutionMS = MS_HOUR; // hours in milliseconds
        m_rtpStart = new Hour(m_dateStart);

        // set start/end for the x-axis range (use one hour less than start; add an extra hour for the end date)
        long lStart = m_dateStart.getTime();
        // Padding of one hour on each side keeps the first and last points off the axis edges; a
        // start of 00:00 gives an axis from 23:00 the day before to 00:00 the next day.
        m_dateChartStart = new Date(lStart - m_lTimeResolutionMS);
        m_dateChartEnd = new Date(lStart + (m_nGraphPoints * m_lTimeResolutionMS));
    }

    //---------------------------------------
    String[] getSQLTimeCriteriaArray()
    {
        String szDateStart = ChartBase.SDF_DB_DAY.format(m_dateStart);
        String szDateEnd = ChartBase.SDF_DB_DAY.format(m_dateEnd);

        // use string manipulation to build criteria for each hour of the day
        // over the date range
        String szBase = "log_date >= '" + szDateStart + "' AND log_date <= '" + szDateEnd + "' AND log_time LIKE '";
        String[] szaTimeCriteria = new String[24];
        for (int i = 0; i < 24; i++)
        {
            String szHour;
            if(i < 10)
                szHour = "0" + i;
            else
                szHour = "" + i;
            // Each criterion covers the whole day range inclusively and matches log_time by its
            // leading two-digit hour, so index 7 becomes LIKE '07%'.
            szaTimeCriteria[i] = szBase + szHour + "%' ";
        }
        return szaTimeCriteria;
    }

    //---------------------------------------
    void processData(ResultSet rs, TimeSeries[] aSeries, RegularTimePeriod rtp, String[] szaDataRow, int nQueryIndex) throws Exception
    {
        super.processData(rs,aSeries,rtp,szaDataRow,nQueryIndex);
        Date dateRTP = new Date(rtp.getFirstMillisecond());
        // Only the hour is shown, because every period lies on the start day even though its data
        // covers every day in the range.
        szaDataRow[0] = "Hour " + SiteStatistics.SDF_2DIGIT_HOUR.format(dateRTP);
    }

    //---------------------------------------
    public String[] getSummaryValues()
    {
        // Returns null rather than a summary average for this hourly view.
        return null;
    }

}
