/*
 * Plots, for each hour of the day, the average, minimum and maximum number of log rows per day,
 * rather than values of a statistic field. Each hourly query counts rows grouped by log_date,
 * which yields one row for each day that has entries in that hour. processData reduces those rows
 * to the three values for the chart and the details table, and it acts only for query index 0.
 */
package COM.sylelio.stmtservlets;

import java.sql.ResultSet;
import java.util.Date;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;

class AveragePerHourOfDayCountChart extends AveragePerHourOfDayAverageChart
{
    //---------------------------------------
    String getSQLSelectFields()
    {
        // log_date is selected only to pair with the GROUP BY; processData reads just column 1.
        return "COUNT(*), log_date";
    }

    //---------------------------------------
    String getSQLAfterCriteria()
    {
        return "GROUP BY log_date";
    }

    //---------------------------------------
    void processData(ResultSet rs, TimeSeries[] aSeries, RegularTimePeriod rtp, String[] szaDataRow, int nQueryIndex) throws Exception
    {
        // we get one row per day
        if(nQueryIndex > 0)
            return;
        long lTotalCount=0;
        long lMin=Long.MAX_VALUE;
        long lMax=0;
        int nDayCount = 0;
        while(rs.next())
        {
            long lCount = rs.getLong(1);
            lTotalCount += lCount;
            if (lCount < lMin)
                lMin = lCount;
            if(lCount > lMax)
                lMax = lCount;
            nDayCount++;
        }
        // With no rows, lMin would stay at Long.MAX_VALUE, so it is reset to 0.
        if(lTotalCount == 0)
            lMin = 0;
        // Days without entries return no row. So when fewer rows than m_nTimeIntervals arrive, the
        // minimum is 0, and the average divides by m_nTimeIntervals rather than by the rows seen.
        // For example, counts 4, 6 and 2 over 5 intervals give an average of 2.4, a minimum of 0
        // and a maximum of 6.
        if (nDayCount < m_nTimeIntervals)
            lMin = 0;
        double dAvg = (double) lTotalCount / (double) m_nTimeIntervals;
                    
        // Unlike the parent, this adds points even when they are zero, and it leaves the summary
        // totals untouched.
        aSeries[0].add(rtp, dAvg);
        aSeries[1].add(rtp, lMin);
        aSeries[2].add(rtp, lMax);
        
        // now for the details table
        Date dateRTP = new Date(rtp.getFirstMillisecond());
        szaDataRow[0] = "Hour " + SiteStatistics.SDF_2DIGIT_HOUR.format(dateRTP);
        szaDataRow[1] = MiscFunctions.dynamicDecimalFormat(dAvg);
        szaDataRow[2] = Long.toString(lMin);
        szaDataRow[3] = Long.toString(lMax);        
    }
}
