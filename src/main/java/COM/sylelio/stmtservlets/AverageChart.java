/*
 * Charts a numeric statistic field as three time series per time period: its average, its minimum
 * and its maximum. It also keeps a count-weighted running total so it can report one overall
 * average. It plugs into CountChart's flow. subInit resets the totals, and getSQLSelectFields
 * supplies the aggregate columns for each period's query. processData turns that period's single
 * result row into chart points and a details-table row. createChart draws the series, and
 * getSummaryValues reports the overall average once every period has been processed.
 */
package COM.sylelio.stmtservlets;

import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.sql.ResultSet;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/** This class generates a chart of the average, minimum and maximum of a statistic field per time interval
 */
class AverageChart extends CountChart
{
    /**
     * Sum of each period's average times its row count; dividing it by the inherited m_lTotalCount
     * gives the average over all rows rather than the average of averages.
     */
    double m_dTotalSum;
    void subInit()
    {
        m_dTotalSum = 0.0;
        m_lTotalCount = 0;
    }

    //---------------------------------------
    String getSQLSelectFields()
    {
        // Column order matters: processData reads columns 1 to 3 into the series in the order
        // given by getSeriesNames, and column 4 as the period's row count.
        return "AVG(" + m_stat.m_szField + "), MIN(" + m_stat.m_szField + "), MAX(" + m_stat.m_szField + "), COUNT(*)";
    }

    //---------------------------------------
    String[] getSeriesNames()
    {
        return new String[] {"Average", "Minimum", "Maximum"};
    }

    //---------------------------------------
    void processData(ResultSet rs, TimeSeries[] aSeries, RegularTimePeriod rtp, String[] szaDataRow, int nQueryIndex) throws Exception
    {
        if(rs.next())
        {
            // for the details table
            szaDataRow[0] = rtp.toString();
            // for the chart
            double dThisAvg = 0.0f;
            for(int s=0; s<aSeries.length; s++)
            {
                double dValue = rs.getDouble(1+s);
                // A zero, which getDouble also returns for SQL NULL when a period has no rows, is
                // left off the chart so it shows a gap, but it still goes into the details table.
                if(dValue != 0.0)
                    aSeries[s].add(rtp,dValue);

                // for the details table
                if(s == 0) // average
                    dThisAvg += dValue;

                szaDataRow[s + 1] = MiscFunctions.dynamicDecimalFormat(dValue);
            }
            // for summary data
            long lCount = rs.getLong(4);
            // Weighting by count: averages of 10 over 2 rows and 4 over 3 rows add 32 to the sum
            // and 5 to the count, so the summary is 6.4 rather than 7.
            m_dTotalSum += dThisAvg * lCount;
            m_lTotalCount += lCount;
        }
    }

    //---------------------------------------
    JFreeChart createChart(TimeSeriesCollection tscDataset)
    {
        JFreeChart chart = ChartFactory.createTimeSeriesChart(
            null,                  // title
            null,                  // x-axis label
            null,                  // y-axis label
            tscDataset,            // data
            true,                  // create legend?
            true,                  // generate tooltips?
            false                  // generate URLs?
        );
        XYPlot plot = chart.getXYPlot();
        XYItemRenderer renderer = plot.getRenderer();
        renderer.setSeriesPaint(0, Color.RED);
        renderer.setSeriesPaint(1, new Color(96, 176, 255)); // medium light blue
        renderer.setSeriesPaint(2, new Color(0, 128, 255)); // medium light blue
        renderer.setShape(new Ellipse2D.Double(-3D, -3D, 6D, 6D));
        renderer.setSeriesShape(0, new Ellipse2D.Double(-3D, -3D, 6D, 6D));
        return chart;
    }

    //---------------------------------------
    public String[] getSummaryValues()
    {
        String[] szaSummary = new String[2];

        double dAvg = m_dTotalSum / m_lTotalCount;

        szaSummary[0] = "Summary Average";
        szaSummary[1] = MiscFunctions.dynamicDecimalFormat(dAvg);
        return szaSummary;
    }

}
