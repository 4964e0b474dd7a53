package COM.sylelio.stmtservlets;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SiteStatistics implements PluginCommand {

    static final int RES_HOURLY = 1;
    static final int RES_DAILY = 2;
    static final int RES_MONTHLY = 3;

    static final SimpleDateFormat SDF_PARAM_DAY = new SimpleDateFormat("yyyyMMdd");
    static final SimpleDateFormat SDF_PARAM_MONTH = new SimpleDateFormat("yyyyMM");
    static final SimpleDateFormat SDF_PARAM_YEAR = new SimpleDateFormat("yyyy");
    static final SimpleDateFormat SDF_2DIGIT_HOUR = new SimpleDateFormat("HH");

    //int indices into several parallel arrays
    static final int RANGE_ARBITRARY = 0;
    static final int RANGE_DAY = 1;
    static final int RANGE_WEEK = 2;
    static final int RANGE_MONTH = 3;
    static final int RANGE_YEAR = 4;

    //parameter values of supported time range types
    static final String[] RANGE_PARAM_VALUES = {"a","d","w","m","y"};

    //the default time resolution for each time range type
    static final int[] RANGE_DEFAULT_RES = {RES_HOURLY, RES_HOURLY, RES_DAILY, RES_DAILY, RES_MONTHLY};

    //the date format for parsing the "date" and "dateend" parameters for each time range type
    static final SimpleDateFormat[] RANGE_START_SDF =
        {SDF_PARAM_DAY,SDF_PARAM_DAY,SDF_PARAM_DAY,SDF_PARAM_MONTH,SDF_PARAM_YEAR};

    static final String DEFAULT_CHART_BGCOLOR = "FFFFFF";
    static final int DEFAULT_CHART_WIDTH = 768;
    static final int DEFAULT_CHART_HEIGHT = 200;

    static final String STATS_CFG_FILE = "stats.cfg";

    static Vector m_vStats = null; //the COM.sylelio.stmtservlets.StatisticInfo object declarations

	public SiteStatistics() {

		}

    //read name, type, field, and subfield criteria for each statistic from the stats.cfg file
    //  into a new list, so a request reading the shared list never sees it part filled
    public static void readStatsCfg(HttpSession session) {
        Vector vStats = new Vector();
        String szCfgPath = (String)session.getAttribute("WARCfgBasePath");
        try (BufferedReader br = new BufferedReader(new FileReader(szCfgPath+STATS_CFG_FILE))) {
            String szLine;
            while((szLine = br.readLine()) != null) {
                String[] szTokens = szLine.split(",");
                String szName = szTokens[0];
                int nType = StatisticInfo.COUNT; //1 = count, 2 = average
                String szField = null; //the field to be averaged (null for count)
                String szCriteria = null;
                if(szTokens.length > 1)
                    nType = szTokens[1].equalsIgnoreCase("COUNT") ? StatisticInfo.COUNT : StatisticInfo.AVG;
                if(szTokens.length > 2)
                    szField = MiscFunctions.ensureNotEmpty(szTokens[2]);
                if(szTokens.length > 3)
                    szCriteria = MiscFunctions.ensureNotEmpty(szTokens[3]);

                //get optional sub-criteria, in pairs of <name>,<criteria>, separated by commas.  Only for COUNT stats.
                String[] szaSubCriteriaNames = null;
                String[] szaSubCriteria = null;
                if(szTokens.length > 4) {
                    int nSubCount = (szTokens.length - 3) / 2;
                    szaSubCriteriaNames = new String[nSubCount];
                    szaSubCriteria = new String[nSubCount];
                    for(int i=0;i<nSubCount;i++) {
                        szaSubCriteriaNames[i] = szTokens[i * 2 + 4];
                        szaSubCriteria[i] = MiscFunctions.ensureNotEmpty(szTokens[i * 2 + 5]);
                    }
                }
                if(nType == StatisticInfo.COUNT)
                    vStats.addElement(StatisticInfo.createCountStat(
                        szTokens[0],szCriteria,szaSubCriteriaNames,szaSubCriteria));
                else
                    vStats.addElement(StatisticInfo.createAverageStat(szTokens[0],szField,szCriteria));
            }

            System.out.println("readStatsCfg() - Read " + vStats.size() +
                " statistic types from " + STATS_CFG_FILE);
        }
        catch(Exception e) {
            System.out.println("readStatsCfg() READ ERROR > "+e);
        }
        m_vStats = vStats;
    }

	public void execute(HttpServletRequest request, HttpServletResponse response) {
		try {
			HttpSession session = request.getSession(false);
            readStatsCfg(session);

            //the db param indicates the database to query for matching indexed records
            //  defaults to 1
            int nDB = 1;
            try { nDB = Integer.parseInt(request.getParameter("db")); }
            catch(Exception e) {}

            int nStat = 0; //one of m_vStats
            try { nStat = Integer.parseInt(request.getParameter("stat")); }
            catch(Exception e) {}

            //the date, in format YYYYMMDD, Month=YYYYMM, Year=YYYY depending on the range;
            //  defaults to today's day, month or year
            String szDate = MiscFunctions.getRequestParameterNotBlank(request,"date");

            //optional end date, in the same format as the date
            String szDateEnd = MiscFunctions.getRequestParameterNotBlank(request,"dateend");

            //optional parameters with defaults; the resolution is read but not used,
            // it is always determined by the range type
            String szRange = MiscFunctions.getRequestParameterNotBlank(request,"range");
            String szRes = MiscFunctions.getRequestParameterNotBlank(request,"res");
            int nChartWidth = MiscFunctions.getRequestOrCachedSessionInt(request,"w","Stats_ChartWidth",DEFAULT_CHART_WIDTH);
            int nChartHeight = MiscFunctions.getRequestOrCachedSessionInt(request,"h","Stats_ChartHeight",DEFAULT_CHART_HEIGHT);
            String szChartBGColor = MiscFunctions.getRequestOrCachedSessionString(request,
                "bgcolor","Stats_ChartBGColor",DEFAULT_CHART_BGCOLOR);
            Color colorChartBG = MiscFunctions.makeColor(szChartBGColor);

            StatisticInfo stat = (StatisticInfo)m_vStats.elementAt(nStat);

            //find the requested time range type
            int nTimeRangeType = RANGE_DAY;
            if(szRange != null) {
                for(int r=0;r<RANGE_PARAM_VALUES.length;r++) {
                    if(szRange.equals(RANGE_PARAM_VALUES[r])) {
                        nTimeRangeType = r;
                        break;
                    }
                }
            } //else default to 'day' range

            szRange = RANGE_PARAM_VALUES[nTimeRangeType]; //ensure szRange is set

            SimpleDateFormat sdfRange = (SimpleDateFormat)RANGE_START_SDF[nTimeRangeType].clone(); //own copy: the shared formats are not thread safe
            if(szDate == null) szDate = sdfRange.format(new Date());
            int nTimeResolution = RANGE_DEFAULT_RES[nTimeRangeType]; //defaults determined by range type

            Date dateStart = sdfRange.parse(szDate);
            Date dateEnd = null;
            if(szDateEnd != null) dateEnd = sdfRange.parse(szDateEnd);

            //create the StatsBean:
            StatsBean statsBean = new StatsBean();
            statsBean.m_vStats = m_vStats;
            statsBean.m_stat = stat;
            statsBean.m_nStat = nStat;
            statsBean.m_dateStart = dateStart;
            statsBean.m_dateEnd = dateEnd;
            statsBean.m_nTimeResolution = nTimeResolution;
            statsBean.m_szDateSelected = szDate;
            statsBean.m_szTimeRangeType = szRange;

            long lTimeStamp = System.currentTimeMillis();
            Vector vCharts = new Vector();
            if(stat.m_nType == StatisticInfo.COUNT) {
                vCharts.add(new CountChart());
                if(nTimeResolution == RES_DAILY)
                    vCharts.add(new AveragePerHourOfDayCountChart());
            } else { //average
                vCharts.add(new AverageChart());
                if(nTimeResolution == RES_DAILY)
                    vCharts.add(new AveragePerHourOfDayAverageChart());
            }

            //create all of the charts for the current stat type and time range/resolution:
            boolean bActivityFound = true;
            Vector vChartTitles = new Vector();
            statsBean.m_szaaaDataTables = new String[vCharts.size()][][];
            statsBean.m_szaaSeriesNames = new String[vCharts.size()][];
            for(int i=0;i<vCharts.size();i++) {
                ChartBase chart = (ChartBase)vCharts.elementAt(i);
                chart.init(stat,nTimeResolution,nTimeRangeType,dateStart,dateEnd);
                chart.setBackgroundColor(colorChartBG);
                chart.setChartWidth(nChartWidth);
                chart.setChartHeight(nChartHeight);
                if(i==0) statsBean.m_szDateTitle = chart.getDateTitle();
                byte[] byPNG = chart.createPNG(request,response,nDB);
                if(byPNG == null) { bActivityFound = false; break; }
                statsBean.m_szaaSeriesNames[i] = chart.getSeriesNames();
                statsBean.m_szaaaDataTables[i] = chart.getDataTable();

                session.setAttribute("Stats_PNG_" + i + "_" + lTimeStamp, byPNG);
                vChartTitles.addElement(chart.getTitle());

                //only the first chart's summary values are kept:
                if(i==0) statsBean.m_szaSummaryValues = chart.getSummaryValues();
            }

            if(bActivityFound)
                statsBean.m_szaChartTitles = (String[])vChartTitles.toArray(new String[1]);

            session.setAttribute("StatsBean_" + lTimeStamp,statsBean);

            String szJSPParam = "ts=" + lTimeStamp;
            MiscFunctions.callJSP(request, response, "SiteStats", szJSPParam);
			}
		catch (Exception e) {
			System.out.println("Stats.execute() - ERROR > "+e);
			new ErrorDisplay(request, response, -4899);
            }
    }

    public static int daysInMonth(Date date) {
        GregorianCalendar cal = (GregorianCalendar)Calendar.getInstance();
        cal.setTime(date);

        int nMonth = cal.get(Calendar.MONTH);
        int[] daysInMonths = {31,28,31,30,31,30,31,31,30,31,30,31};
        if( nMonth == Calendar.FEBRUARY ) //february--add a leap day?
	        daysInMonths[1] += (cal.isLeapYear(cal.get(Calendar.YEAR)) ? 1 : 0);
        return daysInMonths[nMonth];
    }

} //class SiteStatistics
