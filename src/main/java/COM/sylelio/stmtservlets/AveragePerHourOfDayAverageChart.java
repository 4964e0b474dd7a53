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
        return new StringBuffer(String.valueOf(m_stat.m_szName)).append(" - Average per Hour of Day").toString();
    }

    //---------------------------------------
    void subInit()
    {
        m_nGraphPoints = 24;
        m_lTimeResolutionMS = (1000 * 60 * 60); // hours in milliseconds
        m_rtpStart = new Hour(m_dateStart);

        // set start/end for the x-axis range (use one hour less than start; add an extra hour for the end date)
        long lStart = m_dateStart.getTime();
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
        String szBase = new StringBuffer("log_date >= '").append(szDateStart).append("' AND log_date <= '").append(szDateEnd).append("' AND log_time LIKE '").toString();
        String[] szaTimeCriteria = new String[24];
        for (int i = 0; i < 24; i++)
        {
            String szHour;
            if(i < 10)
                szHour = new StringBuffer("0").append(i).toString();
            else
                szHour = new StringBuffer().append(i).toString();
            szaTimeCriteria[i] = new StringBuffer(szBase).append(szHour).append("%' ").toString();
        }
        return szaTimeCriteria;
    }

    //---------------------------------------
    void processData(ResultSet rs, TimeSeries[] aSeries, RegularTimePeriod rtp, String[] szaDataRow, int nQueryIndex) throws Exception
    {
        super.processData(rs,aSeries,rtp,szaDataRow,nQueryIndex);
        Date dateRTP = new Date(rtp.getFirstMillisecond());
        szaDataRow[0] = new StringBuffer("Hour ").append(SiteStatistics.SDF_2DIGIT_HOUR.format(dateRTP)).toString();
    }

    //---------------------------------------
    public String[] getSummaryValues()
    {
        return null;
    }

}
